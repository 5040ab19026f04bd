/*
 * Starts a token check pass on each broadcast, handing the application context to the shared
 * checker.
 */
package cn.d.oauth.picker.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CheckerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Checker checker = Checker.get(context.getApplicationContext());
        checker.start();
    }
}
