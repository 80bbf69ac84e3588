// Stand-in for Google Maps SDK (com.google.android.gms:play-services-maps), not the real one: keeps what it is given; draws nothing.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
