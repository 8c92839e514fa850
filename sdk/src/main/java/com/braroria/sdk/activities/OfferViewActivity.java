/*
 * Shows the current offer from DataCenter as a web page in an OfferView over a dimmed translucent
 * window, and turns the page's callbacks into SDK actions. initView builds a GET url for the
 * offer-view API and loads it. A click on the page makes postClickApi send an install, video or
 * pay-per-click request, and networkListener handles the reply by opening the store, starting
 * VideoViewActivity for a result, or granting rewards and opening the browser. Back or close shows
 * a popup the page supplied through closeMessage. On destroy, an offer not yet removed is removed
 * by broadcast or DataCenter moves to the next one.
 */
package com.braroria.sdk.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.braroria.sdk.AdControl;
import com.braroria.sdk.Api;
import com.braroria.sdk.Constants;
import com.braroria.sdk.Braroria;
import com.braroria.sdk.ParameterHelper;
import com.braroria.sdk.datatype.Offer;
import com.braroria.sdk.gson.Gson;
import com.braroria.sdk.gson.annotations.SerializedName;
import com.braroria.sdk.log.SmartLog;
import com.braroria.sdk.network.NetworkEventListener;
import com.braroria.sdk.network.NetworkManager;
import com.braroria.sdk.network.NetworkRequest;
import com.braroria.sdk.network.RequestParam;
import com.braroria.sdk.preference.Preference;
import com.braroria.sdk.resource.DataCenter;
import com.braroria.sdk.response.ClickResponse;
import com.braroria.sdk.response.handler.DefaultResponseHandler;
import com.braroria.sdk.util.AnimationUtil;
import com.braroria.sdk.util.IntentUtil;
import com.braroria.sdk.util.MiscUtil;
import com.braroria.sdk.view.AlertDialog;
import com.braroria.sdk.view.OfferView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OfferViewActivity extends BaseActivity {
    private static final String TAG = OfferViewActivity.class.getSimpleName();
    
    /**
     * Request code for VideoViewActivity, matched in onActivityResult.
     */
    private static final int VIDEO_ACTIVITY = 1000;
    
    /**
     * Success and failure states handed to each click NetworkRequest; networkListener matches the
     * reported state against these same objects.
     */
    private static final String API_CLICK_INSTALL_SUCCESS = "ClickInstallSuccess";
    private static final String API_CLICK_INSTALL_FAILURE = "ClickInstallFailure";
    private static final String API_CLICK_VIDEO_SUCCESS = "ClickVideoSuccess";
    private static final String API_CLICK_VIDEO_FAILURE = "ClickVideoFailure";
    private static final String API_CLICK_PPC_SUCCESS = "ClickPPCSuccess";
    private static final String API_CLICK_PPC_FAILURE = "ClickPPCFailure";
    
    /**
     * The OfferView set as content, cast back wherever OfferView methods are needed. It starts
     * invisible and fades in after a page load without error.
     */
    private View offerViewFrame;
    
    /**
     * Campaign of the displayed offer, replaced by the ad_campaign_id of the last clicked url; it
     * is used for hide/show and passed to the video screen.
     */
    private String adCampaignId;
    /**
     * Set once the offer has been dropped, by removeOffer or a finished video, so onDestroy
     * neither removes it again nor advances past it.
     */
    private boolean adRemoved = false;
    
    private String offerUrl;
    
    /**
     * True from a load error until the user retries; it suppresses the fade-in in onPageFinished.
     */
    private boolean error = false;
       
    
    /**
     * Back presses open the close alert only while this is true. It is cleared after starting the
     * video activity, and onResume and onPause set it again.
     */
    private boolean finishable = true;
    
    /**
     * Parsed from the page's closeMessage; closeDialog is non-null while its dialog is up, which
     * keeps showCloseAlert from opening a second one.
     */
    private ClosePopup closePopup;
    private AlertDialog closeDialog;
    
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The theme has to be chosen before super.onCreate creates the window.
        boolean fullscreen = intent.getBooleanExtra(Constants.EXTRA_FULLSCREEN, false);
        
        // Small or normal screens with limited height always get the fullscreen theme
        boolean normal = false;
        if(((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
                || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
        	// heightPixels is measured in the current orientation, so a normal 480x800 screen gets
        	// fullscreen in landscape (height 480) but not in portrait (height 800).
        	if(getResources().getDisplayMetrics().heightPixels < 800) {
        		normal= true;
        	}
        }
        SmartLog.i(TAG, "Screen size : "+ (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) );
    	if(fullscreen || normal) {
		    setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		}
		else {
		    setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		}
		super.onCreate(savedInstanceState);
       
        // Closes at once unless the Braroria singleton reports it is initialized.
        if( Braroria.getInstance().isInitialized() == false ) {
            finish();
            return;
        }
        
        // 0xAA000000 is black at alpha 0xAA (about 67%), which dims the app behind the translucent
        // theme.
        getWindow().setBackgroundDrawable(new ColorDrawable(0xAA000000));
        
        SmartLog.i(TAG, "Orientation : " + getResources().getConfiguration().orientation);
        // Locks the orientation the activity started in. Landscape uses the sensor variant (either
        // landscape side) from Gingerbread on and falls back to fixed landscape if that throws;
        // any other orientation is locked to portrait.
        if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
           try {
                if(ParameterHelper.getApiLevel() >= Build.VERSION_CODES.GINGERBREAD) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }                        
                else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } catch (Exception e) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        // This class's own receiver, separate from BaseActivity's; both finish the activity on the
        // close action, and each class's onDestroy unregisters its own.
        IntentFilter filter = new IntentFilter(Constants.ACTION_BRARORIA_CLOSE);
        IntentUtil.registerPrivateReceiver(this, receiver, filter);
        
        initView();
    }
    
    protected void onResume() {
        finishable = true;
        super.onResume();
    }
    
    protected void onPause() {
        finishable = true;
        super.onPause();
    }

    
    /**
     * Back never finishes the activity directly: while finishable it goes through showCloseAlert,
     * and otherwise it is ignored.
     */
    public void onBackPressed() {
        if( finishable ) {
            showCloseAlert();
        }
    }
    
    protected void onDestroy() {
        // Tears down the WebView inside OfferView before the activity goes.
        if( offerViewFrame != null ) {
            ((OfferView)offerViewFrame).destroyWebView();
        }
        
        // Unless the offer was already removed, a direct-to-ad-web offer is removed by broadcast;
        // for any other offer DataCenter moves on to the next one.
        if( adRemoved == false ) {
            Offer offer = DataCenter.getInstance().getCurrentOffer();
            if(offer != null) {
                if(offer.isDirectToAdWeb()) {

                    removeOffer();
                }
                else {
                    DataCenter.getInstance().moveToNextOffer();
                }
            }
        }
        
        try {
            unregisterReceiver(receiver);
        }
        catch(Exception e) {}
        
        // Cancels pending requests that were registered with networkListener.
        NetworkManager.getInstance().cancelRequest(networkListener);
        
        super.onDestroy();
    }
    
    private void initView() {
        // Without a current offer the activity finishes. Otherwise the url carries the default
        // parameters and the campaign id, plus a base64 mid when the offer needs one and the
        // device supplies it.
        Offer offer = DataCenter.getInstance().getCurrentOffer();
        if(offer != null) {
            String campaign_id = offer.getAdCampaignId();
            boolean needMDN = offer.isNeedMDN();
            adCampaignId = campaign_id;
            {
                // This request only builds the GET url and is never sent, so its success and
                // failure states are empty.
                NetworkRequest req = new NetworkRequest(Constants.BRARORIA_API_URL, Api.API_GET_OFFER_VIEW, "", "", 1);
                List<RequestParam> parameters = ParameterHelper.getDefaultParams(getApplicationContext());
                parameters.add(new RequestParam(Api.P_AD_CAMPAIGN_ID, campaign_id));
                req.addParams(parameters);
                
                if( needMDN && ParameterHelper.getTelephonyBase64MDN(getApplicationContext()) != null ) {
                    req.addParam(new RequestParam("mid", ParameterHelper.getTelephonyBase64MDN(getApplicationContext())));
                }
                
                String url = req.generateGETUrl();
                offerUrl = url;
                OfferView v = new OfferView(this);
                v.setListener(offerViewListener);
                // Loads the url 100 ms later through offerViewFrame, which is assigned a few lines
                // down before the main thread can run this.
                v.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        ((OfferView)offerViewFrame).setUrl(offerUrl);
                    }
                }, 100);
                
                
                offerViewFrame = v;
                // Hidden until onPageFinished fades it in.
                offerViewFrame.setVisibility(View.INVISIBLE);
                setContentView(v);
            }
        }
        else {
            finish();
            return;
        }
    }
    
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if( intent.getAction().equals(Constants.ACTION_BRARORIA_CLOSE) ) {
                finish();
            }
        }
    };
    
    /**
     * Chooses the click API from the url, testing click_install, then click_video, then click_ppc.
     * Any other url returns with no request and no indicator. For example, a url containing
     * click_video with ad_campaign_id=7 and code=x sends API_CLICK_VIDEO with campaign 7 and code
     * x.
     */
    private void postClickApi(String url) {
        Map<String, String> parameter = MiscUtil.parseParameter(url);
        
        NetworkRequest req = null;
        
        if( url.contains("click_install") ) {
            req = new NetworkRequest(Constants.BRARORIA_API_URL, Api.API_CLICK_INSTALL
                    , API_CLICK_INSTALL_SUCCESS, API_CLICK_INSTALL_FAILURE, 1);
        }
        else if( url.contains("click_video") ) {
            req = new NetworkRequest(Constants.BRARORIA_API_URL, Api.API_CLICK_VIDEO
                    , API_CLICK_VIDEO_SUCCESS, API_CLICK_VIDEO_FAILURE, 1);
        }
        else if( url.contains("click_ppc") ) {
            req = new NetworkRequest(Constants.BRARORIA_API_URL, Api.API_CLICK_PPC
                    , API_CLICK_PPC_SUCCESS, API_CLICK_PPC_FAILURE, 1);
        }
        else {
            return;
        }
        // The clicked url's campaign id replaces the one from initView, so later hide/show calls
        // and the video extra use it.
        adCampaignId = parameter.get("ad_campaign_id");
        
        List<RequestParam> parameters = ParameterHelper.getDefaultParams(getApplicationContext());
        
        req.addParams(parameters);
        
        req.addParam(new RequestParam(Api.P_AD_CAMPAIGN_ID, parameter.get("ad_campaign_id")));
        // reward_amount is sent only when reward_id is present in the url.
        if( parameter.containsKey("reward_id") ) {
            req.addParam(new RequestParam("reward_id", parameter.get("reward_id")));
            req.addParam(new RequestParam("reward_amount", parameter.get("reward_amount")));
        }
        
        // Same mid rule as in initView.
        if( DataCenter.getInstance().getCurrentOffer().isNeedMDN() 
                && ParameterHelper.getTelephonyBase64MDN(getApplicationContext()) != null ) {
            req.addParam(new RequestParam("mid", ParameterHelper.getTelephonyBase64MDN(getApplicationContext())));
        }
        
        req.addParam(new RequestParam("code", parameter.get("code")));
        
        // The reply is parsed into a ClickResponse, which networkListener reads through
        // getResultData.
        req.setResponseHandler(new DefaultResponseHandler<ClickResponse>(ClickResponse.class));
        req.showResultLog(true);
        
        NetworkManager.getInstance().request(req, networkListener);
        
        // The blocking indicator stays until networkListener hides it after handling the reply.
        showIndicator(true);
        
    }
    
    private OfferView.OfferViewListener offerViewListener = new OfferView.OfferViewListener() {
        
        @Override
        public void onClickOffer(OfferView view, String mocoUrl) {
            Offer offer = DataCenter.getInstance().getCurrentOffer();
            if( offer != null ) {
                // A non-zero cooltime records the campaign as last clicked, and a non-zero daily
                // count bumps its click count, both before the click request is sent.
                if( offer.getCooltime() != 0 ) {
                    AdControl.getInstance().saveLastClickAd(offer.getAdCampaignId());        
                }
                if( offer.getDailyCount() != 0 ) {
                    AdControl.getInstance().increaseClickCount(offer.getAdCampaignId());
                }
            }
            postClickApi(mocoUrl);
        }

        @Override
        public void onClickClose(OfferView view) {
            showCloseAlert();
        }
        

        @Override
        public void closeOfferView(OfferView view) {
            finish();
        }

        @Override
        public void onPageStarted(OfferView view) {
            // Shows a non-blocking spinner while the page loads; onPageFinished removes it.
            showIndicator(false);
        }

        @Override
        public void onPageFinished(OfferView view) {
            // After an error the view stays invisible; only a load without error fades it in.
            if( error == false ) {
                AnimationUtil.fadeInAnimation(offerViewFrame);
            }
            
            hideIndicator();
        }

        @Override
        public void onError(OfferView view, int errorCode, String description, String failingUrl) {
            // Retry clears the flag, shows the spinner and reloads offerUrl. Cancel, or cancelling
            // the dialog, closes the activity.
            error  = true;
            
            AlertDialog dialog = AlertDialog.createDialog(OfferViewActivity.this, getString("common_notice"), getString("error_offer_loading_fail"));
            dialog.setOKButton( getString("common_ok"), new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    error = false;
                    showIndicator(false);
                    ((OfferView)offerViewFrame).setUrl(offerUrl);
                }
            });
            dialog.setCancelButton(getString("common_cancel"), new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            dialog.setOnCancelListener(new AlertDialog.OnCancelListener() {
                
                @Override
                public void onCancelled(AlertDialog dialog) {
                    finish();
                }
            });
            dialog.show();
        }

        @Override
        public void openBrowser(OfferView view, String url) {
            // With a null url the activity just closes.
            if( url != null ) {
                IntentUtil.openBrowser(getApplicationContext(), url);
            }
            
            finish();
        }

        @Override
        public void hideOffer(OfferView view, int duration) {
            // adCampaignId is the last clicked campaign if there was a click, and otherwise the
            // displayed one.
            AdControl.getInstance().hideCampaign(adCampaignId, duration);
        }

        @Override
        public void showOffer(OfferView view) {
            AdControl.getInstance().showCampaign(adCampaignId);
        }

        @Override
        public void closeMessage(OfferView view, String jsonString) {
            // If parsing throws, the previous closePopup stays in place and the exception is only
            // printed.
            try {
                Gson gson = new Gson();
                closePopup = gson.fromJson(jsonString, ClosePopup.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    
    /**
     * Only one close dialog is shown at a time. Without a page-supplied popup, or if building the
     * dialog throws, the activity just finishes.
     */
    private void showCloseAlert() {
        if( closeDialog != null ) {
            return;
        }        
        if( closePopup != null ) {
            try {
                closeDialog = AlertDialog.createDialog(this, getString("common_notice"), closePopup.msg);
                closeDialog.setOnClosedListener(new AlertDialog.OnClosedListener() {
                    
                    @Override
                    public void onClosed(AlertDialog dialog) {
                        closeDialog = null;
                    }
                });
                int i = 0;
                for(PopupButton btn : closePopup.buttons) {
                    
                    // The button id is its index in closePopup.buttons
                    closeDialog.addButton(btn.title, i, null, null, new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            // Looked up by the clicked view's id, so with buttons [close_popup,
                            // hide_offer] the id 1 maps to hide_offer. Actions compare
                            // case-insensitively, and an unknown action does nothing.
                            PopupButton btn = closePopup.buttons.get(v.getId());
                            if( btn.action.equalsIgnoreCase("close_offerview") ) {
                                finish();
                            }
                            else if( btn.action.equalsIgnoreCase("close_popup") ) {
                                closeDialog.remove();
                                closeDialog = null;
                            }
                            else if( btn.action.equalsIgnoreCase("hide_offer") ) {
                                // Hides the campaign for the button's duration, removes the offer,
                                // then closes.
                                AdControl.getInstance().hideCampaign(adCampaignId, btn.duration);
                                removeOffer();
                                finish();
                            }
                        }
                    });
                    
                    i ++;
                }
                closeDialog.show();
            } catch (Exception e) {
                finish();
            }
        }
        else {
            finish();
        }
    }
    
    /**
     * Used when a click request fails: the offer is removed at once and OK closes the activity.
     */
    private void showErrorAlert() {        
        removeOffer();
        AlertDialog dialog = AlertDialog.createDialog(this, getString("common_notice"), getString("error_request_click"));
        dialog.setOKButton( getString("common_ok"), new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
                finish();
            }
        });
dialog.show();
    }
    
    /**
     * Marks the offer as handled and broadcasts a request, limited to this app's package, to
     * remove the current offer.
     */
    private void removeOffer() {
        adRemoved = true;
        Intent intent = new Intent(Constants.ACTION_REMOVE_CURRENT_OFFER);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
    
    /**
     * Removes the offer and shows msg, or the localized invalid-offer text when msg is null; OK
     * closes the activity.
     */
    private void showClosedOfferAlert(String msg) {
        removeOffer();
        String message;
        if(msg == null) {
            message = getString("error_invalid_offer");
        }
        else {
            message = msg;
        }
        
        AlertDialog dialog = AlertDialog.createDialog(this, getString("common_notice"), message);
        dialog.setOKButton( getString("common_ok"), new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
                finish();
            }
        });
dialog.show();
    }
    
    /**
     * RESULT_OK from the video screen marks the offer removed without broadcasting, so onDestroy
     * neither removes it nor advances past it.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( requestCode == VIDEO_ACTIVITY ) {
            if( resultCode == RESULT_OK ) {
                adRemoved = true;
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private NetworkEventListener networkListener = new NetworkEventListener() {
        
        @Override
        public void onNetworkEvent(String state, int error, NetworkRequest request) {
            // Replies that arrive while finishing are ignored, and the indicator is left as it is.
            if( isFinishing() ) {
                return;
            }
            // state is compared with == against the constants given to NetworkRequest in
            // postClickApi.
            if( state == API_CLICK_INSTALL_SUCCESS ) {
                ClickResponse response = (ClickResponse)request.getResultData();
                if( response.getError() == Api.S_ERROR_SUCCESS ) {
                    String url = response.getStoreUrl();
                    
                    Offer offer = DataCenter.getInstance().getCurrentOffer();
                    if( offer == null ) {
                        finish();
                        return;
                    }
                    
                    // Campaign and package are saved in Preference before the store opens, but
                    // only when the offer has a non-empty package name.
                    if(offer.getPackageName() != null && offer.getPackageName().length() != 0) {
                        Preference.addCampaign(getApplicationContext(), offer.getAdCampaignId(), offer.getPackageName());
                    }
                    
                    // If the market app can't be launched, the offer is shown as invalid instead.
                    if( IntentUtil.launchMarketApp(OfferViewActivity.this, url) ) {
                        removeOffer();
                        finish();
                    }
                    else {
                        showClosedOfferAlert(null);
                    }
                }
                else {                    
                    showClosedOfferAlert(response.getErrorMessage());
                }
            }
            else if( state == API_CLICK_INSTALL_FAILURE ) {
                showErrorAlert();
            }
            else if( state == API_CLICK_VIDEO_SUCCESS ) {
                ClickResponse response = (ClickResponse)request.getResultData();
                if( response.getError() == Api.S_ERROR_SUCCESS ) {
                    
                    try {
                        Intent intent = new Intent(OfferViewActivity.this, VideoViewActivity.class);
                        intent.putExtra(Constants.EXTRA_VIDEO, response);
                        intent.putExtra(Constants.EXTRA_AD_CAMPAIGN_ID, adCampaignId);
                        startActivityForResult(intent, VIDEO_ACTIVITY);
                        // Set after starting the video, so back presses don't open the close alert
                        // meanwhile.
                        finishable = false;
                    }
                    catch(ActivityNotFoundException e) {
                        // A missing manifest entry is only logged, and the activity stays open.
                        SmartLog.d(TAG, "Please register VideoViewActivity in AdnroidManifest.xml");
                    }
                    catch (Exception e) {
                        showClosedOfferAlert(null);
                    }
                   
                }
                else {
                    showClosedOfferAlert(response.getErrorMessage());
                }
                
            }
            else if( state == API_CLICK_VIDEO_FAILURE ) {
                showErrorAlert();
            }
            else if( state == API_CLICK_PPC_SUCCESS ) {
                ClickResponse response = (ClickResponse)request.getResultData();
                if( response.getError() == Api.S_ERROR_SUCCESS ) {
                    
                    // A non-zero update time asks the app, by a package-limited broadcast, to
                    // refresh user points; a non-empty reward list is broadcast for granting.
                    if( response.getUpdatePointTime() != 0 ) {
                        Intent intent = new Intent(Constants.ACTION_REQ_UPDATE_USER_POINT);
                        intent.putExtra(Constants.EXTRA_UPDATE_TIME, response.getUpdatePointTime());
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                    }
                    
                    if( response.getRewards() != null && response.getRewards().size() != 0 ) {
                        Intent intent = new Intent(Constants.ACTION_GIVE_REWARD_TO_USER);
                        intent.putParcelableArrayListExtra(Constants.EXTRA_REWARDS, response.getRewards());
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                    }
                    
                    IntentUtil.openBrowser(getApplicationContext(), response.getWebUrl());
                    removeOffer();
                    finish();
                }
                else {
                    showClosedOfferAlert(response.getErrorMessage());
                }
            }
            else if( state == API_CLICK_PPC_FAILURE ) {
                showErrorAlert();
            }
            // Reached for every state, including ones that match none of the branches.
            hideIndicator();
        }
    };
    
    /**
     * Gson fills one of these from each element of the popup's buttons array. Only the actions
     * close_offerview, close_popup and hide_offer have an effect, and duration is passed to
     * hideCampaign.
     */
    private static final class PopupButton {
        @SerializedName("title")
        public String title;
        
        @SerializedName("action")
        public String action;
        
        @SerializedName("duration")
        public int duration;
    }
    
    /**
     * Shape of the JSON passed to closeMessage: a message text and a buttons array.
     */
    private static final class ClosePopup {
        @SerializedName("message")
        public String msg;
        
        @SerializedName("buttons")
        public ArrayList<PopupButton> buttons;
        
    }
}
