/*
 * Adapts the Aliyun SMS client to the SmsHelper interface, passing every argument through
 * unchanged and returning the BizId the client reports.
 */
package cn.talretia.common.third.ali;

import cn.talretia.common.feature.sms.SmsHelper;
import cn.talretia.common.third.ali.client.AliSmsClient;

import java.util.Map;

/**
 * 阿里云短信
 */
public class AliSmsStrange implements SmsHelper {
    private final AliSmsClient aliSmsClient;

    public AliSmsStrange(AliSmsClient aliSmsClient) {
        this.aliSmsClient = aliSmsClient;
    }

    @Override
    public String send(String phone, String signName, String templateCode, Map<String, String> params) {
        return this.aliSmsClient.send(phone, signName, templateCode, params);
    }
}
