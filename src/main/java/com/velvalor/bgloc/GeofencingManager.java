package com.velvalor.bgloc;

import android.content.Context;
import android.location.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds the office near a location among the offices that LocationService stored in the
 * SharedPreferences "bgloc", key "offices".
 */
public class GeofencingManager {

    private Context context;

    public GeofencingManager(Context context) {
        this.context = context;
    }

    /**
     * Returns the nearest office within radius metres, or null when none is near or none is stored.
     */
    public JSONObject GetOfficeByLatLong(double pLatitud, double pLongitud, int radius) {
        JSONObject nearest = null;
        float nearestDistance = radius;
        try {
            JSONArray offices = new JSONArray(this.context.getSharedPreferences("bgloc", Context.MODE_PRIVATE).getString("offices", "[]"));
            for (int i = 0; i < offices.length(); i++) {
                JSONObject office = offices.getJSONObject(i);
                float[] results = new float[1];
                Location.distanceBetween(pLatitud, pLongitud, office.getDouble("Latitud"), office.getDouble("Longitud"), results);
                if (results[0] <= nearestDistance) {
                    nearest = office;
                    nearestDistance = results[0];
                }
            }
        } catch (JSONException e) {
            System.out.println("Hubo un error al leer las oficinas: " + e);
        }
        return nearest;
    }
}
