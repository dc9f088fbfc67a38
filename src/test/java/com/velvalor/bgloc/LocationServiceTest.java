/*
 * Before each test, it starts the three local HTTP stubs, registers client-1, and points the code
 * at the services stub through a system property. It then starts LocationService with two offices,
 * a 100 m radius and a 10 m filter. Tests feed GPS fixes through Robolectric's
 * ShadowLocationManager, wait for the movement log, and check what reached each stub. After each
 * test, the stubs are stopped and the property is cleared.
 */
package com.velvalor.bgloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.velvalor.bgloc.stubs.CognitoStub;
import com.velvalor.bgloc.stubs.PinpointStub;
import com.velvalor.bgloc.stubs.ServicesApiStub;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Starts LocationService as a host app does, with the stand-ins of stubs/ as the servers, and
 * sends it simulated locations.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    /**
     * Both offices share a longitude and lie 0.0018° of latitude apart, about 200 m.
     */
    private static final String OFFICES = "[{\"SM_Local\":\"J512\",\"Idb\":\"512\",\"Latitud\":-33.4172,\"Longitud\":-70.6064},"
            + "{\"SM_Local\":\"J520\",\"Idb\":\"520\",\"Latitud\":-33.4190,\"Longitud\":-70.6064}]";

    private Application context;
    private CognitoStub cognito;
    private PinpointStub pinpoint;
    private ServicesApiStub services;
    private ServiceController<LocationService> service;
    private ShadowLocationManager locationManager;

    @Before
    public void startServiceAndStubs() throws Exception {
        cognito = new CognitoStub();
        pinpoint = new PinpointStub(cognito);
        services = new ServicesApiStub(cognito, pinpoint);
        services.registerClient("client-1", "Ana", "Pérez");
        System.setProperty("bgloc.apiRestDomain", services.url() + "api/");

        context = RuntimeEnvironment.getApplication();
        locationManager = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        Intent intent = new Intent(context, LocationService.class)
                .putExtra("clientID", "client-1")
                .putExtra("tokenFCM", "fcm-token-1")
                .putExtra("geofencingRadius", 100)
                .putExtra("distanceFilter", 10f)
                .putExtra("offices", OFFICES);
        // startCommand runs onStartCommand, which stores OFFICES and registers the GPS listener
        // with the shadow.
        service = Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
    }

    @After
    public void stopStubs() {
        // Clearing the property keeps it from reaching later tests that run in the same JVM.
        System.clearProperty("bgloc.apiRestDomain");
        cognito.stop();
        pinpoint.stop();
        services.stop();
    }

    /** Sends a location, waits until its pass has registered its log, and returns that log. */
    private JSONObject pass(double latitude, double longitude) throws Exception {
        int before = services.movements.size();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // The shadow hands the fix to the listener through the main Looper. idle() runs that work,
        // so onLocationChanged fires and the thread starts.
        locationManager.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        long deadline = System.currentTimeMillis() + 20000;
        // Waits both for a new movement and for the pass to finish. Otherwise the next pass()
        // could be dropped by the running check in onLocationChanged. The deadline is 20 s, polled
        // every 20 ms.
        while (services.movements.size() == before || new GeofencingTaskThread().getIsRunning()) {
            assertTrue("the pass registered no log", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        return services.movements.get(services.movements.size() - 1);
    }

    @Test
    public void passAtAnOfficeReachesTheStubs() throws Exception {
        // About 11 m from J512, well inside the 100 m radius, and about 190 m from J520.
        JSONObject log = pass(-33.4173, -70.6064);
        System.out.println("Log received by the services stub, subSection " + log.getString("subSection") + ":\n" + log.getString("eventUsed"));

        JSONObject endpoint = pinpoint.endpoints.get("client-1");
        assertEquals("fcm-token-1", endpoint.getString("Address"));
        assertEquals("J512", endpoint.getJSONObject("Attributes").getJSONArray("SM_Local").getString(0));
        assertEquals("Pérez", endpoint.getJSONObject("User").getJSONObject("UserAttributes").getJSONArray("LastName").getString(0));
        // The Address comes from the endpoint that was stored earlier, and "512" comes from the
        // Idb attribute of J512.
        assertEquals(List.of(new PinpointStub.Event("fcm-token-1", "512")), pinpoint.events);
        assertTrue(services.landings.containsKey("client-1"));
        assertEquals("API-VERSION:35", log.getString("subSection"));
        assertEquals("GEOFENCING", log.getString("section"));
    }

    @Test
    public void secondPassTheSameDayMakesNoAWSCall() throws Exception {
        pass(-33.4173, -70.6064);
        // Still inside J512's radius, and 22 m from the first fix, more than the 10 m filter. The
        // services stub now holds a landing for today, so it answers performRequests false.
        JSONObject log = pass(-33.4175, -70.6064);

        assertEquals(1, pinpoint.events.size());
        assertTrue(log.getString("eventUsed").contains("\"performRequests\":false"));
        assertEquals("API-VERSION:35", log.getString("subSection"));
    }

    @Test
    public void passAwayFromEveryOfficeOnlyRegistersTheLog() throws Exception {
        // Kilometres from both offices. The path list shows that only the movement log was sent.
        JSONObject log = pass(-33.5000, -70.7000);

        assertEquals(List.of("/api//Utility/JumboMobile_RegisterMovement"), services.paths);
        assertEquals("API-VERSION:35", log.getString("subSection"));
    }

    @Test
    public void failedRemoteStepRecordsNoRequestDate() throws Exception {
        // A pool id that is not the Cognito stub's own makes GetId answer 400, so callCognito
        // throws.
        services.settings.put("identitypoolid", "us-east-1:00000000-0000-0000-0000-000000000000");
        JSONObject unknownPool = pass(-33.4173, -70.6064);
        // The test expects the next log to hold the message that getCognitoCredentials throws when
        // settings is null.
        services.settings.remove("applicationid");
        JSONObject noSettings = pass(-33.4175, -70.6064);

        assertTrue(unknownPool.getString("eventUsed").contains("Hubo un error al consumir Cognito"));
        assertTrue(noSettings.getString("eventUsed").contains("No hay settings de AWS"));
        assertTrue(pinpoint.endpoints.isEmpty());
        assertTrue(pinpoint.events.isEmpty());
        assertTrue(services.landings.isEmpty());
    }

    @Test
    public void failedFirstCognitoCallStillLetsTheSendGoOut() throws Exception {
        pass(-33.4173, -70.6064);
        // Cleared so that the same-day landing check does not skip the second pass.
        services.landings.clear();
        // The next single Cognito request gets a 500. The test expects the event to go out and a
        // landing to be recorded anyway.
        cognito.failures.set(1);
        pass(-33.4175, -70.6064);

        assertEquals(2, pinpoint.events.size());
        assertTrue(services.landings.containsKey("client-1"));
    }

    @Test
    public void stopRemovesTheLocationUpdates() {
        assertEquals(1, locationManager.getLocationUpdateListeners().size());
        // destroy runs onDestroy, which calls onStop and removes the listener.
        service.destroy();
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void getOfficeByLatLongReturnsTheNearestOfficeWithinTheRadius() throws Exception {
        GeofencingManager manager = new GeofencingManager(context);

        // -33.4175 is about 33 m from J512 and 166 m from J520. -33.4185 is about 144 m from J512
        // and 56 m from J520.
        assertEquals("J512", manager.GetOfficeByLatLong(-33.4175, -70.6064, 500).getString("SM_Local"));
        assertEquals("J520", manager.GetOfficeByLatLong(-33.4185, -70.6064, 500).getString("SM_Local"));
        // 56 m is more than the 50 m radius, so no office qualifies.
        assertNull(manager.GetOfficeByLatLong(-33.4185, -70.6064, 50));
        // With the key gone, the "[]" default gives no offices, so the result is null.
        context.getSharedPreferences("bgloc", Context.MODE_PRIVATE).edit().remove("offices").commit();
        assertNull(manager.GetOfficeByLatLong(-33.4172, -70.6064, 500));
    }
}
