package com.sybelio.network.api;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.sybelio.network.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Stand-in for the maker's network library (not served by any registry): POSTs the request data as
 * JSON to {@link #getUrl()} with okhttp off the main thread and reports to the listener on the main
 * thread: the body text for HTTP 2xx, else the HTTP code, or 1003 when there is no connection.
 */
public abstract class ApiRequest {
    private static final int NO_CONNECTION = 1003;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final ResponseListener listener;

    public ApiRequest(ResponseListener listener) {
        this.listener = listener;
    }

    protected abstract String getUrl();

    /** A String is sent as is, a JSONObject/JSONArray as its text, anything else through Gson. */
    public void request(Object data) {
        if (!NetworkUtils.isNetworkAvailable()) {
            deliverError(NO_CONNECTION);
            return;
        }
        String json;
        if (data instanceof String) {
            json = (String) data;
        } else if (data instanceof JSONObject || data instanceof JSONArray) {
            json = data.toString();
        } else {
            json = new Gson().toJson(data);
        }
        Request request = new Request.Builder().url(getUrl()).post(RequestBody.create(JSON, json)).build();
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(NO_CONNECTION);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int code = response.code();
                final String body = response.body().string();
                response.close();
                if (code >= 200 && code < 300) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onApiCompleted(new NetworkResponse(body));
                        }
                    });
                } else {
                    deliverError(code);
                }
            }
        });
    }

    private void deliverError(final int code) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onApiError(new NetworkError(code));
            }
        });
    }
}
