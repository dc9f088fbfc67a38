package com.velvalor.bgloc.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stands in for the services API that JumboServicesManager calls; the system property
 * bgloc.apiRestDomain points the code at url() + "api/". It serves the AWS settings that lead to
 * the Cognito and Pinpoint stand-ins, the names of the clients registered with registerClient, and
 * keeps the logs (movements) and request landings that it receives.
 */
public class ServicesApiStub extends StubServer {

    /** The plain values of the six jumbomas.servicios.aws.* settings; served Base64-encoded. */
    public final Map<String, String> settings = new ConcurrentHashMap<>();
    /** The path of every request, in order. */
    public final List<String> paths = Collections.synchronizedList(new ArrayList<>());
    /** Each RegisterMovement body: page, section, subSection and eventUsed. */
    public final List<JSONObject> movements = Collections.synchronizedList(new ArrayList<>());
    /** The UTC day of each client's last request landing. */
    public final Map<String, LocalDate> landings = new ConcurrentHashMap<>();
    private final Map<String, String[]> names = new ConcurrentHashMap<>();

    public ServicesApiStub(CognitoStub cognito, PinpointStub pinpoint) throws IOException {
        settings.put("applicationid", pinpoint.applicationId);
        settings.put("cognitopaso1", cognito.url());
        settings.put("cognitopaso2", cognito.url());
        settings.put("identitypoolid", cognito.identityPoolId);
        settings.put("sendmessage", pinpoint.url() + "v1/apps/");
        settings.put("updateendpoint", pinpoint.url() + "v1/apps/");
    }

    public void registerClient(String clientId, String firstName, String lastName) {
        names.put(clientId, new String[] {firstName, lastName});
    }

    @Override
    protected Reply answer(HttpExchange exchange, String body) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String clientId = query != null && query.startsWith("clientId=") ? query.substring("clientId=".length()) : null;
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        paths.add(path);
        switch (path) {
            case "/api//Utility/JumboMobile_RegisterMovement":
                movements.add(new JSONObject(body));
                return new Reply(200, "{}");
            case "/api/Utility/JumboMobile_GetAWSSettings":
                JSONObject data = new JSONObject();
                for (Map.Entry<String, String> setting : settings.entrySet()) {
                    data.put("jumbomas.servicios.aws." + setting.getKey(), base64(setting.getValue()));
                }
                return new Reply(200, new JSONObject().put("data", data).toString());
            case "/api/Utility/JumboMobile_GetFullNamesByClientId":
                String[] fullName = clientId == null ? null : names.get(clientId);
                if (fullName == null) {
                    return new Reply(404, "{\"message\":\"Client not found\"}");
                }
                return new Reply(200, new JSONObject().put("FirstName", base64(fullName[0])).put("LastName", base64(fullName[1])).toString());
            case "/api/Landing/JumboMobile_ShouldPerformAWSRequests":
                return new Reply(200, new JSONObject().put("performRequests", !today.equals(clientId == null ? null : landings.get(clientId))).toString());
            case "/api/Landing/JumboMobile_CreateRequestLanding":
                landings.put(clientId, today);
                return new Reply(200, "{}");
            default:
                return new Reply(404, "{\"message\":\"Not found\"}");
        }
    }

    private static String base64(String value) {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }
}
