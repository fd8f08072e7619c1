package com.sybelio.library.papercalculaterecognition.api;

/**
 * A file for {@link ApiRequestSender#uploadFile}: its local path and the JSON description of the
 * files ({@code [{"type":"IMAGE","size":n}]}); the reply lists the urls by type.
 */
public class UploadFileRequest {
    /** Path of the file upload under the server's base url. */
    static final String PATH = "/file/upload";

    private String filePath;
    private String filesJson;

    String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    String getFilesJson() {
        return filesJson;
    }

    public void setFilesJson(String filesJson) {
        this.filesJson = filesJson;
    }
}
