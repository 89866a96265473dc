/*
 * Runs as an AsyncTask. doInBackground resolves "/7.html" against the stream URL, fetches that
 * page and parses its body with ShoutcastInfo.parse. onPostExecute then hands the result to the
 * listener. A non-OK response or an IOException yields ShoutcastInfo.empty() rather than null.
 */
package com.selberia.radiotegal;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the status page (/7.html) of the server a live stream comes from.
 */
public class ShoutcastInfoLoader extends TrackInfoLoader<String, ShoutcastInfo> {

    public interface Listener {
        void onShoutcastInfoLoaded(ShoutcastInfo shoutcastInfo);
    }

    private final Listener listener;

    public ShoutcastInfoLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... streamUrls) {
        HttpURLConnection connection = null;
        try {
            // The absolute path replaces the stream's path but keeps its scheme, host and port,
            // e.g. host:8000/live becomes host:8000/7.html.
            connection = (HttpURLConnection) new URL(new URL(streamUrls[0]), "/7.html").openConnection();
            // Ten seconds each, so a silent server ends the task with empty info instead of
            // holding it.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // The status page is served only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastInfo.empty();
            }
            try (InputStream in = connection.getInputStream()) {
                return ShoutcastInfo.parse(new String(Playlist.Loader.readAll(in), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            return ShoutcastInfo.empty();
        } finally {
            // Runs on every path; connection is still null only if building the URL or opening the
            // connection failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo shoutcastInfo) {
        listener.onShoutcastInfoLoaded(shoutcastInfo);
    }
}
