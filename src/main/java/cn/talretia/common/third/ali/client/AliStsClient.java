/*
 * Requests temporary Aliyun credentials by assuming a role through the signed RPC helper, using
 * the configured key pair and endpoint.
 */
package cn.talretia.common.third.ali.client;

import java.util.Map;

/**
 * 阿里云 STS
 */
public class AliStsClient {
    private final String keyId;
    private final String keySecret;
    /**
     * Sent as DurationSeconds, so it holds the credential lifetime in seconds as a string.
     */
    private final String tokenExpiration;
    private final String endpoint;

    public AliStsClient(String keyId, String keySecret, String tokenExpiration, String endpoint) {
        this.keyId = keyId;
        this.keySecret = keySecret;
        this.tokenExpiration = tokenExpiration;
        this.endpoint = endpoint;
    }

    /**
     * AssumeRole: the temporary Credentials (AccessKeyId, AccessKeySecret, SecurityToken, Expiration)
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> assumeRole(String roleArn, String roleSessionName) {
        // Only the Credentials part of the reply is returned, and any null argument makes Map.of
        // throw.
        return (Map<String, Object>) AliRpc.call(this.endpoint, this.keyId, this.keySecret, "2015-04-01", Map.of("Action", "AssumeRole", "RoleArn", roleArn, "RoleSessionName", roleSessionName, "DurationSeconds", this.tokenExpiration)).get("Credentials");
    }
}
