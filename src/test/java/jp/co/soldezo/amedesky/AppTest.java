/*
 * Base class for the Robolectric tests. Before each test it creates the forecast and config
 * servers and points ForecastClient's URL properties at them. It also resets the geocoder shadow's
 * addresses, records everything that reaches the Dart side in dart, and launches MainActivity to
 * get its messenger. Helpers let subclasses call the foreground channel as Dart would, advance the
 * main looper, fire alarms or broadcasts, and inspect notifications, preferences and logs. After
 * each test the servers stop and the default time zone is restored.
 */
package jp.co.soldezo.amedesky;

import static jp.co.soldezo.amedesky.StartExample.settle;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import servers.ConfigServer;
import servers.ForecastServer;

/** Android launches the app, the server stand-ins run on loopback, and the test plays the Dart side. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FedGeocoder.class)
public abstract class AppTest {
    protected Context context;
    protected BinaryMessenger messenger;
    protected ForecastServer forecastServer;
    protected ConfigServer configServer;
    /** What reached the Dart side: "CHANNEL METHOD", or "callback NAME". */
    protected final List<String> dart = new CopyOnWriteArrayList<>();
    /**
     * JUnit builds a new instance per test, so this captures the zone before the test body can
     * change it, and stop puts it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void launch() throws Exception {
        forecastServer = new ForecastServer();
        configServer = new ConfigServer();
        // The properties are set before the activity launches, and ForecastClient reads them on
        // each request.
        System.setProperty(ForecastClient.FORECAST_URL, forecastServer.url());
        System.setProperty(ForecastClient.CONFIG_URL, configServer.url());
        // A fresh mutable list per test keeps addresses fed in one test from leaking into the
        // next; tests replace it with List.of(...) to feed results.
        FedGeocoder.addresses = new ArrayList<>();
        // The hook is installed before launch, so anything sent toward Dart from this point on
        // lands in dart.
        BinaryMessenger.dartSide = new BinaryMessenger.DartSide() {
            @Override
            public void onMethod(String channel, String method, Object arguments) {
                dart.add(channel + " " + method);
            }

            @Override
            public void onCallback(String callbackName) {
                dart.add("callback " + callbackName);
            }
        };
        // setup drives the activity through create, start and resume, so app-start work has run
        // before each test body.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        context = activity.getApplicationContext();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    @After
    public void stop() {
        forecastServer.stop();
        configServer.stop();
        // Restores the zone captured at construction, so a test that changes it cannot affect the
        // next one.
        TimeZone.setDefault(zone);
    }

    /** The Dart side calls method with key, value pairs; the reply: a value, "error CODE MESSAGE" or "notImplemented". */
    protected Object call(String method, Object... keyValues) throws InterruptedException {
        // Arguments are read two at a time, e.g. call("echo", "msg", "x") sends {msg=x}, so
        // keyValues must have an even length.
        HashMap<String, Object> args = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
        // null means no reply yet. A method that succeeds with null therefore looks like no answer
        // and costs the full wait.
        AtomicReference<Object> reply = new AtomicReference<>();
        messenger.callFromDart("amedesky/fgmCh", method, args, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply.set(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply.set("error " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                reply.set("notImplemented");
            }
        });
        // Polls up to 300 rounds of idle(100): about 30 s of looper time plus at least 6 s of real
        // sleep. It returns null if nothing answered.
        for (int i = 0; i < 300 && reply.get() == null; i++) idle(100);
        return reply.get();
    }

    /** Lets the app's threads and servers answer while the main looper runs ms of its time. */
    protected static void idle(long ms) throws InterruptedException {
        // The 20 ms real sleep gives pool and server threads wall-clock time to progress. idleFor
        // then runs main-looper tasks due within ms of simulated time.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }


    protected SharedPreferences prefs() {
        // These are the same preferences the app reads through AmedeskyUtil, so tests seed and
        // check exactly what the app sees.
        return AmedeskyUtil.getPrefs(context);
    }

    protected void saveConfig(String json) {
        AmedeskyUtil.saveConfig(context, json);
    }

    protected ShadowAlarmManager alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    protected void fire(String action) throws InterruptedException {
        StartExample.fire(context, action);
        settle();
    }

    protected void broadcast(String action) throws InterruptedException {
        // setClass makes the intent explicit, so only AlarmBroadcastReceiver receives it, whatever
        // the action string.
        context.sendBroadcast(new Intent(action).setClass(context, AlarmBroadcastReceiver.class));
        settle();
    }

    /** The notifications shown, without the group summary. */
    protected List<Notification> shown() {
        List<Notification> list = new ArrayList<>();
        for (StatusBarNotification sbn : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
            // Filtering on id 0 assumes the summary is posted under id 0 and every individual
            // notification under another id.
            if (sbn.getId() != 0) list.add(sbn.getNotification());
        }
        return list;
    }

    protected static String title(Notification n) {
        // String.valueOf turns a missing extra into the text "null" instead of throwing, so a
        // failed assertion shows a readable mismatch.
        return String.valueOf(n.extras.get(Notification.EXTRA_TITLE));
    }

    protected static String text(Notification n) {
        return String.valueOf(n.extras.get(Notification.EXTRA_TEXT));
    }

    protected static boolean logged(String message) {
        // Matches by substring across every log captured so far in the test, whatever its tag or
        // level.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(message));
    }
}
