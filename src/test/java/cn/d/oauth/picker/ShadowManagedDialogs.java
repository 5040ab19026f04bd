package cn.d.oauth.picker;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric's ShadowActivity builds managed dialogs through onCreateDialog(int) alone, while
 * Android calls onCreateDialog(int, Bundle), which the sign-in and sign-up screens override. This
 * shadow does as Android does, also in dropping them once the activity is destroyed. Set for all
 * tests in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    private final Map<Integer, Dialog> dialogs = new HashMap<>();

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = dialogs.get(id);
        if (dialog == null) {
            dialog = ReflectionHelpers.callInstanceMethod(realActivity, "onCreateDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
            if (dialog == null) {
                return false;
            }
            dialogs.put(id, dialog);
        }
        dialog.show();
        return true;
    }

    /** Robolectric's back key skips the activity's own finish(); Android's calls it. */
    @Implementation
    @Override
    protected void onBackPressed() {
        realActivity.finish();
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        Dialog dialog = dialogs.get(id);
        if (dialog == null || realActivity.isDestroyed()) {
            throw new IllegalArgumentException("no dialog with id " + id + " was ever shown");
        }
        dialog.dismiss();
    }
}
