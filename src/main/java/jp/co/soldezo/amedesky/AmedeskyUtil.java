/*
 * Static helpers for the app's native side. They read typed values from the JSON settings kept in
 * shared preferences, map a rainfall rate to a label and to icon resource ids, and build and post
 * notifications. They also reverse-geocode a position and upload the settings with the current
 * location. Settings go in through saveConfig, come out through loadConfig, and are read by the
 * getConfig readers, which fall back to defaults when the config is null or a lookup fails.
 * sendConfig posts the settings through ForecastClient with a chain of retry callbacks, and a
 * successful post ends in recordSentConfig, which stores the time and position that
 * shouldResendConfig later compares against.
 */
package jp.co.soldezo.amedesky;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import geo.GeoUtils;

import com.google.android.gms.maps.model.LatLng;

import json.JsonConfig;
import json.JsonConfigParser;

import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import common.NotificationResources;
import common.SoundResources;
import common.UriUtils;

/**
 * あめです、ちゃん固有のユーティリティ
 */
public abstract class AmedeskyUtil {

  /**
   * Reads the value at path as a float. A null config makes config.get throw, and that exception
   * is caught like any other lookup failure, so a warning is logged and defaultValue is returned.
   */
  public static float getConfigFloat(@Nullable JsonConfig config, @NonNull String path, float defaultValue) {
    try {
      return (float) config.get(path).asDouble(defaultValue);
    } catch (Exception e) {
      Log.w("AmedeskyUtil", "設定をfloatとして取得失敗", e);
      return defaultValue;
    }
  }

  /**
   * Same catch-all fallback as getConfigFloat, applied to a boolean setting.
   */
  public static boolean getConfigBoolean(@Nullable JsonConfig config, @NonNull String path, boolean defaultValue) {
    try {
      return config.get(path).asBoolean(defaultValue);
    } catch (Exception e) {
      Log.w("AmedeskyUtil", "設定をbooleanとして取得失敗", e);
      return defaultValue;
    }
  }

  /**
   * Same catch-all fallback as getConfigFloat, applied to an int setting.
   */
  public static int getConfigInt(@Nullable JsonConfig config, @NonNull String path, int defaultValue) {
    try {
      return config.get(path).asInt(defaultValue);
    } catch (Exception e) {
      Log.w("AmedeskyUtil", "設定をintとして取得失敗", e);
      return defaultValue;
    }
  }

  @NonNull
  public static String getConfigString(@Nullable JsonConfig config, @NonNull String path, @NonNull String defaultValue) {
    try {
      String result = config.get(path).asText();
      // A missing or empty text value counts as unset, so an empty string stored in the settings
      // still yields defaultValue.
      if (result == null || result.isEmpty()) {
        return defaultValue;
      }
      return result;
    } catch (Exception e) {
      Log.w("AmedeskyUtil", "設定をStringとして取得失敗", e);
      return defaultValue;
    }
  }

  @NonNull
  public static String formatDecimal(float f, int numOfDigits) {
    // NumberFormat.getInstance follows the default locale, so the decimal and grouping separators
    // vary. With numOfDigits 2, 3.14159f formats as 3.14 where the locale uses a period.
    NumberFormat numberFormat = NumberFormat.getInstance();
    numberFormat.setMaximumFractionDigits(numOfDigits);
    return numberFormat.format(f);
  }

  public static int getLocationMode(@NonNull Context context) {
    try {
      // When the system has no location mode setting, the exception is logged and 100 is returned
      // instead.
      return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
    } catch (Settings.SettingNotFoundException e) {
      // Location mode settings not found
      Log.w("AmedeskyUtil", "getLocationMode: 位置情報モード取得失敗", e);
    }
    return 100;
  }

  /**
   * 通知音のUri
   * @param context 呼び出し元Context
   * @return Uri
   */
  @SuppressWarnings("SpellCheckingInspection")
  @NonNull
  public static Uri getNotifSoundUri(@NonNull Context context) {
    // Builds an android.resource URI from the package name and SoundResources.notificationSound,
    // the URI form accepted both by notification builders and by channels.
    Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + SoundResources.notificationSound);
    Log.d("AmedeskyUtil", "getNotifSoundUri: uri=" + uri);
    return uri;
  }

  public static int getResourceId(@NonNull Context context, @NonNull String name, @NonNull String type) {
    // Looks a resource up by name at runtime. getIdentifier returns 0 when no resource of that
    // name and type exists, and callers receive that 0 unchanged.
    return context.getResources().getIdentifier(name, type, context.getPackageName());
  }

  public static int getDrawableId(@NonNull Context context, @NonNull String name) {
    return getResourceId(context, name, "drawable");
  }

  /**
   * Index 0 holds the plain drawable and index 1 holds the _nodpi variant of the same name. With
   * no weather name, both slots hold the notif_icon id.
   */
  public static int[] getNotifIconIds(@NonNull Context context, @Nullable String weatherName) {
    int[] ids = new int[2];
    if (weatherName != null) {
      ids[0] = getDrawableId(context, weatherName);
      ids[1] = getDrawableId(context, weatherName + "_nodpi");
    }
    else {
      ids[0] = getDrawableId(context, "notif_icon");
      ids[1] = getDrawableId(context, "notif_icon");
    }
    return ids;
  }

  @NonNull
  public static SharedPreferences getPrefs(@NonNull Context context) {
    // Every reader and writer in this class uses this one preference file, so the config, the FCM
    // token and the last-sent data share storage across processes opened with MODE_MULTI_PROCESS.
    return context.getSharedPreferences("jp.co.soldezo.amedesky_preferences", Context.MODE_MULTI_PROCESS);
  }

  public static int getCurrentTimeKey() {
    Calendar calendar = Calendar.getInstance();
    // Concatenates month (0-based), day, hour, minute and second as unpadded decimal text. For
    // example, January 5 at 09:07:03 gives "0"+"5"+"9"+"7"+"3" = "05973", which is parsed as 5973.
    // Callers use it as a notification id that changes from second to second.
    String work = calendar.get(Calendar.MONTH) + "";
    work += calendar.get(Calendar.DAY_OF_MONTH);
    work += calendar.get(Calendar.HOUR_OF_DAY);
    work += calendar.get(Calendar.MINUTE);
    work += calendar.get(Calendar.SECOND);
    return Integer.parseInt(work);
  }

  public static boolean shouldResendConfig(
      @NonNull Context context,
      @NonNull String lat,
      @NonNull String lonStr,
      double minDistanceM,
      double minIntervalSec
  ) {
    boolean shouldSend = false;
    SharedPreferences prefs = getPrefs(context);

    // -1 turns the distance test off. Otherwise the current position is compared with the one
    // stored by recordSentConfig; with nothing stored, the current position stands in as the
    // previous one, giving a distance of 0.
    if (minDistanceM != -1) {
      // m以上移動
      LatLng currLocation = new LatLng(Double.parseDouble(lat), Double.parseDouble(lonStr));
      double prevLat = Double.parseDouble(prefs.getString("prevSentLat", lat));
      double prevLon = Double.parseDouble(prefs.getString("prevSentLon", lonStr));
      LatLng prevLocation = new LatLng(prevLat, prevLon);
      double distanceM = GeoUtils.computeDistance(currLocation, prevLocation);
      // Example: with minDistanceM 500, a move of 800 m gives true, while a move of 300 m leaves
      // the result to the interval test.
      if (distanceM >= minDistanceM) {
        shouldSend = true;
      }
    }
    // -1 likewise turns the time test off. Either test passing on its own is enough to resend.
    if (minIntervalSec != -1) {
      // 前回地点送信からsec秒以上経過している
      long currTimeLong = (new Date()).getTime();
      long prevSentTimeLong = prefs.getLong("prevSentConfigDate", currTimeLong);
      // 初起動の時は前回日付が無いので送らなくてよい
      if ((currTimeLong - prevSentTimeLong) >= (minIntervalSec * 1000)) {
        shouldSend = true;
      }
    }
    return shouldSend;
  }

  public static void saveConfig(@NonNull Context context, @NonNull String jsonStr) {
    SharedPreferences prefs = getPrefs(context);
    SharedPreferences.Editor editor = prefs.edit();
    // Stored under config4x, the key loadConfigAsString reads first. apply writes to disk in the
    // background.
    editor.putString("config4x", jsonStr);
    editor.apply();
  }

  @NonNull
  public static String loadConfigAsString(@NonNull Context context) {
    SharedPreferences prefs = getPrefs(context);
    // v4アプリ内データは "config4x" に保持
    String result = prefs.getString("config4x", "{}");
    // An absent config4x and a stored "{}" are treated alike: both fall back to config2x, which
    // itself defaults to "{}".
    if (result.equals("{}")) {
      Log.i("AmedeskyUtil", "loadConfigAsString: 設定読み込み（4xが無いので3xから）");
      result = prefs.getString("config2x", "{}");
    }
    return result;
  }

  @Nullable
  public static JsonConfig loadConfig(@NonNull Context context) {
    String jsonStr;
    JsonConfig config = null;
    // Any read or parse failure leaves config null. The getConfig readers accept that null and
    // return their defaults.
    try {
      jsonStr = loadConfigAsString(context);
      JsonConfigParser parser = new JsonConfigParser();
      config = parser.parse(jsonStr);
    } catch (Exception e) {
      Log.w("AmedeskyUtil", "設定読み込み失敗", e);
    }
    return config;
  }

  public static String getWeatherLabel(
      float mmph,
      int cloudRate,
      boolean isSnow
  ) {
    // Six bands: below 0.1 is clear or cloudy depending on cloudRate over 50, and 0.1, 1, 4, 11
    // and 21 mm/h begin the five precipitation levels, with snow labels when isSnow is set.
    // Example: 5.0 mm/h without snow lands in the 4 to 11 band and gives 雨.
    if (mmph < 0.1) {
      return cloudRate > 50 ? "曇り" : "晴れ";
    }
    else if (0.1 <= mmph && mmph < 1.0) {
      return isSnow ? "小雪" : "小雨";
    }
    else if (1.0 <= mmph && mmph < 4.0) {
      return isSnow ? "弱雪" : "弱雨";
    }
    else if (4.0 <= mmph && mmph < 11.0) {
      return isSnow ? "雪" : "雨";
    }
    else if (11.0 <= mmph && mmph < 21.0) {
      return isSnow ? "強雪" : "強雨";
    }
    else if (21.0 <= mmph) {
      return isSnow ? "豪雪" : "豪雨";
    }
    // Reached only by a NaN rate, which fails every comparison above.
    return "";
  }

  public static int[] getWeatherIconIds(Context context, float mmph, int cloudRate, boolean isSnow) {
    int[] ids = new int[2];
    // Uses the same band edges as getWeatherLabel and returns the plain and _nodpi ids of the
    // cloudy or clear icon, or of the level 1 to 5 rain or snow icon.
    if (mmph < 0.1) {
      if (cloudRate > 50) {
        ids[0] = getDrawableId(context, "notif_icon_cloudy");
        ids[1] = getDrawableId(context, "notif_icon_cloudy_nodpi");
      }
      else {
        ids[0] = getDrawableId(context, "notif_icon_clear");
        ids[1] = getDrawableId(context, "notif_icon_clear_nodpi");
      }
    }
    else if (0.1 <= mmph && mmph < 1.0) {
      if (isSnow) {
        ids[0] = getDrawableId(context, "notif_icon_snow_lv1");
        ids[1] = getDrawableId(context, "notif_icon_snow_lv1_nodpi");
      }
      else {
        ids[0] = getDrawableId(context, "notif_icon_rain_lv1");
        ids[1] = getDrawableId(context, "notif_icon_rain_lv1_nodpi");
      }
    }
    else if (1.0 <= mmph && mmph < 4.0) {
      if (isSnow) {
        ids[0] = getDrawableId(context, "notif_icon_snow_lv2");
        ids[1] = getDrawableId(context, "notif_icon_snow_lv2_nodpi");
      }
      else {
        ids[0] = getDrawableId(context, "notif_icon_rain_lv2");
        ids[1] = getDrawableId(context, "notif_icon_rain_lv2_nodpi");
      }
    }
    else if (4.0 <= mmph && mmph < 11.0) {
      if (isSnow) {
        ids[0] = getDrawableId(context, "notif_icon_snow_lv3");
        ids[1] = getDrawableId(context, "notif_icon_snow_lv3_nodpi");
      }
      else {
        ids[0] = getDrawableId(context, "notif_icon_rain_lv3");
        ids[1] = getDrawableId(context, "notif_icon_rain_lv3_nodpi");
      }
    }
    else if (11.0 <= mmph && mmph < 21.0) {
      if (isSnow) {
        ids[0] = getDrawableId(context, "notif_icon_snow_lv4");
        ids[1] = getDrawableId(context, "notif_icon_snow_lv4_nodpi");
      }
      else {
        ids[0] = getDrawableId(context, "notif_icon_rain_lv4");
        ids[1] = getDrawableId(context, "notif_icon_rain_lv4_nodpi");
      }
    }
    else if (21.0 <= mmph) {
      if (isSnow) {
        ids[0] = getDrawableId(context, "notif_icon_snow_lv5");
        ids[1] = getDrawableId(context, "notif_icon_snow_lv5_nodpi");
      }
      else {
        ids[0] = getDrawableId(context, "notif_icon_rain_lv5");
        ids[1] = getDrawableId(context, "notif_icon_rain_lv5_nodpi");
      }
    }
    else {
      // A NaN rate lands here and yields null, which showWeatherNotification treats as no weather
      // icon.
      return null;
    }
    return ids;
  }

  public static void createNotificationChannel(
      @NonNull Context context,
      @NonNull String channelId,
      @NonNull String channelName,
      int importance
  ) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // No channel is created when the notification service is unavailable.
    if (notificationManager == null) {
      return;
    }
    // Create the NotificationChannel
    // チャンネル作成（既存のものは削除しない）
    NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
    // On a secure lock screen the notification shows but its content is hidden. The channel uses
    // the bundled sound, while vibration and lights are switched off.
    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    channel.setSound(getNotifSoundUri(context), Notification.AUDIO_ATTRIBUTES_DEFAULT);
    channel.setVibrationPattern(AmedeskyPlugin.vibratePattern);
    channel.enableVibration(false);
    channel.enableLights(false);
    channel.setLightColor(Color.BLUE); //小さいランプの色
    // Register the channel with the system; you can't change the importance
    // or other notification behaviors after this
    notificationManager.createNotificationChannel(channel);
  }

  public static void showNotification(
      @NonNull Context context,
      int notifId,
      @NonNull NotificationCompat.Builder builder,
      boolean isAppend,
      boolean forPriority
  ) {
    String channelId;
    // forPriority selects amedesky_default, otherwise amedesky_low. On Android 8 and later the
    // channel must already exist, for example from createNotificationChannel, or the post does not
    // appear.
    if (forPriority) {
      channelId = "amedesky_default";
    }
    else {
      channelId = "amedesky_low";
    }
    // チャンネル指定
    builder.setChannelId(channelId);
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
    builder.setGroup("amedesky_notif_group_key");
    // A post with an existing notifId replaces that notification; a new id adds another entry to
    // the group.
    notificationManager.notify(notifId, builder.build());

    // グループ概要通知
    NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(context, channelId);
    summaryBuilder
        .setSmallIcon(NotificationResources.smallIcon)
        .setAutoCancel(true)
        .setGroup("amedesky_notif_group_key")
        .setGroupSummary(true)
        .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
    notificationManager.notify(0, summaryBuilder.build());
  }

  public static void showSimpleNotification(
      @NonNull Context context,
      @NonNull String titleStr,
      @NonNull String weatherStr,
      @NonNull String statusStr,
      @NonNull String updatedStr,
      @Nullable Intent intentForActivity
  ) {
    // A text-only notification on the default channel. It is posted with a time-based id, so
    // separate calls normally stack rather than replace each other.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "amedesky_default");
    builder.setSmallIcon(NotificationResources.smallIcon)
        .setAutoCancel(true)
        .setContentTitle(titleStr)
        .setContentText(weatherStr)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(weatherStr))
        .setSubText(statusStr)
        .setTicker(updatedStr);
    if (intentForActivity != null) {
      // The pending intent is immutable. FLAG_UPDATE_CURRENT updates a matching earlier pending
      // intent with this intent's extras.
      PendingIntent pIntent = PendingIntent.getActivity(
          context, 0, intentForActivity, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      builder.setContentIntent(pIntent);
    }
    showNotification(context, getCurrentTimeKey(), builder, true, true);
  }

  /**
   * 逆ジオコーディング
   * @param context 呼び出し元Context
   * @param latitude 緯度
   * @param longitude 経度
   * @return 住所情報のマップ
   */
  @SuppressWarnings("SpellCheckingInspection")
  @NonNull
  public static HashMap<String, String> reverseGeocode(@NonNull Context context, double latitude, double longitude) {
    // 詳細な住所を取得する
    HashMap<String, String> paramMap = new HashMap<>();
    // This placeholder stays in the map unless a non-empty address is assembled below. On every
    // early return, the map holds only this key.
    String addressLine = "住所不明";
    paramMap.put("addressLine", addressLine);
    boolean isGeocoderAvailable = Geocoder.isPresent();
    if (!isGeocoderAvailable) {
      Log.w("AmedeskyUtil", "逆ジオコーディング不能（サービスなしにつき");
      return paramMap;
    }
    Geocoder geocoder = new Geocoder(context);
    List<Address> addresses;
    try {
      // Synchronous lookup of at most one result. An I/O failure returns the placeholder map.
      addresses = geocoder.getFromLocation(latitude, longitude, 1);
    } catch (IOException e) {
      Log.w("AmedeskyUtil", "逆ジオコーディング失敗");
      return paramMap;
    }
    // Each component missing from the Address is stored as an empty string, so all five keys exist
    // once a result is found. addressLine joins only the parts that are present, with no
    // separators.
    if (addresses != null && !addresses.isEmpty()) {
      Address address = addresses.get(0);
      StringBuilder addressToShow = new StringBuilder();
      String adminArea = address.getAdminArea();
      if (adminArea != null) {
        addressToShow.append(adminArea);
      } else {
        adminArea = "";
      }
      paramMap.put("adminArea", adminArea);

      String subAdminArea = address.getSubAdminArea();
      if (subAdminArea != null) {
        addressToShow.append(subAdminArea);
      } else {
        subAdminArea = "";
      }
      paramMap.put("subAdminArea", subAdminArea);

      String locality = address.getLocality();
      if (locality != null) {
        addressToShow.append(locality);
      } else {
        locality = "";
      }
      paramMap.put("locality", locality);

      String subLocality = address.getSubLocality();
      if (subLocality != null) {
        addressToShow.append(subLocality);
      } else {
        subLocality = "";
      }
      paramMap.put("subLocality", subLocality);

      // The block part is not read from a single Address field; it is cut out of the full first
      // address line.
      String thoroughfare = filterThoroughfare(address);
      addressToShow.append(thoroughfare);
      paramMap.put("thoroughfare", thoroughfare);

      addressLine = addressToShow.toString();
      if (!addressLine.isEmpty()) {
        paramMap.put("addressLine", addressLine);
      }
    }
    return paramMap;
  }

  /**
   * 丁目テキストのフィルタ処理
   * @param address 住所
   * @return フィルタ結果
   */
  @NonNull
  public static String filterThoroughfare(@NonNull Address address) {
    // Starting from the first address line, this strips the country, commas, the postal mark
    // followed by the code, and the admin, sub-admin, locality and sub-locality names, then trims
    // the remainder. Each name is passed to replaceAll, so it is read as a regular expression. Any
    // exception, such as a null first line, leaves the result empty.
    String thorough = "";
    try {
      String work = address.getAddressLine(0);
      if (address.getCountryName() != null) {
        work = work.replaceAll(address.getCountryName(), "");
      }
      work = work.replaceAll("、", "");
      if (address.getPostalCode() != null) {
        // 郵便番号ごと消す
        work = work.replaceAll("\u3012" + address.getPostalCode(), "");
      }
      work = work.trim();

      if (address.getAdminArea() != null) {
        work = work.replaceAll(address.getAdminArea(), "");
      }
      if (address.getSubAdminArea() != null) {
        work = work.replaceAll(address.getSubAdminArea(), "");
      }
      if (address.getLocality() != null) {
        work = work.replaceAll(address.getLocality(), "");
      }
      if (address.getSubLocality() != null) {
        work = work.replaceAll(address.getSubLocality(), "");
      }

      if (address.getThoroughfare() != null) {
        // まず文字列そのものがある場合
        thorough = work.replaceAll(address.getThoroughfare() + ".*$", "");
      }
      else {
        // ない場合
        // →空白や数字、長音が出てくるところより後を消す
        thorough = work.replaceAll("[ 0-9０-９ー-].*$", "");
      }

      thorough = thorough.trim();
    } catch (Exception e) {
      Log.w("AmedeskyUtil", "filterThoroughfare()失敗", e);
    }
    return thorough;
  }

  /**
   * 各種位置情報を混ぜて展開して送る
   */
  public static void sendConfig(
      @NonNull Context context,
      @NonNull String latStr,
      @NonNull String lonStr,
      @Nullable MethodChannel.Result listener
  ) {
    Log.i("AmedeskyUtil", "sendConfig: 設定送信開始 lat=" + latStr + " lonStr=" + lonStr);

    SharedPreferences prefs = getPrefs(context);
    String tokenStr = prefs.getString("fcmToken", "");
    // Without a stored FCM token nothing is posted, and the listener, if given, receives an error.
    if (tokenStr.isEmpty()) {
      Log.i("AmedeskyUtil", "sendConfig: 設定送信をスキップ（まだFCMトークンが取れていないにつき）");
      if (listener != null) {
        listener.error("設定送信スキップ", "まだFCMトークンが取れていないにつき", null);
      }
      return;
    }

    // A null config still works here: each getConfig call below returns its default, so a missing
    // or broken settings store sends the default values.
    JsonConfig config = loadConfig(context);

    Map<String, Object> map = new HashMap<>();
    map.put("Os", "android");
    map.put("FcmToken", tokenStr);
    // 現在地も送る
    map.put("CurrLat", Double.parseDouble(latStr));
    map.put("CurrLon", Double.parseDouble(lonStr));

    map.put("IsRainfallNotif", getConfigBoolean(config, "isRainfallNotif", false));
    map.put("IsRainfallComingNotif", getConfigBoolean(config, "isRainfallComingNotif", true));
    // Setting keys and upload keys differ. For example, isHeavyRainfallNotif is sent as
    // IsTorrentialRainfallNotif and minRainfall as MmphThreshold.
    map.put("IsTorrentialRainfallNotif", getConfigBoolean(config, "isHeavyRainfallNotif", true));
    map.put("IsRainfallGoAwayNotif", getConfigBoolean(config, "isRainfallGoAwayNotif", true));
    map.put("MmphThreshold", getConfigFloat(config, "minRainfall", 0.1f));
    map.put("IsSound", getConfigBoolean(config, "isSound", true));
    map.put("IsLeavePrevNotif", getConfigBoolean(config, "isLeavePrevNotif", true));
    // DND mode config
    map.put("IsDndMode", getConfigBoolean(config, "isDndMode", false));
    map.put("DndStart", getConfigInt(config, "dndStart", 22));
    map.put("DndEnd", getConfigInt(config, "dndEnd", 6));

    JSONObject json = new JSONObject(map);
    String jsonStr = json.toString();
    // The callback keeps the body and the coordinates so that a failed post can be repeated, up to
    // three attempts in all, and so that a success can record the position and time.
    ForecastClient.postConfig(context, jsonStr, new ConfigSendCallback(context, jsonStr, listener, latStr, lonStr));
  }

  static void onConfigSent(
      @NonNull Context context,
      @NonNull String resultStr,
      @Nullable MethodChannel.Result listener,
      @NonNull String latStr,
      @NonNull String lonStr
  ) {
    // Shared success path for all three attempt callbacks.
    recordSentConfig(context, resultStr, listener, latStr, lonStr);
  }

  private static void recordSentConfig(
      @NonNull Context context,
      @NonNull String logStr,
      @Nullable MethodChannel.Result listener,
      @NonNull String latStr,
      @NonNull String lonStr
  ) {
    Log.i("AmedeskyUtil", logStr);
    // 住所情報も個別に取り出しておく
    HashMap<String, String> paramMap = reverseGeocode(context, Double.parseDouble(latStr), Double.parseDouble(lonStr));
    SharedPreferences prefs = getPrefs(context);
    SharedPreferences.Editor editor = prefs.edit();
    // These three values are what shouldResendConfig compares against on its next check.
    editor.putLong("prevSentConfigDate", (new Date()).getTime());
    editor.putString("prevSentLat", latStr);
    editor.putString("prevSentLon", lonStr);
    // パラメータとして送信住所を残しておく
    editor.putString("sentLocationAddress", paramMap.get("addressLine"));
    editor.apply();

    if (listener != null) {
      // The listener is told of success only after the record has been queued for saving.
      listener.success(logStr);
    }
  }

  public static void showWeatherNotification(
      @NonNull Context context,
      int notifid,
      @Nullable String titleStr,
      @Nullable String weatherStr,
      @Nullable String statusStr,
      @Nullable String updatedStr,
      @Nullable int[] weatherIcons,
      boolean hasPendingIntent,
      @Nullable String urlForMapStr,
      boolean forceSound
  ) {
    // サウンド鳴らすかどうか
    JsonConfig config = loadConfig(context);
    // Each flag takes its default when the config is missing. isLeavePrevNotif defaults to keeping
    // earlier notifications.
    boolean playSound = getConfigBoolean(config, "isSound", true);
    boolean playVibe = getConfigBoolean(config, "isVibe", false);
    boolean isUseLed = getConfigBoolean(config, "isLed", false);
    boolean isSilent = getConfigBoolean(config, "isSilentNotif", false);
    boolean isLeavePrevNotif = getConfigBoolean(config, "isLeavePrevNotif", true);
    if (isLeavePrevNotif) {
      // 前の通知を残す場合は毎回異なるIDにする
      notifid = getCurrentTimeKey();
    }
    // サイレント時間内かどうかのチェック
    if (forceSound) {
      // 時間内でも強制的に音を鳴らす
      isSilent = false;
    }
    else {
      if (isSilent) {
        int silentFrom = getConfigInt(config, "silentNotifFrom", 22);
        int silentTo = getConfigInt(config, "silentNotifTo", 6);
        int nowhour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // silent時間内かどうかチェックする
        if (silentFrom > silentTo) {
          if (silentTo <= nowhour && nowhour < silentFrom) {
            // サイレント時間外（解除）
            isSilent = false;
          }
        }
        else {
          // A window within one day, for example 1 to 5, stays silent for hours 1 through 4. Equal
          // bounds make this test true at every hour, so silence never applies.
          if (nowhour < silentFrom || silentTo <= nowhour) {
            // サイレント時間外（解除）
            isSilent = false;
          }
        }
      }
    }

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "amedesky_default");
    builder.setSmallIcon(NotificationResources.smallIcon)
        .setAutoCancel(true)
        .setContentTitle(titleStr)
        .setContentText(weatherStr)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(weatherStr))
        .setSubText(statusStr)
        .setTicker(updatedStr);

    if (hasPendingIntent) {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      // UriUtils.orDefault supplies the fixed app URI used in place of urlForMapStr.
      urlForMapStr = UriUtils.orDefault(urlForMapStr, "weatherapp://weatherapp.example/");
      Uri uri = Uri.parse(urlForMapStr);
      intent.setData(uri);
      PendingIntent pIntent = PendingIntent.getActivity(
          context,
          0,
          intent,
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
      );
      builder.setContentIntent(pIntent);
    }
    // weatherIconsが無いなら天気アイコンを設定しない
    if (weatherIcons != null) {
      // Index 0 becomes the large icon and index 1 the expanded picture. The picture style
      // replaces the BigTextStyle set above, so the expanded view shows the image instead of the
      // long text.
      builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), weatherIcons[0]));
      NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
      style.bigPicture(BitmapFactory.decodeResource(context.getResources(), weatherIcons[1]));
      builder.setStyle(style);
    }
    // サウンドON、サイレント解除の場合のみ有効である
    if (playSound && !isSilent) {
      // 音をならすBuilderにする
      builder.setSound(getNotifSoundUri(context));
    }
    // Sound, vibration and LED each need their own setting on and no active silence. forceSound
    // only lifts the silence, not these settings.
    if (playVibe && !isSilent) {
      // バイブを有効にする
      builder.setVibrate(AmedeskyPlugin.vibratePattern);
    }
    if (isUseLed && !isSilent) {
      // ランプを光らせる
      builder.setLights(Color.BLUE, 3000, 3000);
    }
    // forPriority is true, so weather notifications always use the amedesky_default channel.
    showNotification(context, notifid, builder, isLeavePrevNotif, true);
  }
}
