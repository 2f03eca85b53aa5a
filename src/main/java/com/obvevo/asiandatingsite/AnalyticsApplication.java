/*
 * Builds one analytics Tracker on first use and sends screen names through it; activities and
 * fragments reach it by casting getApplication().
 */
package com.obvevo.asiandatingsite;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {

    private Tracker mTracker;

    /**
     * Synchronized so two threads making the first call together cannot each create a tracker.
     */
    synchronized private Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = new Tracker(SimpleConstants.ANALYTICS_PROPERTY_ID);
        }
        return mTracker;
    }

    public void sendAnalytics(String screenName) {
        getDefaultTracker().sendScreen(screenName);
    }
}
