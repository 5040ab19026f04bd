/*
 * Runs the account sign-up screen for the "cn.d.oauth" account type. Submitting the form, by Enter
 * on the repeat-password field or through handleLogin, validates the input and starts a
 * RegisterTask; its result bundle comes back to onRegisterResult on the UI thread. On success,
 * finishRegister adds or updates the account in AccountManager and stores caller tokens in the
 * local database on a background thread. It then passes a result intent to the caller and to the
 * authenticator response in finish(). The caller parameters read in onResume are forwarded to the
 * sign-in screen, whose successful result is relayed back the same way.
 */
package cn.d.oauth.picker.ui;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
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

/**
 * 注册并登录账户的页面
 */
public class DownjoySignupActivity extends AccountAuthenticatorActivity {
    private static final String TAG = DownjoySignupActivity.class.getSimpleName();
	/**
	 * Request code for the sign-in screen; onActivityResult acts only on results carrying this
	 * code.
	 */
	private static final int REQ_CODE_TO_SIGNIN = 1000;

    private AccountManager mAccountManager;
    /**
     * Non-null while a registration request is running; the Enter-key path skips submitting while
     * it is set, and onRegisterResult clears it.
     */
    private RegisterTask mAuthTask = null;
    AccountAuthenticatorResponse mResponse;
    /**
     * Stays null until a successful result is known; finish() uses it to choose between reporting
     * a result and reporting a cancel to mResponse.
     */
    Bundle mResultExtras = null;
    private boolean mRequestNewAccount;

    private String mUsername;
    private String mPassword;
    private String mRePassword;
	private String mMobileNumber;
    private ProgressDialog mProgressDialog;

    private EditText mUsernameEdit;
    private EditText mPasswordEdit;
    private EditText mRePasswordEdit;

    private TextView mLoginTv;
    private TextView mMessage;
    private Bundle mOptions;
    private String mAuthType;
    /**
     * Holds -1 when the launching intent carries no caller uid extra.
     */
    private int mCallerUid;
    private InputMethodManager mInputMethodManager;
	private int mAppId;
	private String mAppSignate;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mAccountManager = AccountManager.get(this);
        setContentView(R.layout.sign_up);
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        mMessage = findViewById(R.id.sign_up_message);

        LinearLayout usernameLayout = findViewById(R.id.sign_up_username_edit_layout);
        LinearLayout passwordLayout = findViewById(R.id.sign_up_password_edit_layout);
        LinearLayout repasswordLayout = findViewById(R.id.sign_up_repassword_edit_layout);
		
        // The three rows reuse one input layout with identical child ids, so each edit field and
        // icon is looked up inside its own row container rather than through the activity.
        mUsernameEdit = usernameLayout.findViewById(R.id.input_view_edit);
        mPasswordEdit = passwordLayout.findViewById(R.id.input_view_edit);
        mRePasswordEdit = repasswordLayout.findViewById(R.id.input_view_edit);

        ImageView pwdIconImageView = passwordLayout.findViewById(R.id.input_view_icon);
        ImageView rePwdIconImageView = repasswordLayout.findViewById(R.id.input_view_icon);
        pwdIconImageView.setImageResource(R.drawable.password);
        rePwdIconImageView.setImageResource(R.drawable.password);

        mUsernameEdit.setHint(getString(R.string.sign_up_username));
        mPasswordEdit.setHint(getString(R.string.sign_up_password));
        mRePasswordEdit.setHint(getString(R.string.sign_up_repassword));

        mPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mRePasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Enter on the repeat-password field submits the form through mOnKeyListener.
        mRePasswordEdit.setOnKeyListener(mOnKeyListener);
        // Prefills the username when the caller supplied one; onResume reads the same extra again
        // into mUsername.
        mUsername = getIntent().getStringExtra("username");
		if (!TextUtils.isEmpty(mUsername)) {
			mUsernameEdit.setText(mUsername);
		}
        mLoginTv = findViewById(R.id.sign_up_login_button);
        mLoginTv.setOnClickListener(mOnClickListener);
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, including a cancelled sign-in, leaves this screen open so the user can
        // still register.
        if (requestCode == REQ_CODE_TO_SIGNIN) {
            if (resultCode == RESULT_OK) {
				// The sign-in screen's extras become this screen's result, so finish() reports
				// them to the authenticator response instead of a cancel.
				mResultExtras = data.getExtras();
		        setAccountAuthenticatorResult(mResultExtras);
                setResult(RESULT_OK, data);
		        finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // Caller parameters are re-read from the launching intent on every resume; absent ints
        // default to -1, while absent strings and bundles stay null.
        mCallerUid = intent.getIntExtra("cn.d.oauth.CALLER_UID", -1);
        mUsername = intent.getStringExtra("username");
        mOptions = intent.getBundleExtra("cn.d.oauth.OPTIONS");
        mAppId = intent.getIntExtra("auth_appid", -1);
        mAppSignate = intent.getStringExtra("auth_sig");
        mAuthType = intent.getStringExtra("scope");
        mResponse = intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
    }

    @Override
    protected void onDestroy() {
        // a sign-up still running belongs to this screen alone: stop it with it
        if (mAuthTask != null) {
            mAuthTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Reports to the authenticator response before closing: the stored result extras if a sign-up
     * or sign-in succeeded, otherwise ERROR_CODE_CANCELED. The response is then cleared so a
     * repeated finish() sends nothing more.
     */
    public void finish() {
        if (mResponse != null) {
            if (mResultExtras != null) {
                mResponse.onResult(mResultExtras);
            } else {
                mResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            mResponse = null;
        }
        super.finish();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Builds the same registering dialog whatever the id; showProgress always asks for id 0.
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getText(R.string.progress_dialog_registering));
        dialog.setIndeterminate(true);
        // Being cancelable lets Back dismiss the dialog, which cancels the task;
        // RegisterTask.onCancelled then reports a canceled error bundle.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Log.i(TAG, "user cancelling authentication");
                if (mAuthTask != null) {
                    mAuthTask.cancel(true);
                }
            }
        });
        mProgressDialog = dialog;
        return dialog;
    }

    private void finishRegister(Bundle bundle) {
        // Error bundles from the task arrive here too. The code is mapped to a display message,
        // with a generic fallback when the mapping yields null, and the screen stays open for
        // another attempt.
        if (bundle.containsKey("errorCode")) {
		   	String uiMsg = bundle.getString("errorMessage");
			uiMsg = ErrMsgUtil.getErrMsg(getBaseContext(), bundle.getInt("errorCode"), uiMsg);
		   	Log.d(TAG, uiMsg);
           	Toast.makeText(getBaseContext(), (uiMsg == null ? getString(R.string.msg_generic_err) : uiMsg), Toast.LENGTH_SHORT).show();
        } else {
            // The account is named exactly as typed, while exists() compares case-insensitively.
            // So "Alice" updates an existing "alice" account's data but is reported under the
            // typed name.
            final Account account = new Account(mUsername, "cn.d.oauth");
			final long mid = bundle.getLong("mid");
			Account[] matchingAccounts = mAccountManager.getAccountsByType("cn.d.oauth");
			boolean exists = exists(mUsername, matchingAccounts);
			
			if (!exists) {
				Bundle userData = new Bundle();
				String password = "";
				try {
					// The password is encrypted using the app signature string; if encryption
					// throws, the account is stored with an empty password.
					password = EncryptUtils.encrypt(getString(R.string.picker_app_req_signate), mPassword);
				} catch (Exception e) {
				}

				userData.putString("mid", String.valueOf(mid));
				userData.putString("access_token", bundle.getString("access_token"));
				userData.putString("refresh_token", bundle.getString("refresh_token"));
				// created_ts records the local storing time, so later code can compare it with
				// expires_in to judge token age.
				userData.putString("created_ts", String.valueOf(System.currentTimeMillis()));
				userData.putString("expires_in", String.valueOf(bundle.getLong("expires_in")));

				mAccountManager.addAccountExplicitly(account, password, userData);
				// Turn off automatic contacts sync for this account.
				ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, false);
			}
			
			final String accessToken = bundle.getString("auth_access_token");
			final long expiresIn = bundle.getLong("auth_expires_in");
			// The thread starts only when there is background work: updating an existing account,
			// or saving caller tokens that have a positive lifetime.
			if (exists || (accessToken != null && expiresIn > 0 )) {
				new Thread() {
					@SuppressWarnings("deprecation")
					public void run() {
						/* run thread with less priority than our main thread */
						Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
						
						// A new account already got its password and data from
						// addAccountExplicitly; only an existing one needs them overwritten here.
						if (exists) {
							String password = "";
							try {
								password = EncryptUtils.encrypt(getString(R.string.picker_app_req_signate), mPassword);
							} catch (Exception e) {
							}
							mAccountManager.setPassword(account, password);
							mAccountManager.setUserData(account, "mid", String.valueOf(mid));
							mAccountManager.setUserData(account, "access_token", bundle.getString("access_token"));
							mAccountManager.setUserData(account, "refresh_token", bundle.getString("refresh_token"));
							mAccountManager.setUserData(account, "created_ts", String.valueOf(System.currentTimeMillis()));
							mAccountManager.setUserData(account, "expires_in", String.valueOf(bundle.getLong("expires_in")));
						}
						
						// Caller-specific tokens (the auth_ keys) are stored per username, scope
						// and caller uid, but only when an access token exists and expiresIn is
						// above zero.
						if (accessToken != null && expiresIn > 0) {
							final String refreshToken = bundle.getString("auth_refresh_token");
							AuthSQLiteOpenHelper dbHelper = AuthSQLiteOpenHelper.getInstance(getApplicationContext());
							dbHelper.pushOAuthTokens(mUsername, mAuthType, mCallerUid, expiresIn, accessToken, refreshToken);
						}
					}
				}.start();
			}
			
            // Finish auth.
			Intent finishIntent = new Intent();
			// These keys are stripped from the server bundle before its remaining entries are
			// copied into the result intent.
			bundle.remove(AccountManager.KEY_PASSWORD);
			bundle.remove("callerUid");
			bundle.remove("callerPid");
			bundle.remove("androidPackageName");
			if (mOptions != null) {
			   finishIntent.putExtra("cn.d.oauth.OPTIONS", mOptions);
			}
			finishIntent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, true);
			finishIntent.putExtra(AccountManager.KEY_ACCOUNT_NAME, mUsername);
			finishIntent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "cn.d.oauth");

			finishIntent.putExtra("auth_mid", mid);
			finishIntent.putExtra("auth_expires_in", bundle.getLong("auth_expires_in"));
			finishIntent.putExtra("auth_refresh_token", bundle.getString("auth_refresh_token"));
			finishIntent.putExtra("auth_access_token", accessToken);

            // Copied after the explicit extras, so any same-named key left in the bundle overrides
            // them.
            finishIntent.putExtras(bundle);
			mResultExtras = finishIntent.getExtras();
	        setAccountAuthenticatorResult(mResultExtras);
	        setResult(RESULT_OK, finishIntent);
	        mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	        finish();
        }
    }

    /**
     * Returns true on the first case-insensitive name match; a null or empty array gives false.
     */
    private boolean exists(String username, Account[] accounts) {
        if (accounts != null && accounts.length != 0) {
            for (Account account : accounts) {
                if (account.name.equalsIgnoreCase(username)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Called when the register request has finished, either with the
     * server's response or with an error bundle.
     * @param bundle the register result.
     */
    public void onRegisterResult(Bundle bundle) {
		// Any non-empty bundle, error bundles included, counts as a result to process;
		// finishRegister tells success from failure by the errorCode key. Only an empty bundle
		// reaches the failure message below.
		boolean result = bundle != null && bundle.size() > 0;
        Log.i(TAG, "onAuthenticationResult(" + bundle.toString() + ")");
        // Hide the progress dialog
        mAuthTask = null;
        hideProgress();
        if (result) {
            finishRegister(bundle);
        } else {
            Log.e(TAG, "onAuthenticationResult: failed to authenticate");
            if (mRequestNewAccount) {
                mMessage.setText(getText(R.string.loginfail_cause_incorrect_user_pwd));
            } else {
                mMessage.setText(getText(R.string.input_valid_pwd));
            }
        }
    }

    /**
     * Reports the first failed check in this order and returns null when all pass. Example: user
     * "bob", password "abc123", repeat "abc124" passes the emptiness checks and yields the
     * not-equal message.
     */
    private CharSequence getMessage() {
        CharSequence msg = null;
        if (TextUtils.isEmpty(mUsername)) {
            msg = getText(R.string.input_valid_username);
        } else if (TextUtils.isEmpty(mPassword)) {
            msg = getText(R.string.input_valid_pwd);
        } else if (TextUtils.isEmpty(mRePassword)) {
            msg = getText(R.string.input_valid_repwd);
        } else if (!mPassword.equals(mRePassword)) {
            msg = getText(R.string.input_pwd_not_equal_repwd);
        }
        return msg;
    }

    /**
     * Opens the sign-in screen with the same caller parameters and waits for its result under
     * REQ_CODE_TO_SIGNIN.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			Intent intent = new Intent();
            intent.setComponent(new ComponentName("cn.d.oauth.picker", "cn.d.oauth.picker.ui.DownjoySigninActivity"));
            intent.putExtra("cn.d.oauth.CALLER_UID", mCallerUid);
			intent.putExtra("auth_appid", mAppId);
            intent.putExtra("auth_sig", mAppSignate);
			if (TextUtils.isEmpty(mAuthType)) {
				// The default scope is written back to mAuthType, so a later registration also
				// uses "oauth2:default".
				mAuthType = "oauth2:default";
			}
            if (mOptions != null) {
                intent.putExtra("cn.d.oauth.OPTIONS", mOptions);
            }
			if (mResponse != null) {
				intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, mResponse);
			}
			intent.putExtra("scope", mAuthType);
			// mUsername holds the intent value or the last submitted text, not necessarily what is
			// currently in the edit field.
			intent.putExtra("username", mUsername);
			intent.putExtra("cn.d.oauth.CONFIRM_CREDENTIALS", true);
			startActivityForResult(intent, REQ_CODE_TO_SIGNIN);
        }
    };

    View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean handled = false;
            // Acting only on ACTION_DOWN keeps the matching key-up from submitting a second time.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                mUsername = mUsernameEdit.getText().toString();
                mPassword = mPasswordEdit.getText().toString();
                mRePassword = mRePasswordEdit.getText().toString();
                if (!TextUtils.isEmpty(mUsername) && !TextUtils.isEmpty(mPassword) && !TextUtils.isEmpty(mRePassword) && mPassword.equals(mRePassword)) {
                    // Length is checked only after both entries match. Example: "abc12" typed
                    // twice is 5 characters and gets the too-short toast without any request.
                    if (mPassword.length() < 6) {
                        Toast.makeText(getBaseContext(), getString(R.string.msg_password_less_than_6_characters), Toast.LENGTH_SHORT).show();
                    } else if (mAuthTask == null) {
                        if (!NetworkUtilities.isNetworkAvailable(getApplicationContext())) {
                            Toast.makeText(getApplicationContext(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                            // Only the no-network case consumes the key; every other path returns
                            // false and lets the event continue to default handling.
                            handled = true;
                        } else {
                            showProgress();
                            // Start registering...
                            mAuthTask = new RegisterTask();
                            mAuthTask.execute();
                        }
                    }
                } else {
                    mMessage.setText(getMessage());
                    mMessage.setVisibility(View.VISIBLE);
                }
            }
            return handled;
        }
    };

    /**
     * Applies the same checks as the Enter key, hides the soft keyboard, then shows progress and
     * starts a registration task.
     */
    public void handleLogin(View view) {
        mUsername = mUsernameEdit.getText().toString();
        mPassword = mPasswordEdit.getText().toString();
        mRePassword = mRePasswordEdit.getText().toString();
		
        if (!TextUtils.isEmpty(mUsername) && !TextUtils.isEmpty(mPassword) && !TextUtils.isEmpty(mRePassword) && mPassword.equals(mRePassword)) {
            if (mPassword.length() < 6) {
                Toast.makeText(getBaseContext(), getString(R.string.msg_password_less_than_6_characters), Toast.LENGTH_SHORT).show();
			} else if (!NetworkUtilities.isNetworkAvailable(getApplicationContext())) {
                Toast.makeText(getApplicationContext(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            } else {
                mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                showProgress();
                // Start registering...
                mAuthTask = new RegisterTask();
                mAuthTask.execute();
            }
        } else {
            mMessage.setText(getMessage());
            mMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the progress UI for a lengthy operation.
     */
    private void showProgress() {
        // The first call creates the dialog through onCreateDialog; later calls reuse the dialog
        // the activity keeps for id 0.
        showDialog(0);
    }

    /**
     * Hides the progress UI for a lengthy operation.
     */
    private void hideProgress() {
        // dismissDialog expects that showDialog(0) ran earlier; each call here follows a task
        // started after showProgress.
        dismissDialog(0);
        if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
    }

    /**
     * Represents an asynchronous task used to register a new account.
     */
    public class RegisterTask extends AsyncTask<Void, Void, Bundle> {
        @Override
        protected Bundle doInBackground(Void... params) {
            Bundle result;
            try {
                // The app id string resource is parsed to an int inside the try, so a parse
                // failure is also turned into an error bundle.
                result = NetworkUtilities.register(mUsername, mPassword, mMobileNumber, mAuthType, mAppId, mAppSignate,
                        Integer.valueOf(getString(R.string.picker_app_id)), getString(R.string.picker_app_req_signate));
            } catch (Exception e) {
                Log.e(TAG, "RegisterTask.doInBackground: failed to authenticate", e);
				result = new Bundle();
				// Any failure becomes a NETWORK_ERROR bundle with "ExceptionClass|message", so
				// onRegisterResult gets a non-empty bundle and shows a toast rather than the
				// failure text.
				result.putInt("errorCode", AccountManager.ERROR_CODE_NETWORK_ERROR);
				result.putString("errorMessage", e.getClass().getName() + "|" + e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            // Runs on the UI thread, so onRegisterResult may touch views directly.
            onRegisterResult(result);
        }

        @Override
        protected void onCancelled() {
            // once the screen is destroyed its dialogs are gone
            if (isDestroyed()) {
                return;
            }
            // A canceled task never reaches onPostExecute, so this canceled bundle is what hides
            // the dialog, clears mAuthTask and shows the toast.
            Bundle result = new Bundle();
			result.putInt("errorCode", AccountManager.ERROR_CODE_CANCELED);
			result.putString("errorMessage", "Cancelled");
			onRegisterResult(result);
        }
    }
}
