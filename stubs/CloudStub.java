/*
 * CloudStub: local stand-in for Aliyun STS AssumeRole and SendSms (by Action parameter), Tencent Cloud SendSms
 * (X-TC-Action header) and Weixin /cgi-bin/token, /sns/oauth2/access_token, /v3/pay/transactions/jsapi and
 * /v3/refund/domestic/refunds (by path). Answers are computed from each request; an SMS is
 * printed as an OUTBOX line, never sent. Weixin sign-in and Pay are plain stand-ins: nothing is ever paid.
 * Run: java stubs/CloudStub.java PORT [ID=SECRET ...]  (PORT 0: any free port). ID=SECRET: Aliyun AccessKeyId or
 * Tencent SecretId and secret, or Weixin mchid and merchant's Base64 X.509 RSA public key; their signatures are checked.
 */
import com.sun.net.httpserver.*;

import java.net.*;
import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.*;
import java.util.regex.*;
import java.util.stream.Collectors;

import javax.crypto.*;
import javax.crypto.spec.*;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Routes each request by its Action parameter, an X-TC-Action header or its path, and answers with
 * JSON built from the request and random IDs. An Aliyun key ID, Tencent SecretId or Weixin mchid
 * that is not in KEYS skips the signature check rather than being rejected as the real services
 * do, and no route checks timestamps or nonces.
 */
public class CloudStub {
    static final Map<String, String> KEYS = new HashMap<>();
    static final Random RND = new SecureRandom();

    public static void main(String[] args) throws Exception {
        for (int i = 1; i < args.length; i++) {
            KEYS.put(args[i].split("=", 2)[0], args[i].split("=", 2)[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", x -> {
            try {
                handle(x, new String(x.getRequestBody().readAllBytes(), UTF_8), x.getRequestURI().getPath());
            } catch (Exception e) {
                e.printStackTrace();
                reply(x, 500, "{\"code\":\"STUB_ERROR\"}");
            }
        });
        server.start();
        System.out.println("CloudStub on port " + server.getAddress().getPort());
    }

    static void handle(HttpExchange x, String body, String path) throws Exception {
        Map<String, String> q = new TreeMap<>();
        for (String pair : Objects.toString(x.getRequestURI().getRawQuery(), "").split("&")) {
            String[] kv = (pair + "=").split("=", 3);
            q.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
        }
        String auth = Objects.toString(x.getRequestHeaders().getFirst("Authorization"), "");
        switch (q.containsKey("Action") ? q.get("Action") : x.getRequestHeaders().containsKey("X-TC-Action") ? "TC" : path) {
            case "AssumeRole", "SendSms" -> aliyun(x, q);
            case "TC" -> tencent(x, body, auth);
            case "/v3/pay/transactions/jsapi", "/v3/refund/domestic/refunds" -> pay(x, path, body, auth);
            // Any non-blank secret gets a fresh token, and appid and secret are checked against
            // nothing, unlike Weixin, which rejects an unknown appid or a wrong secret.
            case "/cgi-bin/token" -> reply(x, 200, q.getOrDefault("secret", "").isBlank() ? "{\"errcode\":41004,\"errmsg\":\"appsecret missing\"}"
                    : "{\"access_token\":\"%s\",\"expires_in\":7200}", rnd() + rnd());
            // Any non-blank code is accepted, and openid is a hash of appid and code, so reusing a
            // code succeeds and gives the same openid, unlike Weixin, where a code can be used
            // only once.
            case "/sns/oauth2/access_token" -> reply(x, 200, q.getOrDefault("code", "").isBlank() ? "{\"errcode\":40029,\"errmsg\":\"invalid code\"}"
                    : "{\"access_token\":\"%s\",\"expires_in\":7200,\"openid\":\"o%.27s\"}", rnd(), sha(q.get("appid") + q.get("code")));
            default -> reply(x, 404, "{\"code\":\"NOT_FOUND\"}");
        }
    }

    static void aliyun(HttpExchange x, Map<String, String> q) throws Exception {
        String secret = KEYS.get(q.get("AccessKeyId")), signature = q.remove("Signature");
        // The string to sign always begins with GET, so a request signed for POST fails here,
        // although Aliyun's RPC API accepts both methods.
        if (secret != null && !Base64.getEncoder().encodeToString(hmac("HmacSHA1", (secret + "&").getBytes(UTF_8), "GET&%2F&" + enc(q.entrySet().stream().map(e -> enc(e.getKey()) + "=" + enc(e.getValue())).collect(Collectors.joining("&"))))).equals(signature)) {
            reply(x, 400, "{\"Code\":\"SignatureDoesNotMatch\",\"Message\":\"bad signature\"}");
        } else if (q.get("Action").equals("AssumeRole")) {
            reply(x, 200, "{\"Credentials\":{\"AccessKeyId\":\"STS.%s\",\"AccessKeySecret\":\"%s\",\"SecurityToken\":\"%s\",\"Expiration\":\"%s\"}}", rnd(), rnd() + rnd(),
                    rnd() + rnd() + rnd(), Instant.ofEpochSecond(System.currentTimeMillis() / 1000 + Long.parseLong(q.getOrDefault("DurationSeconds", "3600"))));
        } else if (!q.get("PhoneNumbers").matches("\\d{11}(,\\d{11})*")) {
            reply(x, 200, "{\"Code\":\"isv.MOBILE_NUMBER_ILLEGAL\",\"Message\":\"invalid mobile number\"}");
        } else {
            System.out.printf("OUTBOX aliyun to=%s sign=%s template=%s params=%s%n", q.get("PhoneNumbers"), q.get("SignName"), q.get("TemplateCode"), q.get("TemplateParam"));
            reply(x, 200, "{\"Code\":\"OK\",\"Message\":\"OK\",\"BizId\":\"%s^0\"}", rnd());
        }
    }

    static void tencent(HttpExchange x, String body, String auth) throws Exception {
        Matcher a = Pattern.compile("Credential=([^/]+)/([\\d-]+)/.*Signature=(\\w+)").matcher(auth);
        boolean ok = a.find();
        if (ok && KEYS.containsKey(a.group(1))) {
            var h = x.getRequestHeaders();
            byte[] key = ("TC3" + KEYS.get(a.group(1))).getBytes(UTF_8);
            for (String data : List.of(a.group(2), "sms", "tc3_request", "TC3-HMAC-SHA256\n" + h.getFirst("X-TC-Timestamp") + "\n" + a.group(2) + "/sms/tc3_request\n"
                    + sha("POST\n/\n\ncontent-type:" + h.getFirst("Content-Type") + "\nhost:" + h.getFirst("Host") + "\n\ncontent-type;host\n" + sha(body)))) {
                key = hmac("HmacSHA256", key, data);
            }
            ok = HexFormat.of().formatHex(key).equals(a.group(3));
        }
        if (!ok) {
            reply(x, 200, "{\"Response\":{\"Error\":{\"Code\":\"AuthFailure.SignatureFailure\",\"Message\":\"bad signature\"}}}");
            return;
        }
        List<String> statuses = new ArrayList<>();
        Matcher phones = Pattern.compile("\"\\+?(?:86)?([^\"]*)\"").matcher(field(body, "PhoneNumberSet"));
        while (phones.find()) {
            boolean valid = phones.group(1).matches("\\d{11}");
            if (valid) {
                System.out.println("OUTBOX tencent to=" + phones.group(1) + " " + body);
            }
            statuses.add(String.format("{\"SerialNo\":\"%s\",\"Code\":\"%s\",\"Message\":\"%s\"}", valid ? rnd() : "",
                    valid ? "Ok" : "InvalidParameterValue.IncorrectPhoneNumber", valid ? "send success" : "invalid phone number"));
        }
        reply(x, 200, "{\"Response\":{\"SendStatusSet\":[%s]}}", String.join(",", statuses));
    }

    static void pay(HttpExchange x, String path, String body, String auth) throws Exception {
        Map<String, String> a = new HashMap<>();
        Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth).results().forEach(r -> a.put(r.group(1), r.group(2)));
        boolean ok = a.containsKey("signature");
        if (ok && KEYS.containsKey(a.get("mchid"))) {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(KEYS.get(a.get("mchid"))))));
            verifier.update(String.join("\n", x.getRequestMethod(), x.getRequestURI().toString(), a.get("timestamp"), a.get("nonce_str"), body, "").getBytes(UTF_8));
            ok = verifier.verify(Base64.getDecoder().decode(a.get("signature")));
        }
        System.out.println("PAY " + path + " " + body);
        if (!ok) {
            reply(x, 401, "{\"code\":\"SIGN_ERROR\",\"message\":\"bad signature\"}");
        } else if (path.equals("/v3/pay/transactions/jsapi")) {
            reply(x, 200, "{\"prepay_id\":\"wx%s\"}", rnd() + rnd());
        } else {
            reply(x, 200, "{\"refund_id\":\"%s\",\"out_refund_no\":%s,\"status\":\"PROCESSING\",\"amount\":%s}", rnd(), field(body, "out_refund_no"), field(body, "amount"));
        }
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":(\"[^\"]*\"|\\[[^]]*]|\\{[^}]*})").matcher(json);
        return m.find() ? m.group(1) : "null";
    }

    static void reply(HttpExchange x, int status, String format, Object... args) throws java.io.IOException {
        byte[] bytes = String.format(format, args).getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    static byte[] hmac(String algorithm, byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
        return mac.doFinal(data.getBytes(UTF_8));
    }

    static String sha(String data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data.getBytes(UTF_8)));
    }

    static String enc(String s) {
        return URLEncoder.encode(s, UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    static String rnd() {
        return Long.toString(RND.nextLong() >>> 1, 36);
    }
}
