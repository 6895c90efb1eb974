package com.torbevo.bl.net;

/**
 * A server answer that carries an error code.
 */
public class ApiException extends RuntimeException {
    /**
     * The server's code, kept beside the message for callers that branch on it.
     */
    private final int code;

    public ApiException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
