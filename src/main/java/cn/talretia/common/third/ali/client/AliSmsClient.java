/*
 * Sends one templated SMS through the Aliyun SendSms action and returns its BizId.
 */
package cn.talretia.common.third.ali.client;

import java.util.Map;

/**
 * 阿里云短信
 */
public class AliSmsClient {
    private final String keyId;
    private final String keySecret;
    private final String endpoint;

    public AliSmsClient(String keyId, String keySecret, String endpoint) {
        this.keyId = keyId;
        this.keySecret = keySecret;
        this.endpoint = endpoint;
    }

    public String send(String phone, String signName, String templateCode, Map<String, String> params) {
        // Map.of rejects nulls, so any null argument throws NullPointerException before a request
        // is sent. params goes out as a JSON object in TemplateParam, and a reply without BizId
        // yields null.
        return (String) AliRpc.call(this.endpoint, this.keyId, this.keySecret, "2017-05-25", Map.of("Action", "SendSms", "PhoneNumbers", phone, "SignName", signName, "TemplateCode", templateCode, "TemplateParam", params)).get("BizId");
    }
}
