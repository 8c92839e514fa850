/*
 * Read-only holder for one link action parsed from JSON: a title, the integer type and link_type,
 * a url, and the launch_app flag that getLaunch returns. With no setters, each value comes from
 * the JSON mapping or stays at its default.
 */
package com.braroria.sdk.datatype;

import com.braroria.sdk.gson.annotations.SerializedName;

public class LinkAction {

	@SerializedName(value="title")
	private String title;
	
	@SerializedName(value="type")
	private int type;
	
	@SerializedName(value="link_type")
	private int linkType;

	@SerializedName(value="url")
	private String url;
	
	@SerializedName(value="launch_app")
	private boolean launch;
	
	public String getTitle() {
		return title;
	}
	
	public int getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public int getLinkType(){
		return linkType;	
	}

	public boolean getLaunch(){
		return launch;
	}
}
