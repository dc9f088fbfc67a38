package com.velvalor.bgloc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The host app starts this service with the client's configuration as Intent extras.
 * It keeps the offices where GeofencingManager reads them and starts the location provider.
 */
public class LocationService extends Service {

    private DistanceFilterLocationProvider provider;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getSharedPreferences("bgloc", Context.MODE_PRIVATE).edit()
                .putString("offices", intent.getStringExtra("offices"))
                .apply();
        if (this.provider != null) {
            this.provider.onStop();
        }
        this.provider = new DistanceFilterLocationProvider(this,
                intent.getStringExtra("clientID"),
                intent.getStringExtra("tokenFCM"),
                intent.getIntExtra("geofencingRadius", 0),
                intent.getFloatExtra("distanceFilter", 0));
        this.provider.onStart();
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        if (this.provider != null) {
            this.provider.onStop();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
