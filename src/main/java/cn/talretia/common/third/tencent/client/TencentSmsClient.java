package cn.talretia.common.third.tencent.client;

import java.util.Map;

/**
 * 腾讯云短信
 */
public class TencentSmsClient {
    private final String secretId;
    private final String secretKey;
    private final String sdkAppId;
    private final String endpoint;

    public TencentSmsClient(String secretId, String secretKey, String sdkAppId, String endpoint) {
        this.secretId = secretId;
        this.secretKey = secretKey;
        this.sdkAppId = sdkAppId;
        this.endpoint = endpoint;
    }

    public String send(String phone, String signName, String templateCode, Map<String, String> params) {
        throw new UnsupportedOperationException("TODO");
    }
}
