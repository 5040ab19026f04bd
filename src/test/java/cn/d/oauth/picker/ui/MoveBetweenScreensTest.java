/*
 * Checks that the sign-in and sign-up screens open each other for a result. The screen opened
 * first must then finish with the result the other returns. Robolectric records a started activity
 * without running it. So each test builds the second screen from the recorded Intent, completes
 * it, and feeds its result code and Intent back with receiveResult.
 */
package cn.d.oauth.picker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import cn.d.oauth.picker.R;
import cn.d.oauth.picker.Ui;

@RunWith(RobolectricTestRunner.class)
public class MoveBetweenScreensTest {

    @Before
    public void standIn() throws Exception {
        Ui.standIn();
    }

    @Test
    public void signInOpensSignUpAndHandsItsResultBack() throws Exception {
        DownjoySigninActivity signIn = Robolectric.buildActivity(DownjoySigninActivity.class,
                SignInTest.forOtherApp(RuntimeEnvironment.getApplication(), DownjoySigninActivity.class)).setup().get();
        signIn.findViewById(R.id.register_button).performClick();
        // The register button starts sign-up for a result, which the shadow records instead of
        // launching.
        IntentForResult opened = shadowOf(signIn).getNextStartedActivityForResult();
        assertEquals(DownjoySignupActivity.class.getName(), opened.intent.getComponent().getClassName());
        // The calling app's id from forOtherApp must be passed on to the sign-up screen.
        assertEquals(Ui.OTHER_APP_ID, opened.intent.getIntExtra("auth_appid", -1));

        String name = Ui.newUserName();
        DownjoySignupActivity signUp = Robolectric.buildActivity(DownjoySignupActivity.class, opened.intent).setup().get();
        Ui.type(signUp, R.id.sign_up_username_edit_layout, name);
        Ui.type(signUp, R.id.sign_up_password_edit_layout, "secret12");
        // Enter on the repeated password submits the form without a button press.
        Ui.pressEnter(Ui.type(signUp, R.id.sign_up_repassword_edit_layout, "secret12"));
        // Sign-up talks to the server in background work that answers through the main looper, and
        // it finishes once done.
        Ui.waitFor(signUp::isFinishing);

        // Hands sign-up's result to sign-in as Android does on return; sign-in must then finish
        // with RESULT_OK and the new account's name.
        shadowOf(signIn).receiveResult(opened.intent, shadowOf(signUp).getResultCode(), shadowOf(signUp).getResultIntent());
        assertTrue(signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertEquals(name, shadowOf(signIn).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
    }

    @Test
    public void signUpOpensSignInAndHandsItsResultBack() throws Exception {
        // Registered beforehand, since this path signs in to an existing user instead of creating
        // one.
        String name = Ui.registered("secret12");
        // Started with no extras, as when the sign-up screen is opened on its own.
        DownjoySignupActivity signUp = Robolectric.buildActivity(DownjoySignupActivity.class).setup().get();
        signUp.findViewById(R.id.sign_up_login_button).performClick();
        IntentForResult opened = shadowOf(signUp).getNextStartedActivityForResult();
        assertEquals(DownjoySigninActivity.class.getName(), opened.intent.getComponent().getClassName());

        DownjoySigninActivity signIn = Robolectric.buildActivity(DownjoySigninActivity.class, opened.intent).setup().get();
        Ui.type(signIn, R.id.username_edit_layout, name);
        Ui.type(signIn, R.id.password_edit_layout, "secret12");
        signIn.findViewById(R.id.ok_button).performClick();
        Ui.waitFor(signIn::isFinishing);

        // The same hand-back as the first test, this time from sign-in to sign-up.
        shadowOf(signUp).receiveResult(opened.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        assertTrue(signUp.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        assertEquals(name, shadowOf(signUp).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
    }
}
