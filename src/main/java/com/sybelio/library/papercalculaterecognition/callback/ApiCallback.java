package com.sybelio.library.papercalculaterecognition.callback;

import com.sybelio.network.api.ApiResponseData;

/**
 * Progress and result of a server call made for a screen.
 */
public interface ApiCallback {

    /** The request is about to be sent. */
    void onStart();

    /** The request failed with the server's or the network's code and message. */
    void onError(int errorCode, String errorMsg);

    /** The reply; its class is the response class of the request. */
    void onSuccess(ApiResponseData response);
}
