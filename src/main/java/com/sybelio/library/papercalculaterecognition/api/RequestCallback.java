package com.sybelio.library.papercalculaterecognition.api;

import com.sybelio.network.api.ApiResponseData;

/**
 * Result of {@link ApiRequestSender#send}, on the main thread.
 */
public interface RequestCallback {

    /** The reply, read into the response class of the request. */
    void onSuccess(ApiResponseData response);

    /** HTTP code (1003 without connection) and message of a failed request. */
    void onFailed(int code, String msg);
}
