/*
 * Fetches and parses a SHOUTcast status page in the background. doInBackground builds the page URL
 * from the stream uri, requests it with a browser user agent, and hands the text to
 * StreamInfo.parse, recording a failure code whenever the result is null. onPostExecute then
 * reports the failure and substitutes StreamInfo.empty(), so every finished run ends with
 * onStreamInfo.
 */
package com.mivorio.dev601399.app707611;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's stats from the status page /7.html of the SHOUTcast server on the stream's
 * own host and port. A page that can't be read is reported to onFailure with the stream's uri and
 * the kind of failure, then as StreamInfo.empty(), so the caller still shows the track.
 */
final class OnlineMetadataTask extends MetadataTask<String, StreamInfo> {

    interface ResultListener {
        void onStreamInfo(StreamInfo streamInfo);

        void onFailure(String uri, int failure);
    }

    /** The uri is no URL, or the server answered the status page with an HTTP error. */
    static final int NO_STATUS_PAGE = -1;
    /** The server could not be reached or the answer broke off; a later try may work. */
    static final int CONNECTION_FAILED = -2;
    /** The page is not in the status page's form. */
    static final int BAD_STATUS_PAGE = -3;

    private final ResultListener listener;
    /**
     * uri and failure are written in doInBackground and read in onPostExecute; AsyncTask makes the
     * background step's writes visible to the main-thread step.
     */
    private String uri;
    private int failure;

    OnlineMetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        uri = uris[0];
        try {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // The server sends the stream itself, not the page, to clients that are no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // getResponseCode sends the request; a network failure here throws IOException,
                // which is reported as CONNECTION_FAILED.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    failure = NO_STATUS_PAGE;
                    return null;
                }
                String html;
                InputStream in = connection.getInputStream();
                try {
                    // readText decodes the page as UTF-8.
                    html = Playlist.readText(in);
                } finally {
                    in.close();
                }
                StreamInfo info = StreamInfo.parse(html);
                // A null from parse means the text was not a status page; that null is returned
                // with the failure code set.
                if (info == null) {
                    failure = BAD_STATUS_PAGE;
                }
                return info;
            } finally {
                // Runs on every path out of the inner try, including the early return for an HTTP
                // error.
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            failure = NO_STATUS_PAGE;
        } catch (IOException e) {
            failure = CONNECTION_FAILED;
        }
        // Reached only after a caught exception, with failure already set.
        return null;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            // onFailure runs before onStreamInfo, so the listener hears of the failure first.
            listener.onFailure(uri, failure);
            info = StreamInfo.empty();
        }
        listener.onStreamInfo(info);
    }
}
