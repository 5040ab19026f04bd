package cn.d.oauth.picker.param;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The device's screen, as the request header reports it.
 */
public class UiParams {
    private final Context mContext;

    public UiParams(Context context) {
        mContext = context;
    }

    /** Width by height in pixels, e.g. "1080x1920". */
    public String getScreenSize() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }
}
