/*
 * Stand-in for the networking library's reply (see AndroidNetworking): a result or an error.
 */
package com.androidnetworking.common;

import com.androidnetworking.error.ANError;

public class ANResponse {
    private final Object result;
    private final ANError error;

    public ANResponse(Object result) {
        this.result = result;
        this.error = null;
    }

    public ANResponse(ANError error) {
        this.result = null;
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public Object getResult() {
        return result;
    }

    public ANError getError() {
        return error;
    }
}
