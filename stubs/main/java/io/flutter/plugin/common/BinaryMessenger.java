// Stand-in for the Flutter engine's messenger: the channels' handlers, by channel name.
package io.flutter.plugin.common;

import java.util.HashMap;

/**
 * A map of handlers here; Flutter's BinaryMessenger is an interface for sending byte messages.
 */
public class BinaryMessenger extends HashMap<String, Object> {
}
