package cn.d.oauth.picker.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.d.oauth.picker.AccountSystem;
import cn.d.oauth.picker.R;
import cn.d.oauth.picker.Ui;
import cn.d.oauth.picker.db.AuthSQLiteOpenHelper;
import cn.d.oauth.picker.ui.DownjoyGrantActivity;
import cn.d.oauth.picker.ui.DownjoySigninActivity;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {

    @Test
    public void addAccountOpensTheSignInScreen() throws Exception {
        // The features array arrives as one comma-joined extra, so {"games","chat"} is expected as
        // "games,chat".
        Intent intent = AccountSystem.addAccount("user_info", new String[] { "games", "chat" });
        assertEquals(DownjoySigninActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("user_info", intent.getStringExtra("scope"));
        assertEquals("games,chat", intent.getStringExtra("cn.d.oauth.FEATURES"));
        // The caller options are passed through whole; callerOptions put in the package name that
        // is checked here.
        assertEquals("cn.d.oauth.picker", intent.getBundleExtra("cn.d.oauth.OPTIONS").getString(AccountManager.KEY_ANDROID_PACKAGE_NAME));
        // The response extra lets the sign-in screen answer the account system when it finishes.
        assertNotNull(intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));

        DownjoySigninActivity screen = Robolectric.buildActivity(DownjoySigninActivity.class, intent).setup().get();
        View username = screen.findViewById(R.id.username_edit_layout);
        View password = screen.findViewById(R.id.password_edit_layout);
        assertNotNull(username.findViewById(R.id.input_view_edit));
        assertNotNull(password.findViewById(R.id.input_view_edit));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.message).getVisibility());
        assertNotNull(screen.findViewById(R.id.ok_button));
        assertNotNull(screen.findViewById(R.id.register_button));
    }

    @Test
    public void confirmCredentialsChecksAGivenPasswordElseAsksToSignIn() throws Exception {
        Ui.standIn();
        IAccountAuthenticator authenticator = AccountSystem.bind();
        // signedIn stores this password, encrypted with PICKER_SIG, as the account password, and
        // the same plain text must confirm as true.
        Account account = Ui.signedIn("secret12", 0);
        Bundle withPassword = new Bundle();
        withPassword.putString(AccountManager.KEY_PASSWORD, "secret12");
        authenticator.confirmCredentials(AccountSystem.response(), account, withPassword);
        assertTrue(AccountSystem.lastResult.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        // A password one character off must answer false.
        withPassword.putString(AccountManager.KEY_PASSWORD, "secret13");
        authenticator.confirmCredentials(AccountSystem.response(), account, withPassword);
        assertFalse(AccountSystem.lastResult.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));

        // With no password in the options, the answer is an intent instead of a boolean, prefilled
        // with the account name and flagged as a credentials check.
        authenticator.confirmCredentials(AccountSystem.response(), account, new Bundle());
        Intent intent = AccountSystem.lastResult.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(DownjoySigninActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(account.name, intent.getStringExtra("username"));
        assertTrue(intent.getBooleanExtra("cn.d.oauth.CONFIRM_CREDENTIALS", false));
    }

    @Test
    public void getAuthTokenOpensTheGrantScreenThenReturnsTheGrantedToken() throws Exception {
        Ui.standIn();
        Account account = Ui.signedIn("secret12", 0);
        // Uid 10099 poses as a calling app other than the test process; auth_appid and auth_sig
        // describe it with Ui's OTHER_APP constants.
        Bundle options = AccountSystem.callerOptions(10099);
        options.putInt("auth_appid", Ui.OTHER_APP_ID);
        options.putString("auth_sig", Ui.OTHER_APP_SIG);
        IAccountAuthenticator authenticator = AccountSystem.bind();

        // This uid has no grant for the scope yet, so the answer is the grant screen's intent,
        // labelled with the app name.
        authenticator.getAuthToken(AccountSystem.response(), account, "user_info", options);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name),
                AccountSystem.lastResult.getString(AccountManager.KEY_AUTH_TOKEN_LABEL));
        Intent intent = AccountSystem.lastResult.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(DownjoyGrantActivity.class.getName(), intent.getComponent().getClassName());
        DownjoyGrantActivity screen = Robolectric.buildActivity(DownjoyGrantActivity.class, intent).setup().get();
        assertFalse(screen.isFinishing());
        assertTrue(((TextView) screen.findViewById(R.id.tv_grant_account_info)).getText().toString().startsWith(account.name));
        TextView scopes = screen.findViewById(R.id.et_permission_scopes);
        // The scopes view is filled by background work, so the main looper is run until text
        // appears, before Allow is pressed.
        Ui.waitFor(() -> scopes.getText().length() > 0);
        screen.findViewById(R.id.btn_allow).performClick();
        // Waiting until the screen finishes makes sure the grant is in place before the second
        // call.
        Ui.waitFor(screen::isFinishing);

        // The same uid and scope again, and this time the answer holds tokens, matched against the
        // row stored for uid 10099 and the mid in the account's user data.
        authenticator.getAuthToken(AccountSystem.response(), account, "user_info", options);
        Bundle stored = AuthSQLiteOpenHelper.getInstance(screen).getAuthTokens(account.name, "user_info", 10099);
        assertEquals(stored.getString("auth_access_token"), AccountSystem.lastResult.getString("auth_access_token"));
        assertEquals(Long.parseLong(AccountManager.get(screen).getUserData(account, "mid")), AccountSystem.lastResult.getLong("auth_mid"));
    }

    @Test
    public void aGrantWithoutStoredTokensAnswersAnError() throws Exception {
        Ui.standIn();
        Account account = Ui.signedIn("secret12", 0);
        // A grant row written directly, with no token row behind it, which the authenticator must
        // answer with an error.
        AuthSQLiteOpenHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .execSQL("INSERT INTO grants VALUES (?, ?, ?)", new Object[] { account.name, "user_info", 10099 });
        AccountSystem.bind().getAuthToken(AccountSystem.response(), account, "user_info", AccountSystem.callerOptions(10099));
        // OAuthServiceTest expects the same code, 10002, in the same situation.
        assertEquals(10002, AccountSystem.lastResult.getInt(AccountManager.KEY_ERROR_CODE));
    }
}
