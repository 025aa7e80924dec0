/*
 * Stand-in for Google Play services' MapsInitializer (the maps renderer is a host not rebuilt here):
 * it calls back with the renderer that was asked for.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public enum Renderer { LATEST, LEGACY }

    public static void initialize(Context context, Renderer preferredRenderer,
                                  OnMapsSdkInitializedCallback callback) {
        // Called at once with the preferred renderer; the Maps SDK reports the renderer actually
        // used.
        if (callback != null) callback.onMapsSdkInitialized(preferredRenderer);
    }
}
