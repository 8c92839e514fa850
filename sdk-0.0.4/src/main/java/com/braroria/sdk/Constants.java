/*
 * Holds SDK-wide constants: the version and build flags, the API base URL, the broadcast action
 * names shared between components, and the intent extra keys.
 */
package com.braroria.sdk;

public class Constants {
    public static final String SD_VERSION = "0.0.4";
    public final static boolean RELEASE_BUILD = true;

    /**
     *********************************************
     *********************************************
     * API서버 설정
     *********************************************
     *********************************************
     */
    // 개발서버 사용 여부 지정.
    public final static boolean DEV_SERVER = false;

    /**
     * Base URL that every NetworkRequest in the main SDK class joins with an Api path. It is not
     * final, so code can reassign it at run time.
     */
    public static String BRARORIA_API_URL = "https://api.offer-sdk.example";
    
    /* Action */
    public static String ACTION_BRARORIA_CLOSE = "com.braroria.sdk.close";
    /**
     * The main SDK class registers its receiver for these three actions and sends the close action
     * from its teardown.
     */
    public static String ACTION_REMOVE_CURRENT_OFFER = "com.braroria.sdk.remove_current_offer";
    public static String ACTION_GIVE_REWARD_TO_USER = "com.braroria.sdk.give_reward";
    public static String ACTION_REQ_UPDATE_USER_POINT = "com.braroria.sdk.req_update_user_point";

    public static final String EXTRA_FULLSCREEN = "ExtraFullScreen";        // OfferView에서 전면 여부 (OffnerIcon이 떠있던 Activity로부터 얻어옴.
    public static final String EXTRA_URL = "ExtraUrl";
    public static final String EXTRA_VIDEO = "ExtraVideo";
    public static final String EXTRA_AD_CAMPAIGN_ID = "ExtraAdCampaignId";
    /**
     * EXTRA_REWARDS carries a Parcelable list of rewards. EXTRA_UPDATE_TIME carries a float delay
     * in seconds that the receiver multiplies by 1000.
     */
    public static final String EXTRA_REWARDS = "ExtraRewards";
    public static final String EXTRA_UPDATE_TIME = "ExtraUpdateTime";
}
