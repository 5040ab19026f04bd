/*
 * Shared string keys and numeric codes that OAuthService uses to read request bundles, read and
 * write AccountManager user data, and build result bundles. PARAM_ keys come from incoming options
 * and intent extras. PICKER_ keys name account user data and network response fields. OAUTH2_ keys
 * name the per-app token fields returned to callers. COL_ keys name fields of bundles from the
 * token database helper.
 */
package cn.d.oauth.picker;

public interface Constants {
	public static final String KEY_REQUEST_CODE = "KEY_RQUEST_CODE";

	public static final String KEY_ERR_MSG_TO_UI = "key_err_msg_to_ui";

	public static final String ACCOUNT_TYPE = "cn.d.oauth";

	public static final String DEF_OAUTH_SCOPE = "oauth2:default";

	/**
	 * Written as both the access and refresh token by OAuthService.internalInvalidateToken; a
	 * stored access token equal to this makes getAuthToken answer with a sign-in intent instead of
	 * a token.
	 */
	public static final String INVALID_TOKEN = "-1";
	
	public static final String PARAM_USERNAME = "username";

	public static final String PARAM_PASSWORD = "password";

	public static final String PARAM_HEAD = "HEAD";

	public static final String PARAM_AUTH_CODE = "access_token";

	public static final String PARAM_PICKER_APP_ID = "appid";

	public static final String PARAM_AUTHTOKEN_SCOPE = "scope";

	public static final String PARAM_PICKER_REQ_SIGNATE = "sig";

	public static final String PARAM_REQ_SIGNATE = "auth_sig";

	public static final String PARAM_APP_ID = "auth_appid";

	public static final String PARAM_CALLER_UID = "cn.d.oauth.CALLER_UID";

	public static final String PARAM_KEY_ACCOUNT = "cn.d.oauth.KEY_ACCOUNT";

	public static final String PARAM_ANDROID_PACKAGE_NAME = "cn.d.oauth.ANDROID_PKG_NAME";

	public static final String PARAM_FEATURES = "cn.d.oauth.FEATURES";

	public static final String PARAM_AUTH_ACCESS_TOKEN = "Auth-Access-Token";

	public static final String PARAM_CONFIRM_CREDENTIALS = "cn.d.oauth.CONFIRM_CREDENTIALS";

	public static final String PARAM_OPTIONS = "cn.d.oauth.OPTIONS";

	public static final String PARAM_PICKER_REFRESH_TOKEN = "refresh_token";

	/**
	 * Put under AccountManager.KEY_ERROR_CODE when a stored token has outlived the allowed window,
	 * together with the message format below.
	 */
	public static final int ERROR_CODE_REFRESH_TOKEN_EXPIRED = 10001;

	/**
	 * Put under AccountManager.KEY_ERROR_CODE when the calling app has no explicit grant or no
	 * stored tokens for the account and scope.
	 */
	public static final int ERROR_CODE_NOT_GRANT = 10002;

	/**
	 * The %d is filled with a millisecond timestamp: the creation time plus the allowed lifetime.
	 */
	public static final String ERROR_MSG_REFRESH_TOKEN_EXPIRED_MSG_FORMAT = "refresh_token has expired! %d";

	/**
	 * Formatted with the caller's package name and then its uid.
	 */
	public static final String ERROR_MSG_REFRESH_NOT_GRANTED_MSG_FORMAT = " not grant to %s(%d)";

	/**
	 * Same value as PARAM_AUTH_CODE. PICKER_EXPIRES_IN and COL_AUTH_TOKEN_EXPIRES_IN also share a
	 * value, so removing one from a bundle removes the other.
	 */
	public static final String PICKER_ACCESS_TOKEN = "access_token";

	public static final String PICKER_MID = "mid";

	public static final String PICKER_EXPIRES_IN = "expires_in";

	public static final String PICKER_REFRESH_TOKEN = "refresh_token";

	public static final String COL_ID = "_id";

	public static final String COL_AUTH_UID = "uid";

	public static final String COL_AUTH_SCOPE = "auth_scope";

	public static final String COL_AUTH_TOKEN_EXPIRES_IN = "expires_in";

	public static final String COL_AUTH_TOKEN = "token";

	public static final String COL_ACCOUNT_NAME = "accounts_name";

	public static final String COL_EXTRAS_KEY = "key";

	public static final String COL_EXTRAS_VALUE = "value";

	public static final String COL_CREATED_TS = "created_ts";

	public static final String OAUTH2_MID = "auth_mid";

	public static final String OAUTH2_APP_NAME = "app_name";

	public static final String OAUTH2_SCOPES = "scopes";

	public static final String OAUTH2_SCOPE_DESCRIPTION = "desc";

	public static final String OAUTH2_SCOPE_TITLE = "name";

	public static final String OAUTH2_ACCESS_TOKEN = "auth_access_token";

	public static final String OAUTH2_REFRESH_TOKEN = "auth_refresh_token";

	public static final String OAUTH2_EXPIRES_IN = "auth_expires_in";

	public static final String OAUTH2_EXCEPTION_CLZ = "ex";

	public static final String OAUTH2_EXCEPTION_MSG = "ex_msg";
}
