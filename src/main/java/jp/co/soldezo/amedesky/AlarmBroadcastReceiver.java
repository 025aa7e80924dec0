/*
 * Dispatches each broadcast by its action string. After boot it restarts the notification services
 * that the saved config enables. Each of the two legacy actions starts its matching service once,
 * guarded by a preference flag. The current-location alarm either resends a fixed configured
 * position or asks the fused location client for the device position. The tomorrow alarm fetches a
 * forecast in the evening and notifies only when the rain or no-rain state changes. State is
 * shared through the app preferences, and the location and forecast work finishes later in
 * completion callbacks.
 */
package jp.co.soldezo.amedesky;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.Task;

import http.HttpResponse;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import json.JsonConfig;
import json.JsonConfigParser;

/*
  AlarmBroadcastReceiverクラスから、現在地や明日の天気取得と通知を行う
*/
@SuppressLint("LongLogTag, MissingPermission")


public class AlarmBroadcastReceiver extends BroadcastReceiver {

    // インテントの受信
    @Override
    public void onReceive(final Context context, Intent intent) {

        String intentAction = intent.getAction();
        Log.i("amedesky.AlarmBroadcastReceiver", "onReceive: 起動アラーム受信 intentAction=" + intentAction);
        // A broadcast with no action returns before the config is loaded, so no branch runs.
        if (intentAction == null) return;
        // The config is loaded once here and read by the boot, current-location and tomorrow
        // branches.
        JsonConfig paramJson = AmedeskyUtil.loadConfig(context);

        // ▼デバイス起動完了の場合。サービス再起動が必要か
        if (intentAction.equals(Intent.ACTION_BOOT_COMPLETED)) {
            // Both flags default to false, so a missing key leaves that service stopped after a
            // reboot.
            boolean isRainfallNotif = AmedeskyUtil.getConfigBoolean(paramJson, "isRainfallNotif", false);
            boolean isTomorrowRainfallNotif = AmedeskyUtil.getConfigBoolean(paramJson, "isTomorrowRainfallNotif", false);
            String reason = " 現在地は=" + isRainfallNotif + " 明日は=" + isTomorrowRainfallNotif;
            Log.i("amedesky.AlarmBroadcastReceiver", "onReceive: デバイス起動完了につきサービス再起動が必要" + reason);
            // 場合分け
            AmedeskyPlugin amedeskyPlugin = new AmedeskyPlugin(context);
            // The two checks are independent, so both services may be started by one boot
            // broadcast.
            if (isRainfallNotif) amedeskyPlugin.startRainfallService(); // 開始
            if (isTomorrowRainfallNotif) amedeskyPlugin.startTomorrowService();
        }

        // 旧現在地は通知のインテント
        if (intentAction.equals("降雨予測")) {
            SharedPreferences sharedPreferences = AmedeskyUtil.getPrefs(context);
            // This flag persists across broadcasts, so a repeated legacy action only logs and
            // never starts the service a second time.
            boolean isProcOldServiceRainfall = sharedPreferences.getBoolean("isProcOldServiceRainfall", false);
            if (isProcOldServiceRainfall) {
                // 2回目以降処理不要
                Log.i("amedesky.AlarmBroadcastReceiver", "onReceive: " + " 現在地は通知サービス開始（旧現在地は通知のインテント受信につき）をスキップ（すでに対処済みにつき）");
            } else {
                Log.i("amedesky.AlarmBroadcastReceiver", "onReceive: " + " 現在地は通知サービス開始（旧現在地は通知のインテント受信につき）");
                new AmedeskyPlugin(context).startRainfallService();
                // 旧対処済フラグON
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                // The flag is set after the service start is requested; apply() writes
                // asynchronously, so the method does not wait for the disk write.
                editor.putBoolean("isProcOldServiceRainfall", true);
                editor.apply();
            }
        }
        if (intentAction.equals("明日の降雨予測")) {
            SharedPreferences sharedPreferences = AmedeskyUtil.getPrefs(context);
            // This branch follows the same once-only pattern as the legacy current-location
            // action, with its own separate flag.
            boolean isProcOldServiceTomorrowRainfall = sharedPreferences.getBoolean("isProcOldServiceTomorrowRainfall", false);
            if (isProcOldServiceTomorrowRainfall) {
                // 2回目以降処理不要
                Log.i("amedesky.AlarmBroadcastReceiver", "onReceive: " + " 明日は通知サービス開始（旧明日は通知のインテント受信につき）をスキップ（すでに対処済みにつき）");
            } else {
                Log.i("amedesky.AlarmBroadcastReceiver", "onReceive: " + " 明日は通知サービス開始（旧明日は通知のインテント受信につき）");
                new AmedeskyPlugin(context).startTomorrowService();
                // 旧対処済フラグON
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("isProcOldServiceTomorrowRainfall", true);
                editor.apply();
            }
        }

        // ▼現在地は雨ですかい
        if (intentAction.equals("現在地は雨ですかい")) {
            Log.i("amedesky.AlarmBroadcastReceiver", "現在地は通知アラーム受信");

            // When true, the position comes from the config instead of the device, and no location
            // permission path is used.
            boolean isRainfallStaticPos = AmedeskyUtil.getConfigBoolean(paramJson, "isRainfallStaticPos", false);
            if (isRainfallStaticPos) {
                // 静的方式の場合、設定に従う
                String watchLatRainfall = AmedeskyUtil.getConfigString(paramJson, "watchLatRainfall", null);
                String watchLonRainfall = AmedeskyUtil.getConfigString(paramJson, "watchLonRainfall", null);
                // The configured strings go in as-is and may be null if the keys are absent.
                // 3600.0 * 24.0 * 7.0 evaluates to 604800.0. sendConfig runs only when
                // shouldResendConfig returns true.
                boolean isReq = AmedeskyUtil.shouldResendConfig(context, watchLatRainfall, watchLonRainfall, -1, 3600.0 * 24.0 * 7.0);
                if (isReq)
                    AmedeskyUtil.sendConfig(context, watchLatRainfall, watchLonRainfall, null);
            } else {
                // 端末の現在地を取得
                try {
                    // The catch only covers exceptions thrown while the request is registered;
                    // results and failures that arrive later are handled in handleLastLocation.
                    requestCurrentLocation(context);
                } catch (Exception e) {
                    Log.w("amedesky.AlarmBroadcastReceiver", "onReceive: 現在地取得失敗", e);
                }


            } // else静的方式外
        } // 現在地は通知ここまで

        // ▼明日は雨ですかい
        if (intentAction.equals("明日は雨ですかい")) {
            Log.i("amedesky.AlarmBroadcastReceiver", "明日は通知アラーム受信");
            // 18時～23時の間のみ予測を取得し、それ以外の時間は状態をリセット
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // The fetch runs for hours 18 through 22. For example, 22:59 fetches, while 23:00 or
            // 08:00 goes to the reset branch.
            if (hour >= 18 && hour < 23) {
                final String watchLat = AmedeskyUtil.getConfigString(paramJson, "watchLat", null);
                final String watchLon = AmedeskyUtil.getConfigString(paramJson, "watchLon", null);
                // If either coordinate is missing, nothing is fetched and the stored state is also
                // left unchanged.
                if (watchLat != null && watchLon != null) {
                    fetchTomorrowForecast(context, watchLat, watchLon);
                }
            } else {
                // The reset clears the rain state and re-arms the first check, so the next
                // evening's first result notifies even when no rain is forecast.
                final SharedPreferences.Editor editor = AmedeskyUtil.getPrefs(context).edit();
                editor.putBoolean("isRainTomorrow", false);
                editor.putBoolean("isTodaysFirstTomorrowRainfallCheck", true);
                editor.apply();
            }
        }

    } // onReceive

    /**
     * 現在地を取得する
     *
     * @param context
     */
    private void requestCurrentLocation(final Context context) {
        // Google Play services による位置情報取得
        final FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
        // The listener receives the task whether or not it succeeded; handleLastLocation inspects
        // it.
        client.getLastLocation().addOnCompleteListener(task -> handleLastLocation(context, client, task));
    } // requestCurrentLocation

    /**
     * 最終位置が取得できて新しければ利用し、古いかnullの場合は現在地を取得する
     *
     * @param context
     * @param task
     */
    private static void handleLastLocation(Context context, FusedLocationProviderClient client, Task<Location> task) {
        // A failed last-location task is only logged; unlike the null or stale cases, it does not
        // fall back to getCurrentLocation.
        if (task.isSuccessful()) {
            final Location loc = task.getResult();
            if (loc != null) {
                Date now = new Date();
                long locationTime = loc.getTime();
                // The age is in milliseconds and the limit is 5 * 60 * 1000 = 300000. A fix taken
                // 4 minutes ago (240000) is used, while one taken 6 minutes ago (360000) triggers
                // a fresh request.
                long timeDiff = now.getTime() - locationTime;
                long acceptableTimeDiff = 5 * 60 * 1000;
                // 5分以内に取得できたものを利用
                if (timeDiff < acceptableTimeDiff) {
                    final double lat = loc.getLatitude();
                    final double lon = loc.getLongitude();
                    // Coordinates are passed as String.valueOf(double) text, with 125.0 and -1 as
                    // the other arguments, the same as in handleCurrentLocation.
                    boolean isReq = AmedeskyUtil.shouldResendConfig(context, String.valueOf(lat), String.valueOf(lon), 125.0, -1);
                    if (isReq) AmedeskyUtil.sendConfig(context, String.valueOf(lat), String.valueOf(lon), null);
                } else { // 5分以上古い情報の場合
                    Log.w("amedesky.AlarmBroadcastReceiver", "sendCurrentLocation: getCurrentLocation()が必要（locationが古い） timeDiff="
                            + timeDiff);
                    // A stale fix triggers a new high-accuracy request with no cancellation token,
                    // and its result goes through handleCurrentLocation.
                    client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                            .addOnCompleteListener(task2 -> handleCurrentLocation(context, task2));
                }
            } else {
                Log.w("amedesky.AlarmBroadcastReceiver", "getLastLocation()失敗 - getCurrentLocation()が必要（locationがnull）");
                // A successful task with a null location takes the same fallback as a stale fix.
                client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                        .addOnCompleteListener(task2 -> handleCurrentLocation(context, task2));
            }
        } else {
            Log.w("amedesky.AlarmBroadcastReceiver", "getLastLocation()失敗 タスクが失敗");
        }
    }

    /**
     * A fresh fix is sent with no age check, subject only to shouldResendConfig.
     */
    private static void handleCurrentLocation(Context context, Task<Location> task) {
        if (task.isSuccessful()) {
            final Location loc = task.getResult();
            // A null result or a failed task is only logged, so nothing is sent for this alarm.
            if (loc != null) {
                final double lat = loc.getLatitude();
                final double lon = loc.getLongitude();
                boolean isReq = AmedeskyUtil.shouldResendConfig(context, String.valueOf(lat), String.valueOf(lon), 125.0, -1);
                if (isReq) AmedeskyUtil.sendConfig(context, String.valueOf(lat), String.valueOf(lon), null);
            } else {
                Log.w("amedesky.AlarmBroadcastReceiver", "getCurrentLocation()失敗 locationがnull");
            }
        } else {
            Log.w("amedesky.AlarmBroadcastReceiver", "getCurrentLocation()失敗 タスクが失敗");
        }
    }

    /**
     * Completes asynchronously through the callback. A fetch failure is only logged and leaves the
     * stored rain state as it was.
     */
    private void fetchTomorrowForecast(Context context, String watchLat, String watchLon) {
        ForecastClient.fetchForecast(watchLat, watchLon, new ForecastRepository.ForecastCallback() {
            @Override
            public void onFailure(HttpResponse response, Throwable throwable) {
                Log.w("amedesky.AlarmBroadcastReceiver", "getTomorrowRainfallAndNotify: 明日の降雨予測取得失敗（OWM）", throwable);
            }

            @Override
            public void onResponse(HttpResponse response, String rawResponse) {
                // Any exception while parsing or notifying is caught here, which can leave the
                // preferences unwritten for this run.
                try {
                    notifyTomorrowRainfall(context, rawResponse);
                } catch (Exception e) {
                    Log.w("amedesky.AlarmBroadcastReceiver", "getTomorrowRainfallAndNotify: 明日の降雨予測パース失敗（OWM）", e);
                }
            }
        });
    }

    /**
     * Finds the forecast entry for tomorrow at the watched hour and decides rain or dry against
     * minRainfall. It notifies only on a state change or on the day's first check, then stores the
     * new state.
     */
    private void notifyTomorrowRainfall(Context context, String rawResponse) {
        SharedPreferences sharedPreferences = AmedeskyUtil.getPrefs(context);
        boolean isRainTomorrow = sharedPreferences.getBoolean("isRainTomorrow", false);
        // This defaults to true, so the first evaluation after install counts as the day's first
        // check.
        boolean isTodaysFirstTomorrowRainfallCheck = sharedPreferences.getBoolean("isTodaysFirstTomorrowRainfallCheck", true);
        JsonConfig paramJson = AmedeskyUtil.loadConfig(context);
        String watchLocationName = AmedeskyUtil.getConfigString(paramJson, "watchLocationName", "");
        // Defaults apply when keys are missing: hour 3 and a threshold of 0.1 mm/h.
        int watchHourOfDay = AmedeskyUtil.getConfigInt(paramJson, "watchHourOfDay", 3);
        float minRainfall = AmedeskyUtil.getConfigFloat(paramJson, "minRainfall", 0.1f);
        JsonConfig forecast = new JsonConfigParser().parse(rawResponse);
        JsonConfig forecastData = null;
        String rainfallStr = null;
        boolean forecastIsSnow = false;
        int clouds = 0;
        Calendar cal = Calendar.getInstance();
        // The target is tomorrow at watchHourOfDay:00:00.000 local time. For example, a run at
        // 20:00 with hour 3 targets 03:00 the next morning.
        cal.add(Calendar.DATE, +1); // 明日
        cal.set(Calendar.HOUR_OF_DAY, watchHourOfDay); // 指定時刻を設定
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long targetTimeMillis = cal.getTimeInMillis();

        Iterator<JsonConfig> elements = forecast.path("list").elements();
        while (elements.hasNext()) {
            JsonConfig elementJson = elements.next();
            // dt（秒）をミリ秒に変換して指定時刻と比較
            long forecastTimeMillis = Long.parseLong(elementJson.get("dt").asText() + "000");
            // An exact millisecond match is required. If no entry falls on the target instant,
            // forecastData stays null.
            if (targetTimeMillis == forecastTimeMillis) {
                forecastData = elementJson;
                break;
            }
        }
        if (forecastData == null) {
            rainfallStr = null;
        } else {
            rainfallStr = forecastData.path("rain").path("3h").asText();
            String snowStr = forecastData.path("snow").path("3h").asText();
            // Snow replaces rain only when a 3h snow amount is present and the first weather
            // entry's main value is "Snow".
            if (snowStr != null && !snowStr.isEmpty() && forecastData.path("weather").at(0).path("main").asText().equals("Snow")) {
                // 降雪判定が入ったらRain>Snowに差し替え
                rainfallStr = snowStr;
                forecastIsSnow = true;
            }
            // Clouds stay 0 when no entry matched and are used only for choosing the icon.
            clouds = forecastData.path("clouds").path("all").asInt();
        }
        // A missing entry or missing rain value becomes "0", so that case is treated as dry.
        if (rainfallStr == null || rainfallStr.isEmpty()) rainfallStr = "0";

        float rainfallMm = Float.parseFloat(rainfallStr);
        boolean isNotifyRequired = true;
        // The comparison is inclusive. With the default threshold, 0.1 mm/h counts as rain and
        // 0.09 does not.
        boolean isGoingToRain = rainfallMm >= minRainfall; // 降雨判定（降雨か完全晴天か）
        // The text spans three hours from the watched hour; with hour 3 it reads 3時〜6時.
        String watchTimeDescription = "明日の" + watchHourOfDay + "時〜" + (watchHourOfDay + 3) + "時は…";
        String title = String.format("%s", watchLocationName);
        String notificationBody = null;
        String subtitle = null;

        // Rain notifies only when the previous state was dry. Dry notifies when the previous state
        // was rain or when this is the day's first check. In every other case the body and
        // subtitle are built but not shown.
        if (isGoingToRain) {
            // 明日以降に降雨予想ありの場合
            if (!isRainTomorrow) {
                // 明日以降に降雨予想ありに変化した場合
                isRainTomorrow = true;
                notificationBody = AmedeskyUtil.formatDecimal(rainfallMm, 1) + "mm/hの" + AmedeskyUtil.getWeatherLabel(rainfallMm, 0, forecastIsSnow) + "が降りそうです";
            } else {
                isNotifyRequired = false;
                notificationBody = "雨状態が続いているので通知をスキップ";
            }
        } else {
            // 明日以降に完全晴天予想の場合
            if (isRainTomorrow || isTodaysFirstTomorrowRainfallCheck) {
                // 明日以降に降雨予想なしに変化した場合 初回通知
                isRainTomorrow = false;
                notificationBody = minRainfall + "mm/h以上の雨は降らなさそうです";
            } else {
                isNotifyRequired = false;
                notificationBody = "晴れ状態が続いているので通知をスキップ";
            }
        }
        subtitle = watchTimeDescription + notificationBody;

        // 通知生成
        if (isNotifyRequired) {
            // This fixed ID is separate from 1119, which is used for FCM-driven notifications.
            final int NOTIFICATION_ID = 1120;
            AmedeskyUtil.showWeatherNotification(context, NOTIFICATION_ID, watchTimeDescription, notificationBody, title,
                    subtitle, AmedeskyUtil.getWeatherIconIds(context, rainfallMm, clouds, forecastIsSnow),
                    true, "amedesky://amedesky.com/weatherforecast",
                    false);
        }
        // 管理変数保存
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        // State is saved even when the notification was skipped, so the next check compares
        // against this result.
        editor.putBoolean("isRainTomorrow", isRainTomorrow);
        // Cleared after every completed evaluation, so only the first one after a reset can
        // announce dry weather without a transition.
        editor.putBoolean("isTodaysFirstTomorrowRainfallCheck", false);
        editor.apply();
    }

}
