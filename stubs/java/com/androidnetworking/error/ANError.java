/*
 * Stand-in for the networking library's error (see AndroidNetworking). Made from an exception,
 * its message is that exception's text; made from a refused reply, it holds the HTTP code and body.
 */
package com.androidnetworking.error;

public class ANError extends Exception {
    private int errorCode = 0;
    private String errorBody = "";

    public ANError(Throwable cause) {
        super(cause);
    }

    public ANError(int errorCode, String errorBody) {
        super("HTTP " + errorCode + " " + errorBody);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }
}
