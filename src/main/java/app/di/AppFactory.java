package app.di;

public final class AppFactory extends InstanceFactory {
    public static volatile AppFactory instance;

    public ComponentRegistry registry;

    public AppFactory() {
        registry = new ComponentRegistry();
    }

    /**
     * Double-checked lazy singleton; volatile makes a thread on the unlocked path see a fully
     * constructed instance.
     */
    public static AppFactory getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (AppFactory.class) {
            if (instance == null) {
                instance = new AppFactory();
            }
        }
        return instance;
    }

    // This factory has no implementation of its own for creating instances.
    @Override
    public Object create(Class cls) {
        throw new AbstractMethodError();
    }
}
