package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** Stand-in for the Maps MapView, for running under Robolectric without Play services. Draws no
 *  tiles: it lists the markers of its map as tappable labels, one child TextView per marker. */
public class MapView extends LinearLayout {

    private GoogleMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    /** Nothing to release: no tiles are loaded. */
    public void onDestroy() {
    }

    /** Hands the callback this view's map synchronously, on the calling thread. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(this);
        }
        callback.onMapReady(map);
    }
}
