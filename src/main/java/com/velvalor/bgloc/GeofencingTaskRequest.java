/*
 * Holds the inputs of one geofencing check (coordinates, client id, FCM token) and wraps each
 * remote step the worker thread takes. Those steps are loading and Base64-decoding the AWS
 * settings, looking up the client's names, asking whether AWS requests should run, getting Cognito
 * credentials, and updating the endpoint and sending a message. The public fields are state shared
 * between these calls and with GeofencingTaskThread, which fills officeFounded and uses
 * jmasmanager and clientID. Order matters: settings must reach awsmanager before the AWS calls,
 * and fname and lname are set here only by CallJMasService. Several wrappers absorb their own
 * failures as prints, defaults or return values.
 */
package com.velvalor.bgloc;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofencingTaskRequest {

    public double pLatitud;
    public double pLongitud;
    public String clientID;
    public String tokenFCM;
    public AWSManager awsmanager;
    public GeofencingManager geofencingManager;
    public String accesskeyValue;
    public String identityIDValue;
    public Boolean cognitoHasError;
    public AWSCognitoResponse awscognitoresponse;
    public String fname;
    public String lname;
    public JumboServicesManager jmasmanager;
    public JSONObject officeFounded;
    public JSONArray pOffices;
    public String officeDump;

    /**
     * Each instance builds its own managers. cognitoHasError starts false, so only an error
     * reported by CallCognito stops a send or update.
     */
    public GeofencingTaskRequest(Context context, double pLatitud, double pLongitud, String clientID, String tokenFCM) {
        this.pLatitud = pLatitud;
        this.pLongitud = pLongitud;
        this.clientID = clientID;
        this.tokenFCM = tokenFCM;

        this.awsmanager = new AWSManager();
        this.jmasmanager = new JumboServicesManager();
        this.geofencingManager = new GeofencingManager(context);
        this.cognitoHasError = false;
    }

    /**
     * Fetches the settings with up to four calls in total (one first try plus three retries),
     * decodes the six values under data and installs them in awsmanager. Any failure is only
     * printed, and setAWSSettings is then not called. A missing key counts as a failure because
     * getString throws.
     */
    public void CallGetAWSSettings(Logger logger){
        try {
            JSONObject awssettings = this.jmasmanager.JumboMobile_GetSettings(logger);
            int tries = 3;
            while (awssettings == null && tries > 0) {
                awssettings = this.jmasmanager.JumboMobile_GetSettings(logger);
                tries--;
            }
            if (awssettings == null) {
                throw new Exception("Se reintentó recuperar los settins sin éxito.");
            }
            Settings appsettings = new Settings(decodeSetting(awssettings.getJSONObject("data").getString("jumbomas.servicios.aws.applicationid")),
                    decodeSetting(awssettings.getJSONObject("data").getString("jumbomas.servicios.aws.cognitopaso1")),
                    decodeSetting(awssettings.getJSONObject("data").getString("jumbomas.servicios.aws.cognitopaso2")),
                    decodeSetting(awssettings.getJSONObject("data").getString("jumbomas.servicios.aws.identitypoolid")),
                    decodeSetting(awssettings.getJSONObject("data").getString("jumbomas.servicios.aws.sendmessage")),
                    decodeSetting(awssettings.getJSONObject("data").getString("jumbomas.servicios.aws.updateendpoint")));

            System.out.println("Decoded Settings.");

            this.awsmanager.setAWSSettings(appsettings);

        } catch (Exception e) {
            System.out.println("Hubo un error al recuperar los settings de aws.\n Error: " + e);
        }
    }

    /**
     * Decodes Base64 from the value's UTF-8 bytes. Null or malformed input is caught and yields an
     * empty string, so one bad value becomes "" in Settings instead of aborting the whole load.
     */
    public String decodeSetting(String setting) {
        try {
            byte[] decodedBytes = Base64.decode(setting.getBytes("UTF-8"), Base64.DEFAULT);
            return new String(decodedBytes);
        } catch (Exception e) {
            System.out.println("Hubo un error al desencriptar el setting: " + e.getMessage());
            return "";
        }
    }

    public void CallJumboMobile_RegisterMovement(Logger logger){
        try {
            this.jmasmanager.JumboMobile_RegisterMovement(logger.getpPage(),
                    logger.getpSection(),
                    logger.getpSubSection(),
                    logger.getpEventUser());
        }catch (Exception e){
            System.out.println("Hubo un error al registrar el log: . \nError" + e.toString());
        }
    }

    /**
     * A null response leaves fname and lname as they were, which is null on a fresh instance. An
     * IOException or JSON error sets both to empty strings.
     */
    public void CallJMasService(Logger logger){
        try {
            JSONObject jsonlandingresponse = jmasmanager.JumboMobile_GetFullNamesByClientId(this.clientID, logger);
            if (jsonlandingresponse != null) {
                this.fname = this.decodeSetting(jsonlandingresponse.getString("FirstName"));
                this.lname = this.decodeSetting(jsonlandingresponse.getString("LastName"));
                System.out.println("Decoded Nombre: " + this.fname);
                System.out.println("Decoded Apellido: " + this.lname);
            }
        } catch (IOException | JSONException e) {
            this.fname = "";
            this.lname = "";
            e.printStackTrace();
        }
    }

    /**
     * A null response or a body without the performRequests boolean gives false, so any failure
     * makes the worker skip all AWS work.
     */
    public Boolean CallJMasShouldPerformAWSRequest(Logger logger){
        try {
            JSONObject jsonlandingresponse = jmasmanager.JumboMobile_ShouldPerformAWSRequests(this.clientID, logger);
            if(jsonlandingresponse != null){
                return  jsonlandingresponse.getBoolean("performRequests");
            }
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Replaces the stored credentials on every call, so each AWS step works with a fresh response
     * and its hasError flag.
     */
    public void CallCognito(Logger logger){
        awscognitoresponse = awsmanager.getCognitoCredentials(logger);
        cognitoHasError = awscognitoresponse.hasError;
    }

    /**
     * Returns without updating when Cognito reported an error. The names sent are whatever
     * CallJMasService last stored.
     */
    public void CallAWSUpdateEndpoint(Double pLatitud, Double pLongitud, String pSmLocal, Logger logger){
        logger.setpSubSection("\nCallAWSUpdateEndpoint");
        logger.AddEvent("\nSubsection: " + logger.getpSubSection());
        logger.AddEvent("\nCall Cognito");
        this.CallCognito(logger);
        if(this.cognitoHasError) return;

        this.awsmanager.updateEndpoint(awscognitoresponse,  this.tokenFCM, this.clientID, pLatitud, pLongitud, this.fname, this.lname, pSmLocal, logger);
    }

    /**
     * True only when sendMessage returns 202 Accepted. A Cognito error or any other status gives
     * false, which makes the worker skip the request-date update.
     */
    public Boolean CallAWSSendMessage(String pIdb, Logger logger){
        logger.setpSubSection("\nCallAWSSendMessage");
        logger.AddEvent("\nSubsection: " + logger.getpSubSection());
        logger.AddEvent("\nCallCognito");
        this.CallCognito(logger);
        if(this.cognitoHasError){
            return false;
        }

        Integer awsresponse = awsmanager.sendMessage(this.awscognitoresponse, this.clientID, pIdb, logger);
        if(awsresponse == HttpURLConnection.HTTP_ACCEPTED){
            return true;
        }
        return false;
    }
}
