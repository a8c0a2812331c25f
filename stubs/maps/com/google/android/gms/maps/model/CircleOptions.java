/*
 * Unlike the Maps class, this has no getters, and stroke width and color default to zero.
 */
package com.google.android.gms.maps.model;

/** Stand-in for the Maps CircleOptions, for running under Robolectric without Play services. */
public final class CircleOptions {

    LatLng center;
    double radius;
    float strokeWidth;
    int strokeColor;
    int fillColor;
    boolean clickable;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public CircleOptions clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }
}
