package cn.d.oauth.picker.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands Android's account system the Authenticator of account type "cn.d.oauth".
 */
public class AuthenticatorService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new Authenticator(this).getIBinder();
    }
}
