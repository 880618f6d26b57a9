/*
 * Obtains the official-account interface access token using the app id and secret. The request
 * runs inside a loader given to redisHelper, keyed by appId, so the HTTP call happens only when
 * that loader is invoked. A reply without access_token becomes an exception carrying errcode and
 * errmsg.
 */
package cn.talretia.common.third.weixin.client;

import cn.talretia.common.feature.redis.Cache;
import cn.talretia.common.feature.redis.RedisHelper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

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

    /**
     * For token use only; the message token, encoding key and user sync URL stay null.
     */
    public WeixinCgiClient(Cache tokenCache, String appId, String appSecret, RestTemplate restTemplate, RedisHelper redisHelper) {
        this(tokenCache, appId, appSecret, null, null, null, restTemplate, redisHelper);
    }

    /**
     * 接口调用凭证，按 appId 缓存
     */
    public String getAccessToken() {
        return this.redisHelper.get(this.tokenCache, this.appId, () -> {
            // The path is relative, so the RestTemplate passed in must have a base address; appId
            // and secret fill the URI variables and are encoded by the template.
            String json = this.restTemplate.getForObject("/cgi-bin/token?grant_type=client_credential&appid={appId}&secret={secret}", String.class, this.appId, this.appSecret);
            try {
                Map<?, ?> result = new ObjectMapper().readValue(json, Map.class);
                // Failure is judged by the missing access_token field, because the error details
                // arrive in an ordinary JSON body.
                if (result.get("access_token") == null) {
                    throw new IllegalStateException("Weixin cgi token failed: " + result.get("errcode") + " " + result.get("errmsg"));
                }
                return (String) result.get("access_token");
            } catch (JsonProcessingException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
