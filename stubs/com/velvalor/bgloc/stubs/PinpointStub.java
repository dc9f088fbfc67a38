/*
 * Checks a Signature Version 4 signature, then keeps endpoints and events in memory. Unlike Amazon
 * Pinpoint, which rejects a request whose X-Amz-Date is roughly fifteen minutes or more off the
 * server clock, this stub checks no clock skew. It also ignores the region in the credential scope
 * and never checks that the session token is one Cognito issued.
 */
package com.velvalor.bgloc.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Stands in for Amazon Pinpoint's endpoint and event API (service mobiletargeting). A request
 * must carry an AWS Signature Version 4 made with a secret key that the Cognito stand-in issued,
 * else 403. PUT /v1/apps/{applicationId}/endpoints/{id} keeps the endpoint under its id (202);
 * POST /v1/apps/{applicationId}/events records each event's Idb against the Address of its
 * stored endpoint (202), or answers 404 for an id with no stored endpoint.
 */
public class PinpointStub extends StubServer {

    public record Event(String address, String idb) { }

    private static final Pattern AUTHORIZATION = Pattern.compile(
            "AWS4-HMAC-SHA256 Credential=([^/]+)/(\\d{8}/[^/]+/mobiletargeting/aws4_request), SignedHeaders=([^,]+), Signature=(\\p{XDigit}{64})");

    public final String applicationId = UUID.randomUUID().toString().replace("-", "");
    public final Map<String, JSONObject> endpoints = new ConcurrentHashMap<>();
    public final List<Event> events = Collections.synchronizedList(new ArrayList<>());
    private final CognitoStub cognito;

    public PinpointStub(CognitoStub cognito) throws IOException {
        this.cognito = cognito;
    }

    @Override
    protected Reply answer(HttpExchange exchange, String body) throws Exception {
        if (!signatureMatches(exchange, body)) {
            return new Reply(403, "{\"message\":\"The request signature we calculated does not match the signature you provided.\"}");
        }
        String path = exchange.getRequestURI().getPath();
        String app = "/v1/apps/" + applicationId;
        if (exchange.getRequestMethod().equals("PUT") && path.startsWith(app + "/endpoints/")) {
            endpoints.put(path.substring((app + "/endpoints/").length()), new JSONObject(body));
            return new Reply(202, "{\"MessageBody\":{\"Message\":\"Accepted\"}}");
        }
        if (exchange.getRequestMethod().equals("POST") && path.equals(app + "/events")) {
            JSONObject batch = new JSONObject(body).getJSONObject("BatchItem");
            for (Iterator<String> ids = batch.keys(); ids.hasNext(); ) {
                String id = ids.next();
                if (!endpoints.containsKey(id)) {
                    return new Reply(404, "{\"message\":\"Endpoint " + id + " not found\"}");
                }
                JSONObject itemEvents = batch.getJSONObject(id).getJSONObject("Events");
                for (Iterator<String> names = itemEvents.keys(); names.hasNext(); ) {
                    String idb = itemEvents.getJSONObject(names.next()).getJSONObject("Attributes").getString("Idb");
                    events.add(new Event(endpoints.get(id).getString("Address"), idb));
                }
            }
            return new Reply(202, "{\"Results\":{}}");
        }
        return new Reply(404, "{\"message\":\"Not found\"}");
    }

    private boolean signatureMatches(HttpExchange exchange, String body) throws Exception {
        Headers headers = exchange.getRequestHeaders();
        Matcher authorization = AUTHORIZATION.matcher(String.valueOf(headers.getFirst("Authorization")));
        if (!authorization.matches() || cognito.secretKeyOf(authorization.group(1)) == null) {
            return false;
        }
        // The raw query is used as it stands, whereas Signature Version 4 sorts and URI-encodes
        // the query parameters.
        String query = exchange.getRequestURI().getRawQuery();
        StringBuilder canonicalRequest = new StringBuilder()
                .append(exchange.getRequestMethod()).append('\n')
                .append(exchange.getRequestURI().getRawPath()).append('\n')
                .append(query == null ? "" : query).append('\n');
        for (String name : authorization.group(3).split(";")) {
            canonicalRequest.append(name).append(':').append(String.valueOf(headers.getFirst(name)).trim()).append('\n');
        }
        canonicalRequest.append('\n').append(authorization.group(3)).append('\n').append(sha256Hex(body));
        String scope = authorization.group(2);
        String stringToSign = "AWS4-HMAC-SHA256\n" + headers.getFirst("X-Amz-Date") + "\n" + scope + "\n" + sha256Hex(canonicalRequest.toString());
        byte[] key = ("AWS4" + cognito.secretKeyOf(authorization.group(1))).getBytes(StandardCharsets.UTF_8);
        for (String part : scope.split("/")) {
            key = hmacSha256(key, part);
        }
        return HexFormat.of().formatHex(hmacSha256(key, stringToSign)).equals(authorization.group(4));
    }

    private static String sha256Hex(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] hmacSha256(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }
}
