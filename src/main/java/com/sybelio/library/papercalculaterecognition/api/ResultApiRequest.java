package com.sybelio.library.papercalculaterecognition.api;

import com.sybelio.library.papercalculaterecognition.manager.ServerConfigManager;
import com.sybelio.network.api.ApiRequest;
import com.sybelio.network.api.ResponseListener;

/**
 * Submits a homework result ({@link RecognizeRequestData}); the reply
 * {@code {"body":"<json {result, message}>"}} goes to the listener.
 */
public class ResultApiRequest extends ApiRequest {
    private static final String PATH = "/homework/result";

    public ResultApiRequest(ResponseListener listener) {
        super(listener);
    }

    @Override
    protected String getUrl() {
        return ServerConfigManager.getInstance().getBaseUrl() + PATH;
    }
}
