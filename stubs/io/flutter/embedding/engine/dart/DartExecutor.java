/*
 * Stand-in for Flutter's DartExecutor (the Flutter engine is not served here). Running a Dart
 * callback tells the Dart side (BinaryMessenger.dartSide) that the callback started in this engine.
 */
package io.flutter.embedding.engine.dart;

import android.content.res.AssetManager;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.FlutterCallbackInformation;

public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }

    /**
     * Runs no Dart code and ignores the bundle path and assets; it only reports the callback name.
     */
    public void executeDartCallback(DartCallback dartCallback) {
        BinaryMessenger.dartSide.onCallback(dartCallback.callbackLibraryInfo.callbackName);
    }

    public static class DartCallback {
        public final AssetManager androidAssetManager;
        public final String pathToBundle;
        public final FlutterCallbackInformation callbackLibraryInfo;

        public DartCallback(AssetManager androidAssetManager, String pathToBundle,
                            FlutterCallbackInformation callbackLibraryInfo) {
            this.androidAssetManager = androidAssetManager;
            this.pathToBundle = pathToBundle;
            this.callbackLibraryInfo = callbackLibraryInfo;
        }
    }
}
