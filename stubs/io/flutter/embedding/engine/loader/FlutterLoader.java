/*
 * Stand-in for Flutter's FlutterLoader (the Flutter engine is not served here): where the app's Dart
 * bundle lies.
 */
package io.flutter.embedding.engine.loader;

public final class FlutterLoader {
    public String findAppBundlePath() {
        // Fixed here; Flutter's loader returns the assets directory set up at initialisation.
        return "flutter_assets";
    }
}
