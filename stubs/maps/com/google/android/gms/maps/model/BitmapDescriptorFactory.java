package com.google.android.gms.maps.model;

/** Stand-in for the Maps BitmapDescriptorFactory, for running under Robolectric without Play services. */
public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
