package com.sybelio.library.imageloader;

/** Stand-in for the maker's image-loader library (not served by any registry): holds the download listener type. */
public class LoaderOptions {

    /** Progress and result of an image download. */
    public interface ImageDownloadListener {
        void downloadProgress(Object url, int progress);

        void downloadSuccess(Object url);

        void downloadError(Object url, String info);
    }
}
