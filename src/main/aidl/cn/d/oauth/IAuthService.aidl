package cn.d.oauth;

import android.os.Bundle;
import cn.d.oauth.IAccountManagerResponse;

/** OAuth tokens for other apps, served by OAuthService. */
interface IAuthService {
    void getAuthToken(IAccountManagerResponse response, String authTokenType, in Bundle loginOptions, boolean isSilently);
    void refreshToken(IAccountManagerResponse response, String refreshToken, String authScope, in Bundle loginOptions);
    void invalidateToken(String authTokenType, in Bundle loginOptions);
}
