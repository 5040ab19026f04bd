/*
 * Drives the grant screen that OAuthService hands back when another app asks for a token for an
 * account on the device. That app has uid APP_UID and a certificate unlike the picker's.
 * askAndOpen makes the request through the service's binder, opens the returned Intent as
 * DownjoyGrantActivity and waits for the scopes to load. The tests then press allow, deny or back,
 * or strip extras from the Intent. They check the answer the app gets and the tokens in
 * AuthSQLiteOpenHelper. grant gives other test classes the whole allow path in one call.
 */
package cn.d.oauth.picker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import cn.d.oauth.IAuthService;
import cn.d.oauth.picker.R;
import cn.d.oauth.picker.Ui;
import cn.d.oauth.picker.Ui.Answer;
import cn.d.oauth.picker.authenticator.OAuthService;
import cn.d.oauth.picker.db.AuthSQLiteOpenHelper;

@RunWith(RobolectricTestRunner.class)
public class GrantTest {
    public static final int APP_UID = 10077;

    private DownjoyGrantActivity screen;
    private Answer answer;

    @Before
    public void standIn() throws Exception {
        Ui.standIn();
    }

    /**
     * Creates the service under Robolectric and wraps the binder its onBind returns. The test then
     * calls it as a client holding that binder would.
     */
    public static IAuthService bindOAuthService() {
        return IAuthService.Stub.asInterface(Robolectric.buildService(OAuthService.class).create().get()
                .onBind(new Intent("cn.d.oauth.IAuthService")));
    }

    /** What another app hands OAuthService: the account and its own id and signature. */
    public static Bundle loginOptions(Account account) {
        Bundle options = new Bundle();
        options.putParcelable("cn.d.oauth.KEY_ACCOUNT", account);
        options.putInt("auth_appid", Ui.OTHER_APP_ID);
        options.putString("auth_sig", Ui.OTHER_APP_SIG);
        options.putString("cn.d.oauth.ANDROID_PKG_NAME", "com.star.game");
        return options;
    }

    /** The app with APP_UID asks OAuthService for a token and the grant screen it gets opens and loads. */
    private void askAndOpen(Account account) throws Exception {
        // The certificate "5eed" differs from PICKER_CERT, so checkSignatures between this uid and
        // the picker's uid finds no match.
        Ui.installApp(APP_UID, "com.star.game", "5eed");
        // Binder.getCallingUid reports APP_UID during the calls that follow, so the request comes
        // from that app.
        ShadowBinder.setCallingUid(APP_UID);
        answer = new Answer();
        bindOAuthService().getAuthToken(answer, "user_info", loginOptions(account), false);
        // The first answer is an Intent for the grant screen, not a token. The result is cleared
        // so a later await waits for the screen's own answer instead of returning this one at
        // once.
        Intent intent = answer.await().result.getParcelable(AccountManager.KEY_INTENT);
        answer.result = null;
        screen = Robolectric.buildActivity(DownjoyGrantActivity.class, intent).setup().get();
        TextView scopes = screen.findViewById(R.id.et_permission_scopes);
        // Background work fills in the scopes and answers through the main looper. The screen
        // counts as loaded once this field has text.
        Ui.waitFor(() -> scopes.getText().length() > 0);
    }

    /** The user allows the app with APP_UID; returns what the app is answered. */
    public static Bundle grant(Account account) throws Exception {
        // A new instance is used because askAndOpen keeps the screen and the answer in fields.
        GrantTest user = new GrantTest();
        user.askAndOpen(account);
        user.screen.findViewById(R.id.btn_allow).performClick();
        return user.answer.await().result;
    }

    @Test
    public void theScreenShowsAccountAndScopesAndAllowStoresTheAppsToken() throws Exception {
        Account account = Ui.signedIn("secret12", 0);
        askAndOpen(account);
        String mid = AccountManager.get(screen).getUserData(account, "mid");
        // The account line is the name followed by its mid in parentheses, e.g. "user5(42)" for
        // mid 42.
        assertEquals(account.name + "(" + mid + ")", ((TextView) screen.findViewById(R.id.tv_grant_account_info)).getText().toString());
        assertEquals(screen.getString(R.string.grant_app_permission_prompt, "Star Game"),
                ((TextView) screen.findViewById(R.id.tv_grant_app_permission_prompt)).getText().toString());
        String scopes = ((TextView) screen.findViewById(R.id.et_permission_scopes)).getText().toString();
        assertTrue(scopes.contains("user_info") && scopes.contains("friends"));

        screen.findViewById(R.id.btn_allow).performClick();
        Bundle result = answer.await().result;
        assertTrue(screen.isFinishing());
        // The token the app was answered must be the one stored for this account, scope and uid,
        // with a 3600-second life.
        Bundle stored = AuthSQLiteOpenHelper.getInstance(RuntimeEnvironment.getApplication()).getAuthTokens(account.name, "user_info", APP_UID);
        assertEquals(result.getString("auth_access_token"), stored.getString("auth_access_token"));
        assertEquals(3600, stored.getLong("expires_in"));
    }

    @Test
    public void denyRevokesTheGrantAndAnswersError4() throws Exception {
        Account account = Ui.signedIn("secret12", 0);
        askAndOpen(account);
        // a grant stored meanwhile, from another screen, goes too
        AuthSQLiteOpenHelper db = AuthSQLiteOpenHelper.getInstance(RuntimeEnvironment.getApplication());
        // This grant is stored after the screen has loaded, so deny must also remove a grant the
        // screen never saw.
        db.pushOAuthTokens(account.name, "user_info", APP_UID, 3600, "token", "refresh");

        screen.findViewById(R.id.btn_not_allow).performClick();
        // Error 4 is what the app hears on deny, as it is on the back key below.
        assertEquals(Integer.valueOf(4), answer.await().errorCode);
        assertTrue(screen.isFinishing());
        assertFalse(db.hasExplicitlyGrantedPermission(account.name, "user_info", APP_UID));
        assertNull(db.getAuthTokens(account.name, "user_info", APP_UID));
    }

    @Test
    public void leavingWithTheBackKeyAnswersError4() throws Exception {
        askAndOpen(Ui.signedIn("secret12", 0));
        screen.onBackPressed();
        assertEquals(Integer.valueOf(4), answer.await().errorCode);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void missingArgumentsEndTheScreenWithError7() throws Exception {
        Account account = Ui.signedIn("secret12", 0);
        askAndOpen(account);
        // The copies keep every other extra, including the response, so the same Answer hears each
        // broken screen.
        Intent withoutSignature = new Intent(screen.getIntent());
        withoutSignature.removeExtra("auth_sig");
        Intent withoutAccount = new Intent(screen.getIntent());
        withoutAccount.removeExtra("cn.d.oauth.KEY_ACCOUNT");
        for (Intent intent : new Intent[] { withoutSignature, withoutAccount }) {
            // Cleared before each screen so that await waits for that screen's error rather than
            // the previous one.
            answer.errorCode = null;
            DownjoyGrantActivity broken = Robolectric.buildActivity(DownjoyGrantActivity.class, intent).setup().get();
            assertEquals(Integer.valueOf(7), answer.await().errorCode);
            assertTrue(broken.isFinishing());
        }
    }
}
