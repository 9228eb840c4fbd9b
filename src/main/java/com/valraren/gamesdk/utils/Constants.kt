/*
 * Holds the SDK's shared names and numbers in one object: server error codes, fragment, dialog and
 * screen identifiers, preference keys, account type names, API identifiers, URL keys and input
 * validation regexes. All but three members are const, so the compiler copies each value into
 * every place that uses it, and changing one means rebuilding those users. Only
 * SPLAY_PROFILE_UPDATE, SPLAY_VIEW_GUEST_LOGIN_PROFILE and OS_VERSION are real fields. They are
 * set up at runtime when the object is first initialized.
 */
package com.valraren.gamesdk.utils

import android.os.Build

object Constants {

    //AUXILIARY
    const val KEY_ = "_"
    const val EMPTY_STRING = ""

    //ERROR
    const val ERROR_STRING ="com.splay.gamesdk.error"
    const val ERROR = "error"
    /**
     * Error codes are negative Ints matched by value, so editing a number changes which incoming
     * code that name matches.
     */
    const val ERROR_CODE_SESSION_EXPIRED = -2
    const val ERROR_CODE_LIMITED_SERVICE = -102
    const val ERROR_CODE_WRONG_PASSWORD = -53
    const val ERROR_CODE_LOCKED_ACCOUNT = -48
    const val ERROR_CODE_ACCOUNT_NOT_ACTIVE = -49
    const val ERROR_CODE_EMAIL_NOT_ACTIVE = -48
    const val ERROR_CODE_DUPLICATED_ACCOUNT = -30
    const val ERROR_CODE_PRE_RELEASE = -303
    const val ERROR_CODE_MOBILE_NOT_ACTIVE = -701
    const val ERROR_CODE_MOBILE_EXISTED = -700
    const val ERROR_SUGGESTION_EMPTY = "suggestion_names_empty"


    //VALUE
    const val DEFAULT_VALUE = 0L
    const val ID = "id"

    //FRAGMENT NAME
    const val FRAGMENT_NAME = "fragment_name"
    const val FRAGMENT_SHOW_IMAGE_LOGIN = "frag_show_image_login"
    const val FRAGMENT_SHOW_IMAGE_CALL = "frag_show_image_call"
    const val FRAGMENT_SHOW_INGAME_BUTTON = "frag_show_ingame_button"
    const val FRAGMENT_PAYMENT = "frag_payment"
    const val FRAGMENT_DELETE_USER_INFO = "frag_delete_user_info"
    const val FRAGMENT_DELETE_USER_INPUT_PASSWORD = "frag_delete_user_input_password"
    const val FRAGMENT_GUEST_REGISTER = "frag_guest_register"

    //TAG
    const val TAG_DIALOG = "TAG_DIALOG"
    const val TAG_DETAIL_DIALOG ="TAG_DETAIL_DIALOG"

    //DIALOG
    const val DIALOG_LOCKED_ACC = "locked_account_dialog"
    const val DIALOG_GUEST_ACC = "guest_account_dialog"
    const val DIALOG_GUEST_ACC_PAYMENT = "guest_account_payment_dialog"
    const val DIALOG_UDPATE_ACC = "update_account_dialog"

    //KEY
    const val KEY_TIMER = "KEY_TIMER"

    //TIME
    const val ONE_DAY = 24*3600
    const val ONE_HOUR = 60*60

    //STATUS
    const val SUCCESS = "success"
    const val CONNECTION_ERROR = "connection_error"
    const val JSON_EXCEPTION = "json_exception"

    //REQUEST CODES
    const val RC_REQUEST_IAP = 10001
    const val RC_REQUEST_LOGIN = 10024

    /**
     * The package-name prefix keeps these keys apart from the bare keys such as ID or ERROR if
     * they share one store.
     */
    const val SPLAY_USER_NAME = "com.valraren.gamesdk.user_name"
    const val SPLAY_USER_PW = "com.valraren.gamesdk.user_pw"
    const val SPLAY_USER_PHONE_CCP = "com.valraren.gamesdk.user_phone.cpp"
    const val SPLAY_USER_SESSION = "com.valraren.gamesdk.user"
    const val SPLAY_USER_ID = "com.valraren.gamesdk.user_id"
    const val SPLAY_USER_NAME_LIST = "com.valraren.gamesdk.user_name.list"
    const val SPLAY_LOGIN_METHODS = "com.valraren.gamesdk.login.methods"
    const val SPLAY_TRANSACTION_RESULT = "com.valraren.gamesdk.transaction.result"
    const val SPLAY_TRANSACTION_ERROR = "com.valraren.gamesdk.transaction.error"

    /**
     * These two are var rather than const, so they are mutable static properties with accessors.
     * They are read at run time, and any assignment is seen by every later reader in the process.
     */
    var SPLAY_PROFILE_UPDATE = "com.valraren.gamesdk.create.fast_login"
    var SPLAY_VIEW_GUEST_LOGIN_PROFILE = "com.valraren.gamesdk.view.fast.login.profile"


    //Account type list
    const val GOOGLE_ACCOUNT = "google"
    const val SPLAY_ACCOUNT = "splay_account"
    const val SPLAY_MOBILE = "splay_mobile"
    const val FACEBOOK_ACCOUNT = "facebook"
    const val LOCAL = "local"
    const val MOBILE = "mobile"
    const val GUEST_ACCOUNT = "guest_account"

    const val ORDER_ID = "order_id"
    const val PRODUCT_ID = "product_id"
    const val QUERY_IAP = "query_iap"
    const val CONSUME_IAP = "consume_iap"

    //Screen code
    const val SCREEN_IAP = "iap"
    const val SCREEN_DUPLICATE_USERNAME = "duplicate_username"
    const val SCREEN_MISSING_INFO = "missing_info_account"
    const val SCREEN_GUEST_LOGIN_INFO = "guest_account_info"
    const val SCREEN_ACCOUNT_REGISTER = "account_register"
    const val SCREEN_MOBILE_REGISTER = "mobile_register"
    const val SCREEN_REGISTER_SUCCESS = "register_success"
    const val SCREEN_CONFIRM_MOBILE = "confirm_mobile"
    const val SCREEN_FORGOT_PASSWORD = "forgot_password"
    const val SCREEN_FORGOT_PASSWORD1 = "forgot_password_1"
    const val SCREEN_FORGOT_PASSWORD2 = "forgot_password_2"
    const val SCREEN_FORGOT_PASSWORD3 = "forgot_password_3"
    const val SCREEN_GUEST_LOGIN_REGISTER = "guest_login_register"
    const val SCREEN_SUPPORT_DIALOG = "support_dialog"
    const val SCREEN_LOGIN = "login"

    const val LAST_DIGITS = "com.valraren.last.digits"
    const val OTP = "com.valraren.otp"


    //TOS Link
    const val TOS = "tos"
    const val PRIVACY = "privacy"


    //REGEX
    const val REGEX_PW = "^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#\$%&/()=?@{}.;,'<>_~`+-:\"*\\[\\]^\\\\]{6,32}\$"
    /**
     * Allows only 4 to 30 ASCII letters or digits. For example, "user1" matches, but "user_1"
     * fails on the underscore and "abc" fails as too short.
     */
    const val REGEX_USERNAME = "^[A-Za-z0-9]{4,30}\$"


    //WEB LINK
    const val WEB_LINK = "link"

    //TIME
    const val TIME_DATE = "time_date"

    const val CALL_BACK = "call_back"
    const val CLICK_FLOAT_BUTTON = "float_button"

    const val COUNT_SUKIEN = "count_sukien"
    const val COUNT_TINTUC = "count_tintuc"
    const val HAS_RANKING = "hasRanking"
    const val RANK_POWER = "rankPower"
    const val RANK_LEVEL = "rankLevel"
    const val RANK_GROUP = "rankGroup"

    const val SDK_REVIEW_URL = "sdkReviewUrl"
    const val GROUP_URL = "groupUrl"
    const val FANPAGE_URL = "fanpageUrl"
    const val WEBSITE_URL = "websiteUrl"
    const val MESSAGER_URL = "messagerUrl"

    /**
     * API
     */
    const val API_SPLAY_PAYMENT  = "api_pay_splay"
    const val API_GET_WEB_PURCHASES  = "api_get_w_purchases"
    const val API_SAVE_WEB_PURCHASES  = "api_save_w_purchases"
    const val API_FB_LOGIN  = "api_facebook_login"
    const val API_GG_LOGIN  = "api_google_login"
    const val API_SPLAY_LOGIN  = "api_splay_login"
    const val API_GUEST_LOGIN  = "api_guest_login"
    const val API_VERIFY_OTP  = "api_verify_otp"
    const val API_REGISTER_MOBILE  = "api_register_mobile"
    const val API_RESET_PASS_EMAIL  = "api_reset_pass_email"
    const val API_RESET_PASS_MOBILE  = "api_reset_pass_mobile"
    const val API_UPLOAD_IMAGE  = "api_upload_image"
    const val API_SUBMIT_ISSUE  = "api_submit_issue"
    const val API_LOG_IAP  = "api_log_iap"
    const val API_GET_USER_INFO  = "api_user_info"
    const val API_DELETE_USER_BY_MOBILE  = "api_delete_user_by_mobile"
    const val API_DELETE_USER_BY_EMAIL  = "api_delete_user_by_email"
    const val API_DELETE_USER  = "api_delete_user"
    const val API_REGISTER_GUEST_LOGIN  = "api_register_guest_login"
    const val API_GET_CONFIG  = "api_get_config"
    const val API_CHECK_DEVICE  = "api_check_device"
    const val API_CONFIRM_MOBILE  = "api_confirm_mobile"
    const val API_CHECK_LAST_DIGIT  = "api_check_last_digit"
    const val API_REGISTER_ACCOUNT  = "api_register_account"
    const val API_LOG_OUT  = "api_log_out"
    const val API_SAVE_INVITED_LIST  = "api_save_invited_list"
    const val API_GET_INVITED_FB_LIST  = "api_get_invited_fb"
    const val API_GET_ANNOUNCEMENT = "api_announcement"
    const val API_GET_BALANCE = "api_get_balance"
    const val SUPPORT_FOOTER = "support_footer"
    const val API_GET_SUPPORT_INFO = "api_support_info"

    /**
     * Built once, when Constants is first initialized, from the device manufacturer, model and
     * Android release joined by single spaces. It cannot be const because Build values exist only
     * at runtime.
     */
    val OS_VERSION = "${Build.MANUFACTURER} ${Build.MODEL} ${Build.VERSION.RELEASE}"
}
