/*
 * Sign-in screen for the account framework. It reads the caller uid, scope, app id, app signature,
 * options and authenticator response from the launching intent, collects a username and password,
 * and runs UserLoginTask in the background. The task's Bundle reaches onAuthenticationResult on
 * the main thread. That method either shows an error, or calls finishLogin, which creates or
 * updates the "cn.d.oauth" system account, stores per-app tokens off the main thread and returns
 * the account name and tokens. mAuthTask is non-null while a login runs, and both the button
 * handler and the Enter key check it so no second login starts. finish() hands mResultExtras to
 * the stored authenticator response, or reports a cancel when no result was set.
 */
package cn.d.oauth.picker.ui;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.d.oauth.picker.R;
import cn.d.oauth.picker.core.EncryptUtils;
import cn.d.oauth.picker.db.AuthSQLiteOpenHelper;
import cn.d.oauth.picker.net.ErrMsgUtil;
import cn.d.oauth.picker.net.NetworkUtilities;

public class DownjoySigninActivity extends AccountAuthenticatorActivity {

	private static final String TAG = DownjoySigninActivity.class.getSimpleName();
	
	/**
	 * Request code for the sign-up screen; onActivityResult ignores results for any other code.
	 */
	private static final int REQ_CODE_TO_SIGNUP = 1001;
	
	private String mUsername;
	private String mPassword;
	private EditText mUsernameEdit;
	private EditText mPasswordEdit;

	private String mAuthType;
	private Bundle mOptions;	
	private int mCallerUid;
	/**
	 * Non-null only between starting a login and its result or cancel callback; this is the guard
	 * against duplicate logins.
	 */
	private UserLoginTask mAuthTask = null;
	private ProgressDialog mProgressDialog;
	
	private TextView mMessage;	
	private TextView mRegisterBtn;
	private AccountManager mAccountManager;
	private InputMethodManager mInputMethodManager;
	/**
	 * Response handed over by AccountManager; finish() answers it at most once and then drops it.
	 */
	AccountAuthenticatorResponse mResponse;
    /**
     * Bundle that finish() delivers as the authenticator result; null means the request is
     * reported as canceled.
     */
    Bundle mResultExtras = null;
    
    private int mAppId;
	private String mAppSignate;
	private boolean mConfirmCredentials;
	
	@Override
	protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        this.mAccountManager = AccountManager.get(this);

        final Intent intent = getIntent();
        // Falls back to -1 when the launcher supplied no caller uid.
        this.mCallerUid = intent.getIntExtra("cn.d.oauth.CALLER_UID", -1);
        this.mAuthType = intent.getStringExtra("scope");
        this.mUsername = intent.getStringExtra("username");
        this.mOptions = intent.getBundleExtra("cn.d.oauth.OPTIONS");
        this.mConfirmCredentials = intent.getBooleanExtra("cn.d.oauth.CONFIRM_CREDENTIALS", false);
        
        this.mAppId = intent.getIntExtra("auth_appid", -1);
        this.mAppSignate = intent.getStringExtra("auth_sig"); 
        this.mResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        
        // An absent or empty scope becomes "oauth2:default", so login and token storage always get
        // a non-empty scope.
        if (TextUtils.isEmpty(this.mAuthType)) {
        	this.mAuthType = "oauth2:default";
        }
        setContentView(R.layout.sign_in);
        this.mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        
        this.mMessage = findViewById(R.id.message);
        LinearLayout usernameLY = findViewById(R.id.username_edit_layout);
        LinearLayout passwordLY = findViewById(R.id.password_edit_layout);
        // Both fields use the same child ids inside different containers, so each lookup goes
        // through its own layout to get the right view.
        this.mUsernameEdit = usernameLY.findViewById(R.id.input_view_edit);
        this.mPasswordEdit = passwordLY.findViewById(R.id.input_view_edit);
        // Lets Enter on the password field start a login just like handleLogin.
        this.mPasswordEdit.setOnKeyListener(mOnKeyListener);
        ImageView pwdIconImageView = passwordLY.findViewById(R.id.input_view_icon);
        
        this.mUsernameEdit.setHint(getString(R.string.sign_in_username));
        this.mPasswordEdit.setHint(getString(R.string.sign_in_password));
        this.mPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | 
        		InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pwdIconImageView.setImageResource(R.drawable.password);
        if (!TextUtils.isEmpty(mUsername)) {
        	mUsernameEdit.setText(mUsername);
        }
        mMessage.setVisibility(View.VISIBLE);
        
        mRegisterBtn = findViewById(R.id.register_button);
        mRegisterBtn.setOnClickListener(mOnClickListener);
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// A canceled or failed sign-up leaves this screen open so the user can still sign in here.
		if (requestCode == REQ_CODE_TO_SIGNUP) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, data);
		        // Stored so that finish() forwards the sign-up screen's extras to the
		        // authenticator response instead of reporting a cancel.
		        mResultExtras = data.getExtras();
		        setAccountAuthenticatorResult(mResultExtras);

		        finish();
			}
		}
    }

	@Override
	protected void onResume() {
		super.onResume();
		
		// Every resume rereads the launch extras and overwrites the fields set in onCreate,
		// including the username; handleLogin later takes the username from the text field anyway.
		final Intent intent = getIntent();
        this.mCallerUid = intent.getIntExtra("cn.d.oauth.CALLER_UID", -1);
        this.mUsername = intent.getStringExtra("username");
        this.mOptions = intent.getBundleExtra("cn.d.oauth.OPTIONS");
        
        this.mAppId = intent.getIntExtra("auth_appid", -1);
        this.mAppSignate = intent.getStringExtra("auth_sig");   
        this.mAuthType = intent.getStringExtra("scope");
        if (TextUtils.isEmpty(this.mAuthType)) {
        	this.mAuthType = "oauth2:default";
        }
        this.mResponse = intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
	}

	@Override
    public void finish() {
        if (mResponse != null) {
            // send the result bundle back if set, otherwise send an error.
            if (mResultExtras != null) {
                mResponse.onResult(mResultExtras);
            } else {
                mResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            // Cleared so that a second call to finish() does not answer the response twice.
            mResponse = null;
        }
        super.finish();
    }

	/**
	 * Every dialog id gets the same progress dialog; only id 0 is requested, by showProgress.
	 */
	@Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getText(R.string.progress_dialog_loginning));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);

        // Backing out of the dialog cancels the running task, whose onCancelled then clears
        // mAuthTask through onAuthenticationCancel.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    Log.i(TAG, "user cancelling authentication");
                    if (mAuthTask != null) {
                        mAuthTask.cancel(true);
                    }
                }
            });
        
        this.mProgressDialog = dialog;

        return dialog;
    }
	
	private void finishLogin(Bundle result) {
		// Error bundles carry "errorCode"; ErrMsgUtil turns the code and raw message into display
		// text, with a generic message as fallback, and the screen stays open for another try.
		if (result.containsKey("errorCode")) {
        	String errMessage = result.getString("errorMessage");
        	errMessage = ErrMsgUtil.getErrMsg(getBaseContext(), result.getInt("errorCode"), errMessage);
    		Toast.makeText(getBaseContext(), errMessage == null ? getString(R.string.msg_generic_err) : errMessage, Toast.LENGTH_SHORT).show();
        	return;
        } 
		final Account account = new Account(mUsername, "cn.d.oauth");
		long mid = result.getLong("mid");
		final Account[] accounts = this.mAccountManager.getAccountsByType("cn.d.oauth");
		// Decides between adding a new account here on the main thread and updating the existing
		// one on the worker thread below.
		final boolean exists = exists(this.mUsername, accounts);
		// If encryption throws, the account is stored with an empty password string.
		if (!exists) {
        	final Bundle userData = new Bundle();
        	String encryptedPwd = "";
        	try {
        		encryptedPwd = EncryptUtils.encrypt(getString(R.string.picker_app_req_signate), this.mPassword);
        	} catch (Exception e) {
				// ignore 
			}
        	userData.putString("mid", String.valueOf(mid));
        	userData.putString("access_token", result.getString("access_token"));
        	userData.putString("refresh_token", result.getString("refresh_token"));
        	userData.putString("created_ts", String.valueOf(System.currentTimeMillis()));
        	userData.putString("expires_in", String.valueOf(result.getLong("expires_in")));
        	
        	this.mAccountManager.addAccountExplicitly(account, encryptedPwd, userData);
        	// Contacts sync is switched off for the new account.
        	ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, false);
        }
		
		final String access_token = result.getString("auth_access_token");
		final long auth_expires_in = result.getLong("auth_expires_in");
		// The worker thread starts only if there is work: an existing account to update or a
		// per-app token with a positive lifetime. For example, a new account whose result has
		// auth_expires_in 0 starts no thread.
		if (exists || (access_token != null && auth_expires_in > 0)) {
			new Thread() {
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					
					if (exists) {
						String encryptedPwd = "";
			        	try {
			        		encryptedPwd = EncryptUtils.encrypt(getString(R.string.picker_app_req_signate), mPassword);
			        	} catch (Exception e) {
							// ignore 
						}
			        	mAccountManager.setPassword(account, encryptedPwd);
						mAccountManager.setUserData(account, "mid", String.valueOf(mid));
						mAccountManager.setUserData(account, "access_token", result.getString("access_token"));
						mAccountManager.setUserData(account, "refresh_token", result.getString("refresh_token"));
						mAccountManager.setUserData(account, "created_ts", String.valueOf(System.currentTimeMillis()));
						mAccountManager.setUserData(account, "expires_in", String.valueOf(result.getLong("expires_in")));
					}
					
					// Per-app tokens are saved under the username, scope and caller uid, so the
					// same user can hold separate tokens per calling app and scope.
					if (access_token != null && auth_expires_in > 0) {
						String auth_refresh_token = result.getString("auth_refresh_token");
						AuthSQLiteOpenHelper dbHelper = AuthSQLiteOpenHelper.getInstance(getApplicationContext());
						dbHelper.pushOAuthTokens(mUsername, mAuthType, mCallerUid, 
								auth_expires_in, access_token, auth_refresh_token);
					}
				}
			}.start();
		}
		
        final Intent intent = new Intent();
        
        result.remove(AccountManager.KEY_PASSWORD);
        result.remove(AccountManager.KEY_CALLER_UID);
        result.remove(AccountManager.KEY_CALLER_PID);
        result.remove(AccountManager.KEY_ANDROID_PACKAGE_NAME);
        
        if (this.mOptions != null) {
        	intent.putExtra("cn.d.oauth.OPTIONS", this.mOptions);
        }
        // The reply names the signed-in account and carries the per-app tokens; auth_mid and
        // auth_expires_in read as 0 when the result lacks them.
        intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, true);
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, mUsername);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "cn.d.oauth");
        
        intent.putExtra("auth_mid", mid);
        intent.putExtra("auth_expires_in", result.getLong("auth_expires_in"));
        intent.putExtra("auth_refresh_token", result.getString("auth_refresh_token"));
        intent.putExtra("auth_access_token", access_token);
        
        // The same extras become both the authenticator result and the activity result, and
        // finish() then sends them to mResponse.
        mResultExtras = intent.getExtras();
        setAccountAuthenticatorResult(mResultExtras);
        setResult(RESULT_OK, intent);
        finish();
	}
	
	@Override
	protected void onDestroy() {
		// a sign-in still running belongs to this screen alone: stop it with it
		if (mAuthTask != null) {
			mAuthTask.cancel(true);
		}
        super.onDestroy();
    }
	
	/**
	 * Linear scan for an exact, case-sensitive name match; a null or empty array yields false
	 * without scanning.
	 */
	private boolean exists(String username, Account[] dbAccounts) {
		boolean flag = false;

		if ((dbAccounts == null) || (dbAccounts.length == 0)) {
			return flag;
		}

		for (Account dbAccount : dbAccounts) {
			if (dbAccount.name.equals(username)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	public void onAuthenticationResult(Bundle result) {
        // Only a null or empty bundle counts as failure. Error bundles built in doInBackground are
        // non-empty, so they go to finishLogin, which shows them as a toast.
        boolean success = result != null && result.size() > 0;
        if (success) {
        	Log.i(TAG, "onAuthenticationResult(" + result.keySet() +")");
        }
        
        // Cleared before anything else so the user can start a new attempt right after this one
        // ends.
        this.mAuthTask = null;
        hideProgress();// hide progress dialog

        if (success) {
        	finishLogin(result);
        } else {
            Log.e(TAG, "onAuthenticationResult: failed to authenticate");
            mMessage.setText(getText(R.string.loginfail_cause_incorrect_user_pwd));
            mMessage.setVisibility(View.VISIBLE);
        }
    }
	
	/**
	 * Called from UserLoginTask.onCancelled, and only while the activity is not destroyed, so the
	 * dialog it dismisses still exists.
	 */
	public void onAuthenticationCancel() {
        Log.i(TAG, "onAuthenticationCancel()");

        this.mAuthTask = null;
        hideProgress();// hide progress dialog
    }
	
	/**
	 * The username is checked first, so with both fields empty the username prompt wins; returns
	 * null when both are filled.
	 */
	private CharSequence getMessage() {
		CharSequence msg = null;
		if (TextUtils.isEmpty(mUsername)) {
			msg = getText(R.string.input_valid_username);
		} else if (TextUtils.isEmpty(mPassword)) {
			msg = getText(R.string.input_valid_pwd);
		}
		return msg;
	}

	/**
	 * Order matters: validate the fields, skip if a login is running, check the network, then hide
	 * the keyboard and show progress before starting the task.
	 */
	public void handleLogin(View view) {
		this.mPassword = mPasswordEdit.getText().toString();
		this.mUsername = mUsernameEdit.getText().toString();
		if (TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(mPassword)) {
			mMessage.setText(getMessage());
			mMessage.setVisibility(View.VISIBLE);
		} else if (mAuthTask == null) {// to avoid duplicate job
			if (!NetworkUtilities.isNetworkAvailable(getApplicationContext())) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.no_network), Toast.LENGTH_SHORT)
						.show();
			} else {
				mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				this.showProgress();
				this.mAuthTask = new UserLoginTask();
				this.mAuthTask.execute();
			}
		}
	}
	
	View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {
		// onKey is called twice if the user press the hard key
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean ret = false;
			// Filtering on ACTION_DOWN handles only one of the two key events. The event is
			// consumed when a login starts or a prompt is shown; it passes on when a login is
			// already running or there is no network.
			if ((keyCode == KeyEvent.KEYCODE_ENTER)
					&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
				// The fields are read again because the text may have changed since the last
				// attempt.
				mPassword = mPasswordEdit.getText().toString();// check again
				mUsername = mUsernameEdit.getText().toString();
				if (TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(mPassword)) {
					mMessage.setText(getMessage());
					mMessage.setVisibility(View.VISIBLE);
				} else if (mAuthTask != null) {// to avoid duplicate job
					return ret;
				} else if (!NetworkUtilities.isNetworkAvailable(getApplicationContext())) {
					Toast.makeText(getApplicationContext(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
					return ret;
				} else {
					mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					showProgress();
					mAuthTask = new UserLoginTask();
					mAuthTask.execute();
				}
				ret = true;
			}
			return ret;
		}
	};

	/**
	 * Opens the sign-up screen with the same caller uid, app id, signature, scope, options and
	 * authenticator response, so it can complete the same request itself.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(DownjoySigninActivity.this, DownjoySignupActivity.class);
			intent.putExtra("cn.d.oauth.CALLER_UID", DownjoySigninActivity.this.mCallerUid);
			
			intent.putExtra("auth_appid", DownjoySigninActivity.this.mAppId);
			intent.putExtra("auth_sig", DownjoySigninActivity.this.mAppSignate);
			intent.putExtra("scope", DownjoySigninActivity.this.mAuthType);
			
			intent.putExtra("cn.d.oauth.OPTIONS", mOptions);
			if (mResponse != null) {
				intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, mResponse);
			}
			
			startActivityForResult(intent, REQ_CODE_TO_SIGNUP);
		}
	};
	
	private void showProgress() {
		showDialog(0);
	}

	private void hideProgress() {
		// Dismisses through the managed-dialog API and also through the stored reference, then
		// forgets that reference.
		dismissDialog(0);
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	/**
	 * Runs the login on a worker thread using mUsername, mPassword and the app fields as they were
	 * set just before execute().
	 */
	class UserLoginTask extends AsyncTask<Void, Void, Bundle> {
		
		@Override
		protected Bundle doInBackground(Void... params) {
			Bundle result;
			try {
				// The picker app id is parsed from a string resource with Integer.valueOf; a
				// non-numeric value throws and ends up in the error bundle below.
				result = NetworkUtilities.login(mUsername, mPassword, mAuthType, mAppId, 
						mAppSignate, Integer.valueOf(getString(R.string.picker_app_id)), getString(R.string.picker_app_req_signate));
			} catch (Exception ex) {
				// On any error, return a bundle carrying the error code and message
				result = new Bundle();
				result.putInt("errorCode", AccountManager.ERROR_CODE_NETWORK_ERROR);
				// The message has the form "class|message", for example "class
				// java.io.IOException|timeout", and the error code is always the network-error
				// code whatever the exception.
				result.putString("errorMessage", String.format("%s|%s", ex.getClass(), ex.getMessage()));
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Bundle result) {
			// Runs on the main thread, so the result can touch the views and dialog directly.
			onAuthenticationResult(result);
		}

		@Override
		protected void onCancelled() {
			// once the screen is destroyed its dialogs are gone
			if (!isDestroyed()) {
				onAuthenticationCancel();
			}
		}
	}
}
