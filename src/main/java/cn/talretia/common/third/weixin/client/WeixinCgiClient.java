package cn.talretia.common.third.weixin.client;

import cn.talretia.common.feature.redis.Cache;
import cn.talretia.common.feature.redis.RedisHelper;

import org.springframework.web.client.RestTemplate;

/**
 * 微信公众平台接口
 */
public class WeixinCgiClient {
    private final Cache tokenCache;
    private final String appId;
    private final String appSecret;
    private final String msgToken;
    private final String msgEncodingAesKey;
    private final String userSyncUrl;
    private final RestTemplate restTemplate;
    private final RedisHelper redisHelper;

    public WeixinCgiClient(Cache tokenCache, String appId, String appSecret, String msgToken, String msgEncodingAesKey,
                           String userSyncUrl, RestTemplate restTemplate, RedisHelper redisHelper) {
        this.tokenCache = tokenCache;
        this.appId = appId;
        this.appSecret = appSecret;
        this.msgToken = msgToken;
        this.msgEncodingAesKey = msgEncodingAesKey;
        this.userSyncUrl = userSyncUrl;
        this.restTemplate = restTemplate;
        this.redisHelper = redisHelper;
    }

    public WeixinCgiClient(Cache tokenCache, String appId, String appSecret, RestTemplate restTemplate, RedisHelper redisHelper) {
        this(tokenCache, appId, appSecret, null, null, null, restTemplate, redisHelper);
    }

    public String getAccessToken() {
        throw new UnsupportedOperationException("TODO");
    }
}
