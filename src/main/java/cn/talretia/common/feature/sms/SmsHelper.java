package cn.talretia.common.feature.sms;

import java.util.Map;

/**
 * 短信发送
 */
public interface SmsHelper {

    /**
     * @param phone        手机号
     * @param signName     签名
     * @param templateCode 模板
     * @param params       模板参数
     * @return 发送流水号
     */
    String send(String phone, String signName, String templateCode, Map<String, String> params);
}
