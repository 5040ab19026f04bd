/*
 * Exercises OAuthService through its IAuthService binder for a signed-in account, calling either
 * as the picker itself or as another app by setting the calling uid. The picker's own tokens live
 * in AccountManager user data with created_ts and expires_in. Each granted app's tokens live in
 * AuthSQLiteOpenHelper rows keyed by account name, scope and uid. Tests move tokens from cached to
 * refreshed to expired by ageing those timestamps. They also check that tokens fetched for an app
 * are written back to its row.
 */
package cn.d.oauth.picker.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import cn.d.oauth.IAuthService;
import cn.d.oauth.picker.Ui;
import cn.d.oauth.picker.Ui.Answer;
import cn.d.oauth.picker.db.AuthSQLiteOpenHelper;
import cn.d.oauth.picker.ui.DownjoyGrantActivity;
import cn.d.oauth.picker.ui.DownjoySigninActivity;
import cn.d.oauth.picker.ui.GrantTest;

@RunWith(RobolectricTestRunner.class)
public class OAuthServiceTest {
    /**
     * In milliseconds, because created_ts values are compared with System.currentTimeMillis.
     */
    private static final long MINUTE = 60 * 1000;
    private static final int APP_UID = GrantTest.APP_UID;

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Taken from getInstance so the tests can read and edit the rows the service works with.
     */
    private final AuthSQLiteOpenHelper db = AuthSQLiteOpenHelper.getInstance(app);
    private IAuthService service;

    @Before
    public void bind() throws Exception {
        Ui.standIn();
        // Before each test, com.star.game is installed at APP_UID with a certificate unlike
        // PICKER_CERT, and the picker's own package and certificate are registered too, so
        // signature checks can tell the two apart.
        Ui.installApp(APP_UID, "com.star.game", "5eed");
        service = GrantTest.bindOAuthService();
    }

    private Bundle getAuthToken(Account account, boolean silently) throws Exception {
        Answer answer = new Answer();
        // silently chooses what a caller without usable tokens gets: an error code when true, or
        // an intent for a screen when false.
        service.getAuthToken(answer, "user_info", GrantTest.loginOptions(account), silently);
        // await runs the main looper, because the answer is delivered through it after background
        // work.
        return answer.await().result;
    }

    private Bundle refreshToken(Account account) throws Exception {
        Answer answer = new Answer();
        service.refreshToken(answer, null, "user_info", GrantTest.loginOptions(account));
        return answer.await().result;
    }

    /** Makes the stored token of the app with APP_UID as old as given. */
    private void ageStoredToken(Account account, long ageMillis) {
        // Sets created_ts of the APP_UID row to now minus the age; for example, 40 minutes gives
        // now minus 2,400,000 ms.
        db.getWritableDatabase().execSQL("UPDATE auth_tokens SET created_ts = ? WHERE accounts_name = ? AND uid = ?",
                new Object[] { System.currentTimeMillis() - ageMillis, account.name, APP_UID });
    }

    @Test
    public void thePickerGetsItsOwnTokens() throws Exception {
        Account account = Ui.signedIn("secret12", 10 * MINUTE);
        AccountManager accounts = AccountManager.get(app);
        // No calling uid is set, so the call comes from the test process, which is the picker.
        Bundle result = getAuthToken(account, true);
        assertEquals(accounts.getUserData(account, "access_token"), result.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals(accounts.getUserData(account, "refresh_token"), result.getString("refresh_token"));
        assertEquals(Long.parseLong(accounts.getUserData(account, "mid")), result.getLong("mid"));
        // Remaining seconds are expected: 600 s have passed out of the 3600 s lifetime the refresh
        // below reports, so 3000 is expected, allowing 5 s either way.
        assertEquals(3000, result.getLong("expires_in"), 5);
    }

    @Test
    public void anAppNotGrantedGetsTheGrantScreenOrErrorWhenSilent() throws Exception {
        Account account = Ui.signedIn("secret12", 0);
        // From here on, calls come from APP_UID, which holds no grant for this account.
        ShadowBinder.setCallingUid(APP_UID);
        // A silent call gets error 10002 instead of a screen.
        assertEquals(10002, getAuthToken(account, true).getInt(AccountManager.KEY_ERROR_CODE));

        Intent intent = getAuthToken(account, false).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(DownjoyGrantActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries the account and the caller uid, so the grant screen knows which app
        // is asking for which account.
        assertEquals(account, intent.getParcelableExtra("cn.d.oauth.KEY_ACCOUNT"));
        assertEquals(APP_UID, intent.getIntExtra("cn.d.oauth.CALLER_UID", -1));
    }

    @Test
    public void aGrantedAppGetsItsStoredTokenUntilItIsInvalidated() throws Exception {
        Account account = Ui.signedIn("secret12", 0);
        // The token granted through GrantTest.grant is what later calls must return.
        Bundle granted = GrantTest.grant(account);
        Bundle result = getAuthToken(account, true);
        assertEquals(granted.getString("auth_access_token"), result.getString(AccountManager.KEY_AUTHTOKEN));

        // After invalidation, even a silent call answers an intent for the sign-in screen in
        // credential-confirm mode.
        service.invalidateToken("user_info", GrantTest.loginOptions(account));
        Intent intent = getAuthToken(account, true).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(DownjoySigninActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(account.name, intent.getStringExtra("username"));
        assertTrue(intent.getBooleanExtra("cn.d.oauth.CONFIRM_CREDENTIALS", false));
    }

    @Test
    public void aGrantWithoutStoredTokensAnswersAnError() throws Exception {
        Account account = Ui.signedIn("secret12", 0);
        // A grant row for APP_UID written by hand, with no tokens behind it.
        db.getWritableDatabase().execSQL("INSERT INTO grants VALUES (?, ?, ?)", new Object[] { account.name, "user_info", APP_UID });
        ShadowBinder.setCallingUid(APP_UID);
        assertEquals(10002, getAuthToken(account, true).getInt(AccountManager.KEY_ERROR_CODE));
    }

    @Test
    public void anAppWithThePickersSignatureGetsATokenFetchedAndStored() throws Exception {
        Account account = Ui.signedIn("secret12", 0);
        // Installed with PICKER_CERT, so its signature matches the picker's and no grant is
        // needed.
        Ui.installApp(10088, "cn.d.oauth.sibling", Ui.PICKER_CERT);
        ShadowBinder.setCallingUid(10088);
        Bundle result = getAuthToken(account, true);
        // 32 is the length of access tokens in this suite.
        assertEquals(32, result.getString("auth_access_token").length());
        // The row is written after the answer is sent, so the test waits for it.
        Ui.waitFor(() -> db.getAuthTokens(account.name, "user_info", 10088) != null);
        assertEquals(result.getString("auth_access_token"), db.getAuthTokens(account.name, "user_info", 10088).getString("auth_access_token"));
    }

    @Test
    public void thePickersRefreshIsCachedThenFetchedThenExpired() throws Exception {
        Account account = Ui.signedIn("secret12", 10 * MINUTE);
        AccountManager accounts = AccountManager.get(app);
        String first = accounts.getUserData(account, "access_token");
        // At 10 minutes old the picker's token is still served unchanged.
        assertEquals(first, refreshToken(account).getString(AccountManager.KEY_AUTHTOKEN));

        // At 40 minutes old a different token is fetched, with a fresh 3600 s lifetime.
        accounts.setUserData(account, "created_ts", String.valueOf(System.currentTimeMillis() - 40 * MINUTE));
        Bundle refreshed = refreshToken(account);
        assertEquals(32, refreshed.getString("access_token").length());
        assertNotEquals(first, refreshed.getString("access_token"));
        assertEquals(3600, refreshed.getLong("expires_in"));

        // At 121 minutes old the refresh is refused with error 10001 instead of a fetch.
        accounts.setUserData(account, "created_ts", String.valueOf(System.currentTimeMillis() - 121 * MINUTE));
        assertEquals(10001, refreshToken(account).getInt(AccountManager.KEY_ERROR_CODE));
    }

    @Test
    public void anAppsRefreshNeedsAGrantThenIsCachedOrFetchedAndStored() throws Exception {
        Account account = Ui.signedIn("secret12", 0);
        ShadowBinder.setCallingUid(APP_UID);
        // Without a grant, an app's refresh fails with 10002.
        assertEquals(10002, refreshToken(account).getInt(AccountManager.KEY_ERROR_CODE));

        String granted = GrantTest.grant(account).getString("auth_access_token");
        assertEquals(granted, refreshToken(account).getString(AccountManager.KEY_AUTHTOKEN));

        // The same 40-minute ageing as for the picker's token, now applied to the app's database
        // row.
        ageStoredToken(account, 40 * MINUTE);
        Bundle refreshed = refreshToken(account);
        String fetched = refreshed.getString("auth_access_token");
        assertNotEquals(granted, fetched);
        assertEquals(fetched, refreshed.getString(AccountManager.KEY_AUTHTOKEN));
        // Both the new access token and its refresh token replace the stored ones in the row for
        // APP_UID.
        assertEquals(fetched, db.getAuthTokens(account.name, "user_info", APP_UID).getString("auth_access_token"));
        assertEquals(refreshed.getString("auth_refresh_token"), db.getRefreshToken(account.name, "user_info", APP_UID));
    }
}
