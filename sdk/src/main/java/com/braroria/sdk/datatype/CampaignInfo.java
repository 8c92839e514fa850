package com.braroria.sdk.datatype;

/**
 * A campaign whose install was clicked: its id, the package it installs and when it was recorded.
 */
public class CampaignInfo {

	/**
	 * The fields are set only in the constructor and have no setters, so an instance never changes
	 * after creation.
	 */
	private String campaignId;
	private String packageName;
	private long createdTime;

	public CampaignInfo(String campaignId, String packageName, long createdTime) {
		this.campaignId = campaignId;
		this.packageName = packageName;
		this.createdTime = createdTime;
	}

	public String getCampaignId() {
		return campaignId;
	}

	public String getPackageName() {
		return packageName;
	}

	public long getCreatedTime() {
		return createdTime;
	}
}
