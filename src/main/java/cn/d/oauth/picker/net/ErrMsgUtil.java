/*
 * Maps numeric error codes returned by the OAuth server to localized messages from the app's
 * string resources. Any code without its own case yields the caller's default message.
 */
package cn.d.oauth.picker.net;

import android.content.Context;

import cn.d.oauth.picker.R;

public class ErrMsgUtil {

    /**
     * Server error codes, each matched by one case in getErrMsg. The numbering skips 109 and jumps
     * from 112 to 200, so those codes fall through to the default message.
     */
    private static final int CODE_INVALID_PARAM_APPID = 101;

    private static final int CODE_INVALID_PARAM_SIG = 102;

    private static final int CODE_INVALID_PARAM_AUTHCODE = 103;

    private static final int CODE_INVALID_PARAM_REFRESH_TOKEN = 104;

    private static final int CODE_INVALID_PARAM_ACCESS_TOKEN = 105;

    private static final int CODE_ACCESS_TOKEN_IS_EXPIRE = 106;

    private static final int CODE_INVALID_PARAM_SCOPE = 107;

    private static final int CODE_SCOPE_IS_NOTPERMIT = 108;

    private static final int CODE_USERNAME_OR_PASSWORD_ERROR = 110;

    private static final int CODE_INVALID_PARAM_AUTH_APP_ID = 111;

    private static final int CODE_INVALID_PARAM_AUTH_SIG = 112;

    private static final int CODE_THE_USERNAME_NOTEXIST = 200;

    private static final int CODE_THE_USERNAME_EXIST = 201;

    private static final int CODE_APP_LEVEL_TOO_LOW = 202;

    private static final int CODE_USER_IS_BANNED = 203;

    private static final int CODE_USER_IS_RECIRCLE = 204;

    /**
     * A private constructor, so the class is only used through its static method.
     */
    private ErrMsgUtil() {

    }

    /**
     * Get an errrorMessage.
     *
     * @param context
     *            The context for get the resource string.
     * @param errCode
     *            The error code.
     * @param defMsg
     *            The default message string, if the errCode is unexpected.
     * @return The error message related to the errCode.
     */
    public static String getErrMsg(Context context, int errCode, String defMsg) {
        // The default is assigned before the switch, and the default case assigns it again, so an
        // unknown code returns defMsg unchanged, null included.
        String msg = defMsg;
        // The resource lookup happens only for a matched code, so context is dereferenced only
        // then. An unknown code works even with a null context, while a known code with a null
        // context throws NullPointerException.
        switch (errCode) {
            case CODE_INVALID_PARAM_APPID:
                // Each case reads its string from the context's resources, so the returned text
                // follows the device locale. For example, errCode 106 returns the
                // msg_106_access_token_is_expire string and ignores defMsg.
                msg = context.getString(R.string.msg_101_invalid_param_appid);
                break;

            case CODE_INVALID_PARAM_SIG:
                msg = context.getString(R.string.msg_102_invalid_param_sig);
                break;

            case CODE_INVALID_PARAM_AUTHCODE:
                msg = context.getString(R.string.msg_103_invalid_param_authcode);
                break;

            case CODE_INVALID_PARAM_REFRESH_TOKEN:
                msg = context.getString(R.string.msg_104_invalid_param_refresh_token);
                break;

            case CODE_INVALID_PARAM_ACCESS_TOKEN:
                msg = context.getString(R.string.msg_105_invalid_param_access_token);
                break;

            case CODE_ACCESS_TOKEN_IS_EXPIRE:
                msg = context.getString(R.string.msg_106_access_token_is_expire);
                break;

            case CODE_INVALID_PARAM_SCOPE:
                msg = context.getString(R.string.msg_107_invalid_param_scope);
                break;

            case CODE_SCOPE_IS_NOTPERMIT:
                msg = context.getString(R.string.msg_108_scope_is_notpermit);
                break;

            case CODE_USERNAME_OR_PASSWORD_ERROR:
                msg = context.getString(R.string.msg_110_username_or_password_error);
                break;

            case CODE_INVALID_PARAM_AUTH_APP_ID:
                msg = context.getString(R.string.msg_111_invalid_param_auth_app_id);
                break;

            case CODE_INVALID_PARAM_AUTH_SIG:
                msg = context.getString(R.string.msg_112_invalid_param_auth_sig);
                break;

            case CODE_THE_USERNAME_NOTEXIST:
                msg = context.getString(R.string.msg_200_the_username_notexist);
                break;

            case CODE_THE_USERNAME_EXIST:
                msg = context.getString(R.string.msg_201_the_username_exist);
                break;

            case CODE_APP_LEVEL_TOO_LOW:
                msg = context.getString(R.string.msg_202_app_level_too_low);
                break;

            case CODE_USER_IS_BANNED:
                msg = context.getString(R.string.msg_203_user_is_banned);
                break;

            case CODE_USER_IS_RECIRCLE:
                msg = context.getString(R.string.msg_204_user_is_recircle);
                break;

            // This covers every code not listed above, including negative, zero and the gaps such
            // as 109.
            default:
                msg = defMsg;
                break;
        }
        return msg;
    }
}
