/*
 * bind creates AuthenticatorService and returns its binder as the platform IAccountAuthenticator.
 * response records each answer in the static lastResult. callerOptions builds the per-caller
 * bundle, and addAccount chains all three into one call.
 */
package cn.d.oauth.picker;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.d.oauth.picker.authenticator.AuthenticatorService;

/**
 * Test helper that plays Android's account system: it holds ACCOUNT_MANAGER, binds
 * AuthenticatorService and calls the authenticator through its binder.
 */
public final class AccountSystem {
    /** What the authenticator answered through its response. */
    public static Bundle lastResult;

    private AccountSystem() {
    }

    public static IAccountAuthenticator bind() {
        // Granted before binding, so the authenticator is called as if by a process that holds
        // this permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        AuthenticatorService service = Robolectric.buildService(AuthenticatorService.class).create().get();
        // asInterface on a local binder returns the stub itself, so calls run on this thread and
        // lastResult is already set when they return.
        return IAccountAuthenticator.Stub.asInterface(service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
    }

    public static IAccountAuthenticatorResponse response() {
        return new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                // Static and overwritten by every answer, so a test must read it right after the
                // call it concerns.
                lastResult = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Errors are stored under the same keys AccountManager uses, so tests read results
                // and errors from one bundle.
                lastResult = new Bundle();
                lastResult.putInt(AccountManager.KEY_ERROR_CODE, errorCode);
                lastResult.putString(AccountManager.KEY_ERROR_MESSAGE, errorMessage);
            }
        };
    }

    /** The options that AccountManager adds for the calling app. */
    public static Bundle callerOptions(int uid) {
        Bundle options = new Bundle();
        options.putInt(AccountManager.KEY_CALLER_UID, uid);
        // Only the uid varies, so a test can pose as another app, for example uid 10099.
        options.putInt(AccountManager.KEY_CALLER_PID, Process.myPid());
        options.putString(AccountManager.KEY_ANDROID_PACKAGE_NAME, "cn.d.oauth.picker");
        return options;
    }

    /** addAccount as AccountManager calls it when the user adds this account type. */
    public static Intent addAccount(String authTokenType, String[] features) throws Exception {
        bind().addAccount(response(), "cn.d.oauth", authTokenType, features, callerOptions(Process.myUid()));
        // Null when the authenticator answered an error, since lastResult then holds no intent.
        return lastResult.getParcelable(AccountManager.KEY_INTENT);
    }
}
