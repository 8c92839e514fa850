/*
 * Holds the offer list reply: the offers plus two show counters and two icon addresses. DataCenter
 * keeps one instance, reads offers through a current index, and shrinks the list in place with the
 * two removeOffer methods.
 */
package com.braroria.sdk.response;

import com.braroria.sdk.datatype.Offer;
import com.braroria.sdk.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetOfferListResponse extends Response {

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

    public ArrayList<Offer> getOffers() {
        return offers;
    }

    public int getShowOutOfCount() {
        return showOutOfCount;
    }

    public int getShowOverCount() {
        return showOverCount;
    }

    public String getOfferIcon() {
        return offerIcon;
    }

    public String getSmallOfferIcon() {
        return smallOfferIcon;
    }
    
    /**
     * An index at or beyond the size is ignored, but a negative index still reaches
     * ArrayList.remove and throws.
     */
    public void removeOffer(int index) {
        if (offers != null) {
            if (offers.size() > index) {
                offers.remove(index);
            }
        }
    }
    
    public int getOfferCount() {
        if ( offers != null ) {
            return offers.size();
        } else {
            return 0;
        }
    }

    public boolean hasOffers() {
        if ( offers == null || offers.size() == 0) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Matches ignoring case and removes only the first hit, returning at once so the for-each loop
     * never continues after the list has changed. With offers for "com.a.x" and "COM.A.X",
     * removeOffer("com.a.x") leaves the second one in place.
     */
    public void removeOffer(String pkgName) {
        if ( offers != null && offers.size() != 0 ) {
            for ( Offer offer : offers ) {
                if ( offer.getPackageName() != null && offer.getPackageName().equalsIgnoreCase(pkgName) ) {
                    offers.remove(offer);
                    return;
                }
            }
        }
    }
}
