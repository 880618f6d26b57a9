package cn.talretia.common.exception.resolver;

import cn.talretia.common.support.spring.mvc.RestResult;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * 全局异常处理
 */
public class GlobalExceptionHandler {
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
        throw new UnsupportedOperationException("TODO");
    }
}
