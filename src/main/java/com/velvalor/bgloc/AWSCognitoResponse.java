package com.velvalor.bgloc;

/**
 * The result of AWSManager.getCognitoCredentials: the Cognito identity and its temporary
 * credentials, or hasError when any step failed.
 */
public class AWSCognitoResponse {

    public boolean hasError;
    public String identityId;
    public String accessKey;
    public String secretKey;
    public String sessionToken;
}
