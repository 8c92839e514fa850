/*
 * Gathers SDK-wide settings: the version string, build and server flags, the base API URL, a time
 * unit, and the keys and action strings used with intents.
 */
package com.braroria.sdk;

public class Constants {

    // SDK Version
    public static final String SD_VERSION = "1.0.3";

    // RELEASE build flag
    public static final boolean RELEASE_BUILD = true;
    public static final boolean DEV_SERVER = false;
    public static final boolean DEV_SERVER_LOCAL = false;

    /**
     * Computed in int arithmetic as 3,600,000, which fits without overflow, and then widened to
     * long; refresh multiplies hide durations by it.
     */
    public static final long ONE_HOUR_MILLISEC = 60*60*1000;

    /**
     * Not final, so it can be reassigned at runtime, and any such change affects every later
     * request built from it.
     */
    public static String BRARORIA_API_URL = "https://api.offerwall.example";

    // Intent extras
    public static final String EXTRA_FULLSCREEN = "ExtraFullScreen";
    public static final String EXTRA_URL = "ExtraUrl";
    public static final String EXTRA_VIDEO = "ExtraVideo";
    public static final String EXTRA_AD_CAMPAIGN_ID = "ExtraAdCampaignId";
    public static final String EXTRA_REWARDS = "ExtraRewards";
    public static final String EXTRA_UPDATE_TIME = "ExtraUpdateTime";

    // Intent actions
    public static String ACTION_BRARORIA_CLOSE = "com.braroria.sdk.close";
    public static String ACTION_REMOVE_CURRENT_OFFER = "com.braroria.sdk.remove_current_offer";
    public static String ACTION_GIVE_REWARD_TO_USER = "com.braroria.sdk.give_reward";
    public static String ACTION_REQ_UPDATE_USER_POINT = "com.braroria.sdk.req_update_user_point";
}
