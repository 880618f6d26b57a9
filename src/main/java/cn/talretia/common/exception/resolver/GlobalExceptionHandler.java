/*
 * Turns any exception that reaches it into an HTTP 500 with error code SYSTEM_ERROR, logging the
 * full stack trace first. The setter decides whether clients see the exception message or only a
 * generic text; it defaults to false, so the message stays hidden unless enabled.
 */
package cn.talretia.common.exception.resolver;

import cn.talretia.common.support.spring.mvc.RestResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * 全局异常处理
 */
public class GlobalExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    private boolean showRealError;

    public void setShowRealError(boolean showRealError) {
        this.showRealError = showRealError;
    }

    /**
     * 未处理的异常
     *
     * @param e 异常
     * @return HTTP 500 与错误结果
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<RestResult> handleException(Exception e) {
        log.error("System error", e);
        return ResponseEntity.internalServerError()
                .body(RestResult.error("SYSTEM_ERROR", this.showRealError ? e.getMessage() : "System error"));
    }
}
