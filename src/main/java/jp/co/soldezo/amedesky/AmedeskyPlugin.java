/*
 * Bridges a Flutter app to Android services over a method channel: Dart calls land in
 * onMethodCall, which dispatches by name to notifications, image resizing, reverse geocoding,
 * config storage, messaging-token lookup, and starting or stopping two repeating alarms that
 * broadcast to AlarmBroadcastReceiver. Both constructors run init, which saves the Firebase
 * messaging token asynchronously, builds the two alarm PendingIntents and creates two notification
 * channels. The start and stop methods rely on the alarmManager and intents that init sets. The
 * foreground channel and the intents are static, so sendNotifRainfallEvent, called without an
 * instance, reaches whatever channel the engine constructor last built. Geocoding and resizing run
 * on a thread pool and reply through their Result from that thread, and a second Flutter engine
 * can be started to run a Dart callback whose handle is stored in Flutter's shared preferences.
 */
package jp.co.soldezo.amedesky;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterCallbackInformation;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import startup.AppInitializer;

public class AmedeskyPlugin implements MethodChannel.MethodCallHandler {

    /**
     * Static, so the static event path and every instance share the same alarm targets; each init
     * rebuilds them with FLAG_UPDATE_CURRENT, which keeps the same PendingIntent identity for a
     * given request code and action.
     */
    private static PendingIntent rainNotifIntent;
    private static PendingIntent tomorrowRainIntent;

    /**
     * Assigned only by the constructor that takes a FlutterEngine; it stays null if only the
     * context constructor has run, which is why sendNotifRainfallEvent checks it.
     */
    private static MethodChannel fgmChannel;
    /**
     * Both stay null until initBgMethodChannel gets past its handle checks; each later successful
     * call replaces them.
     */
    private MethodChannel bgmChannel;
    private FlutterEngine bgmEngine;

    private final Context context;

    private AlarmManager alarmManager;

    /**
     * Shared by reverseGeocode and resizeImageNative calls, so several of these requests can run
     * at once and their replies may arrive in any order.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(48);

    public static final long[] vibratePattern = {1000, 100, 300, 100};

    /**
     * Registers this instance as handler for "amedesky/fgmCh" on the given engine, then
     * initializes Mobile Ads with app audio reported as unmuted but at volume 0.0, before the
     * common init.
     */
    public AmedeskyPlugin(Context context, FlutterEngine binding) {
        this.context = context;

        fgmChannel = new MethodChannel(binding.getDartExecutor().getBinaryMessenger(),
            "amedesky/fgmCh");
        fgmChannel.setMethodCallHandler(this);

        MobileAds.initialize(context);
        MobileAds.setAppMuted(false);
        MobileAds.setAppVolume(0.0f);

        init();
    }

    /**
     * Leaves fgmChannel untouched, so any Dart call-out from this instance depends on a channel
     * set earlier by the other constructor.
     */
    AmedeskyPlugin(Context context) {
        this.context = context;
        init();
    }

    /**
     * Returns 0 for a null map or a missing key; otherwise the stored object must be a Double,
     * since any other type makes the cast throw.
     */
    private double getDouble(HashMap map, String key) {
        if (map == null) return 0;
        Object value = map.get(key);
        if (value == null) return 0;
        return (double) value;
    }

    /**
     * FCMトークン取得要求に対し応答
     * @param result Resultインスタンス
     */
    private void replyFcmToken(MethodChannel.Result result) {
        // Replies with whatever saveFcmToken last stored; before the first successful fetch this
        // is null.
        SharedPreferences prefs = AmedeskyUtil.getPrefs(context);
        String fcmToken = prefs.getString("fcmToken", null);
        result.success(fcmToken);
    }

    /**
     * Same null handling as getDouble but defaults to an empty string; a non-String value makes
     * the cast throw.
     */
    private String getString(HashMap map, String key) {
        if (map == null) return "";
        Object value = map.get(key);
        if (value == null) return "";
        return (String) value;
    }


    /**
     * Runs in both constructors; the alarm intents and alarmManager built here must exist before
     * any start or stop method is called.
     */
    private void init() {
        AppInitializer.initialize(context);

        //FCMトークン
        fetchFcmToken();

        //アラーム設定
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Each intent gets its own action and request code, so the two PendingIntents stay
        // distinct and cancelling one leaves the other alarm scheduled.
        Intent intent1 = new Intent(context, AlarmBroadcastReceiver.class);
        intent1.setAction("現在地は雨ですかい");
        rainNotifIntent = PendingIntent.getBroadcast(context, 1119, intent1,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intent2 = new Intent(context, AlarmBroadcastReceiver.class);
        intent2.setAction("明日は雨ですかい");
        tomorrowRainIntent = PendingIntent.getBroadcast(context, 1120, intent2,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        //通知チャネル
        AmedeskyUtil.createNotificationChannel(context, "amedesky_default",
                "重要度高", NotificationManagerCompat.IMPORTANCE_HIGH);
        AmedeskyUtil.createNotificationChannel(context, "amedesky_low",
                "重要度低", NotificationManagerCompat.IMPORTANCE_LOW);
    }

    /**
     * FCMトークン取得
     */
    private void fetchFcmToken() {
        // The token arrives later on the listener, so a getFcmToken call soon after startup can
        // still reply with null.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> saveFcmToken(task));
    }

    /**
     * FCMトークンをデバイスに保存
     * @param task トークン取得要求結果
     */
    private void saveFcmToken(@NonNull Task<String> task) {
        // On failure only a warning is logged and any previously stored token is kept.
        if (!task.isSuccessful()) {
            Log.w("AmedeskyPlugin", "FCMトークン取得失敗", task.getException());
            return;
        }
        String fcmToken = task.getResult();
        Log.i("AmedeskyPlugin", "FCMトークン保存 fcmToken=" + fcmToken);

        SharedPreferences prefs = AmedeskyUtil.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("fcmToken", fcmToken);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // replyFcmToken sees the new value immediately.
        editor.apply();
    }

    /**
     * リバースジオコーディングを行い住所を応答
     * @param args lat・lonキーを含む引数
     * @param resultData レスポンスデータ
     * @param result Resultインスタンス
     */
    private void reverseGeocode(HashMap<String, Object> args, HashMap<String, Object> resultData,
                                MethodChannel.Result result) {
            // Missing lat or lon becomes 0.0 through getDouble, so such a request still geocodes
            // that point.
            double lat = getDouble(args, "lat");
            double lon = getDouble(args, "lon");

            // Runs on an executor thread, so the geocoding lookup does not block the platform
            // thread, and result.success is called from that same thread.
            String addressLine = AmedeskyUtil.reverseGeocode(context, lat, lon).get("addressLine");
            resultData.put("address", addressLine);

            result.success(resultData);
    }

    /**
     * Assumes fgmChannel is non-null; the only caller checks that before posting this.
     */
    private static void invokeRainfallCallback() {
        fgmChannel.invokeMethod("onNotifRainfall", null);
    }

    /**
     * 画像をリサイズし応答
     * @param result Resultインスタンス
     */
    private void resizeImageAndReply(MethodChannel.Result result, HashMap<String, Object> args) {
        //リサイズ
        byte[] outputBytes = resizeImage(args);

        result.success(outputBytes);
    }

    /**
     * 現在地は雨ですかい通知イベント呼び出し
     */
    public static void sendNotifRainfallEvent() {
        // Without a foreground channel there is no Dart side to notify, so the event is dropped
        // after logging.
        if (fgmChannel == null) {
            Log.i("AmedeskyPlugin", "現在地は雨ですかい通知イベント送信をスキップ（Flutter呼び出しチャネルが無しにつき）");
            return;
        }

        Log.i("AmedeskyPlugin", "現在地は雨ですかい通知イベント送信");

        //メインスレッドでFlutter側を呼び出す
        new Handler(Looper.getMainLooper()).post(() -> {
            // fgmChannel is read when the posted task runs, not when it was posted.
            invokeRainfallCallback();
        });
    }

    /**
     * Bitmapをpngに変換
     * @param args bytes・width・heightキーを含む引数
     * @return 変換済み画像バイト配列
     */
    private byte[] resizeImage(HashMap<String, Object> args) {
        // Each missing key returns the still-empty stream, so Dart receives a zero-length byte
        // array instead of an error.
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        Object bytesObj = args.get("bytes");
        if (bytesObj == null) return output.toByteArray();
        byte[] bytes = (byte[]) bytesObj;

        Object widthObj = args.get("width");
        if (widthObj == null) return output.toByteArray();
        int width = (int) widthObj;

        Object heightObj = args.get("height");
        if (heightObj == null) return output.toByteArray();
        int height = (int) heightObj;

        // Scaling ignores aspect ratio and uses no filtering: an 800x600 image with width 200 and
        // height 100 becomes exactly 200x100; PNG is lossless, so the quality value 100 has no
        // effect.
        Bitmap data = BitmapFactory.decodeByteArray(bytes,0,bytes.length);
        Bitmap source = Bitmap.createScaledBitmap(data, width, height, false);
        source.compress(Bitmap.CompressFormat.PNG, 100, output);

        return output.toByteArray();
    }

    /**
     * Bitmapの変換スレッド
     * @param args 画像データ
     * @param result Resultインスタンス
     */
    private void resizeImageInBackground(HashMap<String, Object> args, MethodChannel.Result result) {
        // The reply is sent from the pool thread once encoding finishes; onMethodCall returns
        // before that.
        executor.execute(() -> {
            resizeImageAndReply(result, args); //非同期Reply
        });
    }

    /**
     * 現在地は雨ですかい通知アラーム停止
     */
    private void stopRainfallService() {
        Log.i("AmedeskyPlugin", "現在地は雨ですかい通知サービス停止");

        // Cancels only alarms matching rainNotifIntent; the tomorrow alarm keeps running.
        alarmManager.cancel(rainNotifIntent);
    }

    /**
     * 明日は雨ですかい通知アラーム停止
     */
    private void stopTomorrowService() {
        // Besides cancelling the alarm, the stored isRainTomorrow flag is reset, so a later
        // restart begins from false.
        alarmManager.cancel(tomorrowRainIntent);

        //明日は雨ですかいフラグ初期化
        SharedPreferences prefs = AmedeskyUtil.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isRainTomorrow", false);
        editor.apply();

        Log.i("AmedeskyPlugin", "明日は雨ですかい通知サービス停止");
    }

    private void showTestNotification() {
        // Posts on the high-importance channel with the app's notification sound, keyed by the
        // current-time value from AmedeskyUtil.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "amedesky_default")
                .setSmallIcon(AmedeskyUtil.getDrawableId(context, "notif_icon"))
                .setSound(AmedeskyUtil.getNotifSoundUri(context))
                .setAutoCancel(true)
                .setContentTitle("通知音テスト")
                .setContentText("通知音を鳴らしています");

        AmedeskyUtil.showNotification(context, AmedeskyUtil.getCurrentTimeKey(), builder, true, true);
    }

    /**
     * FlutterからPlatform Channel経由で呼び出されるメソッド
     * @param call 引数
     * @param result Resultインスタンス
     */
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {

        // This is null for calls sent without arguments. getString and getDouble accept a null
        // map.
        HashMap<String, Object> args = call.arguments();
        // Only echo and reverseGeocode fill this map; each call gets a fresh one, so concurrent
        // geocode replies do not share it.
        HashMap<String, Object> resultData = new HashMap<>();

        // Most cases reply at once, but startBgMethodChannel and sendConfig hand the Result to the
        // methods they call, and reverseGeocode and resizeImageNative reply later from the
        // executor.
        switch (call.method) {
            case "getPlatformVersion":
                result.success(Build.VERSION.RELEASE);
                break;
            case "echo":
                resultData.put("msg", getString(args, "msg"));

                result.success(resultData);
                break;
            case "notify":
                String title = getString(args, "title");
                String subText = getString(args, "subText");
                String body = getString(args, "text");

                // Title "A", text "B" and subText "C" give "A B C"; with all three keys missing
                // the result is two spaces.
                String contentText = title + " " + body + " " + subText;

                AmedeskyUtil.showSimpleNotification(context, title, body, subText, contentText, null);
                result.success("通知完了");

                break;
            case "testSound":
                showTestNotification();

                result.success("通知音テスト");
                break;

            case "startBgMethodChannel":
                initBgMethodChannel(context, result);

                if (bgmChannel != null) bgmChannel.invokeMethod("bgmChTest", null);  //test...

                break;
            case "startServiceRainfall":
                startRainfallService();

                result.success("現在地はサービス開始");
                break;
            case "startServiceTomorrowRainfall":
                startTomorrowService();

                result.success("明日はサービス開始");
                break;
            case "stopServiceTomorrowRainfall":
                stopTomorrowService();

                result.success("明日はサービス停止");
                break;
            case "getFcmToken":
                replyFcmToken(result);
                break;
            case "loadConfig":
                result.success(AmedeskyUtil.loadConfigAsString(context));
                break;
            case "getLocationMode":
                result.success(AmedeskyUtil.getLocationMode(context));
                break;
            case "sendConfig": {
                String lat = getString(args, "lat");
                String lon = getString(args, "lon");

                AmedeskyUtil.sendConfig(context, lat, lon, result);
                break;
            }
            case "saveConfig": {
                String config = getString(args, "config");

                AmedeskyUtil.saveConfig(context, config);

                result.success("設定保存完了");
                break;
            }
            case "reverseGeocode":
                //別スレッドでリバースジオコーディング
                executor.execute(() -> {
                    // The lambda captures this call's args, resultData and result, so each geocode
                    // reply goes to the request that started it.
                    reverseGeocode(args, resultData, result);
                });

                break;
            case "sendNotifRainfallEvent":
                sendNotifRainfallEvent();

                result.success("現在地は通知イベント送信完了");
                break;
            case "stopServiceRainfall":
                stopRainfallService();

                result.success("現在地はサービス停止");
                break;
            case "resizeImageNative":
                resizeImageInBackground(args, result);
                break;
            default:

                // Any method name not listed above tells Dart the method is not implemented.
                result.notImplemented();
                break;
        }
    }

    //backgroundMethodChannel Registration
    public void initBgMethodChannel(Context context, @Nullable MethodChannel.Result result) {
        // Flutter's shared_preferences plugin stores Dart-side keys in this file with a "flutter."
        // prefix; a stored handle of 0 is treated as no handle saved.
        SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences",
                Context.MODE_PRIVATE);
        long callbackHandle = prefs.getLong("flutter.CallbackHandle", 0);
        if (callbackHandle == 0) {
            if (result != null) {
                result.error("バックグラウンドメソッドチャネル初期化開始失敗",
                        "callbackHandleが無い", null);
            }
            return;
        }

        // A handle that no longer maps to a registered Dart callback gives null, which is reported
        // as an error when a Result was given.
        FlutterCallbackInformation callbackInfo = FlutterCallbackInformation.
                lookupCallbackInformation(callbackHandle);
        if (callbackInfo == null) {
            if (result != null)
                result.error("バックグラウンドメソッドチャネル初期化開始失敗",
                        "callbackInfoが見つからない", null);
            return;
        }

        final DartExecutor.DartCallback dartCallback = new DartExecutor.
                DartCallback(context.getAssets(),
                FlutterInjector.instance().flutterLoader().findAppBundlePath(), callbackInfo);
        // The Dart callback starts in the new engine before the channel is attached to that
        // engine's messenger. Each call replaces bgmChannel with a channel on a fresh engine and
        // destroys the engine before it.
        if (bgmEngine != null) bgmEngine.destroy();
        bgmEngine = new FlutterEngine(context);
        // Running the callback before creating bgmChannel means Dart code starts before the native
        // channel object for that engine exists.
        bgmEngine.getDartExecutor().executeDartCallback(dartCallback);

        bgmChannel = new MethodChannel(bgmEngine.getDartExecutor().getBinaryMessenger(),
                "amedesky/bgmCh");

        // Result may be null when called from native code; success means the engine was started,
        // not that the Dart callback has finished.
        if (result != null) result.success("バックグラウンドメソッドチャネル初期化開始完了");
    }

    /**
     * 現在地は雨ですかい通知のためのアラームサービス開始
     */
    public void startRainfallService() {
        //15分ごとに通知
        Log.i("AmedeskyPlugin", "現在地は雨ですかい通知サービス開始 更新タイミング：15分");

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.SECOND, 0);   // 00秒から

        // The start time keeps today's date and minute but zeroes the seconds, so it lies slightly
        // in the past and the first alarm fires promptly. For example, a call at 10:07:42 gives a
        // first trigger at 10:07:00 (milliseconds are not cleared). After that it repeats about
        // every 15 minutes, and the system may batch it. Re-using the same
        // PendingIntent replaces any existing alarm, so repeated starts do not stack.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, rainNotifIntent);
    }

    /**
     * 明日は雨ですかい通知のためアラームサービス開始
     */
    public void startTomorrowService() {
        //1時間ごとに通知
        Log.i("AmedeskyPlugin", "明日は雨ですかい通知サービス開始 更新タイミング：60分");

        // The tomorrow alarm is anchored the same way: a call at 10:07:42 gives a first trigger at
        // 10:07:00, then about hourly.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.SECOND, 0);   // 00秒から

        // Same timing rule as the rainfall alarm, every 60 minutes. This alarm
        // stays separate from the rainfall alarm because it uses its own PendingIntent.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_HOUR, tomorrowRainIntent);
    }
}
