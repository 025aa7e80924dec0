/*
 * Second attempt in the settings retry chain. A success records the sent position with its own log
 * text. A failure waits 9 seconds on the main thread before a final post handled by
 * ThirdAttemptCallback. The body, coordinates and listener are carried forward unchanged from the
 * first attempt.
 */
package jp.co.soldezo.amedesky;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.MethodChannel;

import http.HttpResponse;

class SecondAttemptCallback implements ForecastRepository.ForecastCallback {
    SecondAttemptCallback(ConfigSendCallback firstAttempt, Context context, String jsonStr, MethodChannel.Result listener, String latStr, String lonStr) {
        configSendCallback = firstAttempt;
        this.context = context;
        json = jsonStr;
        this.listener = listener;
        lat = latStr;
        lon = lonStr;
    }

    @Override
    public void onFailure(HttpResponse response, Throwable error) {
        Log.w("AmedeskyUtil", "sendConfig: 設定送信失敗（２回目）");
        (new Handler(Looper.getMainLooper())).postDelayed(() -> {
            retrySendConfig(context, json, listener, lat, lon);
        }, 9000);
    }

    private void retrySendConfig(@NonNull Context context, @NonNull String jsonStr, @Nullable MethodChannel.Result listener, @NonNull String latStr, @NonNull String lonStr) {
        // The third callback gets no body because it never posts again.
        ForecastClient.postConfig(context, jsonStr, new ThirdAttemptCallback(this, listener, context, latStr, lonStr));
    }

    /**
     * 設定送信成功
     */
    @Override
    public void onResponse(HttpResponse response, String body) {
        AmedeskyUtil.onConfigSent(context, "設定送信成功（2回目で）", listener, lat, lon);
    }

    final ConfigSendCallback configSendCallback;
    final Context context;
    final String json;
    final MethodChannel.Result listener;
    final String lat;
    final String lon;
}
