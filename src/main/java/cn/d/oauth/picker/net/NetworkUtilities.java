/*
 * Builds form-encoded requests for the OAuth server's login, register, token refresh,
 * app-authorization and scope-listing endpoints, and turns each JSON reply into a Bundle. Every
 * call goes through one lazily created HttpUrlConnectionStack with retry, and sends a "HEAD"
 * header taken from PickerApp. A reply that contains a "code" key is treated as an error and
 * copied into errorCode and errorMessage; otherwise the token fields are copied. login, refresh
 * and authenticate throw their failures, while register and getScopeLabel catch them into the
 * Bundle.
 */
package cn.d.oauth.picker.net;

import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import cn.d.oauth.PickerApp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A final class with a private constructor, holding only static members and constants.
 */
public final class NetworkUtilities {
    
    private static final String TAG = NetworkUtilities.class.getSimpleName();
    public static final String PARAM_CONTACTS_DATA = "contacts";
    public static final String PARAM_SYNC_STATE = "syncstate";
    /** Timeout (in ms) we specify for each http request */
    public static final int HTTP_REQUEST_TIMEOUT_MS = 30 * 1000;
    /** Base Host URL */
    public static final String HOST = "oauth.provider.example";
    /** Base URL for all requests */
    public static final String BASE_HTTP_URL = "http://oauth.provider.example/auth2";
    /** Base URL for all requests over SSL */
    public static final String BASE_HTTPS_URL = "https://oauth.provider.example/auth2";
    /** Host and path without scheme */
    public static final String BASE_URL = "oauth.provider.example/auth2";
    
    /**
     * Every endpoint is built on the HTTPS base, so with the shared stack's null keystore each
     * call goes through the hostname check in performRequest.
     */
    public static final String AUTH_URI = BASE_HTTPS_URL + "/request_auth_token";
    public static final String REG_URI = BASE_HTTPS_URL + "/user/register";
    public static final String LOGIN_URI = BASE_HTTPS_URL + "/request_token_with_pwd";
    public static final String GET_SCOPES = BASE_HTTPS_URL + "/get_scopes";

    public static final String REFRESH_URI = BASE_HTTPS_URL + "/refresh_token";

    /**
     * These are the JSON keys of an error reply. Finding FAILED_CODE is the only test used to tell
     * failure from success.
     */
    public static final String FAILED_CODE = "code";
    public static final String FAILED_MSG = "msg";

    private NetworkUtilities() {
    }

    /**
     * Configures the httpClient to connect to the URL provided.
     */
    public static HttpClient getHttpClient() {
        // The connection, socket and connection-manager timeouts all use the 30-second value. None
        // of the methods here uses this client; they all use the HttpUrlConnectionStack.
        HttpClient httpClient = new DefaultHttpClient();
        final HttpParams params = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
        ConnManagerParams.setTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
        return httpClient;
    }

    /**
     * Created at most once, under the class lock of getHttpUrlConnectionStack.
     */
    private static HttpUrlConnectionStack sHttpUrlConnectionStack;

    /**
     * The method is synchronized so that concurrent first callers cannot build two stacks, since
     * each build would reinstall the global cookie handler.
     */
    static synchronized HttpUrlConnectionStack getHttpUrlConnectionStack() throws KeyManagementException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        if (null == sHttpUrlConnectionStack) {
            // Passing null for both keystore arguments skips pinning, so HTTPS relies on the
            // platform trust store plus the host check in performRequest.
            sHttpUrlConnectionStack = HttpUrlConnectionStack.newInstance(null, null);
        }
        return sHttpUrlConnectionStack;
    }

    /**
     * Logs in with the provided username and password.
     *
     * @param username   The server account username
     * @param password   The server account password
     * @param authType   The authType for scopes.
     * @param appId      The appId for authorization.
     * @param reqSignate The signature for authorization.
     * @param oauthAppId The appId of the picker, sent as request parameter.
     * @param oauthSig   The sig of the picker, sent as request parameter.
     * @return The bundle with the tokens, or with the error code and message.
     */
    public static Bundle login(String username, String password, String authType, int appId,
                               String reqSignate, int oauthAppId, String oauthSig)
            throws KeyManagementException, UnrecoverableKeyException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException, UnsupportedEncodingException,
            IOException, JSONException {
        Map<String, String> headers = new HashMap<>();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        Bundle returnBundle = null;
        // PickerApp.get() must already be initialized, because this header is read before any
        // parameter is built.
        headers.put("HEAD", PickerApp.get().getHead());
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("password", password));

        // If it has auth, put this paramters.
        if (appId > 0 && !TextUtils.isEmpty(reqSignate)) {
            params.add(new BasicNameValuePair("scope", authType));
            params.add(new BasicNameValuePair("auth_appid", String
                    .valueOf(appId)));
            params.add(new BasicNameValuePair("auth_sig", reqSignate));
        }
        params.add(new BasicNameValuePair("appid", String.valueOf(oauthAppId)));
        params.add(new BasicNameValuePair("sig", oauthSig));

        // URLEncodedUtils percent-encodes names and values and joins them with "&" in list order.
        String postString = URLEncodedUtils.format(params, "UTF-8");
        byte[] toBytes = postString.getBytes("UTF-8");
        String contentType = "application/x-www-form-urlencoded";

        returnBundle = new Bundle();
        HttpResponseWrapper response = getHttpUrlConnectionStack().performRequestWithRetry(
                LOGIN_URI,
                toBytes, contentType, headers);

        // If the response has no body bytes, the Bundle is returned empty, with neither tokens nor
        // errorCode.
        if (response != null && response.getBytes() != null) {
            String result = new String(response.getBytes(), "UTF-8");
            JSONObject json = new JSONObject(result);
            // getInt throws JSONException if "code" is not numeric, and getString throws if "msg"
            // is missing. Either case leaves this method as an exception.
            if (json.has(FAILED_CODE)) {
                returnBundle.putInt("errorCode", json.getInt(FAILED_CODE));
                returnBundle.putString("errorMessage", json.getString(FAILED_MSG));
            } else {
                // optString and optLong fall back to "" and 0 for missing keys, so a sparse
                // success reply still fills every key.
                returnBundle.putString("auth_access_token",
                        json.optString("auth_access_token"));
                returnBundle.putLong("auth_expires_in",
                        json.optLong("auth_expires_in"));
                returnBundle.putString("auth_refresh_token",
                        json.optString("auth_refresh_token"));
                returnBundle.putString("access_token", json.optString("access_token"));
                returnBundle.putLong("expires_in", json.optLong("expires_in"));
                returnBundle.putString("refresh_token", json.optString("refresh_token"));

                returnBundle.putLong("auth_mid", json.optLong("auth_mid"));
                returnBundle.putLong("mid", json.optLong("mid"));
            }
        }

        return returnBundle;
    }

    /**
     * Registers a new account with the provided username and password.
     *
     * @param username   The server account username
     * @param password   The server account password
     * @param mobile     The mobile number; not sent to the server.
     * @param authType   The authType for scopes.
     * @param appId      The appId for authorization.
     * @param reqSignate The signature for authorization.
     * @param oauthAppId The appId of the picker, sent as request parameter.
     * @param oauthSig   The sig of the picker, sent as request parameter.
     * @return The bundle with the tokens, or with the error code and message.
     */
    public static Bundle register(String username, String password, String mobile, String authType, int appId,
                                  String reqSignate, int oauthAppId, String oauthSig) {
        // The mobile argument is never added to params.
        Map<String, String> headers = new HashMap<>();
        headers.put("HEAD", PickerApp.get().getHead());

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("password", password));
        // appid and sig come before the auth fields here, while login appends them after. Only the
        // form order differs.
        params.add(new BasicNameValuePair("appid", String.valueOf(oauthAppId)));
        params.add(new BasicNameValuePair("sig", oauthSig));

        /**
         * If it has auth, put this paramters.
         */
        if (appId > 0 && !TextUtils.isEmpty(reqSignate)) {
            params.add(new BasicNameValuePair("scope", authType));
            params.add(new BasicNameValuePair("auth_appid", String
                    .valueOf(appId)));
            params.add(new BasicNameValuePair("auth_sig", reqSignate));
        }

        String postString = URLEncodedUtils.format(params, "UTF-8");
        byte[] toBytes = null;
        Bundle returnBundle = new Bundle();
        // All work from byte conversion to JSON parsing sits inside this try, so register never
        // throws to its caller.
        try {
            toBytes = postString.getBytes("UTF-8");
            String contentType = "application/x-www-form-urlencoded";
            HttpResponseWrapper response = getHttpUrlConnectionStack().performRequestWithRetry(
                    REG_URI,
                    toBytes, contentType, headers);
            if (response != null && response.getBytes() != null) {
                String result = new String(response.getBytes(), "UTF-8");
                JSONObject json = new JSONObject(result);
                if (json.has(FAILED_CODE)) {
                    returnBundle.putInt("errorCode", json.getInt(FAILED_CODE));
                    returnBundle.putString("errorMessage", json.getString(FAILED_MSG));
                } else {
                    returnBundle.putString("auth_access_token",
                            json.optString("auth_access_token"));
                    returnBundle.putLong("auth_expires_in",
                            json.optLong("auth_expires_in"));
                    returnBundle.putString("auth_refresh_token",
                            json.optString("auth_refresh_token"));
                    returnBundle.putString("access_token", json.optString("access_token"));
                    returnBundle.putLong("expires_in", json.optLong("expires_in"));
                    returnBundle.putString("refresh_token", json.optString("refresh_token"));

                    returnBundle.putLong("auth_mid", json.optLong("auth_mid"));
                    returnBundle.putLong("mid", json.optLong("mid"));
                }
            }
        } catch (Exception e) {
            // AccountManager.ERROR_CODE_NETWORK_ERROR is used for every failure, including a JSON
            // parse error. The message has the form "ExceptionClassName|message", for example
            // "java.net.UnknownHostException|...".
            returnBundle.putInt("errorCode", AccountManager.ERROR_CODE_NETWORK_ERROR);
            returnBundle.putString("errorMessage", String.format("%s|%s", e.getClass().getName(), e.getMessage()));
        }
        return returnBundle;
    }

    /**
     * 重新获取access_token
     *
     * @param refreshToken 原有的refreshToken
     * @param appId        oauthAppId
     * @param appSignature oauthSignature
     * @param accessToken  之前拿到的accessToken
     * @return 包含新token或错误信息的Bundle
     * @throws KeyManagementException
     * @throws UnrecoverableKeyException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws UnsupportedEncodingException
     * @throws IOException
     * @throws JSONException
     */
    public static Bundle refresh(String refreshToken, int appId,
                                 String appSignature, String accessToken)
            throws KeyManagementException, UnrecoverableKeyException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException,
            UnsupportedEncodingException, IOException, JSONException {
        // No HEAD-less path exists here either: the header is added below, along with the old
        // access token.
        Bundle returnBundle = new Bundle();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("refresh_token", refreshToken));
        params.add(new BasicNameValuePair("appid", String.valueOf(appId)));
        params.add(new BasicNameValuePair("sig", appSignature));

        String postString = URLEncodedUtils.format(params, "UTF-8");
        byte[] postBody = postString.getBytes("UTF-8");

        String contentType = "application/x-www-form-urlencoded";
        Map<String, String> headers = new HashMap<>();
        headers.put("HEAD", PickerApp.get().getHead());
        // The previous access token goes in a header rather than the form body. A null token is
        // put into the map as it is.
        headers.put("Auth-Access-Token", accessToken);

        HttpResponseWrapper response = getHttpUrlConnectionStack().performRequestWithRetry(
                REFRESH_URI,
                postBody, contentType, headers);
        if (response != null && response.getBytes() != null) {
            String postResult = new String(response.getBytes(), "UTF-8");

            JSONObject json = new JSONObject(postResult);
            if (json.has(FAILED_CODE)) {
                returnBundle.putInt("errorCode", json.getInt(FAILED_CODE));
                returnBundle.putString("errorMessage", json.getString(FAILED_MSG));
            } else {
                // A refresh reply fills only the non-auth keys; the auth_* keys that login writes
                // are not set here.
                returnBundle.putString("access_token", json.optString("access_token"));
                returnBundle.putLong("expires_in", json.optLong("expires_in"));
                returnBundle.putString("refresh_token", json.optString("refresh_token"));
                returnBundle.putLong("mid", json.optLong("mid"));
            }
        }
        return returnBundle;
    }

    /**
     * Requests an auth token for the given app with an existing access token.
     *
     * @param username
     * @param authToken
     * @param authType
     * @param appId
     * @param appSign
     * @param oauthAppId
     * @param oauthSig
     * @return
     * @throws KeyManagementException
     * @throws UnrecoverableKeyException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws UnsupportedEncodingException
     * @throws IOException
     */
    public static Bundle authenticate(String username, String authToken, String authType, int appId,
                                      String appSign, int oauthAppId, String oauthSig)
            throws KeyManagementException,
            UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException, UnsupportedEncodingException, IOException, JSONException {

        // Unlike login, the scope and auth fields are always sent, whatever appId and appSign are.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("access_token", authToken));
        params.add(new BasicNameValuePair("scope", authType));
        params.add(new BasicNameValuePair("auth_appid", String.valueOf(appId)));
        params.add(new BasicNameValuePair("auth_sig", appSign));
        params.add(new BasicNameValuePair("appid", String.valueOf(oauthAppId)));
        params.add(new BasicNameValuePair("sig", oauthSig));

        String postString = URLEncodedUtils.format(params, "UTF-8");
        byte[] postBody = postString.getBytes("UTF-8");

        String contentType = "application/x-www-form-urlencoded";

        Bundle returnBundle = new Bundle();
        Map<String, String> headers = new HashMap<>();
        headers.put("HEAD", PickerApp.get().getHead());
        // The same token goes both in the form as access_token and in the Auth-Access-Token
        // header.
        headers.put("Auth-Access-Token", authToken);

        HttpResponseWrapper response = getHttpUrlConnectionStack().performRequestWithRetry(
                AUTH_URI, postBody, contentType, headers);
        if (response != null && response.getBytes() != null) {
            String postResult = new String(response.getBytes(), "UTF-8");
            JSONObject json = new JSONObject(postResult);
            if (json.has(FAILED_CODE)) {
                returnBundle.putInt("errorCode", json.getInt(FAILED_CODE));
                returnBundle.putString("errorMessage", json.getString(FAILED_MSG));
            } else {
                // Only the auth_* keys are copied, so the caller keeps its own access_token and
                // refresh_token.
                returnBundle.putString("auth_access_token",
                        json.optString("auth_access_token"));
                returnBundle.putLong("auth_expires_in", json.optLong("auth_expires_in"));
                returnBundle.putString("auth_refresh_token",
                        json.optString("auth_refresh_token"));
                returnBundle.putLong("auth_mid", json.optLong("auth_mid"));
            }
        }
        return returnBundle;

    }

    public static Bundle getScopeLabel(String accessToken, String scope, int appId,
                                       String sig) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The scope argument is not added to the form; only the token and the auth app fields are
        // sent.
        params.add(new BasicNameValuePair("access_token", accessToken));

        if (!TextUtils.isEmpty(scope) && !scope.equals("oauth2:default")) {
        }

        params.add(new BasicNameValuePair("auth_appid", String.valueOf(appId)));
        params.add(new BasicNameValuePair("auth_sig", sig));

        String postString = URLEncodedUtils.format(params, "UTF-8");
        byte[] toBytes;
        Bundle returnBundle = new Bundle();
        try {
            toBytes = postString.getBytes("UTF-8");

            String contentType = "application/x-www-form-urlencoded";

            Map<String, String> headers = new HashMap<>();
            headers.put("HEAD", PickerApp.get().getHead());
            headers.put("Auth-Access-Token", accessToken);

            HttpResponseWrapper response = getHttpUrlConnectionStack().performRequestWithRetry(
                    GET_SCOPES, toBytes, contentType, headers);
            if (response != null && response.getBytes() != null) {
                String result = new String(response.getBytes(), "UTF-8");
                JSONObject json = new JSONObject(result);
                // optJSONArray returns null when "scopes" is missing or is not an array. Then
                // neither name nor desc is put.
                JSONArray jsonResult = json.optJSONArray("scopes");
                if (jsonResult != null && jsonResult.length() > 0) {
                    ArrayList<String> nameArray = new ArrayList<>();
                    ArrayList<String> descArray = new ArrayList<>();
                    for (int i = 0; i < jsonResult.length(); i++) {
                        // The cast throws ClassCastException for a non-object element. That
                        // exception is caught below, so the Bundle gets the network error code.
                        JSONObject obj = (JSONObject) jsonResult.get(i);

                        // A null element is skipped in both lists, which keeps name and desc
                        // aligned: index i of one matches index i of the other.
                        if (obj != null) {
                            nameArray.add(obj.optString("name"));
                            descArray.add(obj.optString("desc"));
                        }
                    }
                    returnBundle.putStringArrayList("name", nameArray);
                    returnBundle.putStringArrayList("desc", descArray);
                }
                // app_name is written whenever a body was parsed, even with no scopes, and is ""
                // when absent.
                returnBundle.putString(
                        "app_name", json.optString("app_name"));
            }
        } catch (Exception e) {
            // Failures keep whatever was filled in so far and add errorCode 3, as in register.
            returnBundle.putInt("errorCode", AccountManager.ERROR_CODE_NETWORK_ERROR);
            returnBundle.putString("errorMessage", String.format("%s|%s", e.getClass().getName(), e.getMessage()));
        }
        return returnBundle;
    }

    /**
     * The result reflects only the active network at the moment of the call.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, or it is not available
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network. An available but disconnected
        // network still returns true, because only isAvailable is checked.
        if (info == null || !info.isAvailable()) {
            return false;
        }
        return true;
    }
}
