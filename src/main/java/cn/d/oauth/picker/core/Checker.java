/*
 * Renews the stored tokens of each account of type cn.d.oauth in the background, using timestamps
 * and lifetimes kept in AccountManager user data. A shared instance runs at most one worker thread
 * at a time. The thread walks the accounts and, depending on how much of the token lifetime has
 * passed, either logs in again with the decrypted stored password or refreshes with the refresh
 * token. A successful reply overwrites access_token, refresh_token, created_ts and expires_in,
 * which feed the next pass's age check.
 */
package cn.d.oauth.picker.core;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import cn.d.oauth.picker.R;
import cn.d.oauth.picker.net.NetworkUtilities;

class Checker {

    private final Context mContext;
    /**
     * Set when a worker thread is launched and cleared by that thread when it ends, so start calls
     * made during a pass do nothing.
     */
    private volatile boolean mRunning = false;
    private static final Object sLock = new Object();
    private static Checker instance;

    private Checker(Context ctx) {
        mContext = ctx;
    }

    /**
     * Lazily creates the one instance; the Context from the first call is kept for the life of the
     * process and later arguments are ignored.
     */
    public synchronized static Checker get(Context ctx) {
        if(instance == null) {
            instance = new Checker(ctx);
        }
        return instance;
    }

    public void start() {
        if(!mRunning) {
            synchronized(sLock) {
                // Checked again under sLock so two concurrent callers cannot both launch a thread.
                if(!mRunning) {
                    new Thread() {
                        @Override
                        public void run() {
                            checkTokens();
                        }
                    }.start();
                    mRunning = true;
                }
            }
        }
    }

    private void checkTokens() {
        AccountManager accountManager = AccountManager.get(mContext);
        Account[] accts = accountManager.getAccountsByType("cn.d.oauth");
        if(accts != null && accts.length > 0) {
            for(Account acct : accts) {
                checkAccount(acct, accountManager);
            }
        }
        // Cleared under the same lock start uses, so a later start can launch a new pass.
        synchronized(sLock) {
            mRunning = false;
        }
    }

    private void checkAccount(Account account, AccountManager mgr) {
        // created_ts is in milliseconds and expires_in in seconds; a missing or non-numeric value
        // gives -1, which rules out both branches below.
        long createdMillis = getLongValueUserData(account, mgr, "created_ts", -1);
        long expiresSeconds = getLongValueUserData(account, mgr, "expires_in", -1);
        String refreshToken = mgr.getUserData(account, "refresh_token");
        int pickerAppId = Integer.parseInt(mContext.getString(R.string.picker_app_id));
        String signate = mContext.getString(R.string.picker_app_req_signate);
        // Far past expiry: log in again with the stored password; past half the lifetime: refresh the token
        if(!TextUtils.isEmpty(refreshToken) && createdMillis > 0 && expiresSeconds > 0 && System.currentTimeMillis() - createdMillis > 1000 * expiresSeconds * 2 && isNetworkAvailable()) {
            // With expires_in of 3600 s this branch runs once more than 7,200,000 ms have passed
            // since created_ts. If decryption throws, the password stays null and no login is
            // sent.
            String password = null;
            try {
                password = EncryptUtils.decrypt(signate, mgr.getPassword(account));
            } catch(Exception ignored) {
            }
            if(!TextUtils.isEmpty(password)) {
                try {
                    Bundle bundle = NetworkUtilities.login(account.name, password, "oauth2:default", -1, null, pickerAppId, signate);
                    // A reply carrying an error code is ignored, as is any thrown exception;
                    // either way the account data stays as it was.
                    if(!bundle.containsKey(AccountManager.KEY_ERROR_CODE)) {
                        long mid = bundle.getLong("mid");
                        long expiresIn = bundle.getLong("expires_in");
                        String accessToken = bundle.getString("access_token");
                        if(mid > 0 && expiresIn > 0 && !TextUtils.isEmpty(accessToken)) {
                            mgr.setUserData(account, "mid", String.valueOf(mid));
                            mgr.setUserData(account, "access_token", accessToken);
                            mgr.setUserData(account, "refresh_token", bundle.getString("refresh_token"));
                            // Resetting created_ts to now restarts the age count, so the next pass
                            // measures against the new expires_in.
                            mgr.setUserData(account, "created_ts", String.valueOf(System.currentTimeMillis()));
                            mgr.setUserData(account, "expires_in", String.valueOf(expiresIn));
                        }
                    }
                } catch(Exception ignored) {
                }
            }
        } else if(!TextUtils.isEmpty(refreshToken) && createdMillis > 0 && expiresSeconds > 0 && System.currentTimeMillis() - createdMillis > 1000 * expiresSeconds / 2 && isNetworkAvailable()) {
            try {
                String pickerAccessToken = mgr.getUserData(account, "access_token");
                Bundle bundle = NetworkUtilities.refresh(refreshToken, pickerAppId, signate, pickerAccessToken);
                // Errors come back inside the bundle. In that case, or when the reply lacks the
                // token or its lifetime, the account data is left as it was.
                if(!bundle.containsKey(AccountManager.KEY_ERROR_CODE)
                        && !TextUtils.isEmpty(bundle.getString("access_token")) && bundle.getLong("expires_in") > 0) {
                    mgr.setUserData(account, "access_token", bundle.getString("access_token"));
                    mgr.setUserData(account, "refresh_token", bundle.getString("refresh_token"));
                    mgr.setUserData(account, "created_ts", String.valueOf(System.currentTimeMillis()));
                    mgr.setUserData(account, "expires_in", String.valueOf(bundle.getLong("expires_in")));
                }
            } catch(Throwable ignored) {
            }
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager mgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = mgr.getActiveNetworkInfo();
        // False when there is no active network or it is not connected, and then neither branch
        // above runs.
        return ni != null && ni.isConnected();
    }


    /**
     * Returns def when the key is absent or holds anything but digits, so a stored negative such
     * as -5 also yields def.
     */
    private static long getLongValueUserData(Account account, AccountManager acctMgr, String key, long def) {
        String str = acctMgr.getUserData(account, key);
        return str != null && TextUtils.isDigitsOnly(str) ? Long.valueOf(str) : def;
    }
}
