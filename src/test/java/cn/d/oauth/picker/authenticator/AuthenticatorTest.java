package cn.d.oauth.picker.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.d.oauth.picker.AccountSystem;
import cn.d.oauth.picker.R;
import cn.d.oauth.picker.ui.DownjoySigninActivity;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {

    @Test
    public void addAccountOpensTheSignInScreen() throws Exception {
        Intent intent = AccountSystem.addAccount();
        assertEquals(DownjoySigninActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("oauth2:default", intent.getStringExtra("scope"));

        DownjoySigninActivity screen = Robolectric.buildActivity(DownjoySigninActivity.class, intent).setup().get();
        View username = screen.findViewById(R.id.username_edit_layout);
        View password = screen.findViewById(R.id.password_edit_layout);
        assertNotNull(username.findViewById(R.id.input_view_edit));
        assertNotNull(password.findViewById(R.id.input_view_edit));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.message).getVisibility());
        assertNotNull(screen.findViewById(R.id.ok_button));
        assertNotNull(screen.findViewById(R.id.register_button));
    }
}
