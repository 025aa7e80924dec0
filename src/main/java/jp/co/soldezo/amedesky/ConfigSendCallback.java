/*
 * First of three chained attempts to post the settings body. A success records the sent position
 * through AmedeskyUtil.onConfigSent. A failure waits 3 seconds on the main thread and posts the
 * same body again with a SecondAttemptCallback. The constructor arguments are kept so the retry
 * repeats the identical request and reports to the same listener.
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

class ConfigSendCallback implements ForecastRepository.ForecastCallback {
    ConfigSendCallback(Context context, String jsonStr, MethodChannel.Result listener, String latStr, String lonStr) {
        this.context = context;
        json = jsonStr;
        this.listener = listener;
        lat = latStr;
        lon = lonStr;
    }

    @Override
    public void onFailure(HttpResponse response, Throwable error) {
        Log.w("AmedeskyUtil", "sendConfig: 設定送信失敗（１回目）");
        (new Handler(Looper.getMainLooper())).postDelayed(() -> {
            retrySendConfig(context, json, listener, lat, lon);
        }, 3000);
    }

    private void retrySendConfig(@NonNull Context context, @NonNull String jsonStr, @Nullable MethodChannel.Result listener, @NonNull String latStr, @NonNull String lonStr) {
        ForecastClient.postConfig(context, jsonStr, new SecondAttemptCallback(this, context, jsonStr, listener, latStr, lonStr));
    }

    /**
     * 設定送信成功
     */
    @Override
    public void onResponse(HttpResponse response, String body) {
        AmedeskyUtil.onConfigSent(context, "設定送信成功（1回目で）", listener, lat, lon);
    }

    final Context context;
    final String json;
    final MethodChannel.Result listener;
    final String lat;
    final String lon;
}
