/*
 * Flutter host activity that requests the latest Maps renderer when it is created and logs which
 * renderer the SDK reports. When Flutter configures its engine, it attaches AmedeskyPlugin to that
 * engine.
 */
package jp.co.soldezo.amedesky;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

public final class MainActivity extends FlutterActivity implements OnMapsSdkInitializedCallback {

    /**
     * 最新のマップレンダラーで Maps SDK を初期化する
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing this registers onMapsSdkInitialized as the callback, which receives the renderer
        // actually chosen and may be LEGACY.
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
    }

    /**
     * 初期化されたマップレンダラーをログ出力する
     */
    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        switch (renderer) {
            case LATEST:
                Log.i("amadesky4", "マップレンダラー初期化（最新）");
                break;
            case LEGACY:
                Log.i("amedesky4", "マップレンダラー初期化（レガシー）");
                break;
            // Any other renderer value is ignored without logging.
            default:
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
            // The plugin is built with this activity and the engine, and no reference to it is
            // kept in a field.
            new AmedeskyPlugin(this, flutterEngine);
    }

}
