/*
 * Measures the ground distance in metres between two map coordinates by delegating to the
 * platform's Location.distanceBetween.
 */
package geo;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * 位置計算ユーティリティ
 */
public final class GeoUtils {
    /**
     * 2地点間の距離（メートル）
     */
    public static double computeDistance(LatLng from, LatLng to) {
        // One slot is enough: the platform writes the distance into element 0 and adds bearings
        // only for longer arrays.
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0];
    }
}
