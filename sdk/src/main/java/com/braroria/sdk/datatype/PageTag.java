/*
 * Read-only holder for a page tag, mapped from the tag_name, enabled and probability JSON keys: a
 * name, an on/off flag and an integer probability.
 */
package com.braroria.sdk.datatype;

import com.braroria.sdk.gson.annotations.SerializedName;

public class PageTag {

	@SerializedName(value="tag_name")
	private String tagName;
	
	@SerializedName(value="enabled")
	private boolean enabled;
	
	@SerializedName(value="probability")
	private int probability;
	

	public String getTagName() {
		return tagName;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getProbability() {
		return probability;
	}
	
	
}
