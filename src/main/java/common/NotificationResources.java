/*
 * Exposes the drawable resource id that notifications use as their small icon.
 */
package common;

import jp.co.soldezo.amedesky.R;

/**
 * 通知のリソース
 */
public final class NotificationResources {
    public static final int smallIcon = R.drawable.notif_icon;
}
