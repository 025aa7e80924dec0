/*
 * Stand-in for Flutter's BinaryMessenger (the Flutter engine is not served here). It routes a call
 * from the Dart side to the handler that the app set for that channel, and hands what the app sends
 * to whatever plays the Dart side (dartSide).
 */
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    /** The Dart side: hears what the app invokes on a channel and the callbacks that engines start. */
    public interface DartSide {
        void onMethod(String channel, String method, Object arguments);

        void onCallback(String callbackName);
    }

    public static DartSide dartSide = new DartSide() {
        @Override
        public void onMethod(String channel, String method, Object arguments) {
        }

        @Override
        public void onCallback(String callbackName) {
        }
    };

    final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();

    /** The Dart side calls method on channel; the reply comes to result, or notImplemented. */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), result);
    }
}
