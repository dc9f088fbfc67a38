/*
 * Gets temporary AWS credentials from Cognito Identity in two unsigned POSTs, GetId and then
 * GetCredentialsForIdentity. It then uses those credentials to sign a PUT of the device's endpoint
 * and a POST of a geofencing event. Every URL, id and region comes from the Settings held in one
 * field, so setAWSSettings has to run first. Each public method logs its failures through the
 * Logger it is given instead of throwing them.
 */
package com.velvalor.bgloc;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls AWS with the settings of the services API: Cognito Identity for temporary credentials,
 * then the endpoint update and the event, both signed with AWS Signature Version 4.
 */
public class AWSManager {

    /**
     * Read by every call. While it is null, getCognitoCredentials fails on purpose, and the other
     * two methods end in a NullPointerException that their catch blocks log.
     */
    private Settings settings;

    public void setAWSSettings(Settings settings) {
        this.settings = settings;
    }

    /**
     * Never returns null: any failure gives hasError true, with the error in the log.
     */
    public AWSCognitoResponse getCognitoCredentials(Logger logger) {
        AWSCognitoResponse response = new AWSCognitoResponse();
        logger.setpSubSection("getCognitoCredentials");
        logger.AddEvent("\nSubsection: " + logger.getpSubSection());
        try {
            if (this.settings == null) {
                throw new Exception("No hay settings de AWS.");
            }
            // The IdentityId from this first step is the only input to the second step. The second
            // step may go to a different URL, taken from cognitopaso2.
            JSONObject identity = callCognito(this.settings.getCognitopaso1(), "GetId",
                    new JSONObject().put("IdentityPoolId", this.settings.getIdentitypoolid()), logger);
            response.identityId = identity.getString("IdentityId");
            JSONObject credentials = callCognito(this.settings.getCognitopaso2(), "GetCredentialsForIdentity",
                    new JSONObject().put("IdentityId", response.identityId), logger).getJSONObject("Credentials");
            response.accessKey = credentials.getString("AccessKeyId");
            response.secretKey = credentials.getString("SecretKey");
            response.sessionToken = credentials.getString("SessionToken");
            logger.AddEvent("Credenciales de Cognito recibidas.");
        } catch (Exception e) {
            // Fields assigned before the failure keep their values, so identityId can be set while
            // the keys are null. Callers must test hasError, not the fields.
            response.hasError = true;
            logger.AddEvent("Hubo un error al consumir Cognito: " + e);
        }
        return response;
    }

    public void updateEndpoint(AWSCognitoResponse credentials, String tokenFCM, String clientID, Double pLatitud, Double pLongitud, String fname, String lname, String smLocal, Logger logger) {
        try {
            // Uses the credentials as given, without looking at hasError. The Pinpoint endpoint
            // carries the FCM token as a GCM Address, and the names and SM_Local each wrapped in a
            // one-element array.
            JSONObject body = new JSONObject()
                    .put("ChannelType", "GCM")
                    .put("Address", tokenFCM)
                    .put("Location", new JSONObject().put("Latitude", pLatitud).put("Longitude", pLongitud))
                    .put("Attributes", new JSONObject().put("SM_Local", new JSONArray().put(smLocal)))
                    .put("User", new JSONObject().put("UserId", clientID).put("UserAttributes", new JSONObject()
                            .put("FirstName", new JSONArray().put(fname))
                            .put("LastName", new JSONArray().put(lname))));
            int HttpResult = signedRequest("PUT", this.settings.getUpdateendpoint() + this.settings.getApplicationid() + "/endpoints/" + clientID, body, credentials);
            logger.AddEvent("updateEndpoint HttpResult: " + HttpResult);
        } catch (Exception e) {
            logger.AddEvent("Hubo un error al consumir updateEndpoint: " + e);
        }
    }

    /**
     * Returns the HTTP status (202 = accepted), or -1 when the request could not be made.
     */
    public Integer sendMessage(AWSCognitoResponse credentials, String clientID, String idb, Logger logger) {
        try {
            JSONObject event = new JSONObject()
                    .put("EventType", "geofencing")
                    .put("Timestamp", Instant.now().toString())
                    .put("Attributes", new JSONObject().put("Idb", idb));
            // The batch item is keyed by clientID and has an empty Endpoint, so the event attaches
            // to the endpoint that updateEndpoint stored under the same id.
            JSONObject body = new JSONObject().put("BatchItem", new JSONObject().put(clientID, new JSONObject()
                    .put("Endpoint", new JSONObject())
                    .put("Events", new JSONObject().put("geofencing", event))));
            int HttpResult = signedRequest("POST", this.settings.getSendmessage() + this.settings.getApplicationid() + "/events", body, credentials);
            logger.AddEvent("sendMessage HttpResult: " + HttpResult);
            return HttpResult;
        } catch (Exception e) {
            logger.AddEvent("Hubo un error al consumir sendMessage: " + e);
            // -1 can never be an HTTP status, so it marks a request that never completed.
            return -1;
        }
    }

    /**
     * In the Cognito Identity JSON protocol, the action is chosen by the X-Amz-Target header, not
     * by the path. Any status other than 200 throws, and getCognitoCredentials catches it.
     */
    private JSONObject callCognito(String apiURL, String target, JSONObject body, Logger logger) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(apiURL).openConnection();
        http.setDoOutput(true);
        http.setRequestMethod("POST");
        http.setRequestProperty("Content-Type", "application/x-amz-json-1.1");
        http.setRequestProperty("X-Amz-Target", "AWSCognitoIdentityService." + target);
        write(http, body.toString().getBytes(StandardCharsets.UTF_8));
        // getResponseCode sends the request and waits for the answer. It has to come after write.
        int HttpResult = http.getResponseCode();
        logger.AddEvent(target + " HttpResult: " + HttpResult);
        if (HttpResult != HttpURLConnection.HTTP_OK) {
            throw new Exception("Error al consultar " + target + ".");
        }
        return new JSONObject(read(http.getInputStream()));
    }

    /**
     * Signs the request with AWS Signature Version 4 for the service mobiletargeting, in the region
     * that the identity pool id names before ':', and returns its HTTP status.
     */
    private int signedRequest(String method, String apiURL, JSONObject body, AWSCognitoResponse credentials) throws Exception {
        URL url = new URL(apiURL);
        // Must equal the Host header that the connection sends, so the port is added only when the
        // URL names one.
        String host = url.getPort() == -1 ? url.getHost() : url.getHost() + ":" + url.getPort();
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        String amzDate = new Logger().getCurrenTime();
        // The first eight characters of amzDate are taken as the scope date, so getCurrenTime must
        // return the compact UTC form yyyyMMdd'T'HHmmss'Z'. The region is the pool id's prefix:
        // "us-east-1:..." gives "us-east-1".
        String scope = amzDate.substring(0, 8) + "/" + this.settings.getIdentitypoolid().split(":")[0] + "/mobiletargeting/aws4_request";
        // Lowercase and sorted, and in the same order as the header lines of the canonical
        // request. Content-Type is not signed.
        String signedHeaders = "host;x-amz-date;x-amz-security-token";
        // The query line is always left empty. The last line is the hex SHA-256 of exactly the
        // bytes that write sends.
        String canonicalRequest = method + "\n" + url.getPath() + "\n\n"
                + "host:" + host + "\nx-amz-date:" + amzDate + "\nx-amz-security-token:" + credentials.sessionToken + "\n\n"
                + signedHeaders + "\n" + hex(MessageDigest.getInstance("SHA-256").digest(payload));
        String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n"
                + hex(MessageDigest.getInstance("SHA-256").digest(canonicalRequest.getBytes(StandardCharsets.UTF_8)));
        byte[] signingKey = ("AWS4" + credentials.secretKey).getBytes(StandardCharsets.UTF_8);
        // Chains HMAC-SHA256 over the four scope parts in order: date, region, mobiletargeting,
        // aws4_request.
        for (String part : scope.split("/")) {
            signingKey = hmac(signingKey, part);
        }

        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        http.setDoOutput(true);
        http.setRequestMethod(method);
        http.setRequestProperty("Content-Type", "application/json");
        // These two headers must carry the same amzDate and token that were hashed above, or the
        // signature will not match.
        http.setRequestProperty("X-Amz-Date", amzDate);
        http.setRequestProperty("X-Amz-Security-Token", credentials.sessionToken);
        http.setRequestProperty("Authorization", "AWS4-HMAC-SHA256 Credential=" + credentials.accessKey + "/" + scope
                + ", SignedHeaders=" + signedHeaders + ", Signature=" + hex(hmac(signingKey, stringToSign)));
        write(http, payload);
        return http.getResponseCode();
    }

    private static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * For a negative byte, %02x adds 256, so -1 gives "ff" and every byte gives two lowercase
     * digits.
     */
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static void write(HttpURLConnection http, byte[] payload) throws Exception {
        // Closing the stream completes the request body before getResponseCode is called.
        try (OutputStream os = http.getOutputStream()) {
            os.write(payload);
        }
    }

    private static String read(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            // readLine drops the line breaks, which does no harm to a JSON body.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        }
        return sb.toString();
    }
}
