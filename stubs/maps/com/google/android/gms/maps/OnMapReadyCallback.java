package com.google.android.gms.maps;

/** Stand-in for the Maps OnMapReadyCallback, for running under Robolectric without Play services. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
