/*
 * Exchanges a web authorisation code for the user's access token and openid at the configured
 * WeChat endpoint. The whole parsed reply is returned, and a non-zero errcode throws.
 */
package cn.talretia.common.third.weixin.client;

import cn.talretia.common.third.weixin.model.enums.WeixinType;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.springframework.web.client.RestClient;

/**
 * 微信网页授权
 */
public class WeixinSnsClient {
    private final String appId;
    private final String appSecret;
    /**
     * Used only to label error messages.
     */
    private final WeixinType type;
    private final String endpoint;
    private final RestClient restClient = RestClient.create();

    public WeixinSnsClient(String appId, String appSecret, WeixinType type, String endpoint) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.type = type;
        this.endpoint = endpoint;
    }

    /**
     * 用 code 换取网页授权 access_token 与 openid；errcode 非 0 时抛出异常
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> oauth2AccessToken(String code) {
        // appId, secret and code fill URI template variables, so they are encoded rather than
        // pasted in raw.
        String json = this.restClient.get().uri(this.endpoint + "/sns/oauth2/access_token?appid={appId}&secret={secret}&code={code}&grant_type=authorization_code",
                this.appId, this.appSecret, code).retrieve().body(String.class);
        try {
            Map<String, Object> result = new ObjectMapper().readValue(json, Map.class);
            // Jackson reads a small JSON integer as Integer, so an errcode of 0 or a missing
            // errcode both fall through and the reply is returned.
            if (result.get("errcode") instanceof Integer errcode && errcode != 0) {
                throw new IllegalStateException("Weixin " + this.type + " oauth2 failed: " + errcode + " " + result.get("errmsg"));
            }
            return result;
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
