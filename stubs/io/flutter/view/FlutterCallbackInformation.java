/*
 * Stand-in for Flutter's FlutterCallbackInformation (the Flutter engine is not served here). The Dart
 * side registers a callback under a handle, as PluginUtilities.getCallbackHandle does; looking up a
 * handle that was never registered gives null.
 */
package io.flutter.view;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FlutterCallbackInformation {
    private static final Map<Long, FlutterCallbackInformation> registered = new ConcurrentHashMap<>();

    public final String callbackName;

    private FlutterCallbackInformation(String callbackName) {
        this.callbackName = callbackName;
    }

    /** The Dart side's part: registers the callback callbackName under handle. */
    public static void register(long handle, String callbackName) {
        registered.put(handle, new FlutterCallbackInformation(callbackName));
    }

    public static FlutterCallbackInformation lookupCallbackInformation(long handle) {
        return registered.get(handle);
    }
}
