/*
 * Creates a Qiniu upload token locally, with no network call. A put policy is built from the
 * configured base policy, the bucket scope and a deadline. It is serialised to JSON, URL-safe
 * Base64 encoded and signed with HMAC-SHA1 under the secret key.
 */
package cn.talretia.common.third.qiniu.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * 七牛云上传凭证
 */
public class QiniuOssTokenGenClient {
    private final String accessKey;
    private final String secretKey;
    private final Long tokenExpiration;
    private final String bucket;
    /**
     * The base policy is optional; its entries are copied into each token's policy, but scope and
     * deadline are always set here and override it.
     */
    private final Map<String, Object> policy;

    public QiniuOssTokenGenClient(String accessKey, String secretKey, Long tokenExpiration, String bucket,
                                  Map<String, Object> policy) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.tokenExpiration = tokenExpiration;
        this.bucket = bucket;
        this.policy = policy;
    }

    public Map<String, Object> genToken() {
        Map<String, Object> putPolicy = new HashMap<>(this.policy == null ? Map.of() : this.policy);
        putPolicy.put("scope", this.bucket);
        // The deadline is in absolute epoch seconds and defaults to a lifetime of 3600 with no
        // expiration configured, so a call at 1,000,000 gives 1,003,600.
        putPolicy.put("deadline", Instant.now().getEpochSecond() + (this.tokenExpiration == null ? 3600 : this.tokenExpiration));
        try {
            Base64.Encoder base64 = Base64.getUrlEncoder();
            String encodedPolicy = base64.encodeToString(new ObjectMapper().writeValueAsBytes(putPolicy));
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(this.secretKey.getBytes(UTF_8), "HmacSHA1"));
            // The token is accessKey:signature:encodedPolicy, where the signature is the URL-safe
            // Base64 of the HMAC over the encoded policy. A HashMap is returned so callers can add
            // entries.
            return new HashMap<>(Map.of("token", this.accessKey + ":" + base64.encodeToString(mac.doFinal(encodedPolicy.getBytes(UTF_8))) + ":" + encodedPolicy, "bucket", this.bucket));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
