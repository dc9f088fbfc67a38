/*
 * Registers itself for GPS fixes at least distanceFilter metres apart, with no minimum time
 * between them. For each fix it starts a GeofencingTaskThread built from the fix, the client id
 * and the FCM token. onStop removes the same listener that onStart added.
 */
package com.velvalor.bgloc;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Asks Android for GPS updates with the distance filter, and starts a geofencing pass for each
 * location that arrives while no pass is running.
 */
public class DistanceFilterLocationProvider implements LocationListener {

    private Context context;
    private String clientID;
    private String tokenFCM;
    private int geofencingRadius;
    private float distanceFilter;
    private LocationManager locationManager;

    public DistanceFilterLocationProvider(Context context, String clientID, String tokenFCM, int geofencingRadius, float distanceFilter) {
        this.context = context;
        this.clientID = clientID;
        this.tokenFCM = tokenFCM;
        this.geofencingRadius = geofencingRadius;
        this.distanceFilter = distanceFilter;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void onStart() {
        System.out.println("Se inician las actualizaciones de ubicación. Filtro de distancia: " + this.distanceFilter);
        // This call without a Looper argument delivers fixes on the calling thread's Looper, here
        // the service's main thread. Android throws if that thread has no Looper, or if location
        // permission is missing.
        this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, this.distanceFilter, this);
    }

    public void onStop() {
        System.out.println("Se detienen las actualizaciones de ubicación.");
        this.locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // A fix that arrives while a pass is running is dropped, not queued.
        if (new GeofencingTaskThread().getIsRunning()) {
            System.out.println("Ya hay un geofencing en curso.");
            return;
        }
        GeofencingTaskRequest request = new GeofencingTaskRequest(this.context, location.getLatitude(), location.getLongitude(), this.clientID, this.tokenFCM);
        new GeofencingTaskThread(this.context, request, this, location, this.geofencingRadius).start();
    }
}
