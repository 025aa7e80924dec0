/*
 * Shows a weather notification for each FCM data message, using its title, subtitle, body and
 * image fields and appending the last sent address from preferences. After showing it, it signals
 * the plugin with sendNotifRainfallEvent. A refreshed FCM token is stored in the same preferences
 * under fcmToken.
 */
package jp.co.soldezo.amedesky;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

@SuppressLint("LongLogTag, MissingPermission")

/**
 * FCMクライアントサービス
 */
public class AmedeskyFirebaseMessagingService extends FirebaseMessagingService {
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    final String TAG = "amedesky.AFMService";
    Log.i(TAG, "onMessageReceived: FCMメッセージ受信");

    RemoteMessage.Notification notification = remoteMessage.getNotification();
    if (notification != null) {
      Log.i(TAG, "onMessageReceived: 通知内容 body=" + notification.getBody());
    }

    Map<String, String> map = remoteMessage.getData();
    // A message with no data payload ends here after its notification body is logged, so nothing
    // is shown or signalled.
    if (map.isEmpty()) return;
    Log.i(TAG, "onMessageReceived: FCMデータ内容 map=" + map);
    Context context = this.getApplicationContext();
    String title = map.get("title");
    String subtitle = map.get("subtitle");
    // An empty subtitle is normalised to null, so it is treated the same as an absent one.
    if (subtitle != null && subtitle.isEmpty()) subtitle = null;
    String body = map.get("body");

    // 送信した住所地を本文に付記
    SharedPreferences sharedPreferences = AmedeskyUtil.getPrefs(context);
    String sentLocationAddress = sharedPreferences.getString("sentLocationAddress", null);
    if (sentLocationAddress != null && !sentLocationAddress.isEmpty()) {
      // The address is appended only when it is stored and non-empty.
      body = body + "（" + sentLocationAddress + " 付近）";
    }

    String subText = title + " " + body;

    // 画像が来ていたら添付
    String weatherName = map.get("image");
    // The icon ids are chosen from the image field, which may be absent from the map.
    int[] iconIds = AmedeskyUtil.getNotifIconIds(context, weatherName);
    boolean hasPendingIntent = true;
    final int NOTIFICATION_ID = 1119;
    // Uses fixed ID 1119, separate from 1120 used by the tomorrow forecast. The argument order is
    // title, body, subtitle, subText.
    AmedeskyUtil.showWeatherNotification(context, NOTIFICATION_ID, title, body, subtitle, subText, iconIds, hasPendingIntent, "amedesky://amedesky.com/", false);

    // Called only after the notification call, and only for messages that carry data.
    AmedeskyPlugin.sendNotifRainfallEvent();

  }

  @Override
  public void onNewToken(String fcmToken) {
    Log.i("amedesky.AFMService", "FCMトークンが更新されたので保存");
    SharedPreferences prefs = AmedeskyUtil.getPrefs(this.getApplicationContext());
    final SharedPreferences.Editor editor = prefs.edit();
    // apply() stores the token asynchronously under fcmToken, replacing any earlier value.
    editor.putString("fcmToken", fcmToken);
    editor.apply();
  }
}// class
