/*
 * Tests the sign-in screen against the test OAuth server that Ui.standIn keeps running. The cases
 * are a successful sign-in, the messages for empty fields and a wrong password, and a name that
 * differs from a stored account only in case. Two more cover a screen destroyed mid-request and
 * the HTTP stack's error for a bad address. Users are registered with Ui under names no other test
 * has used in this JVM.
 */
package cn.d.oauth.picker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowToast;

import cn.d.oauth.picker.R;
import cn.d.oauth.picker.Ui;
import cn.d.oauth.picker.core.EncryptUtils;
import cn.d.oauth.picker.db.AuthSQLiteOpenHelper;
import cn.d.oauth.picker.net.HttpUrlConnectionStack;

import java.net.MalformedURLException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void standIn() throws Exception {
        Ui.standIn();
    }

    /**
     * Builds the extras another app's request carries: its id, its signature, the scope asked for
     * and the uid the app token is stored under. The first test reads tokens back with that same
     * uid 10077.
     */
    static Intent forOtherApp(Context context, Class<? extends Activity> screen) {
        return new Intent(context, screen).putExtra("auth_appid", Ui.OTHER_APP_ID).putExtra("auth_sig", Ui.OTHER_APP_SIG)
                .putExtra("scope", "user_info").putExtra("cn.d.oauth.CALLER_UID", 10077);
    }

    @Test
    public void signInAddsTheAccountAndStoresTheAppsToken() throws Exception {
        String name = Ui.registered("secret1");
        DownjoySigninActivity screen = Robolectric.buildActivity(DownjoySigninActivity.class,
                forOtherApp(app, DownjoySigninActivity.class)).setup().get();
        Ui.type(screen, R.id.username_edit_layout, name);
        Ui.type(screen, R.id.password_edit_layout, "secret1");
        screen.findViewById(R.id.ok_button).performClick();
        Ui.waitFor(screen::isFinishing);

        Account account = new Account(name, "cn.d.oauth");
        AccountManager accounts = AccountManager.get(app);
        // The password is stored encrypted with the picker's signature as the key, so decrypting
        // with PICKER_SIG must give back what was typed.
        assertEquals("secret1", EncryptUtils.decrypt(Ui.PICKER_SIG, accounts.getPassword(account)));
        assertEquals("3600", accounts.getUserData(account, "expires_in"));
        assertEquals(32, accounts.getUserData(account, "access_token").length());
        assertEquals(32, accounts.getUserData(account, "refresh_token").length());
        assertTrue(Long.parseLong(accounts.getUserData(account, "mid")) > 0);
        // mid and created_ts are stored as decimal strings, so both are parsed before being
        // checked as positive.
        assertTrue(Long.parseLong(accounts.getUserData(account, "created_ts")) > 0);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(name, result.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        // Read as a long with a 0 default, so an extra stored under another type fails the check.
        assertEquals(3600, result.getLongExtra("auth_expires_in", 0));
        AuthSQLiteOpenHelper db = AuthSQLiteOpenHelper.getInstance(app);
        // The app's token may reach the database only after the screen finishes, so the looper
        // runs until it is there.
        Ui.waitFor(() -> db.getAuthTokens(name, "user_info", 10077) != null);
        assertEquals(result.getStringExtra("auth_access_token"), db.getAuthTokens(name, "user_info", 10077).getString("auth_access_token"));
        assertEquals(result.getStringExtra("auth_refresh_token"), db.getRefreshToken(name, "user_info", 10077));
    }

    @Test
    public void anEmptyFieldShowsItsMessage() {
        // Opened with no extras. The username is checked before the password, so the first tap
        // shows the name message and the second, once a name is typed, the password message.
        DownjoySigninActivity screen = Robolectric.buildActivity(DownjoySigninActivity.class).setup().get();
        TextView message = screen.findViewById(R.id.message);
        screen.findViewById(R.id.ok_button).performClick();
        assertEquals(screen.getString(R.string.input_valid_username), message.getText().toString());
        Ui.type(screen, R.id.username_edit_layout, "someone");
        screen.findViewById(R.id.ok_button).performClick();
        assertEquals(screen.getString(R.string.input_valid_pwd), message.getText().toString());
    }

    @Test
    public void aWrongPasswordShowsTheServersText() throws Exception {
        String name = Ui.registered("secret1");
        DownjoySigninActivity screen = Robolectric.buildActivity(DownjoySigninActivity.class).setup().get();
        Ui.type(screen, R.id.username_edit_layout, name);
        EditText password = Ui.type(screen, R.id.password_edit_layout, "wrong-one");
        // Enter on the password field submits as the OK button does.
        Ui.pressEnter(password);
        Ui.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The server's refusal is shown as a toast with the screen's own text for that error. The
        // screen stays open and no account is added.
        assertEquals(screen.getString(R.string.msg_110_username_or_password_error), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals(0, AccountManager.get(app).getAccountsByType("cn.d.oauth").length);
    }

    @Test
    public void aNameThatDiffersOnlyInCaseFromAStoredOneIsAddedAsItsOwnAccount() throws Exception {
        String name = Ui.registered("secret1");
        AccountManager accounts = AccountManager.get(app);
        // An account already exists under the upper-case form of the name. Signing in with the
        // name as registered must add a separate account instead of reusing that one.
        accounts.addAccountExplicitly(new Account(name.toUpperCase(), "cn.d.oauth"), "", null);
        DownjoySigninActivity screen = Robolectric.buildActivity(DownjoySigninActivity.class).setup().get();
        Ui.type(screen, R.id.username_edit_layout, name);
        Ui.pressEnter(Ui.type(screen, R.id.password_edit_layout, "secret1"));
        Ui.waitFor(screen::isFinishing);
        assertTrue(Arrays.asList(accounts.getAccountsByType("cn.d.oauth")).contains(new Account(name, "cn.d.oauth")));
    }

    @Test
    public void aScreenDestroyedWhileSigningInDropsTheSignIn() throws Exception {
        String name = Ui.registered("secret1");
        // From here on, AsyncTasks wait in this executor, so the request cannot finish before the
        // screen is gone.
        PausedExecutorService background = Ui.holdBackgroundWork();
        ActivityController<DownjoySigninActivity> controller = Robolectric.buildActivity(DownjoySigninActivity.class).setup();
        Ui.type(controller.get(), R.id.username_edit_layout, name);
        Ui.pressEnter(Ui.type(controller.get(), R.id.password_edit_layout, "secret1"));
        controller.pause().stop().destroy(); // e.g. the device is turned
        // The held sign-in runs only now, and idle delivers its result to the main looper. A
        // screen already destroyed must not add the account.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AccountManager.get(app).getAccountsByType("cn.d.oauth").length);
    }

    @Test(expected = MalformedURLException.class)
    public void aRequestToABadAddressFailsWithItsOwnError() throws Exception {
        // An unparsable address surfaces from performRequest as MalformedURLException, the type
        // the test expects.
        HttpUrlConnectionStack.newInstance(null, null).performRequest("no address", null, null, null);
    }
}
