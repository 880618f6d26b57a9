package cn.talretia.common.third.weixin.model.enums;

/**
 * 微信应用类型
 */
public enum WeixinType {
    /**
     * 公众号
     */
    MP
}
