/*
 * Runs startup initializers. For an Initializer class it creates an instance by reflection,
 * initializes each class the instance lists as a dependency, then calls create with the
 * application context and caches the result under that class. One static lock serializes the whole
 * walk, so the shared map and the recursion are never used by two threads at once. A failure
 * anywhere below the top-level class, including a cycle found among dependencies, reaches the
 * caller wrapped in InitializationException.
 */
package app.startup;

import android.content.Context;
import android.os.Trace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class AppInitializer {
    public static volatile AppInitializer instance;
    public static final Object lock = new Object();
    public final Context appContext;
    public final HashSet pending;
    /**
     * Maps each initializer class to the value its create returned; a key being present marks the
     * class as done.
     */
    public final HashMap initialized;

    public AppInitializer(Context context) {
        // Keeping the application context rather than the given one means initializers never hold
        // a short-lived context such as an activity.
        this.appContext = context.getApplicationContext();
        this.pending = new HashSet();
        this.initialized = new HashMap();
    }

    /**
     * Creates component after its dependencies, depth-first, under one global lock. initializing holds the
     * classes on the current path, so meeting one again means a cycle. Results are cached in
     * initialized, so each component is created at most once.
     */
    public final void initializeComponent(Class component, HashSet initializing) {
        synchronized (lock) {
            boolean tracing = Trace.isEnabled();
            try {
                if (tracing) {
                    Trace.beginSection(component.getSimpleName());
                }
                // Example: A depends on B and B depends on A. A is added, B is added, B's
                // dependency A is already in the set, and this exception is thrown.
                if (initializing.contains(component)) {
                    throw new IllegalStateException(String.format("Cannot initialize %s. Cycle detected.", component.getName()));
                } else if (!this.initialized.containsKey(component)) {
                    initializing.add(component);
                    try {
                        // The class needs a no-argument constructor; without one this throws, and
                        // the catch below wraps the error.
                        Initializer initializer = (Initializer) component.getDeclaredConstructor().newInstance();
                        List<Class> dependencies = initializer.getDependencies();
                        if (!dependencies.isEmpty()) {
                            for (Class dependency : dependencies) {
                                if (!this.initialized.containsKey(dependency)) {
                                    initializeComponent(dependency, initializing);
                                }
                            }
                        }
                        Object result = initializer.create(this.appContext);
                        // The class leaves the path only after create succeeds, so a dependency
                        // shared by two branches is not mistaken for a cycle.
                        initializing.remove(component);
                        this.initialized.put(component, result);
                    } catch (Throwable th) {
                        throw new InitializationException(th);
                    }
                } else {
                    this.initialized.get(component);
                }
            } finally {
                Trace.endSection();
            }
        }
    }
}
