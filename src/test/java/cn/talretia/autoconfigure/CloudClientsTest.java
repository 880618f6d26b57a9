package cn.talretia.autoconfigure;

import cn.talretia.autoconfigure.feature.FeatureOssAutoConfig;
import cn.talretia.autoconfigure.feature.FeatureSmsAutoConfig;
import cn.talretia.common.feature.oss.OssHelper;
import cn.talretia.common.feature.sms.SmsHelper;
import cn.talretia.common.third.ali.client.AliStsClient;
import cn.talretia.common.third.weixin.client.WeixinCgiClient;
import cn.talretia.common.third.weixin.client.WeixinPayV3Client;
import cn.talretia.common.third.weixin.client.WeixinSnsClient;
import cn.talretia.ms.demo.DemoApplication;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

@SpringBootTest(classes = DemoApplication.class, properties = """
yqfw.feature.oss.third-type=ALI
yqfw.feature.oss.bucket=bkt
yqfw.feature.oss.ali.region=oss-cn-hangzhou
yqfw.feature.oss.ali.token-cache=TOKEN_CACHE
yqfw.third.ali.sts.enabled=true
yqfw.third.ali.sts.key-id=ak
yqfw.third.ali.sts.key-secret=as
yqfw.third.ali.sts.role-arn=acs:ram::1:role/oss
yqfw.third.ali.sts.token-expiration=900
yqfw.feature.sms.third-type=ALI
yqfw.feature.sms.ali.key-id=ak
yqfw.feature.sms.ali.key-secret=as
yqfw.third.weixin.sns.enabled=true
yqfw.third.weixin.sns.app-id=wxa
yqfw.third.weixin.sns.app-secret=s
yqfw.third.weixin.cgi.enabled=true
yqfw.third.weixin.cgi.app-id=wxa
yqfw.third.weixin.cgi.app-secret=s
yqfw.third.weixin.cgi.token-cache=TOKEN_CACHE
yqfw.third.weixin.pay.enabled=true
yqfw.third.weixin.pay.app-id=wxa
yqfw.third.weixin.pay.merchant-id=mch
yqfw.third.weixin.pay.merchant-serial-number=SN1
yqfw.third.weixin.pay.merchant-aes-key=0123456789abcdef0123456789abcdef
yqfw.third.weixin.pay.pay-callback-url=https://shop.test/pay
yqfw.third.weixin.pay.refund-callback-url=https://shop.test/refund
""")
class CloudClientsTest {
    static KeyPair merchant;
    static Process stub;
    static String endpoint;

    @DynamicPropertySource
    static void startStub(DynamicPropertyRegistry registry) throws Exception {
        merchant = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        stub = new ProcessBuilder("java", "stubs/CloudStub.java", "0", "ak=as", "tid=ts", "mch=" + Base64.getEncoder().encodeToString(merchant.getPublic().getEncoded()))
                .redirectErrorStream(true).start();
        endpoint = "http://127.0.0.1:" + stub.inputReader().readLine().replace("CloudStub on port ", "");
        for (String prefix : new String[]{"third.ali.sts", "feature.sms.ali", "third.weixin.sns", "third.weixin.cgi", "third.weixin.pay"}) {
            registry.add("yqfw." + prefix + ".endpoint", () -> endpoint);
        }
        registry.add("yqfw.third.weixin.pay.merchant-private-key",
                () -> "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(merchant.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----");
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    @Test
    void qiniuTokenIsSignedAndSystemUploadsToTheApp() {
        ApplicationContextRunner runner = new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(FeatureOssAutoConfig.class));
        runner.withPropertyValues("yqfw.feature.oss.third-type=QINIU", "yqfw.feature.oss.bucket=bkt", "yqfw.feature.oss.qiniu.access-key=qa",
                "yqfw.feature.oss.qiniu.secret-key=qs", "yqfw.feature.oss.qiniu.token-expiration=600").run(context -> {
            Map<String, Object> token = context.getBean(OssHelper.class).genToken();
            assertThat(token).containsEntry("thirdType", "QINIU").containsEntry("bucket", "bkt");
            String[] parts = ((String) token.get("token")).split(":");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec("qs".getBytes(), "HmacSHA1"));
            assertThat(parts).hasSize(3).startsWith("qa", Base64.getUrlEncoder().encodeToString(mac.doFinal(parts[2].getBytes())));
            Map<?, ?> policy = new ObjectMapper().readValue(Base64.getUrlDecoder().decode(parts[2]), Map.class);
            assertThat(policy.get("scope")).isEqualTo("bkt");
            assertThat(((Number) policy.get("deadline")).longValue() - Instant.now().getEpochSecond()).isBetween(590L, 600L);
        });
        runner.withPropertyValues("yqfw.feature.oss.third-type=SYSTEM").run(context -> assertThat(context.getBean(OssHelper.class).genToken()).isEqualTo(Map.of("thirdType", "SYSTEM")));
    }

    @Test
    void stsCredentialsExpireAndAliOssTokenIsCached(@Autowired OssHelper ossHelper, @Autowired AliStsClient aliStsClient, @Autowired StringRedisTemplate redis) {
        redis.delete("TOKEN_CACHE:bkt");
        Map<String, Object> token = ossHelper.genToken();
        assertThat(token).containsEntry("thirdType", "ALI").containsEntry("region", "oss-cn-hangzhou").containsEntry("bucket", "bkt");
        assertThat((String) token.get("AccessKeyId")).startsWith("STS.");
        assertThat(ossHelper.genToken()).isEqualTo(token);
        Map<String, Object> credentials = aliStsClient.assumeRole("acs:ram::1:role/oss", "test");
        assertThat(Instant.parse((String) credentials.get("Expiration")).getEpochSecond() - Instant.now().getEpochSecond()).isBetween(898L, 900L);
    }

    @Test
    void aliAndTencentSmsSendAndRefusedPhonesThrow(@Autowired SmsHelper smsHelper) {
        assertThat(smsHelper.send("13800000000", "Shop", "SMS_1", Map.of("code", "1234"))).endsWith("^0");
        assertThatThrownBy(() -> smsHelper.send("123", "Shop", "SMS_1", Map.of())).hasMessageContaining("isv.MOBILE_NUMBER_ILLEGAL");
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(FeatureSmsAutoConfig.class)).withPropertyValues("yqfw.feature.sms.third-type=TENCENT",
                "yqfw.feature.sms.tencent.secret-id=tid", "yqfw.feature.sms.tencent.secret-key=ts", "yqfw.feature.sms.tencent.sdk-app-id=1400000001",
                "yqfw.feature.sms.tencent.endpoint=" + endpoint).run(context -> {
            SmsHelper sms = context.getBean(SmsHelper.class);
            assertThat(sms.send("+8613900000000", "Shop", "1001", Map.of("code", "1234"))).isNotBlank();
            assertThatThrownBy(() -> sms.send("+86123", "Shop", "1001", Map.of())).hasMessageContaining("InvalidParameterValue.IncorrectPhoneNumber");
        });
    }

    @Test
    void snsGivesOpenidOfTheCodeAndBlankCodeThrows(@Autowired WeixinSnsClient snsClient) {
        Map<String, Object> token = snsClient.oauth2AccessToken("code1");
        assertThat(token.get("access_token")).isNotNull();
        assertThat(snsClient.oauth2AccessToken("code1").get("openid")).isEqualTo(token.get("openid")).isNotEqualTo(snsClient.oauth2AccessToken("code2").get("openid"));
        assertThatThrownBy(() -> snsClient.oauth2AccessToken(" ")).hasMessageContaining("40029");
    }

    @Test
    void cgiTokenIsFetchedOnceThenAnsweredFromRedis(@Autowired WeixinCgiClient cgiClient, @Autowired StringRedisTemplate redis) {
        redis.delete("TOKEN_CACHE:wxa");
        String token = cgiClient.getAccessToken();
        assertThat(token).isNotBlank().isEqualTo(cgiClient.getAccessToken());
    }

    @Test
    void payRequestsAreSignedAndCallbacksDecrypted(@Autowired WeixinPayV3Client payClient) throws Exception {
        Map<String, String> params = payClient.jsapiPay("T1", "Book", 100, "openid1");
        assertThat(params.get("package")).startsWith("prepay_id=wx");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(merchant.getPublic());
        verifier.update(String.join("\n", params.get("appId"), params.get("timeStamp"), params.get("nonceStr"), params.get("package"), "").getBytes());
        assertThat(verifier.verify(Base64.getDecoder().decode(params.get("paySign")))).isTrue();
        assertThat(payClient.refund("T1", "R1", 50, 100)).containsEntry("status", "PROCESSING").containsEntry("out_refund_no", "R1");
        assertThat(stub.inputReader().lines().filter(line -> line.contains("/refunds")).findFirst()).get().asString().contains("\"notify_url\":\"https://shop.test/refund\"");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("0123456789abcdef0123456789abcdef".getBytes(), "AES"), new GCMParameterSpec(128, "nonce1234567".getBytes()));
        cipher.updateAAD("transaction".getBytes());
        String sealed = Base64.getEncoder().encodeToString(cipher.doFinal("{\"trade_state\":\"SUCCESS\"}".getBytes()));
        assertThat(payClient.decrypt("transaction", "nonce1234567", sealed)).isEqualTo("{\"trade_state\":\"SUCCESS\"}");
    }
}
