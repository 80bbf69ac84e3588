// Stand-in for Google Maps SDK (com.google.android.gms:play-services-maps), not the real one: keeps what it is given; draws nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

// Holds a copy of the options it was added with.
public final class Polyline {
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final boolean geodesic;

    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.getPoints());
        width = options.getWidth();
        color = options.getColor();
        geodesic = options.isGeodesic();
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public boolean isGeodesic() {
        return geodesic;
    }
}
