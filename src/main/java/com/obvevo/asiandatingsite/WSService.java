/*
 * Background service that owns one MelonClientWrapper and one CayirClientWrapper, created once in
 * onCreate and started on every start request.
 */
package com.obvevo.asiandatingsite;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WSService extends Service {

    private MelonClientWrapper mMelonClientWrapper = null;
    private CayirClientWrapper mCayirClientWrapper = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mMelonClientWrapper.onStart();
        mCayirClientWrapper.onStart();
        // START_STICKY asks the system to recreate the service after killing it and call
        // onStartCommand again with a null intent, which this method ignores.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMelonClientWrapper = new MelonClientWrapper(this);
        mCayirClientWrapper = new CayirClientWrapper(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
