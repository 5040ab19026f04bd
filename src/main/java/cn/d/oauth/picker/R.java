package cn.d.oauth.picker;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int bg=0x7f050000;
        public static final int bg_blue=0x7f050002;
        public static final int bg_gray=0x7f050003;
        public static final int bg_light_gray=0x7f050004;
        public static final int bg_orange=0x7f050001;
        public static final int button_pressed=0x7f05000b;
        public static final int font_black=0x7f050008;
        public static final int font_gray=0x7f050006;
        public static final int font_white=0x7f050007;
        public static final int font_orange=0x7f050009;
        public static final int font_red=0x7f05000a;
        public static final int go_to_login_button=0x7f05000c;
        public static final int go_to_register_button=0x7f05000d;
        public static final int line_orange=0x7f050005;
    }
    public static final class dimen {
        public static final int font_size_20=0x7f060000;
        public static final int font_size_25=0x7f060001;
        public static final int font_size_30=0x7f060002;
        public static final int margin_size=0x7f060003;
        public static final int margin_size_18=0x7f060004;
        public static final int margin_size_30=0x7f060005;
        public static final int margin_size_50=0x7f060006;
        public static final int margin_size_60=0x7f060007;
        public static final int padding_size=0x7f060008;
        public static final int width_line=0x7f060009;
        public static final int width_point=0x7f06000a;
        public static final int height_line=0x7f06000b;
        public static final int height_size_8=0x7f06000c;
        public static final int height_size_56=0x7f06000d;
        public static final int height_size_70=0x7f06000e;
    }
    public static final class drawable {
        public static final int go_to_login=0x7f020000;
        public static final int go_to_register=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int logo=0x7f020003;
        public static final int not_allow=0x7f020004;
        public static final int password=0x7f020005;
        public static final int plus=0x7f020006;
        public static final int sign_in=0x7f020007;
        public static final int sign_up=0x7f020008;
        public static final int username=0x7f020009;
    }
    public static final class id {
        public static final int btn_allow=0x7f090006;
        public static final int btn_not_allow=0x7f090005;
        public static final int grant_item_content=0x7f090007;
        public static final int grant_top=0x7f090000;
        public static final int tv_grant_account_info=0x7f090001;
        public static final int tv_grant_app_permission_prompt=0x7f090002;
        public static final int et_permission_scopes=0x7f090003;
        public static final int grant_bottom_layout=0x7f090004;
        public static final int username_edit_layout=0x7f09000d;
        public static final int password_edit_layout=0x7f09000e;
        public static final int message=0x7f09000f;
        public static final int ok_button=0x7f090010;
        public static final int register_button=0x7f090011;
        public static final int sign_up_username_edit_layout=0x7f090012;
        public static final int sign_up_password_edit_layout=0x7f090013;
        public static final int sign_up_repassword_edit_layout=0x7f090014;
        public static final int sign_up_message=0x7f090015;
        public static final int sign_up_ok_button=0x7f090016;
        public static final int sign_up_login_button=0x7f090017;
        public static final int input_view_icon=0x7f090009;
        public static final int vertical_line_left=0x7f090008;
        public static final int input_view_edit=0x7f09000b;
        public static final int vertical_line_center=0x7f09000a;
        public static final int vertical_line_right=0x7f09000c;
    }
    public static final class layout {
        public static final int grant=0x7f030000;
        public static final int grant_item=0x7f030001;
        public static final int input_text_view=0x7f030002;
        public static final int sign_in=0x7f030003;
        public static final int sign_up=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int grant_activity_label=0x7f070002;
        public static final int not_allow=0x7f070003;
        public static final int allow=0x7f070004;
        public static final int sign_in_activity_label=0x7f070001;
        public static final int sign_in_ok_button=0x7f070005;
        public static final int password_label=0x7f070006;
        public static final int username_label=0x7f070007;
        public static final int progress_dialog_authenticating=0x7f070008;
        public static final int progress_dialog_loginning=0x7f070009;
        public static final int progress_dialog_registering=0x7f07000a;
        public static final int loginfail_cause_incorrect_user_pwd=0x7f07000b;
        public static final int input_valid_username=0x7f07000c;
        public static final int input_valid_pwd=0x7f07000d;
        public static final int input_valid_repwd=0x7f07000e;
        public static final int input_pwd_not_equal_repwd=0x7f07000f;
        public static final int sign_up=0x7f070010;
        public static final int permission_use_credentials_label=0x7f070011;
        public static final int permission_authenticate_accounts_label=0x7f070012;
        public static final int permission_manage_accounts_label=0x7f070013;
        public static final int permission_group_label=0x7f070014;
        public static final int permission_authenticate_accounts_description=0x7f070015;
        public static final int permission_manage_accounts_description=0x7f070016;
        public static final int permission_use_credentials_description=0x7f070017;
        public static final int permission_group_description=0x7f070018;
        public static final int picker_app_id=0x7f070019;
        public static final int picker_app_req_signate=0x7f07001a;
        public static final int register_button=0x7f07001b;
        public static final int sign_in_username=0x7f07001c;
        public static final int sign_in_password=0x7f07001d;
        public static final int sign_in_btn=0x7f07001e;
        public static final int sign_up_username=0x7f07001f;
        public static final int sign_up_password=0x7f070020;
        public static final int sign_up_repassword=0x7f070021;
        public static final int sign_up_btn=0x7f070022;
        public static final int sign_up_login_button=0x7f070023;
        public static final int select_account_add=0x7f070024;
        public static final int select_account_des=0x7f070025;
        public static final int grant_title=0x7f070026;
        public static final int grant_app_permission_prompt=0x7f070027;
        public static final int msg_generic_err=0x7f070028;
        public static final int msg_101_invalid_param_appid=0x7f070029;
        public static final int msg_102_invalid_param_sig=0x7f07002a;
        public static final int msg_103_invalid_param_authcode=0x7f07002b;
        public static final int msg_104_invalid_param_refresh_token=0x7f07002c;
        public static final int msg_105_invalid_param_access_token=0x7f07002d;
        public static final int msg_106_access_token_is_expire=0x7f07002e;
        public static final int msg_107_invalid_param_scope=0x7f07002f;
        public static final int msg_108_scope_is_notpermit=0x7f070030;
        public static final int msg_109_register_fail=0x7f070031;
        public static final int msg_110_username_or_password_error=0x7f070032;
        public static final int msg_111_invalid_param_auth_app_id=0x7f070033;
        public static final int msg_112_invalid_param_auth_sig=0x7f070034;
        public static final int msg_200_the_username_notexist=0x7f070035;
        public static final int msg_201_the_username_exist=0x7f070036;
        public static final int msg_202_app_level_too_low=0x7f070037;
        public static final int msg_203_user_is_banned=0x7f070038;
        public static final int msg_204_user_is_recircle=0x7f070039;
        public static final int msg_password_less_than_6_characters=0x7f07003a;
        public static final int channel_id=0x7f07003b;
        public static final int no_network=0x7f07003c;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
    public static final class xml {
        public static final int authenticator=0x7f040000;
        public static final int contacts=0x7f040001;
        public static final int syncadapter=0x7f040002;
    }
}
