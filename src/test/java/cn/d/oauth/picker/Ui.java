package cn.d.oauth.picker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import cn.d.oauth.IAccountManagerResponse;
import cn.d.oauth.picker.core.EncryptUtils;
import cn.d.oauth.picker.net.NetworkUtilities;

import java.util.function.BooleanSupplier;

import oauthstub.OAuthStandIn;

/** Test helper: what a user does on the screens, against the stand-in OAuth server. */
public final class Ui {
    public static final String PICKER_SIG = "c0ffee5eed1001";
    public static final String PICKER_CERT = "c0ffee";
    public static final String OTHER_APP_SIG = "5eed2002";
    public static final int OTHER_APP_ID = 2002;
    private static int sUsers;

    private Ui() {
    }

    public static void standIn() throws Exception {
        OAuthStandIn.ensureStarted();
    }

    /** A user name no test has used in this JVM. */
    public static String newUserName() {
        return "user" + System.nanoTime() + "_" + (++sUsers);
    }

    private static Bundle register(String name, String password) {
        Bundle answer = NetworkUtilities.register(name, password, null, "oauth2:default", -1, null, 1001, PICKER_SIG);
        assertFalse(answer.containsKey("errorCode"));
        return answer;
    }

    /** A user that the server knows. */
    public static String registered(String password) {
        String name = newUserName();
        register(name, password);
        return name;
    }

    /** A user signed in on this device as the sign-in screen leaves it, its tokens ageMillis old. */
    public static Account signedIn(String password, long ageMillis) throws Exception {
        String name = newUserName();
        Bundle tokens = register(name, password);
        Bundle userData = new Bundle();
        userData.putString("mid", String.valueOf(tokens.getLong("mid")));
        userData.putString("access_token", tokens.getString("access_token"));
        userData.putString("refresh_token", tokens.getString("refresh_token"));
        userData.putString("created_ts", String.valueOf(System.currentTimeMillis() - ageMillis));
        userData.putString("expires_in", String.valueOf(tokens.getLong("expires_in")));
        Account account = new Account(name, "cn.d.oauth");
        AccountManager.get(RuntimeEnvironment.getApplication())
                .addAccountExplicitly(account, EncryptUtils.encrypt(PICKER_SIG, password), userData);
        return account;
    }

    /**
     * Another app on the device, signed with the given certificate (hex). The picker is signed with
     * PICKER_CERT.
     */
    public static void installApp(int uid, String packageName, String certificate) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo("cn.d.oauth.picker").signatures = new Signature[] { new Signature(PICKER_CERT) };
        shadowOf(pm).setPackagesForUid(Process.myUid(), "cn.d.oauth.picker");
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.signatures = new Signature[] { new Signature(certificate) };
        shadowOf(pm).installPackage(app);
        shadowOf(pm).setPackagesForUid(uid, packageName);
    }

    /** What a caller of OAuthService is answered. */
    public static class Answer extends IAccountManagerResponse.Stub {
        public volatile Bundle result;
        public volatile Integer errorCode;

        @Override
        public void onResult(Bundle value) {
            result = value;
        }

        @Override
        public void onError(int code, String message) {
            errorCode = code;
        }

        public Answer await() throws InterruptedException {
            waitFor(() -> result != null || errorCode != null);
            return this;
        }
    }

    /** Taps the field of an input_text_view layout and types into it. */
    public static EditText type(Activity screen, int layoutId, String text) {
        EditText edit = screen.findViewById(layoutId).findViewById(R.id.input_view_edit);
        edit.requestFocus();
        shadowOf(screen).setCurrentFocus(edit); // Robolectric's Activity.getCurrentFocus reads only this
        edit.setText(text);
        return edit;
    }

    public static void pressEnter(EditText edit) {
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** Holds back every AsyncTask started from now on until the test runs it. */
    public static PausedExecutorService holdBackgroundWork() {
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        return background;
    }

    /** Runs the main looper until the condition holds: background work answers through it. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
