package cn.talretia.common.third.ali.client;

import java.util.Map;

/**
 * 阿里云 STS
 */
public class AliStsClient {
    private final String keyId;
    private final String keySecret;
    private final String tokenExpiration;
    private final String endpoint;

    public AliStsClient(String keyId, String keySecret, String tokenExpiration, String endpoint) {
        this.keyId = keyId;
        this.keySecret = keySecret;
        this.tokenExpiration = tokenExpiration;
        this.endpoint = endpoint;
    }

    public Map<String, Object> assumeRole(String roleArn, String roleSessionName) {
        throw new UnsupportedOperationException("TODO");
    }
}
