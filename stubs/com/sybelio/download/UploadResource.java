/*
 * Builds one multipart form from the params, wraps it in CountingBody so that progress follows the
 * bytes okhttp writes, and sends it with enqueue; every callback is posted to the main looper.
 * Percent is written*100/total, so 2500 of 10000 bytes gives 25, and an unknown or zero length
 * goes straight to 100. An empty file list leaves the id null.
 */
package com.sybelio.download;

import android.os.Handler;
import android.os.Looper;

import com.sybelio.network.NetworkUtils;
import com.sybelio.statuscode.StatusMessage;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Stand-in for the maker's download library (not served by any registry): a multipart POST (okhttp)
 * of the file pairs, string pairs and headers of {@link UploadResourceParams} to its url, off the
 * main thread. On the main thread the observer gets progress 0..100, then the reply body for HTTP
 * 2xx, else a {@link StatusMessage} (1003 without connection, "Other exception" otherwise). The id
 * of every callback is the path of the first file pair.
 */
public class UploadResource {
    private static final int NO_CONNECTION = 1003;
    private static final MediaType FILE_TYPE = MediaType.parse("application/octet-stream");
    private static final UploadResource INSTANCE = new UploadResource();

    private final OkHttpClient client = new OkHttpClient();

    public static UploadResource getInstance() {
        return INSTANCE;
    }

    public void getUploadResource(final GetResourcesObserver observer, UploadResourceParams params) {
        final String id = params.filePairs.isEmpty() ? null : params.filePairs.get(0)[1];
        final Handler main = new Handler(Looper.getMainLooper());
        if (!NetworkUtils.isNetworkAvailable()) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    observer.onResourcesError(id, new StatusMessage(NO_CONNECTION, "No connection", null));
                }
            });
            return;
        }
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (String[] pair : params.filePairs) {
            File file = new File(pair[1]);
            form.addFormDataPart(pair[0], file.getName(), RequestBody.create(FILE_TYPE, file));
        }
        for (String[] pair : params.stringPairs) {
            form.addFormDataPart(pair[0], pair[1]);
        }
        Request.Builder request = new Request.Builder().url(params.mUrl)
                .post(new CountingBody(form.build(), observer, id, main));
        for (Map.Entry<String, String> header : params.headers.entrySet()) {
            request.addHeader(header.getKey(), header.getValue());
        }
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        observer.onResourcesError(id, new StatusMessage(0, "Other exception", e));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int code = response.code();
                final String body = response.body().string();
                response.close();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (code >= 200 && code < 300) {
                            observer.onResourcesCompleted(id, new CompletedResource(body));
                        } else {
                            observer.onResourcesError(id, new StatusMessage(code, "Other exception",
                                    new IOException("HTTP " + code)));
                        }
                    }
                });
            }
        });
    }

    /** Passes the body through and reports each new whole percent of the bytes written. */
    private static final class CountingBody extends RequestBody {
        private final RequestBody delegate;
        private final GetResourcesObserver observer;
        private final String id;
        private final Handler main;

        CountingBody(RequestBody delegate, GetResourcesObserver observer, String id, Handler main) {
            this.delegate = delegate;
            this.observer = observer;
            this.id = id;
            this.main = main;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            report(0);
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                private long written;
                private int lastPercent;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    int percent = total > 0 ? (int) (written * 100 / total) : 100;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        report(percent);
                    }
                }
            });
            delegate.writeTo(counting);
            counting.flush();
        }

        private void report(final int percent) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    observer.onProgress(percent, id);
                }
            });
        }
    }
}
