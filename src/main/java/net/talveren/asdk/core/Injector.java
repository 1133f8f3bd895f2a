/*
 * Acts as a process-wide locator: addModules and bind register which class to build for a
 * requested type, and getInstance returns the cached object or builds one through create. create
 * picks a constructor and fills each parameter with the application Context or, recursively, with
 * getInstance. All public methods synchronize on the class, so that recursion re-enters the same
 * lock and the maps are only touched under it. Rebinding a type drops its cached instance, so the
 * next lookup builds the new implementation; reset empties everything, including the Context.
 */
package net.talveren.asdk.core;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.talveren.asdk.core.inject.AbstractModule;
import net.talveren.asdk.core.inject.Inject;

/**
 * Keeps one instance per bound type and builds instances through their constructors.
 */
public final class Injector {

    /**
     * Maps a requested type to the class to instantiate; an unbound type is instantiated as
     * itself.
     */
    private static final Map<Class<?>, Class<?>> sBindings = new HashMap<Class<?>, Class<?>>();
    private static final Map<Class<?>, Object> sInstances = new HashMap<Class<?>, Object>();
    /**
     * Holds the types whose construction is in progress, so a constructor that needs its own type,
     * directly or through others, is detected.
     */
    private static final Set<Class<?>> sCreating = new HashSet<Class<?>>();
    private static Context sContext;

    private Injector() {
    }

    public static synchronized void setContext(Context context) {
        // Prefers the application Context and falls back to the given one when
        // getApplicationContext returns null.
        sContext = context == null ? null : context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized void addModules(AbstractModule... modules) {
        for (AbstractModule module : modules) {
            for (Map.Entry<Class<?>, Class<?>> e : module.getBindings().entrySet()) {
                sBindings.put(e.getKey(), e.getValue());
                sInstances.remove(e.getKey());
            }
        }
    }

    public static synchronized <T> void bind(Class<T> type, T instance) {
        // A null instance binds the type to itself and clears its cache entry, so the next
        // getInstance builds a fresh object.
        sBindings.put(type, instance == null ? type : instance.getClass());
        if (instance == null) {
            sInstances.remove(type);
        } else {
            sInstances.put(type, instance);
        }
    }

    public static synchronized <T> T getInstance(Class<T> type) {
        Object instance = sInstances.get(type);
        if (instance != null) {
            return type.cast(instance);
        }
        Class<?> impl = sBindings.get(type);
        if (impl == null) {
            impl = type;
        }
        // Interfaces and abstract classes without a concrete binding yield null rather than an
        // exception.
        if (impl.isInterface() || Modifier.isAbstract(impl.getModifiers())) {
            return null;
        }
        // Example: A's constructor takes B and B's takes A. getInstance(A) adds A, and create
        // calls getInstance(B), which adds B and calls getInstance(A) again; that add fails and
        // the cycle is reported.
        if (!sCreating.add(type)) {
            throw new IllegalStateException("Injector found a dependency cycle at " + type.getName());
        }
        try {
            instance = create(impl);
        } finally {
            // Removed even when create throws, so a failed build does not leave the type marked
            // and block later attempts.
            sCreating.remove(type);
        }
        sInstances.put(type, instance);
        return type.cast(instance);
    }

    public static synchronized void reset() {
        sBindings.clear();
        sInstances.clear();
        sCreating.clear();
        sContext = null;
    }

    private static Object create(Class<?> impl) {
        Constructor<?> chosen = null;
        Constructor<?> noArg = null;
        Constructor<?> withContext = null;
        // An Inject-annotated constructor wins at once, whatever its visibility; otherwise a
        // public no-argument constructor is preferred over a public one taking only a Context.
        for (Constructor<?> c : impl.getDeclaredConstructors()) {
            Class<?>[] p = c.getParameterTypes();
            if (c.isAnnotationPresent(Inject.class)) {
                chosen = c;
                break;
            }
            if (Modifier.isPublic(c.getModifiers())) {
                if (p.length == 0) {
                    noArg = c;
                } else if (p.length == 1 && p[0] == Context.class) {
                    withContext = c;
                }
            }
        }
        if (chosen == null) {
            chosen = noArg != null ? noArg : withContext;
        }
        if (chosen == null) {
            throw new IllegalStateException("Injector cannot construct " + impl.getName());
        }
        Class<?>[] types = chosen.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == Context.class) {
                if (sContext == null) {
                    throw new IllegalStateException("Injector has no Context");
                }
                args[i] = sContext;
            } else {
                args[i] = getInstance(types[i]);
            }
        }
        try {
            // setAccessible lets a non-public annotated constructor be called; an exception thrown
            // inside the constructor is rethrown with its own cause.
            chosen.setAccessible(true);
            return chosen.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
