package cn.d.oauth.picker.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * A response read whole while it is constructed, since the connection is closed right after. An
 * error status yields the error body, so a server's JSON error reaches the caller.
 */
public class HttpResponseWrapper {
    private final byte[] mBytes;

    public HttpResponseWrapper(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            mBytes = null;
            return;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            mBytes = out.toByteArray();
        } finally {
            in.close();
        }
    }

    public byte[] getBytes() {
        return mBytes;
    }
}
