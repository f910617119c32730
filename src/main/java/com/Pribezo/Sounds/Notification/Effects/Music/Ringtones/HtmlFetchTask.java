/*
 * Fetches a stream server's status page in the background and hands the parsed stats to the
 * listener on the main thread. doInBackground derives the page URL from the stream URI, reads the
 * whole body into memory and parses it as UTF-8. A malformed URI, a non-200 answer or any
 * IOException gives empty stats rather than an error.
 */
package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page, base URL + "/7.html", into ShoutcastStats; the result
 * is ShoutcastStats.empty() when the page cannot be read.
 */
class HtmlFetchTask extends MetadataFetchTask<String, ShoutcastStats> {
    /**
     * Both connect and read give up after ten seconds, so a silent server ends the fetch with
     * empty stats.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final ShoutcastStatsListener listener;

    HtmlFetchTask(ShoutcastStatsListener listener) {
        this.listener = listener;
    }

    /** Example: "http://host:8000/stream" gives "http://host:8000/7.html". */
    static String statusPageUrl(String streamUri) throws IOException {
        URL url = new URL(streamUri);
        // Keeps protocol, host and port but drops path and query; a port of -1 (none in the URI)
        // stays absent from the result.
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").toString();
    }

    @Override
    protected ShoutcastStats doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(statusPageUrl(params[0])).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server answers a browser with the page; other clients get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastStats.empty();
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                // Reads to end of stream, so the whole page is held before parsing.
                while ((n = in.read(buffer)) != -1) {
                    page.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return ShoutcastStats.parse(page.toString("UTF-8"));
        } catch (IOException e) {
            return ShoutcastStats.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastStats stats) {
        listener.onStatsAcquired(stats);
    }
}
