/*
 * doInBackground builds the page url from the stream url, reads at most about 8 KB and parses it
 * with LookupResult.parse. On failure it keeps an error code in a field, and onPostExecute reads
 * that field on the main thread.
 */
package com.mivorio.dev624199.app677722;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream server's status page, 7.html on the stream's host and port, and hands the
 * listener what it says. A failed read first reports the stream's url with an error code, then
 * delivers a null result, so the screen still closes its progress dialog.
 */
public final class MetadataFetchTask extends AsyncTask<String, Void, LookupResult> implements TrackInfoLoader {
    /** The page is not a status page; asking again will not help. */
    static final int ERROR_BAD_PAGE = -1;
    /** The page could not be read; a later try may work. */
    static final int ERROR_IO = -2;
    /** The url is not a usable http url, or the server refused the page. */
    static final int ERROR_BAD_URL = -3;

    private static final int TIMEOUT_MILLIS = 15000;
    // The page is one short line; a server that streams audio instead is not read to its end.
    private static final int MAX_PAGE_CHARS = 8192;

    /** Called on the main thread. */
    public interface ResultListener {
        void onResult(LookupResult result);

        void onError(String url, int code);
    }

    private ResultListener listener;
    private String url;
    /**
     * Set on the worker thread only when the result is null; it stays 0 on success.
     */
    private int errorCode;

    public MetadataFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected LookupResult doInBackground(String... urls) {
        url = urls[0];
        try {
            URL streamUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(streamUrl.getProtocol(),
                    streamUrl.getHost(), streamUrl.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Servers give the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_BAD_URL;
                    return null;
                }
                StringBuilder page = new StringBuilder();
                // The body is decoded as UTF-8 whatever charset the server names.
                Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                try {
                    char[] buffer = new char[1024];
                    int count;
                    // The limit is checked before each read, so the page can exceed 8192 chars by
                    // up to one 1024-char buffer; the rest is never read.
                    while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                        page.append(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
                LookupResult result = LookupResult.parse(page.toString());
                if (result == null) {
                    errorCode = ERROR_BAD_PAGE;
                }
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException | ClassCastException e) {
            errorCode = ERROR_BAD_URL;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ERROR_IO;
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        // A cancelled task never calls back.
        listener = null;
    }

    @Override
    protected void onPostExecute(LookupResult result) {
        if (!isCancelled() && listener != null) {
            if (result == null) {
                listener.onError(url, errorCode);
            }
            // onResult follows onError on failure too, so it has to accept null.
            listener.onResult(result);
        }
    }
}
