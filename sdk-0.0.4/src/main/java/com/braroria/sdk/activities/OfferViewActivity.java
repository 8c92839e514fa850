/*
 * Shows the web page for the current offer held by DataCenter and turns taps on its install or
 * video links into click API calls, then opens the store or a video screen. onCreate picks the
 * theme, checks that the SDK is initialized, registers a close receiver and builds the OfferView.
 * OfferView callbacks drive the loading spinner and retries, and networkListener handles click
 * responses. adRemoved decides how the offer leaves the queue: removal broadcasts
 * ACTION_REMOVE_CURRENT_OFFER, while any other exit makes onDestroy call moveToNextOffer. error
 * keeps a failed page hidden until a retry.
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
import android.os.Bundle;
import android.view.View;

import com.braroria.sdk.Api;
import com.braroria.sdk.Constants;
import com.braroria.sdk.Braroria;
import com.braroria.sdk.ParameterHelper;
import com.braroria.sdk.datatype.Offer;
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

import java.util.List;
import java.util.Map;

public class OfferViewActivity extends BaseActivity {

	private final static String TAG = OfferViewActivity.class.getSimpleName();

	/**
	 * Request code matched in onActivityResult for the video screen.
	 */
	private final static int VIDEO_ACTIVITY = 1000;

	/**
	 * Event names given to each NetworkRequest and checked in networkListener to tell success from
	 * failure for each API.
	 */
	private static final String API_CLICK_INSTALL_SUCCESS = "ClickInstallSuccess";
	private static final String API_CLICK_INSTALL_FAILURE = "ClickInstallFailure";
	private static final String API_CLICK_VIDEO_SUCCESS = "ClickVideoSuccess";
	private static final String API_CLICK_VIDEO_FAILURE = "ClickVideoFailure";

	
	private String adCampaignId;
	private View offerViewFrame;
	private boolean adRemoved = false;
	private String offerUrl;
	private boolean error = false;
	private boolean receiverRegistered = false;


	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		boolean fullscreen = false;
		boolean almostSquare = false;

		Intent i = getIntent();
		fullscreen = i.getBooleanExtra(Constants.EXTRA_FULLSCREEN, false);
		
		// Small or normal screens shorter than 800 px also get the fullscreen theme; for example,
		// a normal screen 762 px high gives true, and one 800 px high gives false.
		almostSquare = (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) ||
						((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL))
						&& this.getResources().getDisplayMetrics().heightPixels < 800;
		SmartLog.i(TAG, "Screen size : " + (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK));
		
		// The theme is set before super.onCreate so the window is built with it.
		if (!fullscreen && !almostSquare)
			setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		else
			setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);
		// This exits before the receiver is registered, which is why onDestroy checks
		// receiverRegistered.
		if (!Braroria.getInstance().isInitialized()) {
			finish();
			return;
		}

		// ARGB colour with alpha 0xaa, about two thirds opaque black, dims the screen behind the
		// translucent window.
		getWindow().setBackgroundDrawable(new ColorDrawable(0xaa000000)); // dim

		SmartLog.i(TAG, "Orientation : " + getResources().getConfiguration().orientation);
		// Keeps the orientation the activity started in, letting the sensor flip it 180 degrees
		// but not rotate it to the other orientation.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} 
		else {
			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		IntentFilter filter = new IntentFilter(Constants.ACTION_BRARORIA_CLOSE);
		IntentUtil.registerPrivateReceiver(this, receiver, filter);
		receiverRegistered = true;

		initView();
	}

	@Override
	protected void onDestroy() {

		if (offerViewFrame != null) {

			((OfferView) offerViewFrame).destroyWebView();
		}

		// When neither removeOffer nor a finished video has set adRemoved, the queue simply
		// advances to the next offer; otherwise the remove broadcast has already handled it.
		if (!adRemoved) {

			DataCenter.getInstance().moveToNextOffer();
		}

		if (receiverRegistered) {

			this.unregisterReceiver(receiver);
			receiverRegistered = false;
		}

		// Cancels any pending request tied to networkListener before the activity goes.
		NetworkManager.getInstance().cancelRequest(networkListener);

		super.onDestroy();
	}

	private void initView() {

		// A null campaign id means there is no current offer, so the activity closes without
		// loading anything.
		final String campaign_id = DataCenter.getInstance().getCurrentOfferCampaignId();

		if (campaign_id != null) {

			// The GET URL holds the default params plus the campaign id and is kept in offerUrl so
			// the error dialog can reload the same page.
			NetworkRequest req = new NetworkRequest(Constants.BRARORIA_API_URL, Api.API_GET_OFFER_VIEW, "", "", 1);
			List<RequestParam> params = ParameterHelper.getDefaultParams(getApplicationContext());
			params.add(new RequestParam(Api.P_AD_CAMPAIGN_ID, campaign_id));
			req.addParams(params);

			String url = req.generateGETUrl();
			offerUrl = url;

			OfferView offerView = new OfferView(this);
			offerView.setListener(offerViewListener);
			offerView.setUrl(url);

			offerViewFrame = offerView;
			offerViewFrame.setVisibility(View.INVISIBLE); // to use fadeInAnimation

			setContentView(offerView);
		} 
		else {

			finish();
		}
	}

	/**
	 * A broadcast of ACTION_BRARORIA_CLOSE closes this screen; it is registered in onCreate and
	 * removed in onDestroy.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(Constants.ACTION_BRARORIA_CLOSE)) {
				
				finish();
			}
		}
	};

	private void postClickApi(String url) {
		
		// The tapped link's query carries ad_campaign_id, reward_id, reward_amount and code, which
		// are copied onto the click request.
		Map<String, String> params = MiscUtil.parseParameter(url);
		NetworkRequest req;
		
		// The link text picks the API and its event names; a link containing neither marker is
		// ignored and shows no spinner.
		if (url.contains("click_install")) {
			
			req = new NetworkRequest(Constants.BRARORIA_API_URL, Api.API_CLICK_INSTALL, API_CLICK_INSTALL_SUCCESS, API_CLICK_INSTALL_FAILURE, 1);
		} 
		else if (url.contains("click_video")) {
			
			req = new NetworkRequest(Constants.BRARORIA_API_URL, Api.API_CLICK_VIDEO, API_CLICK_VIDEO_SUCCESS, API_CLICK_VIDEO_FAILURE, 1);
		} 
		else {
			
			return;
		}
		// Kept for the video screen, which receives it together with the click response.
		adCampaignId = params.get("ad_campaign_id");
		
		List<RequestParam> reqParam = ParameterHelper.getDefaultParams(getApplicationContext());
		req.addParams(reqParam);
		req.addParam(new RequestParam(Api.P_AD_CAMPAIGN_ID, params.get("ad_campaign_id")));
		req.addParam(new RequestParam("reward_id", params.get("reward_id")));
		req.addParam(new RequestParam("reward_amount", params.get("reward_amount")));
		req.addParam(new RequestParam("code", params.get("code")));
		
		req.setResponseHandler(new DefaultResponseHandler<ClickResponse>(ClickResponse.class));
		req.showResultLog(true);
		NetworkManager.getInstance().request(req, networkListener);
		// The touch-blocking spinner stays until networkListener hides it after the response
		// event.
		showIndicator(true);		
	}

	private OfferView.OfferViewListener offerViewListener = new OfferView.OfferViewListener() {

		@Override
		public void onClickOffer(OfferView offerView, String url) {

			postClickApi(url);
		}

		@Override
		public void onClickClose(OfferView offerView) {

			finish();
		}

		// Page loads show a spinner that still lets touches through.
		@Override
		public void onPageStarted(OfferView offerView) {

			showIndicator(false);
		}

		@Override
		public void onPageFinished(OfferView offerView) {

			// A page that raised onError stays invisible; the spinner is hidden either way.
			if (!error)
				AnimationUtil.fadeInAnimation(offerViewFrame);
			
			hideIndicator();
		}

		@Override
		public void onError(OfferView offerView, int errorCode, String description, String failingUrl) {

			// Set first so a later onPageFinished does not fade in the failed page.
			error = true;
			
			AlertDialog dialog = AlertDialog.createDialog(
					OfferViewActivity.this,
					getString("common_notice"),
					getString("error_offer_loading_fail"));

			dialog.setOKButton(getString("common_ok"), new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Retry clears the flag and reloads the saved URL, so a successful load fades
					// the page in.
					error = false;
					showIndicator(false);
					((OfferView) offerViewFrame).setUrl(offerUrl); // retry
				}
			});

			dialog.setCancelButton(getString("common_cancel"), new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					finish();
				}
			});

			// Dismissing the dialog without pressing a button also closes the activity.
			dialog.setOnCancelListener(new AlertDialog.OnCancelListener() {

				@Override
				public void onCancelled(AlertDialog dialog) {

					finish();
				}
			});

			dialog.show();
		}

	};

	private void showErrorAlert() {

		// A failed click request still removes the offer before telling the user.
		removeOffer();

		AlertDialog dialog = AlertDialog.createDialog(this, getString("common_notice"), getString("error_request_click"));

		dialog.setOKButton(getString("common_ok"), new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

		dialog.show();
	}

	private void removeOffer() {

		// Marks the offer as handled so onDestroy does not also call moveToNextOffer.
		adRemoved = true;

		Intent i = new Intent(Constants.ACTION_REMOVE_CURRENT_OFFER);
		sendBroadcast(i);
	}

	private void showClosedOfferAlert(String errorMessage) {

		removeOffer();

		// With no server message, the localized invalid-offer text is shown.
		if (errorMessage == null)
			errorMessage = getString("error_invalid_offer");

		AlertDialog dialog = AlertDialog.createDialog(this, getString("common_notice"), errorMessage);

		dialog.setOKButton(getString("common_ok"), new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any other result from the video screen leaves this activity open on the offer page.
		if (requestCode == VIDEO_ACTIVITY) {

			if (resultCode == RESULT_OK) {
				
				// A completed video removes the offer; adRemoved keeps onDestroy from also
				// advancing the queue.
				adRemoved = true;
				Intent i = new Intent(Constants.ACTION_REMOVE_CURRENT_OFFER);
				sendBroadcast(i);

				finish();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private NetworkEventListener networkListener = new NetworkEventListener() {

		@Override
		public void onNetworkEvent(String eventName, int eventId, NetworkRequest req) {

			if (eventName == API_CLICK_INSTALL_SUCCESS) { // install

				ClickResponse response = (ClickResponse) req.getResultData();
				// The server reports its own result code; anything but S_ERROR_SUCCESS shows the
				// server's message in the closed-offer alert.
				if (response.getError() == Api.S_ERROR_SUCCESS) {

					String url = response.getStoreUrl();

					Offer offer = DataCenter.getInstance().getCurrentOffer();
					if (offer == null) {
						
						finish();
						return;
					}

					// Campaign and package are stored only when the offer names a non-empty
					// package.
					if (offer.getPackageName()!=null && offer.getPackageName().length()!=0)
						Preference.addCampaign(getApplicationContext(), offer.getAdCampaignId(),
							offer.getPackageName());

					// Only a successful store launch removes the offer and closes; a failed launch
					// shows the invalid-offer alert, which also removes it.
					if (IntentUtil.launchMarketApp(OfferViewActivity.this, url)) {
						
						removeOffer();
						finish();
					} 
					else {

						showClosedOfferAlert(null);
					}
				} 
				else { // Error - error from server

					showClosedOfferAlert(response.getErrorMessage());
				}
			} 
			else if (eventName == API_CLICK_INSTALL_FAILURE) { // install

				showErrorAlert();
			} 
			else if (eventName == API_CLICK_VIDEO_SUCCESS) { // video

				ClickResponse response = (ClickResponse) req.getResultData();
				if (response.getError() == Api.S_ERROR_SUCCESS) {
					
					try {
						
						// The click response and the saved campaign id go to VideoViewActivity;
						// its result arrives in onActivityResult under VIDEO_ACTIVITY.
						Intent i = new Intent(OfferViewActivity.this, VideoViewActivity.class);
						i.putExtra(Constants.EXTRA_VIDEO, response);
						i.putExtra(Constants.EXTRA_AD_CAMPAIGN_ID, adCampaignId);
						startActivityForResult(i, VIDEO_ACTIVITY);
					} catch (ActivityNotFoundException ex) {
						
						// A missing activity is only logged, leaving this screen open.
						SmartLog.d(TAG, "Please register VideoViewActivity in AdnroidManifest.xml");
					} catch (Exception e) {

						showClosedOfferAlert(null);
					}

				} 
				else {

					showClosedOfferAlert(response.getErrorMessage());
				}
			} 
			else if (eventName == API_CLICK_VIDEO_FAILURE) { // video

				showErrorAlert();
			}

			// Runs after every event, including those that have already called finish.
			hideIndicator();
		}
	};
}
