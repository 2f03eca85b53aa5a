// Stand-in for the analytics service: it logs each screen reported to its property; nothing leaves the device.
package com.google.android.gms.analytics;

import android.util.Log;

public class Tracker {

    private final String propertyId;

    public Tracker(String propertyId) {
        this.propertyId = propertyId;
    }

    public void sendScreen(String screenName) {
        Log.d("Analytics", propertyId + " " + screenName);
    }
}
