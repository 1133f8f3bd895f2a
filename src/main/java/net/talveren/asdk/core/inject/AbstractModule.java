package net.talveren.asdk.core.inject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of bindings (key type to implementation class) given to the Injector.
 */
public abstract class AbstractModule {

    private Map<Class<?>, Class<?>> mBindings;

    protected abstract void configure();

    protected <T> void bind(Class<T> type) {
        mBindings.put(type, type);
    }

    protected <T> void bind(Class<T> type, Class<? extends T> impl) {
        mBindings.put(type, impl);
    }

    /**
     * Runs configure() once and returns the bindings in the order they were made.
     */
    public final synchronized Map<Class<?>, Class<?>> getBindings() {
        if (mBindings == null) {
            mBindings = new LinkedHashMap<Class<?>, Class<?>>();
            configure();
        }
        return mBindings;
    }
}
