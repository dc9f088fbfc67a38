package com.velvalor.bgloc.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Stands in for Amazon Cognito Identity, a sign-in service, so this is only a plain stand-in.
 * GetId answers for its own identity pool only, GetCredentialsForIdentity for the identity ids it
 * issued, with fresh random keys; anything else gets 400. While failures is above zero, each
 * request takes one from it and gets 500 instead.
 */
public class CognitoStub extends StubServer {

    public final String identityPoolId = "us-east-1:" + UUID.randomUUID();
    public final AtomicInteger failures = new AtomicInteger();
    private final Set<String> identityIds = ConcurrentHashMap.newKeySet();
    private final Map<String, String> secretKeys = new ConcurrentHashMap<>();

    public CognitoStub() throws IOException {
    }

    /** The secret key issued with accessKeyId, or null when this stand-in issued no such key. */
    public String secretKeyOf(String accessKeyId) {
        return secretKeys.get(accessKeyId);
    }

    @Override
    protected Reply answer(HttpExchange exchange, String body) throws Exception {
        if (failures.getAndUpdate(left -> Math.max(left - 1, 0)) > 0) {
            return new Reply(500, "{\"__type\":\"InternalErrorException\"}");
        }
        JSONObject request = new JSONObject(body);
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        if ("AWSCognitoIdentityService.GetId".equals(target) && identityPoolId.equals(request.optString("IdentityPoolId"))) {
            String identityId = "us-east-1:" + UUID.randomUUID();
            identityIds.add(identityId);
            return new Reply(200, new JSONObject().put("IdentityId", identityId).toString());
        }
        String identityId = request.optString("IdentityId");
        if ("AWSCognitoIdentityService.GetCredentialsForIdentity".equals(target) && identityIds.contains(identityId)) {
            String accessKeyId = "ASIA" + randomKey().substring(0, 16).toUpperCase();
            String secretKey = randomKey();
            secretKeys.put(accessKeyId, secretKey);
            JSONObject credentials = new JSONObject().put("AccessKeyId", accessKeyId).put("SecretKey", secretKey).put("SessionToken", randomKey());
            return new Reply(200, new JSONObject().put("IdentityId", identityId).put("Credentials", credentials).toString());
        }
        return new Reply(400, "{\"__type\":\"ResourceNotFoundException\"}");
    }

    private static String randomKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
