package cn.d.oauth.picker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import oauthstub.OAuthStandIn;

/** Test helper: what a user does on the screens, against the stand-in OAuth server. */
public final class Ui {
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
