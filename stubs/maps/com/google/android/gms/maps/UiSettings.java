package com.google.android.gms.maps;

/** Stand-in for the Maps UiSettings, for running under Robolectric without Play services. */
public final class UiSettings {

    boolean allGesturesEnabled = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }
}
