/*
 * Calls the WeChat Pay V3 API to place JSAPI orders and request refunds, and decrypts callback
 * payloads. Each request body is serialised to JSON once and signed together with method, path,
 * timestamp and nonce using the merchant RSA key. The signature is sent in the Authorization
 * header. jsapiPay then signs a second message to produce the parameters a web page needs to start
 * payment. Callback resources are opened with AES-GCM under the APIv3 key.
 */
package cn.talretia.common.third.weixin.client;

import cn.talretia.common.feature.redis.Cache;
import cn.talretia.common.feature.redis.RedisHelper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.http.MediaType;
import org.springframework.web.client.RestClient;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * 微信支付 V3：请求以商户私钥签名（WECHATPAY2-SHA256-RSA2048），回调以 APIv3 密钥解密
 */
public class WeixinPayV3Client {
    private final String appId;
    private final String merchantId;
    /**
     * The key is parsed once in the constructor and must be PKCS#8 encoded, since
     * PKCS8EncodedKeySpec reads no other encoding.
     */
    private final PrivateKey merchantPrivateKey;
    private final String merchantSerialNumber;
    /**
     * This is the APIv3 key; its UTF-8 bytes are used directly as the AES key, so a 32-character
     * key gives AES-256.
     */
    private final String merchantAesKey;
    private final String payCallbackUrl;
    private final String refundCallbackUrl;
    private final RedisHelper redisHelper;
    private final Cache pemCache;
    private final RestClient restClient;

    public WeixinPayV3Client(String appId, String merchantId, String merchantPrivateKey, String merchantSerialNumber,
                             String merchantAesKey, String payCallbackUrl, String refundCallbackUrl,
                             RedisHelper redisHelper, Cache pemCache, String endpoint) throws Exception {
        this.appId = appId;
        this.merchantId = merchantId;
        // The regex strips the BEGIN and END lines and the MIME decoder skips line breaks, so both
        // full PEM text and bare Base64 are accepted.
        this.merchantPrivateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(merchantPrivateKey.replaceAll("-----[A-Z ]+-----", ""))));
        this.merchantSerialNumber = merchantSerialNumber;
        this.merchantAesKey = merchantAesKey;
        this.payCallbackUrl = payCallbackUrl;
        this.refundCallbackUrl = refundCallbackUrl;
        this.redisHelper = redisHelper;
        this.pemCache = pemCache;
        // The paths given to post are resolved against this endpoint.
        this.restClient = RestClient.create(endpoint);
    }

    /**
     * JSAPI 下单，返回页面调起支付的参数（appId、timeStamp、nonceStr、package、signType、paySign）
     */
    public Map<String, String> jsapiPay(String outTradeNo, String description, int total, String openid) {
        Map<?, ?> result = this.post("/v3/pay/transactions/jsapi", Map.of("appid", this.appId, "mchid", this.merchantId, "description", description,
                "out_trade_no", outTradeNo, "notify_url", this.payCallbackUrl, "amount", Map.of("total", total, "currency", "CNY"), "payer", Map.of("openid", openid)));
        // Insertion order matters: the first four values, joined by newlines with a trailing
        // newline, form the string to sign.
        Map<String, String> pay = new LinkedHashMap<>();
        pay.put("appId", this.appId);
        pay.put("timeStamp", String.valueOf(Instant.now().getEpochSecond()));
        pay.put("nonceStr", UUID.randomUUID().toString().replace("-", ""));
        pay.put("package", "prepay_id=" + result.get("prepay_id"));
        // The join runs before paySign is put, so paySign does not sign itself; signType is added
        // afterwards and is not signed either.
        pay.put("paySign", this.sign(String.join("\n", pay.values()) + "\n"));
        pay.put("signType", "RSA");
        return pay;
    }

    /**
     * 申请退款，返回退款单
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> refund(String outTradeNo, String outRefundNo, int refund, int total) {
        // The parsed reply is returned as the refund document. Any null argument, including an
        // unset refund callback URL, makes Map.of throw.
        return (Map<String, Object>) this.post("/v3/refund/domestic/refunds", Map.of("out_trade_no", outTradeNo, "out_refund_no", outRefundNo,
                "notify_url", this.refundCallbackUrl, "amount", Map.of("refund", refund, "total", total, "currency", "CNY")));
    }

    /**
     * 解密回调中的 resource（AEAD_AES_256_GCM）
     */
    public String decrypt(String associatedData, String nonce, String ciphertext) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // GCM runs with a 128-bit tag. The nonce string's bytes are the IV, and associatedData
            // is authenticated but not decrypted.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(this.merchantAesKey.getBytes(UTF_8), "AES"), new GCMParameterSpec(128, nonce.getBytes(UTF_8)));
            cipher.updateAAD(associatedData.getBytes(UTF_8));
            // The Base64 ciphertext includes the tag. A wrong key, nonce or associated data, or
            // altered text, fails the tag check and surfaces as IllegalStateException.
            return new String(cipher.doFinal(Base64.getDecoder().decode(ciphertext)), UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<?, ?> post(String path, Map<String, Object> body) {
        String json;
        try {
            // The body is serialised only once, so the signed text and the sent bytes are the same
            // string; serialising again could produce different text and break the signature.
            json = new ObjectMapper().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
        String timestamp = String.valueOf(Instant.now().getEpochSecond());
        // The nonce is 32 hex characters taken from a random UUID.
        String nonce = UUID.randomUUID().toString().replace("-", "");
        // The signed message is method, path, timestamp, nonce and body, each followed by a
        // newline.
        String signature = this.sign("POST\n" + path + "\n" + timestamp + "\n" + nonce + "\n" + json + "\n");
        return this.restClient.post().uri(path).contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
                .header("Authorization", String.format("WECHATPAY2-SHA256-RSA2048 mchid=\"%s\",nonce_str=\"%s\",signature=\"%s\",timestamp=\"%s\",serial_no=\"%s\"",
                        this.merchantId, nonce, signature, timestamp, this.merchantSerialNumber))
                .body(json.getBytes(UTF_8)).retrieve().body(Map.class);
    }

    private String sign(String message) {
        try {
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(this.merchantPrivateKey);
            signer.update(message.getBytes(UTF_8));
            // Signs with SHA256withRSA over the UTF-8 message and Base64-encodes the result; it is
            // used for both request signatures and paySign.
            return Base64.getEncoder().encodeToString(signer.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
