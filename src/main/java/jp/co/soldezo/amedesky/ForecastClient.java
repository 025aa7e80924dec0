/*
 * Sends HTTP requests for the forecast download and the config upload, and hands each outcome back
 * through ForecastRepository.ForecastCallback. Both entry points read their endpoint from a system
 * property at call time and funnel into request. request runs the blocking connection on a shared
 * pool thread. It then posts either onResponse or onFailure to the main looper, so callbacks never
 * run on the network thread.
 */
package jp.co.soldezo.amedesky;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import http.HttpResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 天気予報サーバーと設定サーバーへの通信。通信は別スレッドで行い、結果はメインスレッドで返す。
 * 各エンドポイントは設定（システムプロパティ）で指定する
 */
final class ForecastClient {
    /** 5日間・3時間ごとの天気予報のURL（lat・lonを付けてGET） */
    static final String FORECAST_URL = "amedesky.forecastUrl";
    /** 設定送信先のURL（JSONをPOST） */
    static final String CONFIG_URL = "amedesky.configUrl";

    /**
     * A cached pool creates threads on demand and reuses idle ones, so concurrent requests do not
     * queue behind one another.
     */
    private static final ExecutorService network = Executors.newCachedThreadPool();

    static void fetchForecast(String lat, String lon, ForecastRepository.ForecastCallback callback) {
        // Coordinates are appended as given: lat "35.681" and lon "139.767" give the property
        // value followed by ?lat=35.681&lon=139.767. The property is read on every call, so it can
        // change between requests.
        request("GET", System.getProperty(FORECAST_URL) + "?lat=" + lat + "&lon=" + lon, null, callback);
    }

    static void postConfig(Context context, String json, ForecastRepository.ForecastCallback callback) {
        // There is no query string here; the non-null JSON body is what makes request switch to
        // sending output.
        request("POST", System.getProperty(CONFIG_URL), json, callback);
    }

    private static void request(String method, String url, String body,
                                ForecastRepository.ForecastCallback callback) {
        // The handler is bound to the main looper before the task starts, so both outcomes are
        // delivered on the main thread.
        Handler main = new Handler(Looper.getMainLooper());
        network.execute(() -> {
            HttpResponse response = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Both the connect and the read phase give up after 10 seconds, which ends in
                // onFailure.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod(method);
                // Only a non-null body turns on output and the JSON content type; GET passes null
                // and sends no body.
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                // getResponseCode sends the request and reads the status. response is assigned
                // before the status check so that onFailure can still report it.
                response = new HttpResponse(connection.getResponseCode());
                // Integer division picks the status class: 204 / 100 is 2 and passes, while 404 /
                // 100 is 4 and becomes a failure that carries the status.
                if (response.status / 100 != 2) throw new IOException("HTTP " + response.status);
                String text = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                // A final copy is needed because a lambda cannot capture the reassigned local
                // response.
                HttpResponse answered = response;
                main.post(() -> callback.onResponse(answered, text));
            } catch (Exception e) {
                // The same capture rule applies here. response stays null when the failure came
                // before any status was read, e.g. a refused connection or a malformed URL.
                HttpResponse answered = response;
                main.post(() -> callback.onFailure(answered, e));
            }
        });
    }
}
