package com.sybelio.library.papercalculaterecognition.bean;

import java.util.List;
import java.util.Map;

/**
 * Reply of the file upload: result and the urls by file type.
 */
public class UploadInfo {
    private String result;
    private Map<String, List<String>> files;

    /** "success" when the upload went through. */
    public String getResult() {
        return result;
    }

    /** Uploaded urls keyed by file type ("IMAGE"). */
    public Map<String, List<String>> getFiles() {
        return files;
    }
}
