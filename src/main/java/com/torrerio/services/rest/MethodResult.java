/*
 * Serializable outcome of a resource operation: a success flag plus an optional HttpError that
 * holds a numeric code and a message. Both classes are mutable beans with no-argument constructors
 * and setters, so they can be built empty and filled in afterwards.
 */
package com.torrerio.services.rest;

import java.io.Serializable;

/**
 * 资源操作的结果：是否成功，失败时的错误信息。
 */
public class MethodResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean succeed;

    private HttpError error;

    /**
     * Leaves succeed false and error null.
     */
    public MethodResult() {
    }

    /**
     * Stores both values as given; nothing ties a false flag to a non-null error, or the reverse.
     */
    public MethodResult(boolean succeed, HttpError error) {
        this.succeed = succeed;
        this.error = error;
    }

    public boolean isSucceed() {
        return succeed;
    }

    public void setSucceed(boolean succeed) {
        this.succeed = succeed;
    }

    public HttpError getError() {
        return error;
    }

    public void setError(HttpError error) {
        this.error = error;
    }

    /**
     * Static nested class, so it can be created without a MethodResult instance.
     */
    public static class HttpError implements Serializable {

        private static final long serialVersionUID = 1L;

        private int code;

        private String errorMsg;

        /**
         * Leaves code at 0 and errorMsg null.
         */
        public HttpError() {
        }

        public HttpError(int code, String errorMsg) {
            this.code = code;
            this.errorMsg = errorMsg;
        }

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }
    }
}
