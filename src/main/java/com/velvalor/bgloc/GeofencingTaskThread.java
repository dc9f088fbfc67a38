/*
 * Runs one geofencing check on its own thread. The constructor looks up the office near the
 * request's coordinates. run() then drives the request's remote steps only if an office was found
 * and the backend allows AWS requests, writing every step into one Logger whose text is sent as a
 * movement record. A static flag is set while a run is in progress.
 */
package com.velvalor.bgloc;

import android.content.Context;
import android.location.Location;
import android.os.Build;

class GeofencingTaskThread extends Thread {

    public GeofencingTaskRequest request;
    private DistanceFilterLocationProvider provider;
    private Location location;
    /**
     * Static, so it is shared by every instance and reflects whichever thread last entered or left
     * run(), not this one alone.
     */
    private static Boolean isRunning = false;

    public GeofencingTaskThread(){ }

    public GeofencingTaskThread(Context appContext, GeofencingTaskRequest request, DistanceFilterLocationProvider provider, Location location, int geofencingRadius) {
        this.request = request;
        this.provider = provider;
        this.location = location;
        // The office lookup runs here on the caller's thread, before start(). A null result makes
        // run() go straight to the final log.
        this.request.officeFounded = this.request.geofencingManager.GetOfficeByLatLong(this.request.pLatitud, this.request.pLongitud, geofencingRadius);
    }

    public Boolean getIsRunning() {
        return isRunning;
    }

    public void run() {
        System.out.println("run()");
        isRunning = true;
        Logger logger = new Logger();
        logger.AddEvent("Fecha: " + logger.getCurrenTime());
        logger.AddEvent("Longitud: " + this.request.pLongitud);
        logger.AddEvent("Latitud: " + this.request.pLatitud);
        Boolean sendMRESMessage = false;
        if(this.request.officeFounded != null) {
            Boolean ShouldPerfomRequest = this.request.CallJMasShouldPerformAWSRequest(logger);
            if(ShouldPerfomRequest){
                try {
                    this.request.CallGetAWSSettings(logger);
                    this.request.CallJMasService(logger);
                    logger.AddEvent("Office y CC");
                    String office = this.request.officeFounded.getString("SM_Local");
                    logger.AddEvent("Office found: " + office);
                    String officeIdb = this.request.officeFounded.getString("Idb");
                    logger.AddEvent("Idb: "+ officeIdb);
                    this.request.CallAWSUpdateEndpoint(request.pLatitud, request.pLongitud, office, logger);
                    sendMRESMessage = this.request.CallAWSSendMessage(officeIdb, logger);
                    if(sendMRESMessage){
                        this.request.jmasmanager.JumboMobile_UpdateRequestDate(this.request.clientID, logger);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.setpSubSection("");
                    logger.AddEvent("Error: " + e);
                    this.request.CallJumboMobile_RegisterMovement(logger);
                }
            }
        }

        // Reached on every path, so each run ends with a movement record whose subsection is
        // overwritten with the device API level.
        logger.setpSubSection("API-VERSION:" +  Build.VERSION.SDK_INT);
        this.request.CallJumboMobile_RegisterMovement(logger);
        isRunning = false;
    }
}
