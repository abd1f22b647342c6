package com.caldedex.koplojaranan;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Fetches a track's ID3v1 tag, the last 128 bytes of its file, off the main thread.
 */
class Fetcher {

    interface FetchListener {
        void onResult(TrackInfo info);

        void onError(String error, int resultCode);
    }

    static final int TAG_SIZE = 128;

    private final FetchListener listener;

    Fetcher(FetchListener listener) {
        this.listener = listener;
    }

    /**
     * Asks for the last 128 bytes and keeps the last 128 of whatever comes. A failure calls
     * onError(url, -1) when it could not connect or read, onError(url, -3) for an HTTP status
     * that is not 2xx, and then onResult(null).
     */
    void fetch(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] tail = new byte[0];
                int error = 0;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestProperty("Range", "bytes=-" + TAG_SIZE);
                    int code = connection.getResponseCode();
                    if (code < 200 || code >= 300) {
                        error = -3;
                    } else {
                        try (InputStream in = connection.getInputStream()) {
                            byte[] buffer = new byte[8192];
                            for (int count; (count = in.read(buffer)) > 0; ) {
                                tail = Arrays.copyOf(tail, tail.length + count);
                                System.arraycopy(buffer, 0, tail, tail.length - count, count);
                                tail = Arrays.copyOfRange(tail, Math.max(0, tail.length - TAG_SIZE), tail.length);
                            }
                        }
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    error = -1;
                }
                if (error != 0) {
                    listener.onError(url, error);
                    listener.onResult(null);
                } else if (tail.length == TAG_SIZE && new String(tail, 0, 3, StandardCharsets.ISO_8859_1).equals("TAG")) {
                    listener.onResult(new TrackInfo(tail));
                } else {
                    listener.onResult(new TrackInfo(null));
                }
            }
        }).start();
    }
}
