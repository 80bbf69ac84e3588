// Stand-in for Fused Location Provider (com.google.android.gms:play-services-location), not the real one: built on android.location.LocationManager.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
