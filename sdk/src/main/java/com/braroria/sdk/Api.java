/*
 * Holds the string and integer constants that the SDK shares when talking to its server: endpoint
 * paths, request parameter names, a success code, action codes and link type codes. The class
 * cannot be instantiated and has only static final fields.
 */
package com.braroria.sdk;

/**
 * API names
 */
public class Api {

    /**
     * This class is non-instantiable
     */
    private Api() {
        // Throwing here, rather than leaving the private constructor empty, also makes reflective
        // instantiation fail.
        throw new UnsupportedOperationException("This class is non-instantiable");
    }

    // Api names
    public static final String API_CONNECT = "/api/connect";
    /**
     * Paths are relative to Constants.BRARORIA_API_URL.
     */
    public static final String API_GET_OFFER_LIST = "/api/get_offer_list";
    /**
     * Each constant is a path beginning with a slash, meant to be appended to a base URL.
     */
    public static final String API_GET_OFFER_VIEW = "/api/get_offer_view";
    public static final String API_CLICK_INSTALL = "/api/click_install";
    public static final String API_CLICK_VIDEO = "/api/click_video";
    public static final String API_CLICK_PPC = "/api/click_ppc";
    public static final String API_DID_GIVE_REWARD = "/api/did_give_reward";
    public static final String API_DID_COMPLETE_VIDEO = "/api/did_complete_video";
    public static final String API_DID_CLICK_DOWNLOAD_FROM_VIDEO = "/api/did_click_download_from_video";
    public static final String API_LOG_BULK = "/api/log_bulk";
    public static final String API_APP_INSTALLED = "/api/app_installed";

    // Request parameters
    public static final String P_APP_ID = "app_id";
    /**
     * These are the query or form field names; the values sent under them are built elsewhere.
     */
    public static final String P_APP_VERSION = "app_ver";
    public static final String P_DEVICE = "device";
    public static final String P_MODEL = "model";
    public static final String P_OS_VER = "os_ver";
    public static final String P_OS = "os";
    public static final String P_OUDID = "oudid";
    public static final String P_UKEY = "ukey";
    public static final String P_MKEY = "mkey";
    public static final String P_COUNTRY = "country";
    public static final String P_LANGUAGE = "lang";
    public static final String P_NETWORK = "network";
    public static final String P_T_MOBILE_NETWORK = "t_mobile_network";
    public static final String P_T_MOBILE_COUNTRY = "t_mobile_country";
    public static final String P_T_CARRIER = "t_carrier";
    public static final String P_T_ISO_COUNTRY = "t_iso_country";
    public static final String P_SDK_VER = "sdk_ver";
    public static final String P_USER_ID = "user_id";
    public static final String P_REQ_TIME = "req_time";
    /**
     * Name of the request field that carries a check code alongside the other parameters.
     */
    public static final String P_CHECK_CODE = "check_code";
    public static final String P_AD_CAMPAIGN_ID = "ad_campaign_id";

    // success or error code
    public static final int S_ERROR_SUCCESS = 0;

    /**
     * Action codes form their own numbering from 0, independent of the success code, which also
     * happens to be 0.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_DOWNLOAD = 1;
    public static final int ACTION_OPEN_BROWSER = 2;
    public static final int ACTION_CALL_PHONE = 3;

    // Link Types
    public static final int LINK_TYPE_DOWNLOAD = 1;
    /**
     * Link type codes start at 1, so 0 is not a defined link type.
     */
    public static final int LINK_TYPE_HOMEPAGE = 2;
    public static final int LINK_TYPE_EVENT = 3;
    public static final int LINK_TYPE_FACEBOOK = 4;
    public static final int LINK_TYPE_TWITTER = 5;

}
