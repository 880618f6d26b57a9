/*
 * Sends one signed GET request to an Aliyun RPC-style endpoint and returns the JSON reply as a
 * map. Common parameters and the caller's parameters are merged in sorted order and turned into a
 * canonical query. That query is signed with HMAC-SHA1 and the signature is appended as Signature.
 */
package cn.talretia.common.third.ali.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.web.client.RestClient;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Aliyun RPC call signed with signature v1 (HMAC-SHA1); a Code other than OK throws
 */
final class AliRpc {
    private static final RestClient REST = RestClient.create();

    @SuppressWarnings("unchecked")
    static Map<String, Object> call(String endpoint, String keyId, String keySecret, String version, Map<String, ?> params) {
        // A TreeMap keeps keys sorted, which the canonical string requires; a fresh nonce and a
        // second-precision UTC timestamp make each request distinct.
        Map<String, String> query = new TreeMap<>(Map.of("Format", "JSON", "Version", version, "AccessKeyId", keyId, "SignatureMethod", "HMAC-SHA1", "SignatureVersion", "1.0", "SignatureNonce", UUID.randomUUID().toString(), "Timestamp", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()));
        try {
            for (Map.Entry<String, ?> e : params.entrySet()) {
                // Caller parameters are put after the common ones, so a same-named key overrides
                // them. Non-string values are sent as JSON; for example, a template parameter map
                // becomes a JSON object string.
                query.put(e.getKey(), e.getValue() instanceof String s ? s : new ObjectMapper().writeValueAsString(e.getValue()));
            }
            String canonical = query.entrySet().stream().map(e -> encode(e.getKey()) + "=" + encode(e.getValue())).collect(Collectors.joining("&"));
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((keySecret + "&").getBytes(UTF_8), "HmacSHA1"));
            // The string to sign percent-encodes the already encoded query a second time, and the
            // HMAC key is the secret followed by &.
            String signature = Base64.getEncoder().encodeToString(mac.doFinal(("GET&%2F&" + encode(canonical)).getBytes(UTF_8)));
            Map<String, Object> body = REST.get().uri(URI.create(endpoint + "/?" + canonical + "&Signature=" + encode(signature))).retrieve().body(Map.class);
            // A reply without Code is treated as success; any Code other than OK throws with the
            // Action and the reply message.
            if (body.get("Code") != null && !"OK".equals(body.get("Code"))) {
                throw new IllegalStateException("Aliyun " + params.get("Action") + " failed: " + body.get("Code") + " " + body.get("Message"));
            }
            return body;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String value) {
        // Turns form encoding into RFC 3986 style: "a b*~" first becomes "a+b*%7E" and then
        // "a%20b%2A~".
        return URLEncoder.encode(value, UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
