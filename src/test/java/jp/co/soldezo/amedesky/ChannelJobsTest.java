/*
 * Exercises, through AppTest.call, each method that the foreground channel answers, and checks the
 * visible effects. These are notification channels, shown notifications, saved preferences, the
 * uploads the config server holds, scheduled alarms, background engine start and events sent to
 * Dart. Replies are compared as plain values or as the error and notImplemented strings that call
 * builds. Each assertion therefore pins both the reply and its side effect.
 */
package jp.co.soldezo.amedesky;

import static jp.co.soldezo.amedesky.StartExample.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.os.Build;
import android.provider.Settings;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.view.FlutterCallbackInformation;

import org.junit.Test;
import org.robolectric.shadows.ShadowSettings;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Jobs 1-16: app start and the methods that the Dart side calls on amedesky/fgmCh. */
public class ChannelJobsTest extends AppTest {

    @Test
    public void appStartSetsUpChannelsAndToken() throws Exception {
        assertTrue(logged("マップレンダラー初期化（最新）"));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Channels are looked up by id, so renaming either id breaks this check and the
        // notifications posted to it.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("amedesky_default").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("amedesky_low").getImportance());
        assertFalse(manager.getNotificationChannel("amedesky_default").shouldVibrate());
        // No idling happens between launch and this read, so the token must already be stored by
        // the end of activity setup.
        String token = prefs().getString("fcmToken", null);
        assertNotNull(token);
        assertEquals(token, call("getFcmToken"));
    }

    @Test
    public void platformVersionIsAndroidsRelease() throws Exception {
        assertEquals(Build.VERSION.RELEASE, call("getPlatformVersion"));
    }

    @Test
    public void echoRepliesTheMessage() throws Exception {
        // The whole arguments map comes back, so echo replies with the map it received, not a
        // single value.
        assertEquals(Map.of("msg", "やあ"), call("echo", "msg", "やあ"));
    }

    @Test
    public void otherMethodsAreNotImplemented() throws Exception {
        // Any unknown method name must end in notImplemented, not in an error reply.
        assertEquals("notImplemented", call("noSuchMethod"));
    }

    @Test
    public void notifyShowsANotification() throws Exception {
        // The three arguments must land in the title, text and sub-text extras of the first shown
        // notification.
        assertEquals("通知完了", call("notify", "title", "題", "text", "本文", "subText", "補足"));
        Notification n = shown().get(0);
        assertEquals("題", title(n));
        assertEquals("本文", text(n));
        assertEquals("補足", n.extras.get(Notification.EXTRA_SUB_TEXT));
    }

    @Test
    public void testSoundShowsTheSoundTest() throws Exception {
        assertEquals("通知音テスト", call("testSound"));
        assertEquals("通知音を鳴らしています", text(shown().get(0)));
    }

    @Test
    public void configIsSavedAndLoadedWithConfig2xFallback() throws Exception {
        // With nothing saved the reply is "{}", and a stored config2x value is the fallback. A
        // saved config wins over it. Saving "{}" again brings the fallback back, so an empty
        // object counts as no config.
        assertEquals("{}", call("loadConfig"));
        prefs().edit().putString("config2x", "{\"old\":true}").commit();
        assertEquals("{\"old\":true}", call("loadConfig"));
        assertEquals("設定保存完了", call("saveConfig", "config", "{\"isSound\":false}"));
        assertEquals("{\"isSound\":false}", call("loadConfig"));
        call("saveConfig", "config", "{}");
        assertEquals("{\"old\":true}", call("loadConfig"));
    }

    @Test
    public void locationModeFallsBackTo100() throws Exception {
        // Mode 3 is replied as stored; once the setting is removed, the reply falls back to 100.
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, 3);
        assertEquals(3, call("getLocationMode"));
        ShadowSettings.ShadowSecure.remove(Settings.Secure.LOCATION_MODE);
        assertEquals(100, call("getLocationMode"));
    }

    @Test
    public void sendConfigPostsAndRecordsThePlace() throws Exception {
        // With one geocoder result, its address text is what gets stored as sentLocationAddress.
        FedGeocoder.addresses = List.of(address("東京都", "千代田区"));
        // Config keys are renamed on upload: isRainfallNotif becomes IsRainfallNotif and
        // minRainfall becomes MmphThreshold, next to CurrLat taken from the call.
        saveConfig("{\"isRainfallNotif\": true, \"minRainfall\": 0.5}");
        assertEquals("設定送信成功（1回目で）", call("sendConfig", "lat", "35.681", "lon", "139.767"));
        String token = prefs().getString("fcmToken", null);
        // The config server keys what it holds by FCM token, so the upload must carry the stored
        // token.
        org.json.JSONObject held = configServer.held().get(token);
        assertEquals(35.681, held.getDouble("CurrLat"), 0);
        assertTrue(held.getBoolean("IsRainfallNotif"));
        assertEquals(0.5, held.getDouble("MmphThreshold"), 1e-6);
        // prevSentLat records the latitude string as passed; later resend checks measure distance
        // from it.
        assertEquals("35.681", prefs().getString("prevSentLat", null));
        assertEquals("東京都千代田区", prefs().getString("sentLocationAddress", null));
    }

    @Test
    public void sendConfigTriesThreeTimesAfter3And9Seconds() throws Exception {
        // With the server down, the first attempt fails at once; the retries follow 3 s and then 9
        // s later.
        configServer.down = true;
        Object[] reply = new Object[1];
        AmedeskyUtil.sendConfig(context, "35.0", "139.0", new io.flutter.plugin.common.MethodChannel.Result() {
            public void success(Object result) { reply[0] = result; }
            public void error(String code, String message, Object details) { reply[0] = code + " " + message; }
            public void notImplemented() { }
        });
        settle();
        // At 2.9 s the second attempt has not started. 0.2 s more crosses the 3 s mark, and its
        // log line appears.
        idle(2900);
        settle();
        assertFalse(logged("（２回目）"));
        idle(200);
        settle();
        assertTrue(logged("（２回目）"));
        configServer.down = false;
        // The server is restored, and 9 s more reaches the third attempt, which succeeds; the
        // reply names attempt 3.
        idle(9000);
        settle();
        assertEquals("設定送信成功（3回目で）", reply[0]);

        configServer.down = true;
        // call polls about 30 s of looper time, which covers attempts at 0, 3 and 12 s; all three
        // fail here, so the reply is an error.
        assertEquals("error 設定送信失敗 3回失敗", call("sendConfig", "lat", "35.0", "lon", "139.0"));
        // prevSentLat still reads 35.0, the latitude of the earlier successful send.
        assertEquals("35.0", prefs().getString("prevSentLat", null));
    }

    @Test
    public void sendConfigIsSkippedWithoutToken() throws Exception {
        // Without a token the method must stop before any upload, so the server holds nothing.
        prefs().edit().remove("fcmToken").commit();
        assertEquals("error 設定送信スキップ まだFCMトークンが取れていないにつき", call("sendConfig", "lat", "35.0", "lon", "139.0"));
        assertTrue(configServer.held().isEmpty());
    }

    @Test
    public void reverseGeocodeRepliesTheAddress() throws Exception {
        // With no geocoder results the reply is the unknown-address text; with one result, the
        // reply is its address text.
        assertEquals(Map.of("address", "住所不明"), call("reverseGeocode", "lat", 35.0, "lon", 139.0));
        FedGeocoder.addresses = List.of(address("大阪府", "大阪市"));
        assertEquals(Map.of("address", "大阪府大阪市"), call("reverseGeocode", "lat", 34.7, "lon", 135.5));
    }

    @Test
    public void resizeImageNativeRepliesPng() throws Exception {
        // The icon is read from the source tree by a relative path, so the test must run from the
        // module directory.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/notif_icon_clear.png"));
        // The reply must decode as an image of exactly the requested 20 by 10 pixels.
        byte[] out = (byte[]) call("resizeImageNative", "bytes", png, "width", 20, "height", 10);
        Bitmap image = BitmapFactory.decodeByteArray(out, 0, out.length);
        assertEquals(20, image.getWidth());
        assertEquals(10, image.getHeight());
    }

    @Test
    public void rainfallServiceSetsAndCancelsThe15MinuteAlarm() throws Exception {
        assertEquals("現在地はサービス開始", call("startServiceRainfall"));
        // 900000 ms is 15 minutes. The repeating alarm carries that interval, and stopping the
        // service must cancel it.
        assertEquals(900000L, alarms().getScheduledAlarms().get(0).interval);
        assertEquals("現在地はサービス停止", call("stopServiceRainfall"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void tomorrowServiceSetsAndCancelsTheHourlyAlarm() throws Exception {
        assertEquals("明日はサービス開始", call("startServiceTomorrowRainfall"));
        // 3600000 ms is one hour. Stopping must cancel the alarm and also clear the isRainTomorrow
        // flag that is set just before.
        assertEquals(3600000L, alarms().getScheduledAlarms().get(0).interval);
        prefs().edit().putBoolean("isRainTomorrow", true).commit();
        call("stopServiceTomorrowRainfall");
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertFalse(prefs().getBoolean("isRainTomorrow", true));
    }

    @Test
    public void backgroundChannelNeedsASavedKnownHandle() throws Exception {
        // Counts running engines first, to show that the failures start none and that success
        // starts exactly one.
        int engines = FlutterEngine.running.get();
        assertEquals("error バックグラウンドメソッドチャネル初期化開始失敗 callbackHandleが無い", call("startBgMethodChannel"));
        // Handle 77 is stored under the flutter. prefixed key in the FlutterSharedPreferences
        // file, which is where the lookup reads it.
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putLong("flutter.CallbackHandle", 77).commit();
        // A saved handle with no registered callback must fail too, without starting an engine or
        // reaching Dart.
        assertEquals("error バックグラウンドメソッドチャネル初期化開始失敗 callbackInfoが見つからない", call("startBgMethodChannel"));
        assertTrue(dart.isEmpty());
        assertEquals(engines, FlutterEngine.running.get());

        // Once handle 77 is registered, the lookup succeeds. The new engine runs backgroundMain,
        // then the app sends bgmChTest on the background channel, in that order.
        FlutterCallbackInformation.register(77, "backgroundMain");
        assertEquals("バックグラウンドメソッドチャネル初期化開始完了", call("startBgMethodChannel"));
        assertEquals(List.of("callback backgroundMain", "amedesky/bgmCh bgmChTest"), dart);
        // A second start must reuse the running engine: the count rises by one overall, not two.
        call("startBgMethodChannel");
        assertEquals(engines + 1, FlutterEngine.running.get());
    }

    @Test
    public void rainfallEventReachesTheDartSide() throws Exception {
        // The reply arrives before the event; settle lets the event reach the recorded Dart side.
        assertEquals("現在地は通知イベント送信完了", call("sendNotifRainfallEvent"));
        settle();
        assertEquals(List.of("amedesky/fgmCh onNotifRainfall"), dart);
    }

    /**
     * Builds a Japanese-locale address whose first line is adminArea followed by locality.
     */
    static Address address(String adminArea, String locality) {
        Address address = new Address(Locale.JAPAN);
        address.setAdminArea(adminArea);
        address.setLocality(locality);
        address.setAddressLine(0, adminArea + locality);
        return address;
    }
}
