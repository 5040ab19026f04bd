/*
 * Bound Android service that gives other apps an IAuthService binder to get, refresh or invalidate
 * OAuth tokens tied to an AccountManager account. Every call is judged by the Binder caller uid.
 * This app's own uid is served straight from the account's user data. Other apps need a matching
 * signature or an explicit grant stored through AuthSQLiteOpenHelper. Results reach the caller
 * through IAccountManagerResponse.onResult in one of three ways: at once, from a background thread
 * after a NetworkUtilities request, or as an intent that starts a sign-in or grant activity.
 * mAccountManager is set in onCreate, so binder calls rely on onCreate having run first.
 */
package cn.d.oauth.picker.authenticator;

import static cn.d.oauth.picker.Constants.*;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.d.oauth.IAccountManagerResponse;
import cn.d.oauth.IAuthService;
import cn.d.oauth.picker.AccountManagerResponse;
import cn.d.oauth.picker.R;
import cn.d.oauth.picker.db.AuthSQLiteOpenHelper;
import cn.d.oauth.picker.net.NetworkUtilities;
import cn.d.oauth.picker.ui.DownjoyGrantActivity;
import cn.d.oauth.picker.ui.DownjoySigninActivity;

public class OAuthService extends Service {
	private static final String TAG = OAuthService.class.getSimpleName();
	/**
	 * Reads per-account user data such as the access and refresh tokens, mid, lifetime and
	 * creation timestamp, all stored as strings.
	 */
	private AccountManager mAccountManager;

	@Override
	public void onCreate() {
		super.onCreate();
		mAccountManager = AccountManager.get(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Each method unpacks fixed keys from loginOptions and delegates to an internal method, so
	 * loginOptions must not be null.
	 */
	private IAuthService.Stub mBinder = new IAuthService.Stub() {

		@Override
		public void getAuthToken(IAccountManagerResponse response, String authTokenType, Bundle loginOptions, boolean isSilently) throws RemoteException {
			final Account account = loginOptions.getParcelable(PARAM_KEY_ACCOUNT);
			final int appId = loginOptions.getInt(PARAM_APP_ID);
			final String appReqSignate = loginOptions.getString(PARAM_REQ_SIGNATE);
			Bundle options = loginOptions.getBundle(PARAM_OPTIONS);

			// Options may be absent. A fresh bundle still receives the request code, so it travels
			// with the result and later into the sign-in intent.
			if (options == null) {
				options = new Bundle();
			}
			options.putInt(KEY_REQUEST_CODE, loginOptions.getInt(KEY_REQUEST_CODE));

			final String pkgName = loginOptions.getString(PARAM_ANDROID_PACKAGE_NAME);
			internalGetAuthToken(response, account, appId, appReqSignate, authTokenType, isSilently, pkgName, options);
		}

		@Override
		public void refreshToken(IAccountManagerResponse response, String refreshToken, String authScope, Bundle loginOptions) throws RemoteException {
			final Account account = loginOptions.getParcelable(PARAM_KEY_ACCOUNT);
			final int appId = loginOptions.getInt(PARAM_APP_ID);
			final String appReqSignate = loginOptions.getString(PARAM_REQ_SIGNATE);
			final String pkgName = loginOptions.getString(PARAM_ANDROID_PACKAGE_NAME);
			internalRefreshAuthToken(response, account, refreshToken, authScope, appId, appReqSignate,pkgName);
		}

		@Override
		public void invalidateToken(String authTokenType, Bundle loginOptions) throws RemoteException {
			final Account account = loginOptions.getParcelable(PARAM_KEY_ACCOUNT);
			internalInvalidateToken(authTokenType, account);
		}
	};

	/**
	 * A RemoteException is swallowed, so a caller whose process has died just receives nothing.
	 */
	private void onResult(IAccountManagerResponse response, Bundle result) {
		try {
			response.onResult(result);
		} catch (RemoteException e) {

		}
	}

	/**
	 * Falls back to defValue when the entry is missing or not all digits. For example "3600" gives
	 * 3600, while "-5" fails isDigitsOnly and gives the default.
	 */
	private long getLongValueUserData(final Account account, String key, long defValue) {
		long longData = defValue;
		String strData = mAccountManager.getUserData(account, key);
		if (strData != null && TextUtils.isDigitsOnly(strData)) {
			longData = Long.valueOf(strData);
		}
		return longData;
	}

	/**
	 * Returns the same extras bundle it delivers. On the background-refresh paths that bundle is
	 * still incomplete when returned, so the full result is only the one passed to response.
	 */
	Bundle internalRefreshAuthToken(final IAccountManagerResponse response, final Account account,final String refreshToken, final String scope, final int appId, final String appSignature,final String pkgName) {
		final Bundle extras = new Bundle();
		// The uid is captured before clearCallingIdentity, which then makes later AccountManager
		// and database calls run under this service's own identity until the finally block
		// restores it.
		final int callerUid = Binder.getCallingUid();
		final long identityToken = Binder.clearCallingIdentity();
		try {
			extras.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);

			if (callerUid == Process.myUid()) {
				//针对picker应用来说，之前已经是明确的授权过的，所以不再走 hasGrantedPermission流程。直接走刷新oauth流程
				long expiresIn = getLongValueUserData(account, PICKER_EXPIRES_IN, Long.MAX_VALUE);
				long createdTs = getLongValueUserData(account, COL_CREATED_TS, Long.MAX_VALUE);
				// Example: expiresIn 7200 with creation 600 s ago gives leftSecond 6600. A missing
				// value stays at Long.MAX_VALUE and is treated as expired. Expiry means more than
				// 2*expiresIn seconds since creation, which is why the message adds
				// expiresIn*2*1000 ms to createdTs.
				long leftSecond = expiresIn - ((System.currentTimeMillis() - createdTs) / 1000);
				if (expiresIn == Long.MAX_VALUE || createdTs == Long.MAX_VALUE || leftSecond < (-1 * expiresIn)) {
					extras.putInt(AccountManager.KEY_ERROR_CODE, ERROR_CODE_REFRESH_TOKEN_EXPIRED);
					extras.putString(AccountManager.KEY_ERROR_MESSAGE, String.format(ERROR_MSG_REFRESH_TOKEN_EXPIRED_MSG_FORMAT, expiresIn * 2 * 1000 + createdTs));
					onResult(response, extras);
					return extras;
				}

				final String pickerRefreshToken = mAccountManager.getUserData(account, PICKER_REFRESH_TOKEN);

				// With more than half the lifetime left (6600 > 3600 in the example), the cached
				// picker tokens are returned without any network call.
				if (leftSecond > expiresIn / 2) {//oauth token失效期的一半
					final String authAccessToken = mAccountManager.getUserData(account, PICKER_ACCESS_TOKEN);

					final long mid = getLongValueUserData(account, PICKER_MID, -1);
					if (mid > 0) {
						extras.putLong(OAUTH2_MID, mid);
					}

					extras.putString(PICKER_ACCESS_TOKEN, authAccessToken);
					extras.putString(PICKER_REFRESH_TOKEN, pickerRefreshToken);
					extras.putLong(PICKER_EXPIRES_IN, expiresIn);
					extras.putString(AccountManager.KEY_AUTHTOKEN, authAccessToken);

					onResult(response, extras);
					return extras;
				}

				// Otherwise the refresh runs off the binder thread using the picker's own app id
				// and signature from resources, and the network bundle is merged into extras.
				Thread bgThread = new Thread() {
					public void run() {
						Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

						
						final Integer pickerAppId = Integer.valueOf(getString(R.string.picker_app_id));
						final String pickerAppSignate = getString(R.string.picker_app_req_signate);

						Bundle auth = null;
						try {
							
							String pickerAccessToken = mAccountManager.getUserData(account, PICKER_ACCESS_TOKEN);
							auth = NetworkUtilities.refresh(pickerRefreshToken, pickerAppId, pickerAppSignate,pickerAccessToken);
						} catch (Throwable e) {
							// Any failure, including a runtime one, becomes a network error whose
							// message is "exceptionClass|message".
							auth = new Bundle();
							auth.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_NETWORK_ERROR);
							String errMsg = String.format("%s|%s", e.getClass().getName(), e.getMessage());
							auth.putString(AccountManager.KEY_ERROR_MESSAGE, errMsg);
						}
						extras.putAll(auth);

						onResult(response, extras);
					}
				};
				bgThread.start();
				return extras;
			}

			// Other apps must hold an explicit grant for this exact scope. A signature match is
			// not enough for refresh.
			if (!hasGrantedPermission(account, scope, callerUid)) {
				extras.putInt(AccountManager.KEY_ERROR_CODE, ERROR_CODE_NOT_GRANT);
				extras.putString(AccountManager.KEY_ERROR_MESSAGE, String.format(ERROR_MSG_REFRESH_NOT_GRANTED_MSG_FORMAT, pkgName, callerUid));
				onResult(response, extras);
				return extras;
			}

			final Bundle authToken = AuthSQLiteOpenHelper.getInstance(OAuthService.this).getAuthTokens(account.name, scope, callerUid);
			if (authToken == null) {
				extras.putInt(AccountManager.KEY_ERROR_CODE, ERROR_CODE_NOT_GRANT);
				extras.putString(AccountManager.KEY_ERROR_MESSAGE, String.format(ERROR_MSG_REFRESH_NOT_GRANTED_MSG_FORMAT, pkgName, callerUid));
				onResult(response, extras);
				return extras;
			}

			long expiresIn = authToken.getLong(COL_AUTH_TOKEN_EXPIRES_IN, Long.MAX_VALUE);
			long createdTs = authToken.getLong(COL_CREATED_TS, Long.MAX_VALUE);
			// For third-party tokens the remaining seconds come precomputed from the helper
			// bundle, not from the clock here. Expiry is again leftSecond below -expiresIn, but
			// the message reports createdTs plus only one lifetime.
			long leftSecond = authToken.getLong(OAUTH2_EXPIRES_IN, Long.MAX_VALUE);
			if (expiresIn == Long.MAX_VALUE || createdTs == Long.MAX_VALUE || leftSecond < (-1 * expiresIn)) {
				extras.putInt(AccountManager.KEY_ERROR_CODE, ERROR_CODE_REFRESH_TOKEN_EXPIRED);
				String errorMsg = String.format(ERROR_MSG_REFRESH_TOKEN_EXPIRED_MSG_FORMAT, expiresIn * 1000 + createdTs);
				extras.putString(AccountManager.KEY_ERROR_MESSAGE, errorMsg);
				onResult(response, extras);
				return extras;
			}
			if (leftSecond > expiresIn / 2) {//oauth token失效期的一半
				long mid = getLongValueUserData(account, PICKER_MID, -1);
				if (mid > 0) {
					extras.putLong(OAUTH2_MID, mid);
				}

				// The creation time and full lifetime are stripped so the caller only receives
				// token fields, including the OAUTH2_EXPIRES_IN remaining seconds.
				authToken.remove(COL_CREATED_TS);
				authToken.remove(COL_AUTH_TOKEN_EXPIRES_IN);
				extras.putAll(authToken);
				extras.putString(AccountManager.KEY_AUTHTOKEN, authToken.getString(OAUTH2_ACCESS_TOKEN));
				onResult(response, extras);
				return extras;
			}

			Thread bgThread = new Thread() {
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

					String oauthRefreshToken = refreshToken;
					final AuthSQLiteOpenHelper helper = AuthSQLiteOpenHelper.getInstance(getApplicationContext());
					// An empty refresh token from the caller falls back to the one stored for this
					// account, scope and uid.
					if (TextUtils.isEmpty(oauthRefreshToken)) {
						oauthRefreshToken = helper.getRefreshToken(account.name, scope, callerUid);
					}

					String oauthAccessToken = null;
					String oauthRefreshToken2 = null;
					long oauthExpiresIn = 0;
					Bundle auth = null;
					try {
						String pickerAccessToken = mAccountManager.getUserData(account, PICKER_ACCESS_TOKEN);
						auth = NetworkUtilities.refresh(oauthRefreshToken,appId, appSignature,pickerAccessToken);
						oauthAccessToken = auth.getString(PICKER_ACCESS_TOKEN);
						oauthRefreshToken2 = auth.getString(PICKER_REFRESH_TOKEN);
						oauthExpiresIn = auth.getLong(PICKER_EXPIRES_IN, 0);
					} catch (Throwable e) {
						auth = new Bundle();
						auth.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_NETWORK_ERROR);
						String errMsg = String.format("%s|%s", e.getClass().getName(), e.getMessage());
						auth.putString(AccountManager.KEY_ERROR_MESSAGE, errMsg);
					}

					// Only a response carrying an access token and a positive lifetime is
					// persisted. Its picker-named keys are then renamed to the OAUTH2_ names; mid
					// is read from the same "mid" key, so it becomes 0 when absent.
					if (null != oauthAccessToken && oauthExpiresIn > 0) {
						helper.pushOAuthTokens(account.name, scope, callerUid, oauthExpiresIn, oauthAccessToken, oauthRefreshToken2);
						auth.putString(OAUTH2_ACCESS_TOKEN, oauthAccessToken);
						auth.putString(OAUTH2_REFRESH_TOKEN, oauthRefreshToken2);
						auth.putLong(OAUTH2_EXPIRES_IN, oauthExpiresIn);

						auth.putLong(OAUTH2_MID, auth.getLong("mid"));
						auth.remove(PICKER_ACCESS_TOKEN);
						auth.remove(PICKER_REFRESH_TOKEN);
						auth.remove(PICKER_EXPIRES_IN);
						auth.remove(PICKER_MID);

						extras.putString(AccountManager.KEY_AUTHTOKEN, oauthAccessToken);
					}
					extras.putAll(auth);

					onResult(response, extras);
				}
			};
			bgThread.start();
		} finally {
			Binder.restoreCallingIdentity(identityToken);
		}
		return extras;
	}


	/**
	 * Decides in order: this app's own uid gets its picker token directly; a signature match or
	 * explicit grant gets a per-app token; anyone else gets a grant-activity intent, or a
	 * not-granted error when isSilently is set.
	 */
	Bundle internalGetAuthToken(final IAccountManagerResponse response, final Account account, final int appId, final String appSignate, final String authTokenType, final boolean isSilently, final String pkgName, final Bundle opts) {
		final Bundle extras = new Bundle();
		final int callerUid = Binder.getCallingUid();
		final long identityToken = Binder.clearCallingIdentity();
		// Options are only echoed back when they hold at least one entry.
		if (opts != null && opts.size() > 0) {
			extras.putBundle(PARAM_OPTIONS, opts);
		}
		try {
			extras.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);

			final String pickerAccessToken = mAccountManager.getUserData(account, PICKER_ACCESS_TOKEN);

			if (callerUid == Process.myUid()) {
				//picker应用，返回access_token
				long mid = getLongValueUserData(account, PICKER_MID, -1);
				if (mid > 0) {
					extras.putLong(PICKER_MID, mid);
				}

				String refreshToken = mAccountManager.getUserData(account, PICKER_REFRESH_TOKEN);
				extras.putString(PICKER_ACCESS_TOKEN, pickerAccessToken);
				extras.putString(AccountManager.KEY_AUTHTOKEN, pickerAccessToken);

				long createdTs = getLongValueUserData(account, COL_CREATED_TS, -1);
				long expiresIn = getLongValueUserData(account, PICKER_EXPIRES_IN, -1);
				
				// Sends remaining seconds rather than the full lifetime. Example: expiresIn 7200
				// with creation 1800 s ago gives 5400.
				extras.putLong(PICKER_EXPIRES_IN, expiresIn - ((System.currentTimeMillis() - createdTs) / 1000));
				extras.putString(PICKER_REFRESH_TOKEN, refreshToken);

				onResult(response, extras);
				return extras;
			}

			final PackageManager pm = this.getPackageManager();
			// Compares the signing certificates of the caller's uid with this app's, so a
			// same-signed app is served without the grant screen.
			int ret = pm.checkSignatures(callerUid, Process.myUid());
			boolean explicitlyGranted = hasGrantedPermission(account, authTokenType, callerUid);

			if (ret == PackageManager.SIGNATURE_MATCH || explicitlyGranted) {
				long mid = getLongValueUserData(account, PICKER_MID, -1);
				if (mid > 0) {
					extras.putLong(OAUTH2_MID, mid);
				}

				// A signature match without a stored grant exchanges the picker's access token for
				// a per-app token over the network. It is saved only when it has an access token
				// and a positive lifetime.
				if (!explicitlyGranted) {
					Thread bgThread = new Thread() {
						public void run() {
							Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

							final Integer pickerAppId = Integer.valueOf(getString(R.string.picker_app_id));
							final String pickerAppSignate = getString(R.string.picker_app_req_signate);

							String oauthAccessToken = null;
							String oauthRefreshToken = null;
							long oauthExpiresIn = 0;
							Bundle infor = null;
							try {
								infor = NetworkUtilities.authenticate(account.name, pickerAccessToken, authTokenType, appId, appSignate, pickerAppId, pickerAppSignate);
								oauthAccessToken = infor.getString(OAUTH2_ACCESS_TOKEN);
								oauthRefreshToken = infor.getString(OAUTH2_REFRESH_TOKEN);
								oauthExpiresIn = infor.getLong(OAUTH2_EXPIRES_IN);
							} catch (Exception e) {
								String errMsg = String.format("%s|%s", e.getClass(), e.getMessage());
								infor = new Bundle();
								infor.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_NETWORK_ERROR);
								infor.putString(AccountManager.KEY_ERROR_MESSAGE, errMsg);
							}

							if (null != oauthAccessToken && oauthExpiresIn > 0) {
								AuthSQLiteOpenHelper helper = AuthSQLiteOpenHelper.getInstance(getApplicationContext());
								helper.pushOAuthTokens(account.name, authTokenType, callerUid, oauthExpiresIn, oauthAccessToken, oauthRefreshToken);
							}

							extras.putAll(infor);

							onResult(response, extras);
						}
					};
					bgThread.start();
					return extras;
				}

				AuthSQLiteOpenHelper helper = AuthSQLiteOpenHelper.getInstance(OAuthService.this);
				final Bundle authToken = helper.getAuthTokens(account.name, authTokenType, callerUid);
				if (authToken != null) {
					String accessToken = authToken.getString(OAUTH2_ACCESS_TOKEN);
					// A token marked invalid by invalidateToken yields a sign-in activity intent
					// under KEY_INTENT. The wrapped response lets that activity deliver the result
					// later.
					if (accessToken.equals(INVALID_TOKEN)) {
						Intent intent = new Intent(OAuthService.this, DownjoySigninActivity.class);

						intent.putExtra(PARAM_CALLER_UID, callerUid);
						intent.putExtra(PARAM_APP_ID, appId);
						intent.putExtra(PARAM_REQ_SIGNATE, appSignate);
						intent.putExtra(PARAM_AUTHTOKEN_SCOPE, DEF_OAUTH_SCOPE);
						if (account != null) {
							intent.putExtra(PARAM_USERNAME, account.name);
							intent.putExtra(PARAM_CONFIRM_CREDENTIALS, true);
						}

						intent.putExtra(AccountManager.KEY_ACCOUNT_MANAGER_RESPONSE, new AccountManagerResponse(response));
						intent.putExtra(KEY_REQUEST_CODE, opts.getInt(KEY_REQUEST_CODE));

						extras.putParcelable(AccountManager.KEY_INTENT, intent);
					} else {

						// PICKER_EXPIRES_IN has the same key as COL_AUTH_TOKEN_EXPIRES_IN, so both
						// stored-only fields are removed before the bundle is merged.
						authToken.remove(COL_CREATED_TS);
						authToken.remove(PICKER_EXPIRES_IN);
						
						extras.putAll(authToken);
						extras.putString(AccountManager.KEY_AUTHTOKEN, authToken.getString(OAUTH2_ACCESS_TOKEN));
					}
				} else {
					// Passing the grant or signature check while no tokens are stored is still
					// reported as not granted.
					extras.putInt(AccountManager.KEY_ERROR_CODE, ERROR_CODE_NOT_GRANT);
					extras.putString(AccountManager.KEY_ERROR_MESSAGE, String.format(ERROR_MSG_REFRESH_NOT_GRANTED_MSG_FORMAT, pkgName, callerUid));
				}

				onResult(response, extras);
				return extras;
			}

			// The grant activity receives everything needed to repeat this request once the user
			// approves: account, scope, app id, signature and options.
			if (!isSilently) {
				Intent intent = new Intent(OAuthService.this, DownjoyGrantActivity.class);
				intent.putExtra(PARAM_CALLER_UID, callerUid);

				intent.putExtra(PARAM_KEY_ACCOUNT, account);
				intent.putExtra(PARAM_AUTHTOKEN_SCOPE, authTokenType);
				intent.putExtra(PARAM_APP_ID, appId);
				intent.putExtra(PARAM_REQ_SIGNATE, appSignate);
				intent.putExtra(PARAM_OPTIONS, opts);

				intent.putExtra(AccountManager.KEY_ACCOUNT_MANAGER_RESPONSE, new AccountManagerResponse(response));

				extras.putParcelable(AccountManager.KEY_INTENT, intent);
				try {
					response.onResult(extras);
				} catch (RemoteException e) {
				}
			} else {
				extras.putInt(AccountManager.KEY_ERROR_CODE, ERROR_CODE_NOT_GRANT);
				extras.putString(AccountManager.KEY_ERROR_MESSAGE, String.format(ERROR_MSG_REFRESH_NOT_GRANTED_MSG_FORMAT, pkgName, callerUid));
				onResult(response, extras);
			}
		} finally {
			Binder.restoreCallingIdentity(identityToken);
		}
		return extras;
	}


	/**
	 * Overwrites both stored tokens for this account, scope and caller with INVALID_TOKEN and a
	 * zero lifetime, which sends the next getAuthToken to sign-in.
	 */
	private void internalInvalidateToken(String authTokenType, Account account) {
		AuthSQLiteOpenHelper helper = AuthSQLiteOpenHelper.getInstance(OAuthService.this);
		String name = account.name;
		int callerUid = Binder.getCallingUid();

		helper.pushOAuthTokens(name, authTokenType, callerUid, 0, INVALID_TOKEN, INVALID_TOKEN);
	}

	/**
	 * Returns true for any non-empty stored access token; INVALID_TOKEN is non-empty, so an
	 * invalidated token also counts.
	 */
	private boolean internalCheckToken(String authTokenType, Account account) {
		AuthSQLiteOpenHelper helper = AuthSQLiteOpenHelper.getInstance(OAuthService.this);
		int callerUid = Binder.getCallingUid();
		String access_token = helper.getAuthTokens(account.name, authTokenType, callerUid).getString(OAUTH2_ACCESS_TOKEN);

		return (!TextUtils.isEmpty(access_token));
	}

	/**
	 * Looks up the grant by account name, scope and caller uid, so a grant given to one uid or
	 * scope never covers another.
	 */
	private boolean hasGrantedPermission(Account account, String authTokenType, int callerUid) {
		AuthSQLiteOpenHelper helper = AuthSQLiteOpenHelper.getInstance(OAuthService.this);
		return helper.hasExplicitlyGrantedPermission(account.name, authTokenType, callerUid);
	}
}
