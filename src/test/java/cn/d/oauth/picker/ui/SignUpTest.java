package cn.d.oauth.picker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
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

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void standIn() throws Exception {
        Ui.standIn();
    }

    private static EditText fill(DownjoySignupActivity screen, String name, String password, String again) {
        Ui.type(screen, R.id.sign_up_username_edit_layout, name);
        Ui.type(screen, R.id.sign_up_password_edit_layout, password);
        return Ui.type(screen, R.id.sign_up_repassword_edit_layout, again);
    }

    @Test
    public void signUpAddsTheAccountAndStoresTheAppsTokenWithItsLifetime() throws Exception {
        String name = Ui.newUserName();
        DownjoySignupActivity screen = Robolectric.buildActivity(DownjoySignupActivity.class,
                SignInTest.forOtherApp(app, DownjoySignupActivity.class)).setup().get();
        fill(screen, name, "secret12", "secret12");
        screen.findViewById(R.id.sign_up_ok_button).performClick();
        Ui.waitFor(screen::isFinishing);

        Account account = new Account(name, "cn.d.oauth");
        AccountManager accounts = AccountManager.get(app);
        assertEquals("secret12", EncryptUtils.decrypt(Ui.PICKER_SIG, accounts.getPassword(account)));
        assertEquals("3600", accounts.getUserData(account, "expires_in"));
        AuthSQLiteOpenHelper db = AuthSQLiteOpenHelper.getInstance(app);
        Ui.waitFor(() -> db.getAuthTokens(name, "user_info", 10077) != null);
        Bundle tokens = db.getAuthTokens(name, "user_info", 10077);
        assertEquals(3600, tokens.getLong("expires_in"));
    }

    @Test
    public void passwordsThatDifferShowTheirMessage() {
        DownjoySignupActivity screen = Robolectric.buildActivity(DownjoySignupActivity.class).setup().get();
        fill(screen, Ui.newUserName(), "secret12", "secret13");
        screen.findViewById(R.id.sign_up_ok_button).performClick();
        TextView message = screen.findViewById(R.id.sign_up_message);
        assertEquals(screen.getString(R.string.input_pwd_not_equal_repwd), message.getText().toString());
    }

    @Test
    public void aShortPasswordIsRefusedBeforeAnyCall() {
        DownjoySignupActivity screen = Robolectric.buildActivity(DownjoySignupActivity.class).setup().get();
        Ui.pressEnter(fill(screen, Ui.newUserName(), "abc12", "abc12"));
        assertEquals(screen.getString(R.string.msg_password_less_than_6_characters), ShadowToast.getTextOfLatestToast());
        assertEquals(0, AccountManager.get(app).getAccountsByType("cn.d.oauth").length);
    }

    @Test
    public void aTakenNameShowsTheServersText() throws Exception {
        String name = Ui.registered("secret12");
        DownjoySignupActivity screen = Robolectric.buildActivity(DownjoySignupActivity.class).setup().get();
        fill(screen, name, "secret12", "secret12");
        screen.findViewById(R.id.sign_up_ok_button).performClick();
        Ui.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.msg_201_the_username_exist), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aScreenDestroyedWhileSigningUpDropsTheSignUp() throws Exception {
        PausedExecutorService background = Ui.holdBackgroundWork();
        ActivityController<DownjoySignupActivity> controller = Robolectric.buildActivity(DownjoySignupActivity.class).setup();
        Ui.pressEnter(fill(controller.get(), Ui.newUserName(), "secret12", "secret12"));
        controller.pause().stop().destroy(); // e.g. the device is turned
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AccountManager.get(app).getAccountsByType("cn.d.oauth").length);
    }
}
