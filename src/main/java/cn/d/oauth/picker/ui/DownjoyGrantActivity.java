/*
 * Shows which account and app an authorization request concerns, and sends the user's allow or
 * deny decision back to the caller that started the activity. onCreate reads the request from
 * intent extras and starts a GrantTask with no decision, which fetches the app name and scope
 * labels in the background, while onResume checks the arguments and fills in the account line. A
 * button press starts a second GrantTask that either grants over the network and stores the
 * tokens, or revokes locally. onResult hands that outcome to the stored AccountManagerResponse
 * once, then finishes. mTask doubles as a busy flag, so only one task runs at a time.
 */
package cn.d.oauth.picker.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.d.oauth.picker.AccountManagerResponse;
import cn.d.oauth.picker.R;
import cn.d.oauth.picker.db.AuthSQLiteOpenHelper;
import cn.d.oauth.picker.net.NetworkUtilities;

import java.util.List;

/**
 * 渲染账号选择画面 并处理用户的授权动作
 *
 */
public class DownjoyGrantActivity extends Activity {

	private final static String TAG = DownjoyGrantActivity.class
			.getSimpleName();

	private String mAuthType;
	private Account mAccount;
	private int mAppId;
	private String mAppSignate;
	private int mCallerUid;
	/**
	 * Non-null while a GrantTask runs; onResult clears it, and handleClick refuses to start
	 * another task until then.
	 */
	private GrantTask mTask;
	private Bundle mOpts;
	private TextView mGrantAccountTextView;
	private TextView mGrantAppPermissionTextView;
	private EditText mPermissionScopeEditText;
	/**
	 * Answered at most once: each path that replies sets it to null so finish() adds no cancel
	 * reply afterwards.
	 */
	private AccountManagerResponse mAcctMgrResp;
	private AccountManager mAccountManager;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mAccountManager = AccountManager.get(this);
		final Intent intent = getIntent();
		mCallerUid = intent.getIntExtra("cn.d.oauth.CALLER_UID", -1);
		mAuthType = intent.getStringExtra("scope");
		mAccount = intent.getParcelableExtra("cn.d.oauth.KEY_ACCOUNT");
		mAppId = intent.getIntExtra("auth_appid", -1);
		mAppSignate = intent.getStringExtra("auth_sig");
		mOpts = intent.getBundleExtra("cn.d.oauth.OPTIONS");
		mAcctMgrResp = intent
				.getParcelableExtra("accountManagerResponse");

		// A missing or empty scope extra falls back to a default scope.
		if (TextUtils.isEmpty(mAuthType)) {
			mAuthType = "oauth2:default";
		}

		setContentView(R.layout.grant);

		mGrantAccountTextView = findViewById(R.id.tv_grant_account_info);
		mGrantAppPermissionTextView = findViewById(R.id.tv_grant_app_permission_prompt);
		mPermissionScopeEditText = findViewById(R.id.et_permission_scopes);
		// A null decision means label lookup only; the allow and deny buttons show "wait..." until
		// its onResult clears mTask.
		mTask = new GrantTask(null);
		mTask.execute();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A missing account, an app id below 1 (including the -1 default) or an empty signature
		// answers the caller with ERROR_CODE_BAD_ARGUMENTS and closes the activity.
		if (mAccount == null || mAppId < 1
				|| TextUtils.isEmpty(mAppSignate)) {
			Log.e(TAG, "grantAppPermission: called with invalid arguments", new Exception());
			Bundle b = new Bundle();
			b.putInt("errorCode", AccountManager.ERROR_CODE_BAD_ARGUMENTS);
			b.putString("errorMessage", String.format(
					"updateAppPermission: called with invalid arguments. account:%s authScope:%s uid:%d appId:%d appReqSignate:%s",
					mAccount, mAuthType, mCallerUid, mAppId, mAppSignate));
			onResult(b, false);
			return;
		}
		
		// With mid user data the line reads e.g. "user1(42)"; without it, only "user1".
		final String mid = mAccountManager.getUserData(mAccount, "mid");
		
		mGrantAccountTextView
				.setText(TextUtils.isEmpty(mid) ? mAccount.name 
						: String.format("%s(%s)", mAccount.name, mid));
		// The prompt gets an empty app name until the label lookup supplies one in onResult.
		mGrantAppPermissionTextView.setText(DownjoyGrantActivity.this
				.getString(R.string.grant_app_permission_prompt, ""));

	}

	public void handleClick(View v) {
		switch (v.getId()) {
		case R.id.btn_not_allow:
			if(mTask != null){
				Toast.makeText(this, "wait...", Toast.LENGTH_SHORT).show();
			}else{
				mTask = new GrantTask(false);
				mTask.execute();
			}
			break;
		case R.id.btn_allow:
			if(mTask != null){
				Toast.makeText(this, "wait...", Toast.LENGTH_SHORT).show();
			}else{
				mTask = new GrantTask(true);
				mTask.execute();
			}
			break;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void finish() {
		// left without allow or deny, e.g. with the back key: the caller still gets an answer
		if (mAcctMgrResp != null) {
			mAcctMgrResp.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
			mAcctMgrResp = null;
		}
		super.finish();
	}

	/**
	 * Dispatch used by GrantTask off the main thread: both branches touch the database, and the
	 * grant branch also the network.
	 */
	Bundle updateAppPermission(Account account, String authScope, int uid,
			int appId, String appReqSignate, boolean grant) {
		return grant ? grantAppPermission(account, authScope, uid, appId,
				appReqSignate) : revokeAppPermission(account, authScope, uid);
	}

	private Bundle revokeAppPermission(Account account, String authScope,
			int uid) {
		Bundle b = new Bundle();
		AuthSQLiteOpenHelper.getInstance(DownjoyGrantActivity.this)
				.revokeAppPermission(account.name, authScope, uid);
		// A denial is reported as ERROR_CODE_CANCELED, so onResult delivers it through onError
		// rather than onResult.
		b.putInt("errorCode", AccountManager.ERROR_CODE_CANCELED);
		b.putString("errorMessage", "canceled");
		return b;
	}

	/**
	 * 调用网络授权
	 *
	 * @param account
	 * @param authScope
	 * @param uid
	 * @param appId
	 * @param appReqSignate
	 */
	private Bundle grantAppPermission(Account account, String authScope,
			int uid, int appId, String appReqSignate) {
		final String authCode = mAccountManager.getUserData(account,
						"access_token");

		// Integer.valueOf throws NumberFormatException on a non-numeric resource; that escapes the
		// try below, and GrantTask turns it into ERROR_CODE_BAD_REQUEST.
		final Integer pickerAppId = Integer
				.valueOf(getString(R.string.picker_app_id));
		final String pickerAppSignate = getString(R.string.picker_app_req_signate);
		Bundle b = null;
		try {
			b = NetworkUtilities.authenticate(account.name, authCode, authScope,
					appId, appReqSignate, pickerAppId, pickerAppSignate);
		} catch (Throwable e) {
			// Any failure from the network call becomes ERROR_CODE_NETWORK_ERROR, with the
			// exception class and message joined by "|".
			b = new Bundle();
			b.putInt("errorCode", AccountManager.ERROR_CODE_NETWORK_ERROR);
			b.putString("errorMessage",
					String.format("%s|%s", e.getClass(), e.getMessage()));
		}

		final String oauthAccessToken = b.getString("auth_access_token");
		final String oauthRefreshToken = b.getString("auth_refresh_token");
		final long oauthExpiresIn = b.getLong("auth_expires_in");

		// getLong yields 0 for an absent key, so error bundles fail this check and nothing is
		// stored.
		if (oauthAccessToken != null && oauthExpiresIn > 0) {
			// 添加授权
			AuthSQLiteOpenHelper.getInstance(DownjoyGrantActivity.this)
					.pushOAuthTokens(account.name, authScope, uid,
							oauthExpiresIn, oauthAccessToken, oauthRefreshToken);
		}
		return b;
	}


	/**
	 * 授权scope标签获取及授权用户的处理结束
	 *
	 * @param b
	 * @param authScopeLabelCallback
	 */
	public void onResult(Bundle b, boolean authScopeLabelCallback) {
		// Clearing the busy flag first lets the buttons start the next task.
		mTask = null;
		if (authScopeLabelCallback) {
			if (b != null) {
				String appName = b.getString("app_name");
				List<String> scopes = b.getStringArrayList("name");
				if (!TextUtils.isEmpty(appName)) {
					String prompt = DownjoyGrantActivity.this.getString(
							R.string.grant_app_permission_prompt, appName);
					setText(mGrantAppPermissionTextView, prompt, appName);
				}
				// Labels are appended one per line to whatever the field already holds, in a
				// multi-line field ten lines tall.
				if (scopes != null) {
					mPermissionScopeEditText.setSingleLine(false);
					mPermissionScopeEditText.setLines(10);

					String lineSeparator = System.getProperty("line.separator");
					for (String s : scopes) {
						mPermissionScopeEditText.append(s + lineSeparator);
					}
				}
			}
		} else {
			if (mAcctMgrResp != null) {
				// The request's options are echoed back only when present and non-empty.
				if (mOpts != null && mOpts.size() > 0) {
					b.putBundle("cn.d.oauth.OPTIONS", mOpts);
				}
				if (b.containsKey("errorCode")) {
					mAcctMgrResp.onError(b.getInt("errorCode"),
							b.getString("errorMessage"));
				} else {
					mAcctMgrResp.onResult(b);
				}
				// Cleared before finish() so finish() does not send a second, canceled reply.
				mAcctMgrResp = null;
			}
			finish();
		}
	}

	private void setText(TextView tv, String text, String target) {
		int index = -1;
		// Example: text "Allow Foo access" with target "Foo" gives index 6, so characters 6 to 9
		// turn orange; an empty target or one not found leaves plain text.
		if (!TextUtils.isEmpty(target)
				&& (index = text.indexOf(target)) != -1) {
			SpannableString spanText = new SpannableString(text);
			spanText.setSpan(new ForegroundColorSpan(getResources().getColor(
					R.color.font_orange)), index, index + target.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			tv.setText(spanText);
		} else {
			tv.setText(text);
		}
	}

	/**
	 * 授权操作 若授权参数为空 只请求授权scope标签类
	 */
	private class GrantTask extends AsyncTask<Void, Void, Bundle> {

		/**
		 * Null means scope-label lookup; true or false carries the user's allow or deny.
		 */
		private Boolean mUserGranted = null;

		public GrantTask(Boolean grantState) {
			mUserGranted = grantState;
		}

		@Override
		protected Bundle doInBackground(Void... voids) {
			Bundle b = null;
			try {
				if(mUserGranted == null){
					final String authCode = mAccountManager.getUserData(mAccount,
							"access_token");
					b = NetworkUtilities.getScopeLabel(authCode, mAuthType,
							mAppId, mAppSignate);	
				}else{
					b = updateAppPermission(mAccount, mAuthType,
							mCallerUid, mAppId, mAppSignate, mUserGranted);
				}
			} catch (Exception e) {
				Log.e(TAG, "GrantTask.doInBackground: failed to authenticate");
				// In label mode a failure leaves b null, which onResult skips; in decision mode
				// the caller still receives an error bundle.
				if(mUserGranted != null){
					b = new Bundle();
					b.putInt("errorCode", AccountManager.ERROR_CODE_BAD_REQUEST);
					b.putString("errorMessage", String.format("%s|%s",
							e.getClass().getName(), e.getMessage()));	
				}
			}
			return b;
		}

		@Override
		protected void onPostExecute(final Bundle result) {
			// Label results stay on screen; decision results go to the caller and close the
			// activity.
			onResult(result, mUserGranted == null);
		}

		@Override
		protected void onCancelled() {
			// Cancellation goes through the same path as ERROR_CODE_CANCELED, so a cancelled
			// decision task still answers the caller.
			Bundle b = new Bundle();
			b.putInt("errorCode", AccountManager.ERROR_CODE_CANCELED);
			b.putString("errorMessage", "Cancelled");
			onResult(b, mUserGranted == null);
		}
	}
}
