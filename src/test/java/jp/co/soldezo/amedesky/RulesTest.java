/*
 * Checks three rules directly on AmedeskyUtil: the 125 m resend distance, silent hours that may
 * span midnight, and taking the street part from an address line. Sound is observed through the
 * AskedSound shadow, which keeps the last non-null Uri passed to Notification.Builder.setSound.
 */
package jp.co.soldezo.amedesky;

import static jp.co.soldezo.amedesky.StartExample.atHour;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.location.Address;
import android.media.AudioAttributes;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Locale;

/** The rules that the jobs rest on. */
public class RulesTest extends AppTest {

    @Test
    public void resendNeeds125MetresFromTheLastSentPlace() {
        // Without a stored previous place, neither argument combination triggers a resend.
        assertFalse(AmedeskyUtil.shouldResendConfig(context, "35.0", "139.0", 125.0, -1));
        assertFalse(AmedeskyUtil.shouldResendConfig(context, "35.0", "139.0", -1, 60));
        prefs().edit().putString("prevSentLat", "35.0").putString("prevSentLon", "139.0").commit();
        // 0.001 degree of latitude is about 111 m, under 125 m, so no resend; 0.002 degree is
        // about 222 m, over it.
        assertFalse(AmedeskyUtil.shouldResendConfig(context, "35.001", "139.0", 125.0, -1));
        assertTrue(AmedeskyUtil.shouldResendConfig(context, "35.002", "139.0", 125.0, -1));
    }

    /** Android 8 and later take sound from the channel, so the sound that the app asks for is read here. */
    @Implements(Notification.Builder.class)
    public static class AskedSound {
        static Uri sound;
        @RealObject
        Notification.Builder builder;

        @Implementation
        protected Notification.Builder setSound(Uri uri, AudioAttributes attributes) {
            // Null is ignored, so a later call that clears the sound cannot erase the recorded
            // one.
            if (uri != null) sound = uri;
            return builder;
        }
    }

    @Test
    @Config(shadows = AskedSound.class)
    public void silentHoursHoldOnBothSidesOfMidnight() {
        // From 22 to 6 wraps past midnight: 23 and 3 are silent, 12 is not, and forceSound plays
        // the sound even inside the window.
        saveConfig("{\"isSilentNotif\": true, \"silentNotifFrom\": 22, \"silentNotifTo\": 6}");
        assertFalse(soundAt(23, false));
        assertFalse(soundAt(3, false));
        assertTrue(soundAt(12, false));
        assertTrue(soundAt(23, true));
        // From 9 to 17 does not wrap: 10 is silent while 17 and 8 sound, so the end hour is
        // exclusive.
        saveConfig("{\"isSilentNotif\": true, \"silentNotifFrom\": 9, \"silentNotifTo\": 17}");
        assertFalse(soundAt(10, false));
        assertTrue(soundAt(17, false));
        assertTrue(soundAt(8, false));
    }

    private boolean soundAt(int hour, boolean forceSound) {
        atHour(hour);
        // Reset before each check, so a sound recorded by an earlier call cannot count.
        AskedSound.sound = null;
        AmedeskyUtil.showWeatherNotification(context, 1, "t", "w", null, null, null, false, null, forceSound);
        // Sound counts as asked for only if the recorded Uri equals the app's notification sound
        // Uri.
        return AmedeskyUtil.getNotifSoundUri(context).equals(AskedSound.sound);
    }

    @Test
    public void thoroughfareIsTheStreetPartOfTheAddressLine() {
        Address address = new Address(Locale.JAPAN);
        address.setAddressLine(0, "日本、〒100-0005 東京都千代田区丸の内二重橋前1丁目9-1");
        address.setCountryName("日本");
        address.setPostalCode("100-0005");
        address.setAdminArea("東京都");
        address.setLocality("千代田区");
        address.setSubLocality("丸の内");
        address.setThoroughfare("1丁目");
        // The result is the same with thoroughfare set or null, so it comes from the address line
        // itself, not from the thoroughfare field.
        assertEquals("二重橋前", AmedeskyUtil.filterThoroughfare(address));
        address.setThoroughfare(null);
        assertEquals("二重橋前", AmedeskyUtil.filterThoroughfare(address));
        // A line with nothing after the sub-locality but a long-vowel mark gives empty text, as
        // does an address with no line at all.
        address.setAddressLine(0, "東京都千代田区丸の内ー");
        assertEquals("", AmedeskyUtil.filterThoroughfare(address));
        assertEquals("", AmedeskyUtil.filterThoroughfare(new Address(Locale.JAPAN)));
    }
}
