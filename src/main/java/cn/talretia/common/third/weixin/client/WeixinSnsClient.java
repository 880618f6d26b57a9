package cn.talretia.common.third.weixin.client;

import cn.talretia.common.third.weixin.model.enums.WeixinType;

import java.util.Map;

/**
 * 微信网页授权
 */
public class WeixinSnsClient {
    private final String appId;
    private final String appSecret;
    private final WeixinType type;
    private final String endpoint;

    public WeixinSnsClient(String appId, String appSecret, WeixinType type, String endpoint) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.type = type;
        this.endpoint = endpoint;
    }

    public Map<String, Object> oauth2AccessToken(String code) {
        throw new UnsupportedOperationException("TODO");
    }
}
