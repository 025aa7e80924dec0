/*
 * Declares the callback pair through which ForecastClient delivers each request's outcome on the
 * main thread.
 */
package jp.co.soldezo.amedesky;

import http.HttpResponse;

/**
 * サーバー通信の結果の受け取り口
 */
final class ForecastRepository {
    interface ForecastCallback {
        /** 通信失敗、または2xx以外の応答。responseは応答が無ければnull */
        void onFailure(HttpResponse response, Throwable throwable);

        /**
         * Called only for 2xx statuses, with the whole reply body decoded as UTF-8.
         */
        void onResponse(HttpResponse response, String body);
    }
}
