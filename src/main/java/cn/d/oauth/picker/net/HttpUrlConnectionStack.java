/*
 * Sends HTTP and HTTPS requests through HttpURLConnection, adding caller headers and stored
 * cookies, and writes a body when there is one. Construction changes JVM-wide defaults: the cookie
 * handler, automatic redirects and, when a keystore is given, the default HTTPS socket factory.
 * performRequestWithRetry wraps performRequest and retries once on a timeout. Every request
 * disconnects its connection in a finally block, so the returned wrapper holds whatever it took
 * from the connection while it was being built.
 */
package cn.d.oauth.picker.net;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ConnectTimeoutException;

public class HttpUrlConnectionStack {

    private static final String TAG = HttpUrlConnectionStack.class.getSimpleName();

    private static final int SOCKET_OPERATION_TIMEOUT = 60000;

    /**
     * This is the same CookieManager that is installed as the process default handler, and
     * performRequest reads cookies from it for each URI.
     */
    private CookieManager mCookieManager;

    /**
     * This stays null unless the constructor received a keystore stream and a non-empty password.
     * performRequest uses that null to decide whether to install its own hostname check.
     */
    private SSLSocketFactory mHttpSocketFactory;

    private HttpUrlConnectionStack(InputStream httpSrvKeyStoreInputStream,
            char[] httpSrvKeyStorePassword) throws KeyStoreException, KeyManagementException,
            UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException,
            IOException {
        // A null store gives CookieManager its in-memory store. ACCEPT_ALL keeps cookies from any
        // domain.
        mCookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        // Sets the cookie handler for the whole process, so each new instance replaces the one a
        // previous instance installed.
        CookieHandler.setDefault(mCookieManager);

        // All three conditions must hold for a custom trust store to be built. For example, the
        // factory passes (null, null), so this block is skipped and the platform's trust settings
        // stay in place.
        if (httpSrvKeyStoreInputStream != null && httpSrvKeyStorePassword != null
                && httpSrvKeyStorePassword.length > 0) {

            KeyStore trustKeystore = KeyStore.getInstance(KeyStore.getDefaultType());
            try {
                trustKeystore.load(httpSrvKeyStoreInputStream, httpSrvKeyStorePassword);
            } catch (CertificateException e) {
                throw e;
            } catch (NoSuchAlgorithmException e) {
                throw e;
            } catch (IOException e) {
                throw e;
            } finally {
                // trustKeystore has already been assigned here, so the stream is closed whether
                // load succeeded or threw. The caller must not reuse the stream.
                if (trustKeystore != null) {
                    httpSrvKeyStoreInputStream.close();
                }
            }

            TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Only the certificates in the loaded keystore become trusted roots for connections
            // made through this factory.
            trustManagerFactory.init(trustKeystore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers are passed, so no client certificate is offered. The null random
            // source lets the platform choose its own.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            mHttpSocketFactory = sslContext.getSocketFactory();

            // This is a static default and affects every HttpsURLConnection opened afterwards in
            // the process, not just the ones made here.
            HttpsURLConnection.setDefaultSSLSocketFactory(mHttpSocketFactory);
        }
        // This turns off redirect following for all HttpURLConnections in the process, so a 3xx
        // reaches the caller as the response itself.
        HttpURLConnection.setFollowRedirects(false);

    }

    public static HttpUrlConnectionStack newInstance(InputStream httpSrvKeyStoreInputStream,
            char[] httpSrvKeyStorePassword) throws KeyStoreException, KeyManagementException,
            UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException,
            IOException {
        return new HttpUrlConnectionStack(httpSrvKeyStoreInputStream, httpSrvKeyStorePassword);
    }

    public HttpResponseWrapper performRequestWithRetry(String requestUrl, byte[] postBytes,
            String postContentType, Map<String, String> headers) throws IOException {
        HttpResponseWrapper response = null;
        int triedCount = 0;

        // This allows at most two attempts. Only SocketTimeoutException and
        // ConnectTimeoutException lead to another try; any other IOException leaves at once. For
        // example, if both tries time out, triedCount reaches 2 with response still null and the
        // IOException below is thrown.
        while (response == null && triedCount < 2) {
            triedCount++;
            try {
                response = performRequest(requestUrl, postBytes, postContentType, headers);
            } catch (SocketTimeoutException | ConnectTimeoutException e) {
                // do nothing;
            }
        }
        if (response == null) {
            throw new IOException("Attempt retry arrive uplimit!");
        }
        return response;
    }

    /**
     * Perform an HTTP Request and get a response.
     * 
     * @param requestUrl
     *            the request url.
     * @param postBytes
     *            the post body bytes.
     * @param postContentType
     *            the post body content type.
     * @param headers
     *            the request header map
     * @return the response.
     * @throws IOException
     */
    public HttpResponseWrapper performRequest(String requestUrl, byte[] postBytes,
            String postContentType, Map<String, String> headers) throws IOException {

        // These are declared outside the try so the finally block can read uri and urlConnection.
        // respHeaders is never assigned, so it stays null in the log line.
        URL url = null;
        URI uri = null;
        HttpURLConnection urlConnection = null;
        OutputStream out = null;
        boolean needCacheResponse = false;
        Map<String, List<String>> respHeaders = null;
        try {
            url = new URL(requestUrl);
            uri = url.toURI();
            // The custom check applies only when there is no pinned socket factory and the scheme
            // is https, case-insensitively. It passes a host only if it equals
            // NetworkUtilities.HOST, ignoring case, and the default verifier also accepts it, so
            // any other host fails the handshake.
            if (null == mHttpSocketFactory && url.getProtocol().toLowerCase().equals("https")) {

                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                https.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return NetworkUtilities.HOST.equalsIgnoreCase(hostname)
                                && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                });
                urlConnection = https;
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            // A non-null body, even an empty array, makes the request a POST. A null body makes it
            // a GET.
            urlConnection.setRequestMethod(postBytes != null ? "POST" : "GET");
            // Both connect and read use the 30-second NetworkUtilities value, not this class's
            // 60-second constant.
            urlConnection.setConnectTimeout(NetworkUtilities.HTTP_REQUEST_TIMEOUT_MS);
            urlConnection.setReadTimeout(NetworkUtilities.HTTP_REQUEST_TIMEOUT_MS);

            if (null != headers) {
                addHeader(urlConnection, headers);
            }
            // The cookie header comes from the cookie manager for this URI. It is set after the
            // caller's headers, so it replaces any Cookie header the caller passed.
            addCookiesHeader(urlConnection, mCookieManager.get(uri, urlConnection.getRequestProperties()));

            if (null != postBytes) {
                urlConnection.setRequestProperty("Content-Type", postContentType);
                // The length comes from the byte count, not the character count. For example, a
                // form string of 10 ASCII characters gives "10".
                urlConnection.setRequestProperty("Content-Length", String.valueOf(postBytes.length));
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // Opening the output stream starts the connection, so every request property has
                // to be set before this line.
                out = urlConnection.getOutputStream();
                out.write(postBytes);
                out.flush();
            }

            // The finally block disconnects as soon as this return is evaluated, so the response
            // must be fully read while the wrapper is being constructed.
            return new HttpResponseWrapper(urlConnection);

        } catch (URISyntaxException ex) {
            // A URL that parses but cannot form a URI is rethrown as unchecked. The retry loop
            // does not catch it.
            throw new RuntimeException(ex);
        }catch (IOException e) {
            // The response code is not asked for here: with no connection, or none made, that
            // would fail anew or connect again and hide e.
            Log.e("HttpURLConnStack", String.format("HttpURLConn.performRequest %s %s",
                    requestUrl, respHeaders), e);
            throw e;
        } finally {
            if (uri != null && needCacheResponse && respHeaders.size() > 0) {
                mCookieManager.put(uri, respHeaders);
            }
            if (urlConnection != null) {
                // The connection is released on success and on failure alike, which frees its
                // socket for the connection pool.
                urlConnection.disconnect();
            }
        }
    }

    /**
     * setRequestProperty replaces any earlier value for the same key. Each map key therefore ends
     * up with exactly one header value, and a null headers map must be filtered out by the caller,
     * as performRequest does.
     */
    static void addHeader(HttpURLConnection request, Map<String, String> headers) {
        Iterator<Map.Entry<String, String>> iter = headers.entrySet().iterator();
        Map.Entry<String, String> entry;
        while (iter.hasNext()) {
            entry = iter.next();
            request.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Each key's values are joined with commas into one header. For example, ["a=1","b=2"] becomes
     * "a=1,b=2". An empty map adds nothing.
     */
    static void addCookiesHeader(HttpURLConnection request, Map<String, List<String>> headers) {
        Iterator<Map.Entry<String, List<String>>> iter = headers.entrySet().iterator();
        Map.Entry<String, List<String>> entry;
        while (iter.hasNext()) {
            entry = iter.next();
            request.setRequestProperty(entry.getKey(), TextUtils.join(
                    ",", entry.getValue()));
        }
    }

}
