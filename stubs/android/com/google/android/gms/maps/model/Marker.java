// Stand-in for Google Maps SDK (com.google.android.gms:play-services-maps), not the real one: keeps what it is given; draws nothing.
package com.google.android.gms.maps.model;

// Holds a copy of the options it was added with.
public final class Marker {
    private final LatLng position;
    private final BitmapDescriptor icon;
    private final String title;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        icon = options.getIcon();
        title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }
}
