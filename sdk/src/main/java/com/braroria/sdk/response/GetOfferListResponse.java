/*
 * Holds the offer list returned by the server, together with display counts, icons and per-page
 * tags. Callers read offers by index, remove them by campaign id or package name, and use
 * isPageEnabled to decide whether a tagged page should appear. The removal methods change the
 * shared offers list in place, so any index held by a caller becomes stale after a removal.
 */
package com.braroria.sdk.response;

import com.braroria.sdk.datatype.Offer;
import com.braroria.sdk.datatype.PageTag;
import com.braroria.sdk.gson.annotations.SerializedName;
import com.braroria.sdk.log.SmartLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class GetOfferListResponse extends Response{
	
	private static final String TAG = GetOfferListResponse.class.getSimpleName();
	
	@SerializedName("offers")
	private ArrayList<Offer> offers;
	@SerializedName("show_outof_count")
	private int showOutOfCount;
	@SerializedName("show_over_count")
	private int showOverCount;
	@SerializedName("offer_icon_img")
	private String offerIcon;
	@SerializedName("offer_icon_img_small")
	private String smallOfferIcon;
	@SerializedName("pages")
	private ArrayList<PageTag> pageTags;
	
	/**
	 * @return offers
	 */
	public ArrayList<Offer> getOffers() {
		// Returns a new list, so adding to or removing from the result leaves this response
		// unchanged.
		return new ArrayList<Offer>(offers);
	}

	/**
	 * @return showOutOfCount
	 */
	public int getShowOutOfCount() {
		return showOutOfCount;
	}

	/**
	 * @return showOverCount
	 */
	public int getShowOverCount() {
		return showOverCount;
	}

	/**
	 * @return offerIcon
	 */
	public String getOfferIcon() {
		return offerIcon;
	}
	
	/**
	 * @param index
	 * @return small offer icon
	 */
	public String getSmallOfferIcon(int index){
		// Falls back to the shared smallOfferIcon when there is no offer at index or its icon is
		// null or empty. For example, with three offers and index 3, the shared icon is returned.
		if (offers == null ||
			offers.size() == 0 ||
			offers.size() <= index ||
			offers.get(index).getOfferIcon() == null ||
			offers.get(index).getOfferIcon().length() == 0){
			return smallOfferIcon;
		}
		
		return offers.get(index).getOfferIcon();
		
	}
	
	/**
	 * A null tag list, or no tag matching the name (ignoring case), counts as enabled. A matching
	 * disabled tag returns false. A matching enabled tag draws a number from 0 to 100 inclusive
	 * and passes when its probability is at least that number. Probability 30 passes 31 of 101
	 * draws, 100 always passes, and 0 passes only on a draw of 0.
	 */
	public boolean isPageEnabled(String tagName){
		if (pageTags == null){
			return true;
		}
		
		for (PageTag tag : pageTags){
			if (tag.getTagName().equalsIgnoreCase(tagName)){
				if (tag.isEnabled()){
					int num = new Random().nextInt(101);
					SmartLog.logI(TAG, String.format("Probability : %d, Random : %d",tag.getProbability(), num));
					if (tag.getProbability() >= num){
						return true;
					}else{
						return false;
					}
				}
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * 指定位置のオファーと同じキャンペーンIDのオファーをすべて取り除く
	 * @param index
	 */
	public void removeOffer(int index){
		// Reads ids from the copy l while removing from offers, and walks from the end so that
		// lower indices in both lists still match. For example, ids [A,B,A] with index 0 removes
		// positions 2 and then 0, leaving [B].
		if (offers != null && offers.size() > index){
			int count = offers.size();
			String id = offers.get(index).getAdCampaignId();
			ArrayList<Offer> l = new ArrayList<Offer>(offers);
			for (int i = count - 1; i >= 0; i--){
				if (l.get(i).getAdCampaignId().equals(id)){
					offers.remove(i);
				}
			}
		}
	}
	
	public int getOfferCount(){
		if (offers != null){
			return offers.size();
		}else{
			return 0;
		}
	}
	
	/**
	 * Returns null instead of throwing when the index is past the end or there are no offers.
	 */
	public Offer getOffer(int index){
		if (offers != null && offers.size() > index){
			return offers.get(index);
		}else{
			return null;
		}
	}
	
	/**
	 * Does nothing while offers is null, so an offer cannot be added to a response that had no
	 * offers list.
	 */
	public void addOffer(Offer offer){
		if (offers != null){
			offers.add(offer);
		}
	}

	/**
	 * 是否有广告
	 */
	public boolean hasOffers(){
		if(offers == null || offers.size() == 0){
			return false;
		}else{
			return true;
		}
	}
	/**
	 * Removes only the first offer whose package name matches, ignoring case. The break must
	 * follow the removal, because continuing a for-each loop after changing the list throws
	 * ConcurrentModificationException.
	 */
	public void removeOffer(String packageName){
		if (offers == null || offers.size() == 0){
			return;
		}else{
			for (Offer app : offers){
				
				if (app.getPackageName() != null && app.getPackageName().equalsIgnoreCase(packageName)){
					offers.remove(app);
					break;
				}
			}
		}
	}
	
	public void removeOfferByAdId(String adId){
		if (offers == null || offers.size() == 0){
			return;
		}else{
			for (Offer app : offers){
				
				if (app.getAdCampaignId() != null && app.getAdCampaignId().equalsIgnoreCase(adId)){
					offers.remove(app);
					break;
				}
			}
		}
	}
	
	/**
	 * Matches campaign ids ignoring case, the same way removeOfferByAdId does.
	 */
	public boolean existOffer(String adId){
		
		if (offers == null || offers.size() == 0){
			return false;
		}else{
			for (Offer app : offers){
				
				if (app.getAdCampaignId() != null && app.getAdCampaignId().equalsIgnoreCase(adId)){
					//返回TRUE 表示存在此广告
					return true;
				}
			}
		}
		
		return false;
	}
	
}
