/*
 * Holds the server's offer list in a process-wide singleton and tells registered observers whether
 * a fetch succeeded. reqOffers allows one request at a time. The shared network listener stores
 * the response, drops offers that AdControl reports as unavailable, and remembers
 * continuous-exposure offers. Callers step through the list with getCurrentOffer, moveToNextOffer
 * and removeCurrentOffer, which share one wrapping index. hasOffers treats the list as fresh for
 * thirty minutes, re-adding remembered offers that have become available again, and clears
 * everything once the list is stale.
 */
package com.braroria.sdk.resource;

import android.content.Context;

import com.braroria.sdk.AdControl;
import com.braroria.sdk.Api;
import com.braroria.sdk.Constants;
import com.braroria.sdk.ParameterHelper;
import com.braroria.sdk.datatype.Offer;
import com.braroria.sdk.log.SmartLog;
import com.braroria.sdk.network.NetworkEventListener;
import com.braroria.sdk.network.NetworkManager;
import com.braroria.sdk.network.NetworkRequest;
import com.braroria.sdk.network.RequestParam;
import com.braroria.sdk.response.GetOfferListResponse;
import com.braroria.sdk.response.handler.DefaultResponseHandler;
import com.braroria.sdk.util.AppChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DataCenter {

	private static final String TAG = DataCenter.class.getSimpleName();

	/**
	 * The adType value passed to observers; it is the only type this class reports.
	 */
	public final static int AD_TYPE_OFFER = 1;
	/**
	 * The listener compares the incoming event with these constants using ==, so the event must be
	 * the same String object that was given to NetworkRequest.
	 */
	private static final String AD_OFFER_SUCCESS = "AD_OFFER_SUCCESS";
	private static final String AD_OFFER_FAILURE = "AD_OFFER_FAILURE";

	public interface DataCenterObserver {
		void onADInfoReceived(int adType);

		void onADInfoFailure(int adType);
	}

	private static DataCenter sInstance = new DataCenter();
	private ArrayList<DataCenterObserver> observerList = new ArrayList<DataCenterObserver>();

	private DataCenter() {
	}

	public static DataCenter getInstance() {
		return sInstance;
	}

	/* offer list */

	private GetOfferListResponse offerList;
	/**
	 * Continuous-exposure offers keyed by campaign ID; they survive removal from offerList so that
	 * hasOffers can restore them.
	 */
	private HashMap<String, Offer> continuousOffers = new HashMap<String, Offer>();

	// request & current offer index
	private boolean offerRequested = false;
	/**
	 * Position in offerList shared by the navigation methods; it is pulled back into [0, count)
	 * when the list shrinks.
	 */
	private int currentOfferIndex = 0;
	/**
	 * 1,800,000 ms.
	 */
	private static final long THIRTY_MINUTE = 1000 * 60 * 30;
	/**
	 * Set only when a response carries the success code.
	 */
	private long lastUpdateTime = 0;

	/**
	 * Drops the observers as well as all offer data and the pending request.
	 */
	public void reset() {
		observerList.clear();
		removeAllAD();
	}

	public String getCurrentOfferCampaignId() {
		Offer o = getCurrentOffer();
		if (o != null) {
			return o.getAdCampaignId();
		}
		return null;
	}

	public int getPlayOverCount() {
		if (offerList != null) {
			return offerList.getShowOverCount();
		}
		return 0;
	}

	public int getOutOfPlayCount() {
		if (offerList != null) {
			return offerList.getShowOutOfCount();
		}
		return 0;
	}

	public Offer getCurrentOffer() {
		if (offerList == null || offerList.getOfferCount() == 0) {
			return null;
		}
		// Wraps an index that has fallen past the end. For example, with 2 offers and index 2, the
		// index becomes 0 and the first offer is returned.
		if (offerList.getOfferCount() <= currentOfferIndex) {
			currentOfferIndex = 0;
		}
		return offerList.getOffer(currentOfferIndex);
	}

	public void reqOffers(Context ctx) {
		// offerRequested blocks a second request until the listener or removeAllAD clears it.
		if (offerRequested) {
			return;
		}
		// Clearing the list straight away makes hasOffers and getCurrentOffer report nothing while
		// the request is pending.
		offerList = null;

		NetworkRequest req = new NetworkRequest(Constants.BRARORIA_API_URL, Api.API_GET_OFFER_LIST, AD_OFFER_SUCCESS,
				AD_OFFER_FAILURE, 1);

		List<RequestParam> parameters = ParameterHelper.getDefaultParams(ctx);

		req.addParams(parameters);
		req.setResponseHandler(new DefaultResponseHandler<GetOfferListResponse>(GetOfferListResponse.class));
		req.showResultLog(true);
		NetworkManager.getInstance().request(req, networkListener);
		offerRequested = true;

	}

	public boolean isPageEnabled(String pageName) {
		if (offerList != null) {
			return offerList.isPageEnabled(pageName);
		}
		return false;
	}

	private void notifyADInfo(int adType) {
		for (DataCenterObserver o : observerList) {
			o.onADInfoReceived(adType);
		}
	}

	private void notifyADInfoFailure(int adType) {
		for (DataCenterObserver o : observerList) {
			o.onADInfoFailure(adType);
		}
	}

	public void addObserver(DataCenterObserver o) {
		// Duplicates are detected by identity, so the same observer object is registered only
		// once.
		for (DataCenterObserver ob : observerList) {
			if (ob == o) {
				return;
			}
		}
		observerList.add(o);
	}

	public void removeObserver(DataCenterObserver o) {
		observerList.remove(o);
	}

	/**
	 * Removes offers whose package is already installed on the device.
	 */
	public void filteringOffer(Context ctx) {
		if (offerList == null) {
			return;
		}
		if (offerList.hasOffers()) {
			ArrayList<Offer> list = offerList.getOffers();
			for (Offer offer : list) {
				if (offer.getPackageName() != null && AppChecker.appInstalledOrNot(ctx, offer.getPackageName())) {
					SmartLog.i(TAG, "Filtered App : " + offer.getPackageName());
					offerList.removeOffer(offer.getPackageName());
				}
			}
		}
		SmartLog.i(TAG, "Flitered Offer count : " + offerList.getOfferCount());
	}

	public boolean hasOffers() {
		if (offerList != null) {
			long now = (new Date()).getTime();
			// Any list less than thirty minutes old counts as available, even if every offer in it
			// has been removed. Continuous offers are put back only when AdControl allows them and
			// they are not already present.
			if (now - lastUpdateTime < THIRTY_MINUTE) {
				Collection<Offer> col = continuousOffers.values();
				for (Offer offer : col) {
					SmartLog.i(TAG, "Check Continuous Offer : " + offer.getAdCampaignId());
					if (AdControl.getInstance().availableAd(offer.getAdCampaignId(), offer.getCooltime(),
							offer.getDailyCount())) {
						if (!offerList.existOffer(offer.getAdCampaignId())) {
							offerList.addOffer(offer);
						}
					}
				}
				return true;
			} else {
				// A stale list cancels any pending request and clears all state, so the caller
				// must call reqOffers again.
				removeAllAD();
			}
		}
		return false;
	}

	public String getOfferIconUrl() {
		if (offerList != null) {
			return offerList.getSmallOfferIcon(currentOfferIndex);
		}
		return null;
	}

	/**
	 * After removal the index points at the next offer. For example, with 3 offers at index 2, the
	 * removal leaves 2 offers and the index wraps to 0.
	 */
	public void removeCurrentOffer() {
		if (offerList != null) {
			offerList.removeOffer(currentOfferIndex);
			if (currentOfferIndex >= offerList.getOfferCount()) {
				currentOfferIndex = 0;
			}
		}
	}

	public void moveToNextOffer() {
		if (offerList == null || offerList.hasOffers() == false) {
			return;
		}
		// For example, with 3 offers index 2 advances to 3, which wraps to 0.
		currentOfferIndex++;
		if (currentOfferIndex >= offerList.getOfferCount()) {
			currentOfferIndex = 0;
		}
	}

	public void removeAllAD() {
		// Cancels requests registered with this listener, then resets the flag so that reqOffers
		// can run again.
		NetworkManager.getInstance().cancelRequest(networkListener);
		offerList = null;
		currentOfferIndex = 0;
		offerRequested = false;
		continuousOffers.clear();
	}

	/* network listener for network requests */
	private NetworkEventListener networkListener = new NetworkEventListener() {

		@Override
		public void onNetworkEvent(String event, int error, NetworkRequest req) {

			if (event == AD_OFFER_SUCCESS) {
				// The flag is cleared before checking the error code, so a new request is allowed
				// whether the fetch succeeded or failed.
				offerRequested = false;
				offerList = (GetOfferListResponse) req.getResultData();
				continuousOffers.clear();
				// Only the server's success code refreshes the timestamp. Any other code tells
				// observers the fetch failed and discards the list.
				if (offerList.getError() == Api.S_ERROR_SUCCESS) {
					lastUpdateTime = (new Date()).getTime();
					SmartLog.i(TAG, "Offer last update time : " + lastUpdateTime);
					SmartLog.i(TAG, "Offer count : " + offerList.getOfferCount());
					ArrayList<Offer> offers = offerList.getOffers();
					for (Offer offer : offers) {
						String id = offer.getAdCampaignId();
						// A cooltime or daily count of zero clears AdControl's stored history for
						// that campaign.
						if (offer.getCooltime() == 0) {
							AdControl.getInstance().removeLastClick(id);
						}
						if (offer.getDailyCount() == 0) {
							AdControl.getInstance().removeClickCount(id);
						}
						// An unavailable offer leaves the list but can still be remembered as
						// continuous below, so hasOffers may restore it later.
						if (!AdControl.getInstance().availableAd(id, offer.getCooltime(), offer.getDailyCount())) {
							offerList.removeOfferByAdId(offer.getAdCampaignId());
						}
						// An offer is remembered only if it has a non-zero cooltime and is flagged
						// for continuous exposure; the first one seen for each ID is kept.
						if (offer.getCooltime() != 0 && offer.isContinuousExposure()
								&& !continuousOffers.containsKey(id)) {
							SmartLog.i(TAG, "Save Continuous Offer : " + id);
							continuousOffers.put(id, offer);
						}
					}
					notifyADInfo(AD_TYPE_OFFER);
				} else {
					notifyADInfoFailure(AD_TYPE_OFFER);
					offerList = null;
				}
			} else if (event == AD_OFFER_FAILURE) {
				// offerList stays null after a failure because reqOffers cleared it before
				// sending.
				offerRequested = false;
				notifyADInfoFailure(AD_TYPE_OFFER);
			}

		}
	};
}
