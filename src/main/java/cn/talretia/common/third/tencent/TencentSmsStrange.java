/*
 * Adapts the Tencent SMS client to the SmsHelper interface, passing every argument through and
 * returning the SerialNo the client reports.
 */
package cn.talretia.common.third.tencent;

import cn.talretia.common.feature.sms.SmsHelper;
import cn.talretia.common.third.tencent.client.TencentSmsClient;

import java.util.Map;

/**
 * 腾讯云短信
 */
public class TencentSmsStrange implements SmsHelper {
    private final TencentSmsClient tencentSmsClient;

    public TencentSmsStrange(TencentSmsClient tencentSmsClient) {
        this.tencentSmsClient = tencentSmsClient;
    }

    @Override
    public String send(String phone, String signName, String templateCode, Map<String, String> params) {
        return this.tencentSmsClient.send(phone, signName, templateCode, params);
    }
}
