/*
 * Holds a campaign id with a last time and a duration, mapped to the campaign_id, last_time and
 * duration JSON keys through SerializedName. It has setters, so instances can be filled in code as
 * well as parsed.
 */
package com.braroria.sdk.datatype;

import com.braroria.sdk.gson.annotations.SerializedName;

public class HiddenCampaignInfo {

	@SerializedName(value="campaign_id")
	private String campaignId;
	
	@SerializedName(value="last_time")
	private long lastTime;
	
	@SerializedName(value="duration")
	private int duration;
	
	public String getCampaignId() {
		return campaignId;
	}
	
	public long getLastTime() {
		return lastTime;
	}
	
	public int getDuration() {
		return duration;
	}

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
