/*
 * Stand-in for Flutter's FlutterEngine (the Flutter engine is not served here): one Dart executor,
 * and with it one messenger, for each engine. running counts the engines made and not destroyed,
 * each of which holds a whole engine's resources in Flutter.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    public static final AtomicInteger running = new AtomicInteger();

    private final DartExecutor dartExecutor = new DartExecutor();

    /**
     * Context is unused here; Flutter's engine loads its native code and assets through it.
     */
    public FlutterEngine(Context context) {
        running.incrementAndGet();
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public void destroy() {
        running.decrementAndGet();
    }
}
