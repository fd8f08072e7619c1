package com.sybelio.library.papercalculaterecognition.api;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sybelio.download.GetResourcesObserver;
import com.sybelio.download.UploadResource;
import com.sybelio.download.UploadResourceParams;
import com.sybelio.library.papercalculaterecognition.manager.ServerConfigManager;
import com.sybelio.network.api.ApiRequest;
import com.sybelio.network.api.ApiResponseData;
import com.sybelio.network.api.NetworkError;
import com.sybelio.network.api.NetworkResponse;
import com.sybelio.network.api.ResponseListener;

/**
 * Sends the requests of this package to the homework server.
 */
public class ApiRequestSender {

    /**
     * POSTs the body of request (an {@link ApiRequestData}) off the main thread; on the main thread
     * the reply, read into the request's response class, goes to {@code onSuccess}, a failed
     * request or an unreadable reply to {@code onFailed}.
     */
    public static void send(Object request, final RequestCallback cb) {
        final ApiRequestData data = (ApiRequestData) request;
        final String url = ServerConfigManager.getInstance().getBaseUrl() + data.getPath();
        new ApiRequest(new ResponseListener() {
            @Override
            public void onApiCompleted(NetworkResponse response) {
                ApiResponseData result;
                try {
                    result = new Gson().fromJson(response.getData(), data.getResponseClass());
                } catch (JsonParseException e) {
                    cb.onFailed(200, e.getMessage());
                    return;
                }
                if (result == null) {
                    cb.onFailed(200, "");
                    return;
                }
                cb.onSuccess(result);
            }

            @Override
            public void onApiError(NetworkError error) {
                cb.onFailed(error.getErrorCode(), "");
            }
        }) {
            @Override
            protected String getUrl() {
                return url;
            }
        }.request(data.getBody());
    }

    /**
     * Multipart upload of the file of request (part {@code file}, with the description
     * {@code files}) to the server's file upload path; progress and the reply (JSON of
     * {@code bean.UploadInfo}) go to observer.
     */
    public static void uploadFile(UploadFileRequest request, GetResourcesObserver observer) {
        UploadResourceParams params = new UploadResourceParams();
        params.setmUrl(ServerConfigManager.getInstance().getBaseUrl() + UploadFileRequest.PATH);
        params.addFilePair("file", request.getFilePath());
        params.addStringPair("files", request.getFilesJson());
        UploadResource.getInstance().getUploadResource(observer, params);
    }
}
