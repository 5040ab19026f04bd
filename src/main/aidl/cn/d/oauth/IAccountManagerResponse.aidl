package cn.d.oauth;

import android.os.Bundle;

/** The answer channel that a caller of IAuthService hands in. */
oneway interface IAccountManagerResponse {
    void onResult(in Bundle value);
    void onError(int errorCode, String errorMessage);
}
