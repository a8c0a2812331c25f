package com.google.android.gms.maps.model;

/** Stand-in for the Maps Circle, for running under Robolectric without Play services. */
public final class Circle {

    private final LatLng center;
    private final double radius;

    /** Not public in the real API; GoogleMap.addCircle makes circles. */
    public Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }
}
