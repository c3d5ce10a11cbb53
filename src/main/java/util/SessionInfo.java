/*
 * A fixed name, used for both the notification channel and the notification title.
 */
package util;

public final class SessionInfo {
    /** The VPN session name that the system shows. */
    public static String getName() {
        return "Proxy VPN";
    }
}
