/*
 * Static holder for flags from the Dart side and the application Context; setters overwrite
 * without checks, and getContext returns null until setContext runs, so RouteFiles cannot build
 * paths before that.
 */
package common;

import android.content.Context;

/** Process-wide settings that the Dart side hands over at init, and the application Context. */
public final class AppEnv {
    private static boolean debug;
    private static String instanceId;
    private static Context context;

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        AppEnv.debug = debug;
    }

    public static void setInstanceId(String instanceId) {
        AppEnv.instanceId = instanceId;
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        AppEnv.context = context;
    }
}
