package com.google.android.gms.maps.model;

/** Stand-in for the Maps LatLng, for running under Robolectric without Play services. */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
