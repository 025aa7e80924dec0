/*
 * Exposes the raw resource id of the sound that notifications play.
 */
package common;

import jp.co.soldezo.amedesky.R;

/**
 * 通知音のリソース
 */
public final class SoundResources {
    public static final int notificationSound = R.raw.notif_sound;
}
