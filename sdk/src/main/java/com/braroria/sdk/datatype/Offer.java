/*
 * Read-only holder for an offer parsed from JSON. It carries two icon image addresses, the ad
 * campaign id, a package name, the cooltime and daily_count integers, and three flags:
 * direct_to_ad_web, need_mdn and continuous_exposure. The is-getters expose the flags.
 */
package com.braroria.sdk.datatype;

import com.braroria.sdk.gson.annotations.SerializedName;

public class Offer {

    @SerializedName(value = "icon_img")
    private String offerIcon;

    @SerializedName(value = "ad_campaign_id")
    private String adCampaignId;

    @SerializedName(value = "icon_img_small")
    private String smallOfferIcon;

    @SerializedName(value = "package_name")
    private String packageName;

    /**
     * The counters default to 0 and the flags below to false. These defaults hold for any key the
     * JSON leaves out, provided the mapper builds the object through its no-argument constructor.
     */
    @SerializedName(value = "cooltime")
    private int cooltime = 0;

    @SerializedName(value = "daily_count")
    private int dailyCount = 0;

    @SerializedName(value = "direct_to_ad_web")
    private boolean directToAdWeb = false;

    @SerializedName(value = "need_mdn")
    private boolean needMDN = false;

    @SerializedName(value = "continuous_exposure")
    private boolean continuousExposure = false;

    public String getOfferIcon() {
        return offerIcon;
    }

    public String getAdCampaignId() {
        return adCampaignId;
    }

    public String getSmallOfferIcon() {
        return smallOfferIcon;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getCooltime() {
        return cooltime;
    }

    public int getDailyCount() {
        return dailyCount;
    }

    public boolean isDirectToAdWeb() {
        return directToAdWeb;
    }

    public boolean isNeedMDN() {
        return needMDN;
    }

    public boolean isContinuousExposure() {
        return continuousExposure;
    }
}
