package com.sybelio.library.papercalculaterecognition.bean;

/**
 * A file announced to the upload service.
 */
public class FileInfo {
    /** "IMAGE". */
    public String type;
    /** Size in bytes. */
    public long size;
}
