/*
 * Checks what a connectivity broadcast does to signed-in accounts of type "cn.d.oauth". Three
 * accounts get tokens of different ages, the broadcast is sent, and the main looper runs until two
 * of them hold new access tokens. The youngest keeps its creation time, and the two renewed ones
 * get a fresh one and a 3600-second life.
 */
package cn.d.oauth.picker.core;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.d.oauth.picker.Ui;

@RunWith(RobolectricTestRunner.class)
public class CheckerTest {
    private static final long MINUTE = 60 * 1000;

    @Test
    public void aConnectivityBroadcastRefreshesHalfLivedTokensAndSignsInAgainPastTwiceTheirLife() throws Exception {
        Ui.standIn();
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // With a 3600-second token life, 10 minutes is under half of it, 40 minutes is past half,
        // and 130 minutes is past twice: the three cases the test name sets apart.
        Account fresh = Ui.signedIn("secret12", 10 * MINUTE);
        Account halfLived = Ui.signedIn("secret12", 40 * MINUTE);
        Account expired = Ui.signedIn("secret12", 130 * MINUTE);
        String freshCreated = accounts.getUserData(fresh, "created_ts");
        String halfLivedToken = accounts.getUserData(halfLived, "access_token");
        String expiredToken = accounts.getUserData(expired, "access_token");
        // the server no longer knows this refresh token: only signing in again with the password renews it
        accounts.setUserData(expired, "refresh_token", "revoked");

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The check runs off the broadcast, so the test runs the looper until both tokens differ
        // from the saved ones.
        Ui.waitFor(() -> !halfLivedToken.equals(accounts.getUserData(halfLived, "access_token"))
                && !expiredToken.equals(accounts.getUserData(expired, "access_token")));

        for (Account renewed : new Account[] { halfLived, expired }) {
            long age = System.currentTimeMillis() - Long.parseLong(accounts.getUserData(renewed, "created_ts"));
            // Integer division gives 0 for any age under 60000 ms, so the creation time was reset
            // during this run.
            assertEquals(0, age / MINUTE);
            assertEquals("3600", accounts.getUserData(renewed, "expires_in"));
        }
        // A 32-character value in place of "revoked" shows the expired account got a new refresh
        // token by signing in again.
        assertEquals(32, accounts.getUserData(expired, "refresh_token").length());
        // The 10-minute account must be left alone.
        assertEquals(freshCreated, accounts.getUserData(fresh, "created_ts"));
    }
}
