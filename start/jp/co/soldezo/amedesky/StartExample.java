/*
 * The start example: it plays the hosts' part and no more. Android (Robolectric) launches
 * MainActivity, the two server stand-ins run on loopback with the app's endpoint settings pointed at
 * them, and each line of the script named by -Dscript is one host event (see README.md):
 *   mvn -q test -Dtest=StartExample -Dscript=start/example.txt
 */
package jp.co.soldezo.amedesky;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterCallbackInformation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import servers.ConfigServer;
import servers.ForecastServer;

/**
 * Robolectric runs this test, and FedGeocoder takes the place of every Geocoder that the app
 * creates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FedGeocoder.class)
public class StartExample {
    /**
     * Collects what the Dart side hears, including from the app's own threads, until report prints
     * and clears it.
     */
    private final List<String> dart = new CopyOnWriteArrayList<>();
    /**
     * Keyed by identity, not equals, so a Notification object that was already printed is skipped
     * on later reports.
     */
    private final Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Index into ShadowLog's list, so each report prints only the entries logged since the
     * previous one.
     */
    private int logsSeen;
    /**
     * lastLog drops a log line identical to the entry just before it; lastHeld lets the config
     * summary print "(unchanged)".
     */
    private String lastLog, lastHeld;
    private Context context;
    private ConfigServer configServer;

    @Test
    public void play() throws Exception {
        // The servers and their URL properties come before MainActivity is built, so anything read
        // during launch already points at loopback.
        ForecastServer forecastServer = new ForecastServer();
        configServer = new ConfigServer();
        System.setProperty(ForecastClient.FORECAST_URL, forecastServer.url());
        System.setProperty(ForecastClient.CONFIG_URL, configServer.url());
        // Installed before the launch, so nothing the app invokes on a channel during onCreate is
        // lost.
        BinaryMessenger.dartSide = new BinaryMessenger.DartSide() {
            @Override
            public void onMethod(String channel, String method, Object arguments) {
                dart.add(channel + " " + method + " " + arguments);
            }

            @Override
            public void onCallback(String callbackName) {
                dart.add("callback " + callbackName + " runs in a background engine");
            }
        };
        // setup() drives the activity through create, start and resume; the stub FlutterActivity
        // builds the engine in onCreate.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        context = activity.getApplicationContext();
        // The app's channels register their handlers on this messenger, so "call" steps reach them
        // here.
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Created but never bound; the push and token steps call its methods directly.
        AmedeskyFirebaseMessagingService fcm =
                Robolectric.buildService(AmedeskyFirebaseMessagingService.class).create().get();
        System.out.println("== launch MainActivity");
        report();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("== " + line);
            // w[0] is the step's verb. a splits the rest into at most three words, so in "forecast
            // 35.6 139.7 {json with spaces}" a[2] holds the whole JSON.
            String[] w = line.trim().split(" ", 2);
            String rest = w.length > 1 ? w[1] : "";
            String[] a = rest.split(" ", 3);
            switch (w[0]) {
                case "call":
                    String method = a[0];
                    // The JSON after the method name becomes the arguments, e.g. "call m
                    // {\"k\":1}" gives a map {k=1}; a bare method name sends null.
                    Object args = a.length > 1 ? toJava(new JSONObject(rest.substring(method.length()))) : null;
                    messenger.callFromDart("amedesky/fgmCh", method, args, reply(method));
                    break;
                case "alarm":
                    fire(context, rest);
                    break;
                case "broadcast":
                    // An explicit intent, so the action in rest reaches AlarmBroadcastReceiver
                    // without any intent filter.
                    context.sendBroadcast(new Intent(rest).setClass(context, AlarmBroadcastReceiver.class));
                    break;
                case "push":
                    Map<String, String> data = new HashMap<>();
                    JSONObject json = new JSONObject(rest);
                    for (String key : json.keySet()) data.put(key, json.getString(key));
                    // A data-only message: the notification part is null.
                    fcm.onMessageReceived(new RemoteMessage(data, null));
                    break;
                case "token":
                    fcm.onNewToken(rest);
                    break;
                case "location":
                    fix(context, Double.parseDouble(a[0]), Double.parseDouble(a[1]), Long.parseLong(a[2]));
                    break;
                case "address":
                    JSONObject parts = new JSONObject(rest);
                    // Keys missing from the JSON leave the field null, through optString's
                    // fallback.
                    Address address = new Address(Locale.JAPAN);
                    address.setAddressLine(0, parts.optString("addressLine", null));
                    address.setCountryName(parts.optString("countryName", null));
                    address.setPostalCode(parts.optString("postalCode", null));
                    address.setAdminArea(parts.optString("adminArea", null));
                    address.setSubAdminArea(parts.optString("subAdminArea", null));
                    address.setLocality(parts.optString("locality", null));
                    address.setSubLocality(parts.optString("subLocality", null));
                    address.setThoroughfare(parts.optString("thoroughfare", null));
                    // From now on, every geocoder lookup answers this one address, wherever the
                    // fix was.
                    FedGeocoder.addresses = List.of(address);
                    break;
                case "forecast":
                    // Placeholders are turned into seconds now, by the current default zone, so an
                    // earlier hour step shifts them.
                    forecastServer.put(Double.parseDouble(a[0]), Double.parseDouble(a[1]), tomorrow(a[2]));
                    break;
                case "wait":
                    // Advances the looper clock one second at a time, with real time in between;
                    // "wait 3" gives three idleFor calls and about 0.9 s of real time.
                    for (int s = Integer.parseInt(rest); s > 0; s--) {
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                        settle();
                    }
                    break;
                case "handle":
                    // The key carries the "flutter." prefix that the shared_preferences plugin
                    // puts on its keys; commit writes it before the next step runs.
                    context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                            .putLong("flutter.CallbackHandle", Long.parseLong(a[0])).commit();
                    // Without a name, the handle stays unregistered and looking it up gives null.
                    if (a.length > 1) FlutterCallbackInformation.register(Long.parseLong(a[0]), a[1]);
                    break;
                case "config-server":
                    // "down" makes the server answer 503 to everything; any other word brings it
                    // back.
                    configServer.down = rest.equals("down");
                    break;
                case "hour":
                    atHour(Integer.parseInt(rest));
                    break;
                default:
                    // An unknown verb stops the whole run rather than being skipped.
                    throw new IllegalArgumentException("unknown step: " + line);
            }
            // Runs after every step, so what is printed under each "== line" is what that step
            // caused.
            settle();
            report();
        }
        forecastServer.stop();
        configServer.stop();
    }

    /** The Dart side's reply handler for one call. */
    private MethodChannel.Result reply(String method) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                dart.add("reply to " + method + ": " + describe(result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                dart.add("reply to " + method + ": error " + errorCode + " / " + errorMessage);
            }

            @Override
            public void notImplemented() {
                dart.add("reply to " + method + ": not implemented");
            }
        };
    }

    /**
     * Non-byte results print by String.valueOf, so null prints "null". Bytes print their count
     * and, when they decode, the image size, e.g. "2048 bytes, an image of 64x64".
     */
    private static String describe(Object result) {
        if (!(result instanceof byte[])) return String.valueOf(result);
        byte[] bytes = (byte[]) result;
        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return bytes.length + " bytes" + (image == null ? "" : ", an image of " + image.getWidth() + "x" + image.getHeight());
    }

    /** The colour of the notification's large icon (each placeholder icon is one colour). */
    public static int iconColour(Context context, Notification n) {
        // The mask drops alpha, so an opaque red pixel 0xFFFF0000 gives 0xFF0000. An icon that
        // isn't a bitmap throws ClassCastException.
        return 0xFFFFFF & ((BitmapDrawable) n.getLargeIcon().loadDrawable(context)).getBitmap().getPixel(0, 0);
    }

    /** Fires the alarm that the app set for action, as AlarmManager does. */
    public static void fire(Context context, String action) {
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // Matches on the action of the intent saved in each alarm's PendingIntent. Every match
        // fires, and with none, nothing happens.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) alarms.fireAlarm(alarm);
        }
    }

    /** A location fix of the device, age_s seconds old, arrives. */
    public static void fix(Context context, double lat, double lon, long ageS) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // Wall time and elapsed-realtime are both set back by the age, e.g. ageS 600 gives 600000
        // ms and 600e9 ns.
        fix.setTime(new Date().getTime() - ageS * 1000);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageS * 1_000_000_000L);
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    /** Local time is made hour, by the default time zone (the app reads the local clock). */
    public static void atHour(int hour) {
        // floorMod maps the offset into -11..+12. For example, UTC hour 20 and hour 7 give -13 →
        // floorMod(-2, 24) = 22 → +11, so GMT+11:00. The minutes stay those of UTC.
        int offset = hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", Math.floorMod(offset + 11, 24) - 11)));
    }

    /** In forecast data, "tomorrow H" stands for tomorrow H:00 local time, in seconds. */
    public static String tomorrow(String json) {
        // The quotes are matched too, so "tomorrow 9" becomes a bare JSON number.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"tomorrow (\\d+)\"").matcher(json);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            // Default zone, as atHour set it. The lenient calendar rolls over, so "tomorrow 25"
            // gives 01:00 the day after tomorrow.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, 1);
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(1)));
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            // Dividing by 1000 drops the milliseconds that getInstance left in.
            m.appendReplacement(out, String.valueOf(cal.getTimeInMillis() / 1000));
        }
        return m.appendTail(out).toString();
    }

    private static Object toJava(Object value) throws Exception {
        if (value instanceof JSONObject) {
            HashMap<String, Object> map = new HashMap<>();
            for (String key : ((JSONObject) value).keySet()) map.put(key, toJava(((JSONObject) value).get(key)));
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(toJava(((JSONArray) value).get(i)));
            return list;
        }
        if (value instanceof String && ((String) value).startsWith("@")) {
            return Files.readAllBytes(Paths.get(((String) value).substring(1)));
        }
        return value == JSONObject.NULL ? null : value;
    }

    /** Real time for the app's threads and servers, with the main looper run between. */
    public static void settle() throws InterruptedException {
        // Fifteen rounds of 20 ms give about 300 ms of real time. Each round runs whatever the
        // background threads posted to the main looper, without moving its clock.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void report() throws Exception {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (ShadowLog.LogItem log : logs.subList(logsSeen, logs.size())) {
            String text = "  log " + log.tag + ": " + log.msg;
            // Only INFO and above, and only tags beginning "am" in any case. lastLog moves on even
            // for filtered entries, so only an exact repeat of the entry just before is dropped.
            if (log.type >= Log.INFO && log.tag.toLowerCase(Locale.ROOT).startsWith("am") && !text.equals(lastLog)) {
                System.out.println(text);
            }
            lastLog = text;
        }
        logsSeen = logs.size();
        for (String item : dart) System.out.println("  dart side: " + item);
        dart.clear();
        for (StatusBarNotification sbn : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = sbn.getNotification();
            // Only Notification objects not printed before are shown.
            if (!shown.add(n)) continue;
            System.out.println("  notification " + sbn.getId() + " [" + n.getChannelId() + "] title="
                    + n.extras.get(Notification.EXTRA_TITLE) + " text=" + n.extras.get(Notification.EXTRA_TEXT)
                    + " subtext=" + n.extras.get(Notification.EXTRA_SUB_TEXT) + " icon="
                    + context.getResources().getResourceEntryName(n.getSmallIcon().getResId())
                    + (n.getLargeIcon() == null ? "" : String.format(" large icon colour=#%06X", iconColour(context, n))));
        }
        List<String> set = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Integer division of the interval in milliseconds; a one-shot alarm, interval 0,
            // reads "every 0 min".
            set.add(shadowOf(alarm.operation).getSavedIntent().getAction() + " every " + alarm.interval / 60000 + " min");
        }
        System.out.println("  alarms set: " + set);
        // held() is a copy, so the comparison sees the state at this report.
        String held = configServer.held().toString();
        System.out.println("  config server holds: " + (held.equals(lastHeld) ? "(unchanged)" : held));
        lastHeld = held;
    }
}
