/*
 * Performs the one startup step shown here: initializing the default Firebase app from the given
 * context.
 */
package startup;

import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * アプリ起動時の初期化。FCMトークン取得の前にFirebaseを開始する
 */
public final class AppInitializer {
    public static void initialize(Context context) {
        FirebaseApp.initializeApp(context);
    }
}
