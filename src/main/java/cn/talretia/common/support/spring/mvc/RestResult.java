/*
 * Immutable response envelope of code, message and data. success uses the SUCCESS code with no
 * message, and error carries a code and message with no data.
 */
package cn.talretia.common.support.spring.mvc;

/**
 * 统一返回结果
 */
public class RestResult {
    /**
     * Code that success() assigns; error() takes any code string the caller supplies.
     */
    public static final String SUCCESS = "SUCCESS";

    private final String code;
    private final String message;
    private final Object data;

    public RestResult(String code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    /**
     * 成功结果
     *
     * @param data 数据
     * @return 结果
     */
    public static RestResult success(Object data) {
        return new RestResult(SUCCESS, null, data);
    }

    /**
     * 失败结果
     *
     * @param code    错误码
     * @param message 错误信息
     * @return 结果
     */
    public static RestResult error(String code, String message) {
        return new RestResult(code, message, null);
    }

    public String getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }

    public Object getData() {
        return this.data;
    }
}
