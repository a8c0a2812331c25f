package com.google.android.gms.maps.model;

/** Stand-in for the Maps BitmapDescriptor, for running under Robolectric without Play services.
 *  Holds the drawable resource id of a marker icon. */
public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
