package cn.talretia.common.support.filter;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.springframework.data.auditing.DateTimeProvider;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 参数签名校验
 */
public class ParamSignValidationFilter extends OncePerRequestFilter {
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
        throw new UnsupportedOperationException("TODO");
    }
}
