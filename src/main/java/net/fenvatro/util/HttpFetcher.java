/*
 * Fetches one URL on a thread of its own and reports to the listener, which must be set before the
 * thread starts. A status other than 200 or any exception becomes an error; otherwise the body is
 * offered and completion follows. The stream and connection are closed in every case.
 */
package net.fenvatro.util;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches one URL on its own thread and hands the reply to its listener.
 */
public final class HttpFetcher extends Thread {
    public ConnectionListener listener;
    /** The body read line by line, when the listener asked for it. */
    public StringBuffer response = new StringBuffer();
    private final String url;

    public HttpFetcher(String url) {
        this.url = url;
    }

    public void run() {
        HttpConnection c = null;
        InputStream in = null;
        try {
            c = (HttpConnection) Connector.open(url);
            int code = c.getResponseCode();
            if (code != HttpConnection.HTTP_OK) {
                listener.onRequestError(code);
                return;
            }
            in = c.openInputStream();
            if (listener.onStreamReceived(in)) {
                // Each byte read becomes one char, so line and response hold the body's bytes, not
                // decoded multi-byte text; a '\r' before '\n' stays in the line.
                StringBuffer line = new StringBuffer();
                int ch;
                do {
                    ch = in.read();
                    if (ch == '\n' || ch == -1) {
                        // An empty line at the end is not passed on, so "a\nb" gives the lines "a"
                        // and "b" while "a\n" gives only "a". A false reply stops before that '\n'
                        // reaches response.
                        if ((ch == -1 && line.length() == 0) || !listener.onLineRead(line.toString())) {
                            break;
                        }
                        line.setLength(0);
                    } else {
                        line.append((char) ch);
                    }
                    if (ch != -1) {
                        response.append((char) ch);
                    }
                } while (ch != -1);
            }
            // Called after a full read, after an early stop, and when the listener read the body
            // itself.
            listener.onRequestComplete(this);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including one thrown by a listener callback, is reported as -1.
            listener.onRequestError(-1);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
