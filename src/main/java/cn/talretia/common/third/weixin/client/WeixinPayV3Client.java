package cn.talretia.common.third.weixin.client;

import cn.talretia.common.feature.redis.Cache;
import cn.talretia.common.feature.redis.RedisHelper;

import java.util.Map;

/**
 * 微信支付 V3
 */
public class WeixinPayV3Client {
    private final String appId;
    private final String merchantId;
    private final String merchantSerialNumber;
    private final String merchantAesKey;
    private final String payCallbackUrl;
    private final String refundCallbackUrl;
    private final RedisHelper redisHelper;
    private final Cache pemCache;
    private final String endpoint;

    public WeixinPayV3Client(String appId, String merchantId, String merchantPrivateKey, String merchantSerialNumber,
                             String merchantAesKey, String payCallbackUrl, String refundCallbackUrl,
                             RedisHelper redisHelper, Cache pemCache, String endpoint) throws Exception {
        this.appId = appId;
        this.merchantId = merchantId;
        this.merchantSerialNumber = merchantSerialNumber;
        this.merchantAesKey = merchantAesKey;
        this.payCallbackUrl = payCallbackUrl;
        this.refundCallbackUrl = refundCallbackUrl;
        this.redisHelper = redisHelper;
        this.pemCache = pemCache;
        this.endpoint = endpoint;
    }

    public Map<String, String> jsapiPay(String outTradeNo, String description, int total, String openid) {
        throw new UnsupportedOperationException("TODO");
    }

    public Map<String, Object> refund(String outTradeNo, String outRefundNo, int refund, int total) {
        throw new UnsupportedOperationException("TODO");
    }

    public String decrypt(String associatedData, String nonce, String ciphertext) {
        throw new UnsupportedOperationException("TODO");
    }
}
