/*
 * Sends one templated SMS to a single number with a TC3-HMAC-SHA256 signed POST to a Tencent Cloud
 * endpoint. The JSON body is built once, hashed into the canonical request and sent byte for byte.
 * The signing key is derived in steps starting from the date. The reply's status decides between
 * returning the SerialNo and throwing.
 */
package cn.talretia.common.third.tencent.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.web.client.RestClient;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * 腾讯云短信（SendSms 2021-01-11，TC3-HMAC-SHA256 签名）
 */
public class TencentSmsClient {
    private final String secretId;
    private final String secretKey;
    private final String sdkAppId;
    private final String endpoint;
    private final RestClient restClient = RestClient.create();

    public TencentSmsClient(String secretId, String secretKey, String sdkAppId, String endpoint) {
        this.secretId = secretId;
        this.secretKey = secretKey;
        this.sdkAppId = sdkAppId;
        this.endpoint = endpoint;
    }

    /**
     * 模板参数按 params 的顺序；返回 SerialNo
     */
    public String send(String phone, String signName, String templateCode, Map<String, String> params) {
        try {
            // TemplateParamSet takes params.values() in iteration order, so callers need an
            // ordered map such as LinkedHashMap for the values to line up with the template's
            // placeholders.
            String body = new ObjectMapper().writeValueAsString(Map.of("PhoneNumberSet", List.of(phone), "SmsSdkAppId", this.sdkAppId, "SignName", signName, "TemplateId", templateCode, "TemplateParamSet", params.values()));
            long timestamp = Instant.now().getEpochSecond();
            // The UTC date in yyyy-MM-dd form is cut from the ISO form of the same timestamp, so
            // the date and the timestamp always agree.
            String date = Instant.ofEpochSecond(timestamp).toString().substring(0, 10);
            // The canonical request holds POST, path /, an empty query, the content-type and host
            // headers, their names, and the body hash. Host is the endpoint's authority and must
            // match the Host actually sent.
            String toSign = "TC3-HMAC-SHA256\n" + timestamp + "\n" + date + "/sms/tc3_request\n" + sha256("POST\n/\n\ncontent-type:application/json\nhost:" + URI.create(this.endpoint).getAuthority() + "\n\ncontent-type;host\n" + sha256(body));
            byte[] key = ("TC3" + this.secretKey).getBytes(UTF_8);
            // The HMACs are chained: the key starts as TC3 plus the secret, and each round's
            // output keys the next, ending with the signature over toSign.
            for (String data : List.of(date, "sms", "tc3_request", toSign)) {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(key, "HmacSHA256"));
                key = mac.doFinal(data.getBytes(UTF_8));
            }
            // The Content-Type sent here must equal the signed value, and the region header is
            // fixed.
            Map<?, ?> response = (Map<?, ?>) this.restClient.post().uri(this.endpoint)
                    .header("Authorization", "TC3-HMAC-SHA256 Credential=" + this.secretId + "/" + date + "/sms/tc3_request, SignedHeaders=content-type;host, Signature=" + HexFormat.of().formatHex(key))
                    .header("Content-Type", "application/json").header("X-TC-Action", "SendSms").header("X-TC-Version", "2021-01-11")
                    .header("X-TC-Timestamp", String.valueOf(timestamp)).header("X-TC-Region", "ap-guangzhou")
                    .body(body.getBytes(UTF_8)).retrieve().body(Map.class).get("Response");
            // An Error object carries Code and Message just like a status entry, so one check
            // covers both. Only one phone is sent, so the first SendStatusSet entry is the only
            // one.
            Map<?, ?> status = (Map<?, ?>) (response.containsKey("Error") ? response.get("Error") : ((List<?>) response.get("SendStatusSet")).get(0));
            if (!"Ok".equals(status.get("Code"))) {
                throw new IllegalStateException("Tencent SendSms failed: " + status.get("Code") + " " + status.get("Message"));
            }
            return (String) status.get("SerialNo");
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256(String data) throws GeneralSecurityException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data.getBytes(UTF_8)));
    }
}
