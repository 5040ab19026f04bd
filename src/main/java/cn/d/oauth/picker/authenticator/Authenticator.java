/*
 * Implements the Android account authenticator for this account type, so the system AccountManager
 * can hand off add, confirm and token requests to it. Adding an account, and confirming one
 * without a password, both return an intent for the sign-in screen, with the caller's response
 * attached so that screen can answer later. Token requests first check a local SQLite store for an
 * explicit grant recorded for the account, token type and calling uid. Granted callers get their
 * stored tokens directly, and others get an intent for the grant screen.
 */
package cn.d.oauth.picker.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.d.oauth.picker.Constants;
import cn.d.oauth.picker.R;
import cn.d.oauth.picker.core.EncryptUtils;
import cn.d.oauth.picker.db.AuthSQLiteOpenHelper;
import cn.d.oauth.picker.ui.DownjoyGrantActivity;
import cn.d.oauth.picker.ui.DownjoySigninActivity;

/**
 * 与帐号管理相关的Authenticator
 */
public class Authenticator extends AbstractAccountAuthenticator {
    /**
     * Used by confirmCredentials to read the stored password and by getAuthToken to read the
     * account's "mid" user data.
     */
    private AccountManager mAccountManager;
	private static final String TAG = Authenticator.class.getSimpleName();
	private Context mContext;

	public Authenticator(Context context) {
		super(context);
		mContext = context;
		mAccountManager = AccountManager.get(mContext);
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response,
			String accountType, String authTokenType, String[] requiredFeatures, Bundle options)
			throws NetworkErrorException {
		Log.v(TAG, "addAccount()");
		
		// No account is created here: returning KEY_INTENT makes AccountManager start the sign-in
		// activity, which must then report back through the attached response.
		final Intent intent = new Intent(mContext,
				DownjoySigninActivity.class);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
				response);
		
    	// The requested token type travels as "scope". Features are flattened into one
    	// comma-joined string, so {"a","b"} arrives as "a,b"; a null or empty array, or null or
    	// empty options, adds no extra.
    	intent.putExtra("scope", authTokenType);
		if (requiredFeatures != null && requiredFeatures.length > 0) {
			intent.putExtra("cn.d.oauth.FEATURES", TextUtils.join(",", requiredFeatures));
		}
		if (options != null && options.size() > 0) {
			intent.putExtra("cn.d.oauth.OPTIONS", options);
		}
		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * If a password is supplied in the options, a Bundle with
	 * {@code KEY_BOOLEAN_RESULT} set to whether it matches the account's stored
	 * password is returned. Otherwise a
	 * Bundle containing {@code KEY_INTENT} is returned, whose
	 * {@link android.content.Intent} prompts the user to sign in again.
	 */
	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
			Account account, Bundle options) throws NetworkErrorException {
		Bundle bundle;
		if (options != null && options.containsKey(AccountManager.KEY_PASSWORD)) {
			boolean verified = false;
			try {
				// The stored password is decrypted with a key taken from a string resource and
				// compared with the supplied plain value; a missing supplied value or any
				// decryption error leaves verified false.
				verified = options.getString(AccountManager.KEY_PASSWORD).equals(EncryptUtils.decrypt(
						mContext.getString(R.string.picker_app_req_signate), mAccountManager.getPassword(account)));
			} catch (Exception e) {
				// no password given or none stored that can be read: nothing is confirmed
			}
			bundle = new Bundle();
			bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, verified);
		} else {
			// With no password to check, the user re-enters credentials on the sign-in screen,
			// flagged as a confirmation for this account's name.
			final Intent intent = new Intent(mContext, DownjoySigninActivity.class);
			intent.putExtra("username", account.name);
			intent.putExtra("cn.d.oauth.CONFIRM_CREDENTIALS",true);
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,response);
			bundle = new Bundle();
			bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		}
		
		return bundle;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response,
			String accountType) {
		Log.v(TAG, "editProperties()");
		throw new UnsupportedOperationException();
	}

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response,
            Account account, String authTokenType, Bundle options)
            throws NetworkErrorException {
		Bundle bundle = new Bundle();
		Log.i("xxx", "getAuthToken");
        // options is read with no null check, so it must be present. AccountManager supplies the
        // caller uid, while absent custom keys read as 0 or null and are passed on like that.
        int callerUid = options.getInt(AccountManager.KEY_CALLER_UID);
        int appId = options.getInt("auth_appid");
        String authCode = options.getString("access_token");
        String appSignate = options.getString("auth_sig");
        // The grant decision is keyed on account name, token type and calling uid, so the same app
        // under another uid needs its own grant.
        boolean hasGrant = hasGrantedPermission(account, authTokenType, callerUid);
        if (hasGrant) {
        	AuthSQLiteOpenHelper dbHelper = AuthSQLiteOpenHelper.getInstance(mContext);
            Bundle authTokens = dbHelper.getAuthTokens(account.name, authTokenType, callerUid);
            if (authTokens != null) {
            	// These bookkeeping fields are stripped so the caller receives only the stored
            	// token values.
            	authTokens.remove("expires_in");
            	authTokens.remove("created_ts");
            	bundle.putAll(authTokens);   
            	String mid = mAccountManager.getUserData(account, "mid");
            	// Only an all-digit mid is exported, for example "12345" becomes auth_mid 12345,
            	// while "12a" or an empty value adds nothing.
            	if(!TextUtils.isEmpty(mid) && TextUtils.isDigitsOnly(mid)){
            		bundle.putLong("auth_mid", Long.valueOf(mid));
            	}
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setComponent(new ComponentName(
						"cn.d.oauth",
						"cn.d.oauth.activity.MainActivity"));
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.putExtra(AccountManager.KEY_ACCOUNT_NAME,
						account.name);
				intent.putExtra("scope", authTokenType);
				intent.putExtra("access_token", authCode);
				intent.putExtra("auth_appid", appId);
				intent.putExtra("auth_sig", appSignate);
				intent.putExtra(
						AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
						response);

            	bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, "cn.d.oauth");
            } else {
            	// A grant is recorded but no tokens are stored, so the caller gets an error naming
            	// its package and uid instead of a prompt.
            	bundle.putInt(AccountManager.KEY_ERROR_CODE, Constants.ERROR_CODE_NOT_GRANT);
            	bundle.putString(AccountManager.KEY_ERROR_MESSAGE, String.format(Constants.ERROR_MSG_REFRESH_NOT_GRANTED_MSG_FORMAT,
            			options.getString(AccountManager.KEY_ANDROID_PACKAGE_NAME), callerUid));
            }
        } else {
			// Without a grant, the caller's token extras are forwarded unchanged to the grant
			// screen, along with the account and caller uid that the grant applies to.
			final Intent intent = new Intent(mContext,
					DownjoyGrantActivity.class);
			intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
			intent.putExtra("cn.d.oauth.KEY_ACCOUNT", account);
			intent.putExtra("cn.d.oauth.CALLER_UID", callerUid);
			intent.putExtra("scope", authTokenType);
			intent.putExtra("access_token", authCode);
			intent.putExtra("auth_appid", appId);
			intent.putExtra("auth_sig", appSignate);
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
					response);
			bundle.putParcelable(AccountManager.KEY_INTENT, intent);
			bundle.putString(AccountManager.KEY_AUTH_TOKEN_LABEL,
					getAuthTokenLabel(authTokenType));
			Log.i("xxx", " intent:" + intent.getExtras().keySet().toString());
			
        }
        Log.i("xxx", "getAuthToken:" + bundle.keySet().toString());

        return bundle;
    }
	
    /**
     * Only grants stored in this app's database count; AccountManager's own per-uid grant records
     * are not consulted here.
     */
    private boolean hasGrantedPermission(Account account, String authTokenType, int callerUid) {
        AuthSQLiteOpenHelper dbHelper = AuthSQLiteOpenHelper.getInstance(mContext);
        return  dbHelper.hasExplicitlyGrantedPermission(account.name, authTokenType, callerUid);
    }
    
	@Override
	public String getAuthTokenLabel(String authTokenType) {
    	// Every token type gets the same label, the app name, which also labels the grant prompt.
    	return mContext.getString(R.string.app_name);
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
			Account account, String[] features) throws NetworkErrorException {
		Log.v(TAG, "hasFeatures()");
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options)
			throws NetworkErrorException {
		Log.v(TAG, "updateCredentials()");
		return null;
	}
}
