package com.google.android.gms.maps;

import android.content.Context;

/** Stand-in for the Maps MapsInitializer, for running under Robolectric without Play services.
 *  There is nothing to load, so it does nothing. */
public final class MapsInitializer {

    public static void initialize(Context context) {
    }
}
