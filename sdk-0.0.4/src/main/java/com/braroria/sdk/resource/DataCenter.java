package com.braroria.sdk.resource;

import android.content.Context;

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
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 *  오퍼 정보 리퀘스트를 담당하는 공통 기능을 제공함.
 */
public class DataCenter {
    private static final String TAG = DataCenter.class.getSimpleName();


    /**
     * 광고 정보를 구분하기 위해 쓰인다.<br>
     */
    public static final int AD_TYPE_OFFER = 1;


    /**
     * 서버와 연결에 성공한 이벤트 <br>
     * @see {@link NetworkEventListener}
     */
    private static final String AD_OFFER_SUCCESS = "AD_OFFER_SUCCESS";

    /**
     * 서버와 연결이 실패한 이벤트 
     * @see {@link NetworkEventListener}
     */
    private static final String AD_OFFER_FAILURE = "AD_OFFER_FAILURE";

    /**
     * {@link GetOfferListResponse}의 만료기간
     */
    private static final long THIRTY_MINUTE = 30 * 60 * 1000;

    private static DataCenter sInstance = new DataCenter();

    /**
     * 광고 리퀘스트를 완료하고 받은 결과를 알려주는 인터페이스
     * 
     */
    public interface DataCenterObserver {
        /**
         * 광고 정보를 받아오는 것에 성공하였을 때 알려주기 위해 사용하는 이벤트<br>
         * @param adType 받은 광고 정보의 타입
         */
        public void onADInfoReceived(int adType);
        
        /**
         * 광고 정보를 받아오는 것에 실패하였을 때 알려주기 위해 사용하는 이벤트<br>
         * @param adType 받은 광고 정보의 타입
         */
        public void onADInfoFailure(int adType);
    }

    private ArrayList<DataCenterObserver> observerList;
    
    //  Offer
    private GetOfferListResponse offerList;
    private boolean offerRequested = false;
    private int currentOfferIndex = 0;
    private long lastUpdateTime = 0;
    
    /**
     * 콜백 
     */
    private NetworkEventListener networkListener = new NetworkEventListener() {

        @Override
        public void onNetworkEvent(String event, int code, NetworkRequest request) {
            // Reference comparison works only because the request was built with these same
            // constant String objects; an equal but distinct string would match neither branch.
            if (event == AD_OFFER_SUCCESS) {
                offerRequested = false;
                // 받은 결과 데이터 저장
                offerList = (GetOfferListResponse) request.getResultData();

                // An error_code of 0 is treated as success; any other value notifies failure and
                // drops the response, so hasOffers() stays false.
                if (offerList.getError() == Api.S_ERROR_SUCCESS) {
                    // The 30-minute expiry in hasOffers() is measured from this moment, and it is
                    // set only when error_code is 0.
                    lastUpdateTime = new Date().getTime();
                    SmartLog.i(TAG, "Offer last update time : " + lastUpdateTime);
                    SmartLog.i(TAG, "Offer count : " + offerList.getOfferCount());

                    notifyADInfo(AD_TYPE_OFFER);
                } else {
                    notifyADInfoFailure(AD_TYPE_OFFER);
                    // Observers are notified before the list is cleared, so they still see the
                    // failed response if they query during the callback.
                    offerList = null;
                }
            } else if (event == AD_OFFER_FAILURE) {
                offerRequested = false;
                // Fail to download data
                notifyADInfoFailure(AD_TYPE_OFFER);
            }
        }
        
        
    };
    
    private DataCenter() {
        observerList = new ArrayList<DataCenterObserver>();
    }

    /**
     * 인스턴스 리턴<br>
     * @return
     */
    public static DataCenter getInstance() {
        return sInstance;
    }
    
    /**
     * 데이터센터를 모두 리셋한다.<br>
     * observer 정보를 모두 리셋하고,
     * 받았던 모든 광고 정보를 제거하고,
     * 현재 리퀘스트된 오퍼월 정보가 있는지는 false로 리셋한다.
     */
    public void reset() {
        observerList.clear();
        removeAllAD();
    }

    /**
     * 현재 오퍼의 광고 캠페인 아이디를 리턴한다.<br>
     * @return 현재 오퍼가 있으면 광고 캠페인 아이디. 없으면 null
     */
    public String getCurrentOfferCampaignId() {
        Offer offer = getCurrentOffer();

        if (offer != null) {
            return offer.getAdCampaignId();
        } else {
            return null;
        }
    }


    /**
     * 서버가 내려준 show_over_count 값을 리턴한다.<br>
     * @return
     */
    public int getPlayOverCount() {
        if (offerList != null) {
            return offerList.getShowOverCount();
        } else {
            return 0;
        }
    }


    /**
     * 서버가 내려준 show_outof_count 값을 리턴한다.<br>
     * @return
     */
    public int getOutOfPlayCount() {
        if (offerList != null) {
            return offerList.getShowOutOfCount();
        } else {
            return 0;
        }
    }


    /**
     * 현재 오퍼를 리턴한다. 오퍼가 없으면 null.<br>
     * @return
     */
    public Offer getCurrentOffer() {
        if (offerList != null && offerList.getOffers() != null
                && offerList.getOffers().size() != 0) {
            // The index may be past the end after offers were removed elsewhere; it wraps to 0
            // instead of throwing.
            if (offerList.getOffers().size() <= currentOfferIndex) {
                currentOfferIndex = 0;
            }

            return offerList.getOffers().get(currentOfferIndex);
        } else {
            return null;
        }
    }

    /**
     * 오퍼월 데이터를 서버에 요청함.
     */
    public void reqOffers(Context context) {
        // Only one offer request is in flight at a time; a second call while pending is ignored
        // until a success, failure or removeAllAD() clears the flag.
        if (offerRequested == false) {
            // Old offers are dropped right away, so getCurrentOffer() returns null until the new
            // response arrives.
            offerList = null;
            
            NetworkRequest request = new NetworkRequest(Constants.BRARORIA_API_URL, Api.API_GET_OFFER_LIST, AD_OFFER_SUCCESS, AD_OFFER_FAILURE, 1);
            List<RequestParam> params = ParameterHelper.getDefaultParams(context);
            request.addParams(params);
            request.setResponseHandler(new DefaultResponseHandler<GetOfferListResponse>(GetOfferListResponse.class));
            request.showResultLog(true);
            NetworkManager.getInstance().request(request, networkListener);
            // Set after request() returns, so a listener event delivered synchronously inside
            // request() would leave this flag true.
            offerRequested = true;
        }
    }

    /**
     * 데이터요청에 성공했을 경우 등록된 모든 observer에게 해당 내용을 전달한다.<br>
     * @param adType 데이터 종류 구분
     */
    private void notifyADInfo(int adType) {
        // Observers are called in registration order; adding or removing an observer from inside a
        // callback would make the iterator throw ConcurrentModificationException.
        Iterator<DataCenterObserver> iter = observerList.iterator();
        while (iter.hasNext()) {
            iter.next().onADInfoReceived(adType);
        }
    }

    /**
     * 데이터요청에 실패했을 경우 등록된 모든 observer에게 해당 내용을 전달한다.<br>
     * @param adType 데이터 종류 구분
     */
    private void notifyADInfoFailure(int adType) {
        Iterator<DataCenterObserver> iter = observerList.iterator();
        while (iter.hasNext()) {
            iter.next().onADInfoFailure(adType);
        }
    }

    /**
     *  리퀘스트 결과를 알려줄 observer를 등록한다.<br>
     *  이미 등록된 observer는 다시 등록하지 않는다.
     * @param observer 등록할 obeserver
     */
    public void addObserver(DataCenterObserver observer) {
        // Duplicates are detected by identity (==), not equals().
        Iterator<DataCenterObserver> iter = observerList.iterator();
        while (iter.hasNext()) {
            if (iter.next() == observer) {
                return;
            }
        }

        observerList.add(observer);
    }

    /**
     * {@link #addObserver(com.braroria.sdk.resource.DataCenter.DataCenterObserver)}로 등록한 리퀘스트결과를 알려줄 observer를 해제한다.<br>
     * @param observer 해제할 observer
     */
    public void removeObserver(DataCenterObserver observer) {
        observerList.remove(observer);
    }

    /**
     * 이미 설치된 앱의 오퍼를 목록에서 제거한다.
     */
    public void filteringOffer(Context context) {
        if (offerList != null && offerList.hasOffers()) {
            // A copy is iterated because removeOffer(String) changes the underlying list during
            // the loop.
            ArrayList<Offer> offers = new ArrayList<Offer>(offerList.getOffers());
            
            for (Offer offer : offers) {
                if (offer.getPackageName() != null) {
                    if (AppChecker.appInstalledOrNot(context,
                            offer.getPackageName()) == true) {
                        SmartLog.i(TAG, "Filtered App : " + offer.getPackageName());
                        // Removal is by package name, ignoring case, and takes only the first
                        // match; currentOfferIndex is not adjusted, so getCurrentOffer() may wrap
                        // it later.
                        offerList.removeOffer(offer.getPackageName());
                    }
                }
            }
        }
        
        if (offerList != null) {
            SmartLog.i(TAG, "Flitered Offer count : " + offerList.getOfferCount());
        }
    }


    /**
     * 오퍼 정보가 있고 만료되지 않았는지 체크한다.<br>
     * 만료되었으면 모든 광고정보를 제거한다.
     * @return
     */
    public boolean hasOffers() {
        if (offerList == null) {
            return false;
        } else if (new Date().getTime() - lastUpdateTime < THIRTY_MINUTE) {
            return true;
        } else {
            // Expiry also cancels any pending request and resets the index.
            removeAllAD();
            return false;
        }
    }


    /**
     * 오퍼의 작은 아이콘 파일 주소를 리턴한다.<br>
     * @return
     */
    public String getOfferIconUrl() {
        if (offerList != null) {
            return offerList.getSmallOfferIcon();
        } else {
            return null;
        }
    }
    
    /**
     * Removes the offer at the current index; the index then points at the following offer, or
     * wraps to 0 if it was the last one.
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
        if (offerList != null && offerList.hasOffers()) {
            currentOfferIndex++;
            
            if (currentOfferIndex >= offerList.getOffers().size()) {
                currentOfferIndex = 0;
            }
        }
    }

    /**
     * 모든 광고정보를 제거한다.<br>
     * {@link #addObserver(com.braroria.sdk.resource.DataCenter.DataCenterObserver)} 하여 등록한 observer 정보는 제거되지 않는다.
     */
    public void removeAllAD() {
        // Cancelling first keeps a late response from refilling offerList after the clear.
        NetworkManager.getInstance().cancelRequest(networkListener);
        
        // clear data
        offerList = null;
        currentOfferIndex = 0;
        offerRequested = false;
    }

}
