package org.belremex.notepad_shared.di;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lightweight device-specific DI registry.
 * To use, register singletons during onCreate or in a class implementing {@link DIInit} and
 * register {@link DIInit}s in the <code>R.array.di_inits</code> resource.
 */
public class DIRegistry {
    /**
     * Keyed by canonical type name, so a type whose canonical name is null cannot be stored or
     * looked up.
     */
    private static final Map<String, Object> singletonMappingCache = new ConcurrentHashMap<String, Object>();
    /**
     * Lazy nodes are scanned in registration order; the first one that fits a requested type wins.
     */
    private static final Queue<DependencyNode> singletons = new LinkedBlockingQueue<DependencyNode>();

    private static final AtomicBoolean initialized = new AtomicBoolean();

    public static void singleton(final Class<?> clazz) {
        singleton(new DependencyNode<>(clazz));
    }

    /**
     * Registered under the runtime class only, so a lookup by an interface or supertype will not
     * find it here.
     */
    public static <T, V extends T> void singletonObject(final T obj) {
        singleton((Class<T>) obj.getClass(), obj);
    }

    /**
     * Builds the instance immediately, with its members injected, and maps it under clazz.
     */
    public static <T, V extends T> void singleton(final Context context, final Class<T> clazz, final Class<V> implClazz) {
        singleton(clazz, new DependencyNode<V>(implClazz).getInstance(context));
    }

    /**
     * The node builds its instance on the first lookup it fits.
     */
    public static void singleton(final DependencyNode node) {
        singletons.add(node);
    }

    /**
     * Replaces any earlier mapping for the same type.
     */
    public static <T, V extends T> void singleton(final Class<T> clazz, final V instance) {
        singletonMappingCache.put(clazz.getCanonicalName(), instance);

    }
    /**
     * Attempts to inject DI members to the object passed as a parameter. If the object is not a Context,
     * the Context is obtained via its public <code>Context getContext()</code> method.
     * @param object - object to inject members to.
     */
    public static void injectMembers(final Object object) {
        if (object instanceof Context) {
            injectMembers((Context) object, object);
        } else {
            Context context;
            try {
                context = (Context) object.getClass().getMethod("getContext").invoke(object);
            } catch (Exception e) {
                throw new DependencyException("Supplied object is not Context and does not have a public method Context getContext()", e);
            }
            injectMembers(context, object);
        }
    }

    /**
     * Attempts to inject DI members to the object passed as a parameter, using the supplied Context.
     * Initializes the registry on first use.
     * @param object - object to inject members to.
     */
    public static synchronized void injectMembers(final Context context, final Object object) {
        // Only the first caller runs initDI. The flag is set first, so a failing init is never
        // retried. Other threads wait on the registry until it is done.
        if (initialized.compareAndSet(false, true)) {
            initDI(context);
        }
        injectMembers(object, object.getClass());
    }

    /**
     * Superclass fields are injected before subclass fields, walking up to Object.
     */
    private static void injectMembers(final Object object, final Class<?> clazz) {
        final Class<?> superclass = clazz.getSuperclass();
        if (superclass != null) {
            injectMembers(object, superclass);
        }

        for (final Field field : clazz.getDeclaredFields()) {
            if (field.getAnnotation(Inject.class) != null) {
                try {
                    field.setAccessible(true);
                    // Passing no Context is fine here, because the caller has already run initDI.
                    field.set(object, getInstanceForType(null, field.getType()));
                } catch (IllegalAccessException e) {
                    throw new DependencyException("Failed to set field " + field.getName() + " of object " + object, e);
                }
            }
        }
    }

    public static synchronized <T> T getInstanceForType(final Context context, final Class<? extends T> clazz) {
        final String requestedCanonicalTypeName = clazz.getCanonicalName();
        final T cachedInstance = (T) singletonMappingCache.get(requestedCanonicalTypeName);
        if (cachedInstance != null) {
            return cachedInstance;
        }
        for (final DependencyNode node : singletons) {
            if (node.fits(clazz)) {
                final T nodeInstance = (T) node.getInstance(context);
                singletonMappingCache.put(requestedCanonicalTypeName, nodeInstance);
                return nodeInstance;
            }
        }

        if (clazz.getAnnotation(Singleton.class) != null) {
            final T instance = instantiate(context, clazz);
            singletonMappingCache.put(requestedCanonicalTypeName, instance);
            return instance;
        }
        throw new DependencyException("Failed to find an object of type " + requestedCanonicalTypeName);
    }

    /**
     * Go through the DIInit classes listed in R.array.di_inits, instantiate and initialize them
     */
    private static void initDI(final Context context) {
        // Looked up by name, so an app without the resource gets 0 and no inits run.
        final int resId = context.getResources().getIdentifier("di_inits", "array", context.getPackageName());
        String[] diInitsArray;
        if (resId > 0) {
            diInitsArray = context.getResources().getStringArray(resId);
        } else {
            diInitsArray = new String[]{};
        }


        try {
            for (final String initName : diInitsArray) {
                // asSubclass throws ClassCastException for a listed class that is not a DIInit.
                final Class<? extends DIInit> initClass = Class.forName(initName).asSubclass(DIInit.class);
                DIInit diInit;
                try {
                    // A Context constructor is preferred; the no-arg constructor is the fallback.
                    diInit = initClass.getDeclaredConstructor(Context.class).newInstance(context);
                } catch (NoSuchMethodException e) {
                    diInit = initClass.newInstance();
                }
                diInit.initialize(context);
            }
        } catch (Exception e) {
            // The first failure aborts the rest of the list.
            throw new DependencyException(e);
        }
    }

    static <T> T instantiate(final Context context, final Class<T> clazz) {
        try {
            for (final Constructor<?> constructor : clazz.getConstructors()) {
                Class<?>[] argTypes = constructor.getParameterTypes();
                if (argTypes.length == 0) {
                    final T newInstance = (T)constructor.newInstance();
                    injectMembers(context, newInstance);
                    return newInstance;
                }
                if (constructor.getAnnotation(Inject.class) != null) {
                    final Object[] instances = new Object[argTypes.length];
                    for (int i = 0; i < argTypes.length; i++) {
                        instances[i] = getInstanceForType(context, argTypes[i]);
                    }

                    final T instance = (T) constructor.newInstance(instances);
                    injectMembers(context, instance);
                    return instance;
                }
            }
        } catch (IllegalAccessException | InstantiationException | InvocationTargetException e) {
            throw new DependencyException(e);
        }

        // Reached when no public no-arg or @Inject constructor exists. This throws a plain
        // RuntimeException, not DependencyException.
        throw new RuntimeException("Class " + clazz + " does not have an accessible constructor.");
    }
}
