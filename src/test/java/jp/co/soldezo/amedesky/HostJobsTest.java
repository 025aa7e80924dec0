/*
 * Drives the app the way the platform does: boot and legacy broadcasts, alarm firings for the
 * current-location and tomorrow checks, and FCM messages and tokens. Each test seeds config or
 * preferences and triggers an entry point with broadcast, fire or the messaging service. It then
 * checks alarms, uploads held by the config server, shown notifications with their text and icon
 * colour, and stored flags. checkTomorrow bundles the tomorrow-forecast path: watched place, alarm
 * at 20 h, and the forecast served for that place.
 */
package jp.co.soldezo.amedesky;

import static jp.co.soldezo.amedesky.StartExample.atHour;
import static jp.co.soldezo.amedesky.StartExample.fix;
import static jp.co.soldezo.amedesky.StartExample.iconColour;
import static jp.co.soldezo.amedesky.StartExample.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;
import java.util.List;
import java.util.Map;

/** Jobs 17-22: what Android's broadcasts and alarms and FCM start. */
public class HostJobsTest extends AppTest {
    /**
     * Watches 35.681, 139.767 at hour 3 with a 0.5 mm/h threshold; checkTomorrow serves forecasts
     * for exactly these coordinates.
     */
    private static final String WATCH = "{\"isTomorrowRainfallNotif\": true, \"watchLat\": \"35.681\", \"watchLon\": \"139.767\","
            + " \"watchLocationName\": \"東京駅\", \"watchHourOfDay\": 3, \"minRainfall\": 0.5}";

    @Test
    public void bootSetsTheAlarmsThatTheConfigAsksFor() throws Exception {
        // Only the tomorrow check is enabled, so boot must schedule exactly one alarm, the hourly
        // one.
        saveConfig("{\"isRainfallNotif\": false, \"isTomorrowRainfallNotif\": true}");
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(3600000L, alarms().getScheduledAlarms().get(0).interval);
    }

    @Test
    public void olderIntentsStartTheirServiceOnce() throws Exception {
        // Each legacy action starts its own service, giving one alarm each. After both services
        // are stopped, repeating the same broadcasts must leave no alarm.
        broadcast("降雨予測");
        broadcast("明日の降雨予測");
        assertEquals(2, alarms().getScheduledAlarms().size());
        call("stopServiceRainfall");
        call("stopServiceTomorrowRainfall");
        broadcast("降雨予測");
        broadcast("明日の降雨予測");
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void staticPlaceIsResentAfterAWeek() throws Exception {
        saveConfig("{\"isRainfallStaticPos\": true, \"watchLatRainfall\": \"35.5\", \"watchLonRainfall\": \"139.5\"}");
        call("startServiceRainfall");
        // day is 86,400,000 ms. A send 6 days ago is too recent to repeat; one 8 days ago is older
        // than a week and triggers the upload of the fixed place.
        long day = 24 * 3600 * 1000L;
        prefs().edit().putLong("prevSentConfigDate", new Date().getTime() - 6 * day).commit();
        fire("現在地は雨ですかい");
        assertTrue(configServer.held().isEmpty());
        prefs().edit().putLong("prevSentConfigDate", new Date().getTime() - 8 * day).commit();
        fire("現在地は雨ですかい");
        // The uploaded latitude is the static watchLatRainfall, not a device fix.
        assertEquals(35.5, sentLat(), 0);
    }

    @Test
    public void deviceLocationIsSentWhenFreshOrNewAndMovedFar() throws Exception {
        prefs().edit().putString("prevSentLat", "35.681").putString("prevSentLon", "139.767").commit();
        call("startServiceRainfall");
        // No fix exists yet, so within the 31 s of idling the location request ends and logs a
        // null location.
        fire("現在地は雨ですかい");
        idle(31000);
        settle();
        assertTrue(logged("getCurrentLocation()失敗 locationがnull"));

        // This fix lies roughly 2 km from the previously sent 35.681, 139.767, so it is sent.
        fix(context, 35.70, 139.76, 10);
        fire("現在地は雨ですかい");
        assertEquals(35.70, sentLat(), 0);

        // With 900 as the third fix argument nothing is sent on the alarm. The next fix, given 0,
        // is sent once it arrives and work settles.
        fix(context, 35.75, 139.76, 900);
        fire("現在地は雨ですかい");
        assertEquals(35.70, sentLat(), 0);
        fix(context, 35.76, 139.76, 0);
        settle();
        assertEquals(35.76, sentLat(), 0);

        // 35.7605 is only about 55 m north of 35.76, under the 125 m resend distance, so nothing
        // new is sent.
        fix(context, 35.7605, 139.76, 0);
        fire("現在地は雨ですかい");
        assertEquals(35.76, sentLat(), 0);
    }

    @Test
    public void tomorrowRainThenUnchangedThenClear() throws Exception {
        // Only the entry for the watched hour 3 decides the notice, hence the 3-to-6 title and the
        // 2.5 mm/h text; the heavier hour-0 entry does not.
        Notification n = checkTomorrow("{\"dt\": \"tomorrow 0\", \"rain\": {\"3h\": 9}}, {\"dt\": \"tomorrow 3\", \"rain\": {\"3h\": 2.5}}");
        assertEquals("明日の3時〜6時は…", title(n));
        assertEquals("2.5mm/hの弱雨が降りそうです", text(n));
        assertEquals("東京駅", n.extras.get(Notification.EXTRA_SUB_TEXT));
        assertEquals(0x4096F0, iconColour(context, n));
        assertTrue(prefs().getBoolean("isRainTomorrow", false));
        // Rain still expected, now 4 mm/h, is no change from the earlier rain notice, so nothing
        // new is shown.
        assertEquals(null, checkTomorrow("{\"dt\": \"tomorrow 3\", \"rain\": {\"3h\": 4}}"));
        // No rain at hour 3 flips to the clear notice, which quotes the 0.5 threshold and uses the
        // grey icon.
        n = checkTomorrow("{\"dt\": \"tomorrow 3\", \"clouds\": {\"all\": 80}}");
        assertEquals("0.5mm/h以上の雨は降らなさそうです", text(n));
        assertEquals(0x808080, iconColour(context, n));
    }

    @Test
    public void tomorrowFirstCheckOfTheEveningWithNoEntryForTheHour() throws Exception {
        // The only entry is for hour 6, not the watched hour 3, so the first evening check reports
        // clear despite 30 mm/h. Repeating the same state shows nothing.
        Notification n = checkTomorrow("{\"dt\": \"tomorrow 6\", \"rain\": {\"3h\": 30}}");
        assertEquals("0.5mm/h以上の雨は降らなさそうです", text(n));
        assertEquals(null, checkTomorrow("{\"dt\": \"tomorrow 6\", \"rain\": {\"3h\": 30}}"));
    }

    @Test
    public void tomorrowSnowThenResetOutsideTheEvening() throws Exception {
        // With weather main Snow, the 12 mm/h snow outweighs 1 mm/h of rain, giving the heavy-snow
        // text and the snow icon colour.
        Notification n = checkTomorrow("{\"dt\": \"tomorrow 3\", \"rain\": {\"3h\": 1}, \"snow\": {\"3h\": 12},"
                + " \"weather\": [{\"main\": \"Snow\"}]}");
        assertEquals("12mm/hの強雪が降りそうです", text(n));
        assertEquals(0x8246D2, iconColour(context, n));
        context.getSystemService(NotificationManager.class).cancelAll();
        // At 10 h, outside the evening, the check shows nothing, clears isRainTomorrow and re-arms
        // the first-check-of-the-day flag.
        atHour(10);
        fire("明日は雨ですかい");
        assertTrue(shown().isEmpty());
        assertFalse(prefs().getBoolean("isRainTomorrow", true));
        assertTrue(prefs().getBoolean("isTodaysFirstTomorrowRainfallCheck", false));
    }

    @Test
    public void pushShowsTheSentPlaceAndIconThenTellsTheDartSide() throws Exception {
        // The last sent address is appended to the body as the place shown in the text.
        prefs().edit().putString("sentLocationAddress", "東京都千代田区").commit();
        AmedeskyFirebaseMessagingService fcm = Robolectric.buildService(AmedeskyFirebaseMessagingService.class).create().get();
        // subtitle is empty and image names a drawable; iconColour then confirms which icon was
        // chosen from that name.
        fcm.onMessageReceived(new RemoteMessage(Map.of("title", "雨が降ってきました", "subtitle", "", "body", "弱い雨",
                "image", "notif_icon_rain_lv3"), null));
        settle();
        Notification n = shown().get(0);
        assertEquals("雨が降ってきました", title(n));
        assertEquals("弱い雨（東京都千代田区 付近）", text(n));
        assertEquals(0x0064DC, iconColour(context, n));
        // After showing the notification, the service sends onNotifRainfall on the foreground
        // channel.
        assertEquals(List.of("amedesky/fgmCh onNotifRainfall"), dart);
    }

    @Test
    public void newTokenIsSaved() throws Exception {
        // onNewToken must store the token where getFcmToken reads it.
        Robolectric.buildService(AmedeskyFirebaseMessagingService.class).create().get().onNewToken("new-token");
        assertEquals("new-token", call("getFcmToken"));
    }

    /** With the forecast holding entries at the watched place, the tomorrow alarm fires at 20 h: the new notification, or null. */
    private Notification checkTomorrow(String entries) throws Exception {
        // Each call resaves WATCH and restarts the service, so repeated calls in one test start
        // from the same config.
        saveConfig(WATCH);
        call("startServiceTomorrowRainfall");
        atHour(20);
        forecastServer.put(35.681, 139.767, StartExample.tomorrow("{\"list\": [" + entries + "]}"));
        // Notifications are cleared first, so shown reflects only this firing; null means nothing
        // new was posted.
        context.getSystemService(NotificationManager.class).cancelAll();
        fire("明日は雨ですかい");
        List<Notification> shown = shown();
        return shown.isEmpty() ? null : shown.get(0);
    }

    private double sentLat() throws Exception {
        // Reads CurrLat of the first held upload. Uploads are keyed by token, so with one token
        // there is a single entry, replaced on each send.
        return configServer.held().values().iterator().next().getDouble("CurrLat");
    }
}
