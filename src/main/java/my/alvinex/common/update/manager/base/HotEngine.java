/*
 * A registry keyed by class: getInstance looks up the class, creates the engine reflectively on a
 * miss, caches it and returns it cast to that class. Both methods synchronize on HotEngine.class.
 * getInstance never calls init, so context stays unset until init is called.
 */
package my.alvinex.common.update.manager.base;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import my.alvinex.common.utility.WZDebug;

/**
 * Base of the update engines. Each engine class has one shared instance, made on first request
 * through its public no-argument constructor and kept until clear().
 */
public abstract class HotEngine {
    private static final Map<Class<?>, HotEngine> instances = new HashMap<>();

    protected Context context;

    public abstract void init(Context context);

    /**
     * Returns null only when the class cannot be instantiated.
     */
    public static synchronized <T extends HotEngine> T getInstance(Class<T> engineClass) {
        HotEngine engine = instances.get(engineClass);
        if (engine == null) {
            try {
                // An abstract class or one without a public no-argument constructor ends in the
                // catch. Nothing is cached in that case, so the next call tries again.
                engine = engineClass.newInstance();
            } catch (Exception e) {
                WZDebug.LogError("HotEngine " + engineClass.getName() + " could not be created", e);
                return null;
            }
            instances.put(engineClass, engine);
        }
        return engineClass.cast(engine);
    }

    /**
     * Drops every instance, so the next getInstance makes a fresh engine.
     */
    public static synchronized void clear() {
        instances.clear();
    }
}
