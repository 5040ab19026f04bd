package cn.d.oauth.picker;

import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Robolectric answers checkSignatures(uid, uid) with a match for any two uids; Android compares
 * the signatures of the uids' packages, as this shadow does, so that tests can tell an app signed
 * like the picker from another. Set for all tests in robolectric.properties.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowSignatureCheck extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected int checkSignatures(int uid1, int uid2) {
        String[] first = getPackagesForUid(uid1);
        String[] second = getPackagesForUid(uid2);
        if (first == null || first.length == 0 || second == null || second.length == 0) {
            return PackageManager.SIGNATURE_UNKNOWN_PACKAGE;
        }
        return checkSignatures(first[0], second[0]);
    }
}
