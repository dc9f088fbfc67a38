/*
 * Calls the backend REST API over HttpURLConnection. It posts movement logs, fetches the encoded
 * AWS settings, looks up a client's names, asks whether AWS requests should run and records a
 * request date. Each URL is ApiRestDomain plus an endpoint path, with clientId URL-encoded into
 * the query where used. Only the movement log writes a body. getResponseCode sends each request
 * and waits for the status, and only a 200 response has its body read and parsed as JSON. The
 * settings and permission lookups return null on any failure, the name lookup lets some
 * IOExceptions through, and the two write calls only print or log errors.
 */
package com.velvalor.bgloc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class JumboServicesManager {

    /**
     * Read once in the constructor from the bgloc.apiRestDomain system property, with a built-in
     * default. Most endpoint paths below have no leading slash, so the domain is expected to end
     * with one.
     */
    public String ApiRestDomain;

    public JumboServicesManager(){
        this.ApiRestDomain = System.getProperty("bgloc.apiRestDomain", "https://www.api-host.example/api/");
    }
    /**
     * Posts the page, section, subsection and accumulated event text as a body built by
     * String.format. The body and status are only printed. Any exception is caught and printed
     * too, so a failed log does not reach the caller.
     */
    public void JumboMobile_RegisterMovement(String pPage, String Section, String SubSection, String EventUer){
        try{
            String apiEndPoint = "/Utility/JumboMobile_RegisterMovement";
            URL url = new URL(this.ApiRestDomain + apiEndPoint);
            HttpURLConnection http = (HttpURLConnection)url.openConnection();
            http.setDoOutput(true);
            http.setDoInput(true);
            http.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            http.setRequestProperty("Accept", "application/json");
            http.setRequestProperty("CENCOSUD-HEADER", "CENCOSUD-HEADER");
            http.setRequestMethod("POST");
            // Single quotes in the event text become an acute accent so they cannot close the
            // quoted value; for example "it's" becomes "it´s". The other three values are inserted
            // unchanged.
            String jsonInputString = String.format("{'page':'%s','section':'%s','subSection':'%s','eventUsed':'%s'}", pPage, Section, SubSection, EventUer.replace('\'', '´'));
            System.out.println("Json RegisterMovement: " + jsonInputString);
            try(OutputStream os = http.getOutputStream()) {
                byte[] input = jsonInputString.getBytes("utf-8");
                os.write(input, 0, input.length);
            }
            // getResponseCode is what sends the request; the response body is not read.
            int HttpResult = http.getResponseCode();
            System.out.println("JumboMobile_RegisterMovement HttpResult: " + HttpResult);
        } catch (Exception ex) {
            System.out.println("Hubo un error en JumboMobile_RegisterMovement: " + ex);
        }
    }

    /**
     * Posts with the client id in the query and no body; on 200 the body is read and parsed. A
     * non-200 status or a protocol, encoding or JSON error returns null. Other IOExceptions, such
     * as a failed connection, are thrown to the caller.
     */
    public JSONObject JumboMobile_GetFullNamesByClientId(String clientId, Logger logger) throws IOException {
        try {
            String apiEndPoint = "Utility/JumboMobile_GetFullNamesByClientId";
            String apiURL = this.ApiRestDomain + apiEndPoint;
            // URLEncoder uses form encoding, so a client id "a b&c" becomes "a+b%26c".
            String requestURL = apiURL + "?clientId=" + URLEncoder.encode(clientId, "UTF-8");
            URL url = new URL(requestURL);

            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            http.setDoOutput(true);
            http.setDoInput(true);
            http.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            http.setRequestProperty("Accept", "application/json");
            http.setRequestProperty("CENCOSUD-HEADER", "CENCOSUD-HEADER");
            http.setRequestProperty("Accept-Charset", "application/json");
            http.setRequestMethod("POST");

            logger.setpSubSection("JumboMobile_GetFullNamesByClientId");
            logger.AddEvent("\nSubsection: " + logger.getpSubSection());
            logger.AddEvent("Se prepara el request. Request url: " + apiURL);

            int HttpResult = http.getResponseCode();
            logger.AddEvent("HttpResult: " + HttpResult);

            if (HttpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream()));
                StringBuffer sb = new StringBuffer("");
                String line = "";

                // Lines are joined without separators, which a JSON parser accepts.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                reader.close();
                JSONObject jsonresponse = new JSONObject(sb.toString());

                logger.AddEvent("Jsonresponse: " + jsonresponse);

                return jsonresponse;

            } else {
                return null;
            }
        }catch (ProtocolException | UnsupportedEncodingException | JSONException e) {
            logger.AddEvent("Hubo un error al consumir JumboMobile_GetFullNamesByClientId: " + e);
            return  null;
        }
    }

    /**
     * Every failure ends in the single catch and returns null, including a non-200 status turned
     * into an exception. CallGetAWSSettings relies on that null to retry.
     */
    public JSONObject JumboMobile_GetSettings(Logger logger) {
        JSONObject jsonresponse = null;
        try {
            String apiEndPoint = "Utility/JumboMobile_GetAWSSettings";
            String apiURL = this.ApiRestDomain + apiEndPoint;

            URL url = new URL(apiURL);
            HttpURLConnection http = (HttpURLConnection)url.openConnection();
            http.setDoOutput(true);
            http.setDoInput(true);
            http.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            http.setRequestProperty("Accept", "application/json");
            http.setRequestProperty("CENCOSUD-HEADER", "CENCOSUD-HEADER");
            http.setRequestProperty("Accept-Charset", "application/json");
            http.setRequestMethod("POST");

            logger.setpSubSection("JumboMobile_GetAWSSettings");
            logger.AddEvent("\nSubsection: " + logger.getpSubSection());
            logger.AddEvent("Se prepara el request. Request url: " + apiURL);

            int HttpResult = http.getResponseCode();
            logger.AddEvent("HttpResult: " + HttpResult);
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream()));
                StringBuffer sb = new StringBuffer("");
                String line = "";

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                reader.close();

                jsonresponse = new JSONObject(sb.toString());
                // The response carries the AWS settings, so its content is kept out of the logs
                logger.AddEvent("Jsonresponse recibido.");
                System.out.println("JumboMobile_GetSettings HttpResult: " + HttpResult);
            } else {
                throw new Exception("Error al consultar el servicio.");
            }
        } catch (Exception ex) {
            System.out.println("Error: " + ex);
            logger.AddEvent("Hubo un error al consumir JumboMobile_GetSettings: " + ex);
            return null;
        }
        return jsonresponse;
    }

    /**
     * The only GET call. It returns the parsed body on 200 and null on any other status or error,
     * which the caller treats as false.
     */
    public JSONObject JumboMobile_ShouldPerformAWSRequests(String clientId, Logger logger) {
        JSONObject jsonresponse = null;
        try {
            String apiEndPoint = "Landing/JumboMobile_ShouldPerformAWSRequests";
            String apiURL = this.ApiRestDomain + apiEndPoint;
            clientId = URLEncoder.encode(clientId, "UTF-8");
            System.out.println("clientId en ShouldPerformAWSRequests: " + clientId);
            apiURL = (apiURL + "?clientId=" + clientId);

            URL url = new URL(apiURL);
            HttpURLConnection http = (HttpURLConnection)url.openConnection();
            http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            http.setRequestProperty("Accept", "*/*");
            http.setRequestProperty("CENCOSUD-HEADER", "CENCOSUD-HEADER");
            http.setRequestMethod("GET");

            logger.setpSubSection("JumboMobile_ShouldPerformAWSRequests");
            logger.AddEvent("\nSubsection: " + logger.getpSubSection());
            logger.AddEvent("Se prepara el request. Request url: " + apiURL);

            int HttpResult = http.getResponseCode();
            logger.AddEvent("HttpResult: " + HttpResult);
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream()));
                StringBuffer sb = new StringBuffer("");
                String line = "";
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                System.out.println("response" +  sb.toString());
                jsonresponse = new JSONObject(sb.toString());
                logger.AddEvent("Jsonresponse: " + jsonresponse);
                System.out.println("JumboMobile_GetSettings HttpResult: " + HttpResult + "\n jsonresponse: " + jsonresponse);
            } else {
                throw new Exception("Error al consultar el servicio.");
            }
        } catch (Exception ex) {
            System.out.println("Error: " + ex);
            logger.AddEvent("Hubo un error al consumir JumboMobile_ShouldPerformAWSRequests: " + ex);
            return null;
        }
        return jsonresponse;
    }

    /**
     * Posts to the CreateRequestLanding endpoint with only the client id in the query. The status
     * and any error are only logged, so the caller cannot tell whether the date was stored.
     */
    public void JumboMobile_UpdateRequestDate(String clientId, Logger logger) {
        try {
            String apiEndPoint = "Landing/JumboMobile_CreateRequestLanding";
            String apiURL = this.ApiRestDomain + apiEndPoint;
            clientId = URLEncoder.encode(clientId, "UTF-8");
            System.out.println("clientId en UpdateRequestDate: " + clientId);
            apiURL = (apiURL + "?clientId=" + clientId);

            URL url = new URL(apiURL);
            HttpURLConnection http = (HttpURLConnection)url.openConnection();
            http.setDoOutput(true);
            http.setDoInput(true);
            http.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            http.setRequestProperty("Accept", "application/json");
            http.setRequestProperty("CENCOSUD-HEADER", "CENCOSUD-HEADER");
            http.setRequestProperty("Accept-Charset", "application/json");
            http.setRequestMethod("POST");

            logger.setpSubSection("JumboMobile_UpdateRequestDate");
            logger.AddEvent("\nSubsection: " + logger.getpSubSection());
            logger.AddEvent("Se prepara el request. Request url: " + apiURL);

            int HttpResult = http.getResponseCode();
            logger.AddEvent("HttpResult: " + HttpResult);

            System.out.println("JumboMobile_UpdateLandingDate HttpResult: " + HttpResult);
        } catch (Exception ex) {
            System.out.println("Error: " + ex);
            logger.AddEvent("Hubo un error al consumir JumboMobile_UpdateRequestDate: " + ex);
        }
    }
}
