package net.fenvatro.util;

import java.io.InputStream;

/**
 * Receives what an HttpFetcher gets back.
 */
public interface ConnectionListener {
    /**
     * The reply's body. Returning true lets the fetcher read it line by line into its response;
     * false means the listener has read it.
     */
    boolean onStreamReceived(InputStream in);

    /** One line of the body, without its end; returning false stops the reading. */
    boolean onLineRead(String line);

    void onRequestComplete(HttpFetcher fetcher);

    /** An HTTP status other than 200, or -1 when the connection failed. */
    void onRequestError(int code);
}
