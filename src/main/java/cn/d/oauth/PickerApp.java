/*
 * Registers this Application as a process-wide singleton at startup and builds a JSON header
 * string describing the app and the device. buildHeaderValue fills its cached fields only when
 * they are unset, then writes the serialized JSON to mHeadValue, which getHead returns. Subclasses
 * change the header through four hooks: initNumber for the phone number, getChannelId for the
 * channel, and the two append methods that add "ext" and "userInfo" objects.
 */
package cn.d.oauth;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.d.oauth.picker.R;
import cn.d.oauth.picker.param.ParameterUtil;
import cn.d.oauth.picker.param.UiParams;

import java.util.UUID;

import org.json.JSONObject;

public class PickerApp extends Application {
    private static final String TAG = PickerApp.class.getSimpleName();
    
    /**
     * -1 means the version has not been read yet. Together with a null mVersionName, it decides
     * whether the package lookup in buildHeaderValue runs.
     */
    protected int mVersionCode = -1;
    protected String mIMEI;
    protected String mIMSI;
    protected String mNumber;
    protected String mMobileOperator;
    protected String mHeadValue;
    protected String mVersionName;
    protected UiParams mUiParams;
    
    private static PickerApp sInstance;
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the header is built, so get() returns null until onCreate has run.
        sInstance = this;
        // Must be created before buildHeaderValue, because the "ss" entry is only written when
        // mUiParams is non-null.
        mUiParams = new UiParams(getApplicationContext());
        buildHeaderValue();
    }
    
    public static PickerApp get() {
        return sInstance;
    }
    
    public String getHead() {
        return mHeadValue;
    }
    
    public void buildHeaderValue() {
        final String pkg = getPackageName();
        
        // get version name and int
        if(mVersionName == null && mVersionCode == -1) {
            try {
                final PackageManager pkgManager = getPackageManager();                
                PackageInfo info = pkgManager.getPackageInfo(pkg, 0);
                mVersionName = info.versionName;
                mVersionCode = info.versionCode;
            } catch(Exception e) {
                //ignore
            }
        }
        
        // The manager is fetched lazily. If all three telephony values are already cached, it
        // stays null, initNumber receives null, and mNumber is left unchanged.
        TelephonyManager manager = null;
        if(mIMEI == null) {
            manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            mIMEI = manager.getDeviceId();
        }
        
        if(mIMSI == null) {
            if(manager == null) {
                manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            }
            mIMSI = manager.getSubscriberId();
        }
        
        if(mMobileOperator == null) {
            if(manager == null) {
                manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            }
            mMobileOperator = manager.getSimOperator();
        }
        
        if(TextUtils.isEmpty(mNumber)) {
            this.initNumber(manager);
        }
        
        // An empty device id first falls back to the persisted value. Failing that, a new random
        // UUID is saved under the same key, so later runs reuse it.
        if(TextUtils.isEmpty(mIMEI)) {
            mIMEI = ParameterUtil.getParameter(this, "DOWNJOY_IMEI", null);
        }
        
        if(TextUtils.isEmpty(mIMEI)) {
            mIMEI = UUID.randomUUID().toString();
            ParameterUtil.saveParameter(this, "DOWNJOY_IMEI", mIMEI, false);
        }
        
        final String channel = this.getChannelId();
        final int android = Build.VERSION.SDK_INT;
        final String dev = Build.MODEL;
        final JSONObject json = new JSONObject();
        // Any exception stops filling the object, but the keys already added are still serialized
        // below. On Android, put with a null value removes the key, so unset fields such as "num"
        // are omitted rather than written as null.
        try {
            json.put("imei", mIMEI);
            json.put("pkg", pkg);
            json.put("vc", mVersionCode);
            json.put("ccid", channel);
            json.put("num", mNumber);
            if(mUiParams != null) {
                json.put("ss", mUiParams.getScreenSize());
            }
            json.put("sdk", android);
            json.put("vn", mVersionName);
            json.put("dev", dev);
            json.put("imsi", mIMSI);
            json.put("op", mMobileOperator);
            // 添加extension属性到head
            final JSONObject ext = this.appendHeaderClientInfo();
            if (ext != null) {
                json.put("ext", ext);
            }
            // 插入用户信息
            final JSONObject userInfo = this.appendHeaderUserInfo();
            if(userInfo != null) {
                json.put("userInfo", userInfo);
            }
        } catch(Exception e) {
            
        }
        
        // Each call replaces the previous header, so it must be called again after hook data
        // changes.
        mHeadValue = json.toString();
    }
    
    protected void initNumber(TelephonyManager manager) {
        if(manager != null) {
            mNumber = manager.getLine1Number();
        }
    }
    
    protected String getChannelId() {
        return PickerApp.this.getString(R.string.channel_id);
    }
    
    protected JSONObject appendHeaderClientInfo() {
        // Returning null adds no "ext" key.
        return null;
    }
    
    protected JSONObject appendHeaderUserInfo() {
        // Returning null adds no "userInfo" key.
        return null;
    }
}
