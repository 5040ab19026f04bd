/*
 * Checks the JSON request header that PickerApp.getHead builds. The header carries fields read
 * from the package, the build and the screen, and a device identifier that falls back to a random
 * UUID kept in preferences. headOfNextLaunch stands in for a later launch: it builds a second
 * PickerApp over the same base context, so whatever the first instance saved is what the second
 * reads.
 */
package cn.d.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import cn.d.oauth.picker.param.ParameterUtil;

@RunWith(RobolectricTestRunner.class)
public class PickerAppTest {

    /** A later launch of the app: a new PickerApp on the same device and storage. */
    private static JSONObject headOfNextLaunch() throws Exception {
        // A new instance rather than PickerApp.get(), so onCreate runs again against the storage
        // and device as they are now.
        PickerApp app = new PickerApp();
        // attachBaseContext is protected, hence the reflective call; onCreate needs the base
        // context to reach resources, preferences and system services.
        ReflectionHelpers.callInstanceMethod(app, "attachBaseContext",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        app.onCreate();
        return new JSONObject(app.getHead());
    }

    @Test
    public void theAppFromTheManifestBuildsTheHeader() throws Exception {
        PickerApp app = PickerApp.get();
        assertSame(RuntimeEnvironment.getApplication(), app);
        JSONObject head = new JSONObject(app.getHead());
        assertEquals("cn.d.oauth.picker", head.getString("pkg"));
        assertEquals(1, head.getInt("vc"));
        assertEquals("1.0", head.getString("vn"));
        assertEquals("default", head.getString("ccid"));
        assertEquals(35, head.getInt("sdk"));
        assertEquals(Build.MODEL, head.getString("dev"));
        // Width by height of the test device's display, in the form UiParams.getScreenSize
        // produces.
        assertEquals("320x470", head.getString("ss"));
    }

    @Test
    public void withoutDeviceIdAFreshUuidIsSavedForLaterLaunches() throws Exception {
        String imei = new JSONObject(PickerApp.get().getHead()).getString("imei");
        // UUID.fromString throws on a malformed value, so this line alone asserts that the
        // fallback is a UUID.
        UUID.fromString(imei);
        assertEquals(imei, ParameterUtil.getParameter(RuntimeEnvironment.getApplication(), "DOWNJOY_IMEI", null));
        assertEquals(imei, headOfNextLaunch().getString("imei"));
    }

    @Test
    public void theDeviceIdComesFirst() throws Exception {
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // Set after the application was created, so only the onCreate run by headOfNextLaunch sees
        // this device id.
        shadowOf(telephony).setDeviceId("356938035643809");
        assertEquals("356938035643809", headOfNextLaunch().getString("imei"));
    }
}
