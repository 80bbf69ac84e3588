// Stand-in for Fused Location Provider (com.google.android.gms:play-services-location), not the real one: built on android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import java.util.ArrayList;
import java.util.List;

public final class LocationResult {
    // Stand-in extra: an ArrayList<Location> (the real one puts a parcelled LocationResult here).
    public static final String EXTRA_LOCATION_RESULT = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(new ArrayList<>(locations));
    }

    public static LocationResult extractResult(Intent intent) {
        ArrayList<Location> list = intent.getParcelableArrayListExtra(EXTRA_LOCATION_RESULT);
        return list == null ? null : create(list);
    }

    public List<Location> getLocations() {
        return locations;
    }
}
