// Stand-in for the Leaf proxy core's settings: the environment the core reads, kept in a map.
package core;

import java.util.HashMap;
import java.util.Map;

public final class LeafCore {
    public static final Map<String, String> env = new HashMap<>();

    public static void setEnv(String key, String value) {
        env.put(key, value);
    }

    public static String getVersion() {
        return "0.1.0-stand-in";
    }
}
