package cn.d.oauth.picker.param;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values kept across launches in the app's private preferences.
 */
public final class ParameterUtil {
    private static final String PREFS_NAME = "picker_params";

    private ParameterUtil() {
    }

    public static String getParameter(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    /**
     * With async the value is written in the background; otherwise it is on disk when this returns.
     */
    public static void saveParameter(Context context, String key, String value, boolean async) {
        SharedPreferences.Editor editor = prefs(context).edit().putString(key, value);
        if (async) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
