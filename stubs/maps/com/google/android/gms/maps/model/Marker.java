package com.google.android.gms.maps.model;

/** Stand-in for the Maps Marker, for running under Robolectric without Play services. */
public final class Marker {

    private final LatLng position;
    private final String title;
    private Object tag;

    /** Not public in the real API; GoogleMap.addMarker makes markers. */
    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
