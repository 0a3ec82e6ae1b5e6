/*
 * Covers the three steps of a download. openConnection sends the request with timeouts and
 * optional headers, hasUnacceptableContentType lets the caller reject a response by its MIME type,
 * and download copies the body to a file in 8192-byte blocks. The listener hears of every block
 * and may cancel between blocks. download always disconnects, so each connection serves one
 * download only.
 */
package com.mivorio.dev601399.app707611;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Plain HttpURLConnection downloads to a file, with progress reports that can cancel them.
 */
public final class HttpDownloader {

    public interface ProgressListener {
        /**
         * Called after each block with the size of the whole file, -1 when the server doesn't
         * give it; true cancels the download.
         */
        boolean onProgress(long totalBytes);

        /**
         * Called with the size of each block read, before onProgress.
         */
        void onBytesRead(long bytesRead);
    }

    private static final int BUFFER_SIZE = 8192;

    private HttpDownloader() {
    }

    /**
     * Opens an HTTP connection to uri asking for acceptHeader (when given) and sending userAgent
     * (when given); the request is sent and the response headers are read.
     */
    public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        // Both timeouts are in milliseconds, and 0 means wait without limit.
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        // A null acceptHeader or userAgent leaves that header to the platform's default.
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        connection.connect();
        return connection;
    }

    /**
     * True when the response's content type, without its parameters, is one of mimeTypes.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        // A response with no Content-Type header never matches.
        if (contentType == null) {
            return false;
        }
        int separator = contentType.indexOf(';');
        // For example, "audio/mpeg; charset=UTF-8" is cut at the ';' and trimmed to "audio/mpeg".
        // That value matches "AUDIO/MPEG" too, since the compare ignores case.
        if (separator >= 0) {
            contentType = contentType.substring(0, separator);
        }
        contentType = contentType.trim();
        for (String mimeType : mimeTypes) {
            if (mimeType.equalsIgnoreCase(contentType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to file until the listener cancels. A cancelled or failed download
     * leaves no file behind; an error response throws.
     */
    public static void download(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        // getInputStream throws for an error status before the output file is opened, so no file
        // is created in that case.
        try (InputStream in = connection.getInputStream()) {
            boolean completed = false;
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                // getContentLength gives -1 when the length is unknown, and the same total is
                // passed on every call.
                long totalBytes = connection.getContentLength();
                boolean cancelled = false;
                int count;
                // The cancel flag is tested before the next read, so a cancel takes effect right
                // after the block just written.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    listener.onBytesRead(count);
                    cancelled = listener.onProgress(totalBytes);
                }
                // This is reached only when the loop ends normally. An exception from read, write
                // or the listener leaves completed false.
                completed = !cancelled;
            } finally {
                // try-with-resources has already closed the output stream by the time this runs,
                // so the partial file is deleted closed.
                if (!completed) {
                    file.delete();
                }
            }
        } finally {
            // This runs after the input stream has been closed by its own try-with-resources.
            connection.disconnect();
        }
    }
}
