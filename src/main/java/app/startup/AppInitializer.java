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
    public final HashMap initialized;

    public AppInitializer(Context context) {
        this.appContext = context.getApplicationContext();
        this.pending = new HashSet();
        this.initialized = new HashMap();
    }

    /**
     * Creates class_ after its dependencies, depth-first, under one global lock. hashSet holds the
     * classes on the current path, so meeting one again means a cycle. Results are cached in
     * initialized, so each component is created at most once.
     */
    public final void initializeComponent(Class class_, HashSet hashSet) {
        synchronized (lock) {
            boolean tracing = Trace.isEnabled();
            try {
                if (tracing) {
                    Trace.beginSection(class_.getSimpleName());
                }
                if (hashSet.contains(class_)) {
                    String format = String.format("Cannot initialize %s. Cycle detected.", class_.getName());
                    throw new IllegalStateException(format);
                } else if (!this.initialized.containsKey(class_)) {
                    // Marked before the dependencies are walked so a cycle back here is caught,
                    // and removed only after create succeeds.
                    hashSet.add(class_);
                    try {
                        Initializer initializer = (Initializer) class_.getDeclaredConstructor().newInstance();
                        List<Class> dependencies = initializer.getDependencies();
                        if (!dependencies.isEmpty()) {
                            for (Class class_2 : dependencies) {
                                if (!this.initialized.containsKey(class_2)) {
                                    initializeComponent(class_2, hashSet);
                                }
                            }
                        }
                        Object create = initializer.create(this.appContext);
                        hashSet.remove(class_);
                        this.initialized.put(class_, create);
                    } catch (Throwable th) {
                        throw new InitializationException(th);
                    }
                } else {
                    this.initialized.get(class_);
                }
            } finally {
                Trace.endSection();
            }
        }
    }
}
