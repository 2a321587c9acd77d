// Stand-in for androidx.core's ActivityRecreator: the main handler and the hidden framework
// members it reaches by reflection (null where this platform lacks them).
package activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Holds only the reflected members, each null when its lookup fails; unlike androidx.core's
 * ActivityRecreator, it has no recreate method.
 */
public final class ActivityRecreator {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Field tokenField = field(Activity.class, "mToken");
    public static final Field threadField = field(Activity.class, "mMainThread");
    public static final Method stopMethod = method("performStopActivity", Object.class, boolean.class, String.class);
    public static final Method legacyStopMethod = method("performStopActivity", Object.class, boolean.class);
    /**
     * Looked up on every API level, whereas androidx.core resolves requestRelaunchActivity only on
     * API 26 and 27.
     */
    public static final Method relaunchMethod = method("requestRelaunchActivity", Object.class, java.util.List.class,
            java.util.List.class, int.class, boolean.class, android.content.res.Configuration.class,
            android.content.res.Configuration.class, boolean.class, boolean.class);

    private ActivityRecreator() {
    }

    private static Field field(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException error) {
            return null;
        }
    }

    private static Method method(String name, Class<?>... parameters) {
        try {
            Class<?> thread = Class.forName("android.app.ActivityThread");
            if (parameters.length > 0 && parameters[0] == Object.class) {
                parameters[0] = Class.forName("android.os.IBinder");
            }
            Method method = thread.getDeclaredMethod(name, parameters);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException | RuntimeException error) {
            return null;
        }
    }
}
