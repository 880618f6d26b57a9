/*
 * Wraps every request so its body can be read more than once: the first getInputStream call drains
 * the real stream into a byte array, and every later call, including those made through getReader,
 * gets a fresh stream over the same bytes. This lets a filter such as ParamSignValidationFilter
 * read the body and still leave it for the controller, provided this filter runs earlier in the
 * chain.
 */
package cn.talretia.common.support.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 包装请求，使请求体可重复读取
 */
public class RequestWrapperFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        filterChain.doFilter(new BodyCachingRequestWrapper(request), response);
    }

    /**
     * 首次读取时保存请求体
     */
    public static class BodyCachingRequestWrapper extends HttpServletRequestWrapper {
        private byte[] body;

        public BodyCachingRequestWrapper(HttpServletRequest request) {
            super(request);
        }

        @Override
        public ServletInputStream getInputStream() throws IOException {
            if (this.body == null) {
                // Cached once; an empty body becomes a zero-length array, not null, so later calls
                // do not read the real stream again.
                this.body = super.getInputStream().readAllBytes();
            }
            ByteArrayInputStream in = new ByteArrayInputStream(this.body);
            return new ServletInputStream() {
                @Override
                public boolean isFinished() {
                    return in.available() == 0;
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setReadListener(ReadListener listener) {
                    // Non-blocking reads are not supported by this in-memory stream.
                    throw new UnsupportedOperationException();
                }

                @Override
                public int read() {
                    return in.read();
                }
            };
        }

        @Override
        public BufferedReader getReader() throws IOException {
            String encoding = getCharacterEncoding();
            // Falls back to UTF-8 when the request declares no charset.
            return new BufferedReader(new InputStreamReader(getInputStream(), encoding == null ? "UTF-8" : encoding));
        }
    }
}
