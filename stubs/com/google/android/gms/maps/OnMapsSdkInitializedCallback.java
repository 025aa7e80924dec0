/* Stand-in for Google Play services' maps initialisation callback (the maps renderer is not rebuilt here). */
package com.google.android.gms.maps;

public interface OnMapsSdkInitializedCallback {
    void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
