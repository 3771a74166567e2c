/*
 * Stand-in for the networking library's request (see AndroidNetworking): a form or multipart POST
 * run synchronously through OkHttp, its reply parsed with org.json.
 */
package com.androidnetworking.common;

import com.androidnetworking.error.ANError;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ANRequest {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final Request request;

    private ANRequest(String url, Headers headers, RequestBody body) {
        request = new Request.Builder().url(url).headers(headers).post(body).build();
    }

    /**
     * Blocks until the reply. A reply that is not 2xx gives an error with its code and body; a
     * failed connection or a body that is not a JSON object gives an error made from that
     * exception.
     */
    public ANResponse executeForJSONObject() {
        try (Response response = CLIENT.newCall(request).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                return new ANResponse(new ANError(response.code(), body));
            }
            return new ANResponse(new JSONObject(body));
        } catch (Exception e) {
            return new ANResponse(new ANError(e));
        }
    }

    public static class PostRequestBuilder {
        private final String url;
        private final Headers.Builder headers = new Headers.Builder();
        private final FormBody.Builder body = new FormBody.Builder();

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addHeaders(String name, String value) {
            headers.add(name, value);
            return this;
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            body.add(key, value);
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, headers.build(), body.build());
        }
    }

    public static class MultiPartBuilder {
        private final String url;
        private final Headers.Builder headers = new Headers.Builder();
        private final MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);

        public MultiPartBuilder(String url) {
            this.url = url;
        }

        public MultiPartBuilder addHeaders(String name, String value) {
            headers.add(name, value);
            return this;
        }

        public MultiPartBuilder addMultipartParameter(String key, String value) {
            body.addFormDataPart(key, value);
            return this;
        }

        /**
         * A synchronous request waits in no queue, so its priority orders nothing here.
         */
        public MultiPartBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, headers.build(), body.build());
        }
    }
}
