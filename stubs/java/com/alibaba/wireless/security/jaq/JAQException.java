// Stand-in for the security SDK's JAQException: a failed signing with its error code.
package com.alibaba.wireless.security.jaq;

public class JAQException extends Exception {
    private final int errorCode;

    JAQException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
