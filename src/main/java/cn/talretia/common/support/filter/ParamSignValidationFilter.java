/*
 * Rejects requests whose timestamp or HMAC-SHA256 signature is wrong, except on paths that match
 * an ignore pattern. The signed text is the X-Timestamp header, a newline, the query and form
 * parameters sorted by name as name=value joined by "&", another newline, then the raw body bytes.
 * The lower-case hex digest must equal the X-Sign header. Failures end the chain with HTTP 400 and
 * a JSON error result. Reading the body here consumes it, so the request must arrive through a
 * wrapper that keeps it re-readable, such as RequestWrapperFilter's.
 */
package cn.talretia.common.support.filter;

import cn.talretia.common.support.spring.mvc.RestResult;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.data.auditing.DateTimeProvider;
import org.springframework.http.MediaType;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 参数签名校验
 */
public class ParamSignValidationFilter extends OncePerRequestFilter {
    private static final AntPathMatcher PATH_MATCHER = new AntPathMatcher();

    private final String secretKey;
    private final Duration timestampRange;
    private final List<String> ignorePathPatterns;
    private final DateTimeProvider dateTimeProvider;
    private final ObjectMapper objectMapper;

    public ParamSignValidationFilter(String secretKey, Duration timestampRange, List<String> ignorePathPatterns,
                                     DateTimeProvider dateTimeProvider, ObjectMapper objectMapper) {
        this.secretKey = secretKey;
        this.timestampRange = timestampRange;
        this.ignorePathPatterns = ignorePathPatterns;
        this.dateTimeProvider = dateTimeProvider;
        this.objectMapper = objectMapper;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        // Strips the context path so ignore patterns are written relative to the application, e.g.
        // "/app/params" under context "/app" matches "/params".
        String path = request.getRequestURI().substring(request.getContextPath().length());
        if (this.ignorePathPatterns.stream().anyMatch(pattern -> PATH_MATCHER.match(pattern, path))) {
            filterChain.doFilter(request, response);
            return;
        }
        String timestamp = request.getHeader("X-Timestamp");
        // The current time comes from the DateTimeProvider, read in the system zone, not from the
        // system clock directly.
        long now = LocalDateTime.from(this.dateTimeProvider.getNow().orElseThrow())
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // Allowing at most 18 digits keeps parseLong from overflowing; e.g. with a 5-minute range,
        // a timestamp 300000 ms from now passes and one 300001 ms away is rejected.
        if (timestamp == null || !timestamp.matches("\\d{1,18}")
                || Math.abs(now - Long.parseLong(timestamp)) > this.timestampRange.toMillis()) {
            reject(response, "TIMESTAMP_ERROR", "Invalid timestamp");
            return;
        }
        StringJoiner params = new StringJoiner("&");
        // TreeMap sorts the names, while the values of a repeated name keep their request order,
        // e.g. b=2&a=1&a=3 is signed as a=1&a=3&b=2.
        for (Map.Entry<String, String[]> entry : new TreeMap<>(request.getParameterMap()).entrySet()) {
            for (String value : entry.getValue()) {
                params.add(entry.getKey() + "=" + value);
            }
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(this.secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            mac.update((timestamp + "\n" + params + "\n").getBytes(StandardCharsets.UTF_8));
            byte[] sign = HexFormat.of().formatHex(mac.doFinal(request.getInputStream().readAllBytes())).getBytes();
            // Constant-time comparison; a missing header becomes the text "null", which never
            // equals the 64-character digest.
            if (!MessageDigest.isEqual(sign, String.valueOf(request.getHeader("X-Sign")).getBytes())) {
                reject(response, "SIGN_ERROR", "Invalid sign");
                return;
            }
        } catch (GeneralSecurityException e) {
            throw new ServletException(e);
        }
        filterChain.doFilter(request, response);
    }

    private void reject(HttpServletResponse response, String code, String message) throws IOException {
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        this.objectMapper.writeValue(response.getOutputStream(), RestResult.error(code, message));
    }
}
