/*
 * Last attempt in the settings retry chain. A success records the sent position like the earlier
 * attempts. A failure ends the chain by reporting an error to the listener instead of retrying.
 */
package jp.co.soldezo.amedesky;

import android.content.Context;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import http.HttpResponse;

class ThirdAttemptCallback implements ForecastRepository.ForecastCallback {
    ThirdAttemptCallback(SecondAttemptCallback secondAttemptCallback, MethodChannel.Result listener, Context context, String latStr, String lonStr) {
        secondAttempt = secondAttemptCallback;
        this.listener = listener;
        this.context = context;
        lat = latStr;
        lon = lonStr;
    }

    @Override
    public void onFailure(HttpResponse response, Throwable error) {
        Log.w("AmedeskyUtil", "sendConfig: 設定送信失敗（３回目 - 完全失敗）");
        // Without a listener, the final failure is only logged.
        if (listener != null) {
            listener.error("設定送信失敗", "3回失敗", null);
        }
    }

    /**
     * 設定送信成功
     */
    @Override
    public void onResponse(HttpResponse response, String body) {
        AmedeskyUtil.onConfigSent(context, "設定送信成功（3回目で）", listener, lat, lon);
    }

    final SecondAttemptCallback secondAttempt;
    final MethodChannel.Result listener;
    final Context context;
    final String lat;
    final String lon;
}
