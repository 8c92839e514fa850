/*
 * Singleton entry point that starts the SDK, talks to the server, tracks whether the host app is
 * in the foreground, and places a floating offer icon over a host activity. initAppID must run
 * first. It stores the app credentials, registers a private broadcast receiver and a DataCenter
 * observer, starts a 3-second foreground polling timer and sends the connect request. Server
 * events come back through networkListener, which passes unseen rewards to the host listener and
 * schedules currency refreshes. showOfferCon records the icon's placement, then either downloads
 * the icon for offers already loaded or asks DataCenter for offers, whose observer later triggers
 * the download and showOfferIcon.
 */
package com.braroria.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.braroria.sdk.activities.OfferViewActivity;
import com.braroria.sdk.activities.VideoViewActivity;
import com.braroria.sdk.datatype.CampaignInfo;
import com.braroria.sdk.datatype.Reward;
import com.braroria.sdk.imagedownloader.ImageDownloadManager;
import com.braroria.sdk.localization.LocalizationString;
import com.braroria.sdk.log.SmartLog;
import com.braroria.sdk.network.NetworkEventListener;
import com.braroria.sdk.network.NetworkManager;
import com.braroria.sdk.network.NetworkRequest;
import com.braroria.sdk.network.RequestParam;
import com.braroria.sdk.preference.Preference;
import com.braroria.sdk.resource.DataCenter;
import com.braroria.sdk.response.ConnectResponse;
import com.braroria.sdk.response.Response;
import com.braroria.sdk.response.handler.DefaultResponseHandler;
import com.braroria.sdk.util.AppChecker;
import com.braroria.sdk.util.DensityUtil;
import com.braroria.sdk.util.IntentUtil;
import com.braroria.sdk.view.AbsolutePositionView;
import com.braroria.sdk.view.OfferIconView;
import com.braroria.sdk.view.PositionViewInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Braroria {
    private static final String TAG = Braroria.class.getSimpleName();

    /**
     * Event names given to each NetworkRequest and handed back to networkListener, which uses them
     * to tell which request and which outcome an event belongs to.
     */
    private static final String API_CONNECT_SUCCESS = "ApiConnectSuccess";
    private static final String API_CONNECT_FAILURE = "ApiConnectFailure";
    private static final String API_DID_GIVE_REWARD_SUCCESS = "ApiDidGiveRewardSuccess";
    private static final String API_DID_GIVE_REWARD_FAILURE = "ApiDidGiveRewardFailure";

    /**
     * Preset size codes are negative so generateIconSize can tell them apart from an explicit
     * positive size. Any other negative value falls back to the small size.
     */
    public static final int OFFER_ICON_SMALL = -1;
    public static final int OFFER_ICON_NORMAL = -2;
    public static final int OFFER_ICON_LARGE = -3;

    /**
     * Alignment codes accepted by showOfferCon. showOfferIcon maps them to PositionViewInterface
     * corners and treats any other value as left-top.
     */
    public static final int ICON_ALIGN_LEFT_TOP = 1;
    public static final int ICON_ALIGN_RIGHT_TOP = 2;
    public static final int ICON_ALIGN_LEFT_BOTTOM = 3;
    public static final int ICON_ALIGN_RIGHT_BOTTOM = 4;

    /**
     * Preset icon edge lengths in dip, converted to pixels in generateIconSize.
     */
    private static final int ICON_SMALL_DIP_SIZE = 40;
    private static final int ICON_MEDIUM_DIP_SIZE = 60;
    private static final int ICON_LARGE_DIP_SIZE = 80;


    /**
     * *****************************************
     * *****************************************
     * Member Variables
     * *****************************************
     * *****************************************
     */
    // instance
    private static Braroria sInstance = new Braroria();

    // Application Context
    private static Context applicationContext;

    // Transaction vars
    private boolean isConnecting = false;

    // Braroria.init() call completion check
    private boolean isInitialized = false;

    /**
     * Frame holding the icon inside the owner activity's window. It is non-null only while an icon
     * is attached, and both showOfferIcon and removeOfferIcon detach it from its parent.
     */
    private View offerFrame = null;
    /**
     * Set at the end of showOfferCon and cleared on removal. The image callback shows a finished
     * download only while this is true, so a download that completes after hiding does nothing.
     */
    private boolean isOfferIconShown = false;

    /**
     * Icon offset in pixels, already converted from dip when showOfferCon was given unit 1.
     */
    private int offerX;
    private int offerY;
    /**
     * Activity that hosts the icon and launches the offer view. It is cleared whenever the icon is
     * removed or cannot be shown.
     */
    private Activity offerIconOwner;
    private int offerIconSize = 0;
    private int offerIconAlignment = ICON_ALIGN_LEFT_TOP;

    // Braroria instance
    private Braroria() {
    }

    /**
     * The instance is built eagerly in the static field, so every call returns the same object.
     */
    public static Braroria getInstance() {
        return sInstance;
    }

    // Application ID, User ID and Braroria Listener
    private String appID;
    /**
     * Credentials from the first initAppID call. A repeat call returns before reaching the
     * assignments, so later values are not stored.
     */
    private String appSecretKey;

    private String userID;
    private BraroriaListener braroriaListener;

    /**
     * Host callbacks: one reward request per unseen reward transaction id, and a prompt to refresh
     * currency after the delay set by the server or a broadcast.
     */
    public static interface BraroriaListener {
        public void braroriaRequestsToGiveReward(String rewardTransId, Reward reward);

        public void braroriaUpdateCurrency();
    }

    /**
     * *****************************************
     * *****************************************
     * App State Check
     * *****************************************
     * *****************************************
     */
    private Timer statusCheckTimer;
    /**
     * Changed by the status timers and by changeToForeground. A repeat initAppID and
     * changeToForeground both check it, so onForeground runs only on a background-to-foreground
     * change.
     */
    private boolean isForeground = false;
    /**
     * Created in the constructor of the static singleton, so it binds to the looper of the thread
     * that first loads this class. Timer callbacks post through it to leave the Timer thread.
     */
    private Handler handler = new Handler();


    // initialize application id and secret key
    public void initAppID(Context appCtx, String appID, String secretKey) {
        // Both counters grow on every call, including repeat calls. The offer observer compares
        // them against the thresholds DataCenter reports.
        Preference.increaseOutOfPlayCount(appCtx);
        Preference.increasePlayCount(appCtx);

        // A repeat call only clears the icon, the loaded ads and the video play history. If the
        // app was marked as background, it also restarts foreground polling and reruns
        // onForeground.
        if (isInitialized) {
            removeOfferIcon();
            DataCenter.getInstance().removeAllAD();
            VideoViewActivity.clearPlayHistory();
            if (!isForeground) {
                isForeground = true;
                startForegroundTimer();
                onForeground();
            }

            return;
        }

        // Keeping the application context means the static field does not hold on to whatever
        // context the caller passed, such as an activity.
        applicationContext = appCtx.getApplicationContext();

        ParameterHelper.setAppInfo(appID, secretKey);

        this.appID = appID;
        this.appSecretKey = secretKey;

        // Downloaded icon images are stored under the app's cache directory.
        ImageDownloadManager.getInstance().init(appCtx.getCacheDir().getAbsolutePath());
        LocalizationString.loadLocalString(applicationContext);

        DataCenter.getInstance().reset();
        // The observer decides, after each offer load, whether the icon image gets downloaded.
        DataCenter.getInstance().addObserver(dataObserver);

        // These flags are set before connect so that showOfferCon, which checks isInitialized,
        // works as soon as this method returns.
        isInitialized = true;
        isForeground = true;

        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.ACTION_REMOVE_CURRENT_OFFER);
        filter.addAction(Constants.ACTION_GIVE_REWARD_TO_USER);
        filter.addAction(Constants.ACTION_REQ_UPDATE_USER_POINT);
        // The three actions are dispatched in actionReceiver.
        IntentUtil.registerPrivateReceiver(applicationContext, actionReceiver, filter);

        // Foreground polling starts before the connect request and first runs after 3 seconds.
        startForegroundTimer();
        connect();
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public void setListener(BraroriaListener listener) {
        this.braroriaListener = listener;
    }


    /**
     * *****************************************
     * *****************************************
     * Network to Connect Braroria Server
     * *****************************************
     * *****************************************
     */
    private ArrayList<CampaignInfo> completeCampaigns = new ArrayList<CampaignInfo>();

    /**
     * The guard allows at most one connect request at a time. isConnecting is set once the request
     * is handed to NetworkManager and is cleared by either connect event in networkListener.
     */
    private void connect() {
        if (!isConnecting) {
            // An unsupported device aborts before isConnecting is set, so a later call tries
            // again.
            if (!ParameterHelper.checkAvailableDevice(applicationContext)) {
                SmartLog.logE(TAG, LocalizationString.getString("error_invalid_application"));
                return;
            }

            SmartLog.i(TAG, "Connect to Braroria Server");

            // The list is rebuilt from the saved campaigns on each connect. Every saved campaign
            // whose package is now installed is reported, and it is removed from storage only
            // after a successful response.
            completeCampaigns.clear();

            ArrayList<CampaignInfo> campaigns = Preference.getCampaignList(applicationContext);
            for (CampaignInfo info : campaigns) {
                if (AppChecker.appInstalledOrNot(applicationContext, info.getPackageName())) {
                    completeCampaigns.add(info);
                }
            }

            NetworkRequest req = new NetworkRequest(Constants.BRARORIA_API_URL, Api.API_CONNECT,
                    API_CONNECT_SUCCESS, API_CONNECT_FAILURE, 2);
            List<RequestParam> parameters = ParameterHelper.getDefaultParams(applicationContext);
            req.addParams(parameters);

            // Ids are sent as a bracketed list of quoted strings. For example, ids 12 and 34 give
            // ["12","34"]. The parameter is left out when no saved campaign is installed.
            if (completeCampaigns.size() != 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("[");
                int i = 0;
                for (CampaignInfo info : completeCampaigns) {
                    // A comma goes before every id except the first.
                    if (i != 0)
                        sb.append(",");
                    sb.append("\"");
                    sb.append(info.getCampaignId());
                    sb.append("\"");
                    i++;
                }
                sb.append("]");
                req.addParam(new RequestParam("ad_campaign_ids", sb.toString()));
            }

            req.setResponseHandler(new DefaultResponseHandler<ConnectResponse>(ConnectResponse.class));
            req.showResultLog(true);
            NetworkManager.getInstance().request(req, networkListener);

            isConnecting = true;
        }
    }

    private NetworkEventListener networkListener = new NetworkEventListener() {
        @Override
        public void onNetworkEvent(String eventType, int errorStatus, NetworkRequest req) {
            // Events are matched against the same String constants that were passed to the request
            // constructors.
            if (eventType == API_CONNECT_SUCCESS) {
                final ConnectResponse r = (ConnectResponse) req.getResultData();
                // A nonzero error code leaves the saved campaigns in storage, so installed ones
                // are reported again on the next connect.
                if (r.getError() == Api.S_ERROR_SUCCESS) {
                    if (completeCampaigns.size() != 0) {
                        for (CampaignInfo info : completeCampaigns) {
                            Preference.removeCampaign(applicationContext, info.getCampaignId());
                        }
                        completeCampaigns.clear();
                    }

                    // The server gives the delay in seconds as a float. For example, 1.5 becomes a
                    // 1500 ms wait before braroriaUpdateCurrency, and 0 means no refresh.
                    if (r.getUpdatePointTime() != 0.0f) {
                        updatePoint((int) (r.getUpdatePointTime() * 1000));
                    }

                    if (r.getReward() != null && r.getReward().size() != 0 && braroriaListener != null) {
                        ArrayList<Reward> rewards = r.getReward();
                        for (Reward reward : rewards) {
                            // Ids already stored by didGiveReward are skipped. A reward the host
                            // has granted but the server has not yet confirmed is therefore not
                            // offered again.
                            if (!Preference.existRewardTransId(applicationContext, reward.getRewardTransId())) {
                                braroriaListener.braroriaRequestsToGiveReward(reward.getRewardTransId(), reward);
                            }
                        }
                    }
                }

                // Cleared on both success and failure so the next foreground change can connect
                // again.
                isConnecting = false;
            } else if (eventType == API_CONNECT_FAILURE) {
                SmartLog.logE(TAG, "Failure to connect to braroria server - error status : " + errorStatus);

                isConnecting = false;
            } else if (eventType == API_DID_GIVE_REWARD_SUCCESS) {
                // The user data set in reqDidGiveReward is the transaction id. Once the server
                // confirms it, the id leaves storage and onForeground stops resending it.
                String id = req.getUserData();
                Preference.removeRewardTransId(applicationContext, id);
            } else if (eventType == API_DID_GIVE_REWARD_FAILURE) {
                // On failure the id stays stored and is sent again on the next onForeground.
                SmartLog.logE(TAG, "Failure to connect to braroria server - error status : " + errorStatus);
            }
        }
    };

    /**
     * *****************************************
     * *****************************************
     * User ID for App
     * *****************************************
     * *****************************************
     */
    public void setUserID(String userID){
    	this.userID = userID;
    	ParameterHelper.setUserId(userID);
    }
    
    public String getUserID(){
        return userID;
    }

    /**
     * Short form that uses pixel units and left-top alignment.
     */
    public void showOfferCon(Activity activity, int x, int y, int size) {
        showOfferCon(activity, x, y, size, 0, ICON_ALIGN_LEFT_TOP);
    }

    public void showOfferCon(Activity activity, int x, int y, int size, int unit, int alignment) {
        if (!isInitialized) {
            SmartLog.logE(TAG, "call Braroria.init() before showing OfferCon");
            return;
        }

        if (!ParameterHelper.checkAvailableDevice(applicationContext)) {
            SmartLog.logE(TAG, LocalizationString.getString("error_unsupport_device"));
            return;
        }

        // Showing the icon counts as app activity. If the timer had marked the app as background,
        // onForeground runs first. Any icon already on screen is then removed.
        changeToForeground();
        removeOfferIcon();

        // unit: 1 = dip, 0 = pixel
        if (unit != 1 && unit != 0) {
            SmartLog.logE(TAG, LocalizationString.getString("error_invalid_unit_type"));
            return;
        }

        // The old icon has already been removed at this point, so an invalid unit or a null
        // activity leaves no icon at all.
        if (activity == null)
            return;

        if (unit == 1) {
            offerX = DensityUtil.dipToPixel(applicationContext.getResources(), x);
            offerY = DensityUtil.dipToPixel(applicationContext.getResources(), y);
        } else {
            offerX = x;
            offerY = y;
        }

        offerIconOwner = activity;
        // Stored in pixels for the layout params built later in showOfferIcon.
        offerIconSize = generateIconSize(unit, size);
        offerIconAlignment = alignment;

        // If offers are already loaded, the icon image is requested now. Otherwise the offer
        // request's result reaches dataObserver, which applies the play-count rules before
        // requesting the image.
        if (DataCenter.getInstance().hasOffers()) {
            reqOfferIconImage();
        } else {
            DataCenter.getInstance().reqOffers(applicationContext);
        }

        // This is set after the download request, but the image callback reads it only when the
        // download finishes, so a later completion still displays.
        isOfferIconShown = true;
    }

    public void hideOfferIcon() {
        removeOfferIcon();
    }

    /**
     * Returns null and logs when no application context is stored, which is the case before
     * initAppID.
     */
    public String getDeviceId() {
        if (applicationContext != null) {
            String id = ParameterHelper.getAndroidId(applicationContext);
            return id;
        } else {
            SmartLog.logE(TAG, "Before calling getDeviceID(), must call Braroria.getInstance().init()");
            return null;
        }
    }

    public String getAppID() {
        return appID;
    }

    public String getSecretKey() {
        return appSecretKey;
    }

    /**
     * *****************************************
     * *****************************************
     * Did Give Reward
     * *****************************************
     * *****************************************
     */

    private void reqDidGiveReward(String rewardTransId) {
        // Each call sends its own request. Success and failure come back to networkListener under
        // the reward event names.
        NetworkRequest req = new NetworkRequest(Constants.BRARORIA_API_URL, Api.API_DID_GIVE_REWARD,
                API_DID_GIVE_REWARD_SUCCESS, API_DID_GIVE_REWARD_FAILURE, 1);
        List<RequestParam> parameters = ParameterHelper.getDefaultParams(applicationContext);
        req.addParams(parameters);
        req.addParam(new RequestParam("reward_trans_id", rewardTransId));
        req.setResponseHandler(new DefaultResponseHandler<Response>(Response.class));
        // The id rides along as user data so the success event can remove the matching stored id.
        req.setUserData(rewardTransId);
        req.showResultLog(true);
        NetworkManager.getInstance().request(req, networkListener);
    }

    /**
     * Calls before init and null or empty ids are ignored. The id is stored before sending. This
     * blocks repeat reward prompts for it and lets onForeground resend the confirmation until the
     * server acknowledges it.
     */
    public void didGiveReward(String rewardTransId) {
        if (applicationContext == null || rewardTransId == null || rewardTransId.length() == 0) {
            return;
        }

        Preference.addRewardTransId(applicationContext, rewardTransId);
        reqDidGiveReward(rewardTransId);
    }

    /**
     * *****************************************
     * *****************************************
     * Handler for Foreground and Background
     * *****************************************
     * *****************************************
     */

    private void onForeground() {
        // After the connect attempt, every stored unconfirmed reward id is sent again, one request
        // per id.
        if (!isConnecting)
            connect();

        ArrayList<String> ids = Preference.getRewardTransIds(applicationContext);
        for (String id : ids) {
            reqDidGiveReward(id);
        }
    }

    private void onBackground() {

    }

    /**
     * *****************************************
     * *****************************************
     * Foreground and Background Timer Control
     * *****************************************
     * *****************************************
     */

    private void changeToForeground() {
        // The foreground work runs only on a change from background, so calls made while already
        // in the foreground send nothing.
        if (!isForeground) {
            isForeground = true;
            startForegroundTimer();
            onForeground();
        }
    }

    /**
     * Does nothing when no timer exists. Nulling the field lets either start method create a fresh
     * Timer.
     */
    private void stopStatusTimer() {
        if (statusCheckTimer != null) {
            statusCheckTimer.cancel();
            statusCheckTimer = null;
        }
    }

    /**
     * *****************************************
     * *****************************************
     * Determine the size of the Offer Icon
     * *****************************************
     * *****************************************
     */

    private int generateIconSize(int unit, int size) {
        // For example, OFFER_ICON_NORMAL (-2) gives 60 dip in pixels regardless of unit. A size of
        // -7 falls back to 40 dip. A size of 50 is converted from dip with unit 1 and kept as 50
        // pixels with unit 0.
        int _size = 0;

        if (size == OFFER_ICON_SMALL)
            _size = DensityUtil.dipToPixel(applicationContext.getResources(), ICON_SMALL_DIP_SIZE);
        else if (size == OFFER_ICON_NORMAL)
            _size = DensityUtil.dipToPixel(applicationContext.getResources(), ICON_MEDIUM_DIP_SIZE);
        else if (size == OFFER_ICON_LARGE)
            _size = DensityUtil.dipToPixel(applicationContext.getResources(), ICON_LARGE_DIP_SIZE);
        else if (size < 0)
            _size = DensityUtil.dipToPixel(applicationContext.getResources(), ICON_SMALL_DIP_SIZE);
        else if (unit == 1)
            _size = DensityUtil.dipToPixel(applicationContext.getResources(), size);
        else
            _size = size;

        return _size;
    }

    /**
     * Both status timers share statusCheckTimer, and each cancels the other before starting. This
     * one polls every 3 seconds. When it finds the app in the background, it clears the flag,
     * switches to the 15-second background timer and posts onBackground.
     */
    private synchronized void startForegroundTimer() {
        stopStatusTimer();

        statusCheckTimer = new Timer();
        statusCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!AppChecker.isForeground(applicationContext)) {
                    isForeground = false;
                    startBackgroundTimer();

                    SmartLog.i(TAG, "App is background!!");
                    // Posting through the handler moves the callback off the Timer thread onto the
                    // handler's looper thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onBackground();
                        }
                    });
                }
            }
        }, 3000, 3000);
    }

    /**
     * Background polling runs every 15 seconds, so a return to the foreground is noticed up to
     * about 15 seconds late. It then restarts the 3-second timer and posts onForeground, which
     * reconnects and resends unconfirmed rewards.
     */
    private synchronized void startBackgroundTimer() {
        stopStatusTimer();

        statusCheckTimer = new Timer();
        statusCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (AppChecker.isForeground(applicationContext)) {
                    isForeground = true;
                    startForegroundTimer();

                    SmartLog.i(TAG, "App is foreground!!");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onForeground();
                        }
                    });
                }
            }
        }, 15000, 15000);
    }

    /**
     * Undoes initAppID's setup. It clears offers and the icon, unregisters the receiver,
     * broadcasts the close action, and drops the context so getDeviceId and didGiveReward return
     * early. If a step throws, the exception is printed and the remaining steps are skipped.
     */
    private void onDestroy() {
        try {
            DataCenter.getInstance().reset();
            removeOfferIcon();

            applicationContext.unregisterReceiver(actionReceiver);

            final Intent i = new Intent(Constants.ACTION_BRARORIA_CLOSE);
            applicationContext.sendBroadcast(i);
            applicationContext = null;
            isInitialized = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * *****************************************
     * *****************************************
     * Offer Icon Click Listener
     * *****************************************
     * *****************************************
     */
    private View.OnClickListener offerClickListener = new View.OnClickListener() {
        // A tap on the icon opens the offer view for the current offer.
        @Override
        public void onClick(View v) {
            showCurrentOfferView();
        }
    };

    /**
     * *****************************************
     * *****************************************
     * Data Center
     * *****************************************
     * *****************************************
     */
    private DataCenter.DataCenterObserver dataObserver = new DataCenter.DataCenterObserver() {
        @Override
        public void onADInfoReceived(int adType) {
            // Only offer-type loads are handled. After filtering, two thresholds from DataCenter
            // can suppress the icon, and a threshold of 0 disables its check.
            if (adType == DataCenter.AD_TYPE_OFFER) {
                SmartLog.i(TAG, "Received offers");

                DataCenter.getInstance().filteringOffer(applicationContext);

                // For example, with over = 5 and a stored play count of 3, the icon is removed.
                // With outof = 4, the icon stays hidden until the out-of-play count reaches 4. The
                // count is then reset, so the next wait starts over.
                int over = DataCenter.getInstance().getPlayOverCount();
                int outof = DataCenter.getInstance().getOutOfPlayCount();
                if (over != 0 && Preference.getPlayCount(applicationContext) < over) {
                    removeOfferIcon();
                    return;
                }

                if (outof != 0) {
                    if (Preference.getOutOfPlayCount(applicationContext) < outof) {
                        removeOfferIcon();
                        return;
                    } else {
                        Preference.resetOutOfPlayCount(applicationContext);
                    }
                }

                reqOfferIconImage();
            }
        }

        @Override
        public void onADInfoFailure(int adType) {
            // A failed offer load removes any icon so stale offers are not shown.
            if (adType == DataCenter.AD_TYPE_OFFER) {
                SmartLog.e(TAG, "Failure to receive banner ad");
                removeOfferIcon();
            }
        }
    };

    /**
     * *****************************************
     * *****************************************
     * Offer Icon Image Download
     * *****************************************
     * *****************************************
     */

    private void reqOfferIconImage() {
        // The URL comes from the current offer in DataCenter. The image is fetched without caching
        // or decoding, and imageListener receives the local file path.
        ImageDownloadManager.ImageInfo ii = new ImageDownloadManager.ImageInfo();
        ii.imageURL = DataCenter.getInstance().getOfferIconUrl();
        ii.deleteAfterDecoding = false;
        ii.caching = false;
        ii.width = 0;
        ii.height = 0;
        ii.decoding = false;
        ii.listener = imageListener;
        ImageDownloadManager.getInstance().reqDownload(ii);
    }

    private ImageDownloadManager.ImageDownloadManagerListener imageListener =
            new ImageDownloadManager.ImageDownloadManagerListener() {
                @Override
                public void onImageDownloadComplete(String eventType, ImageDownloadManager.ImageInfo ii) {
                    // A finished download is shown only while showOfferCon is still active and
                    // DataCenter still has a current campaign. A download error removes the icon.
                    if (eventType == ImageDownloadManager.STATE_IMAGE_DOWNLOAD_COMPLETE) {
                        SmartLog.i(TAG, "Offer icon is downloaded");
                        if (isOfferIconShown) {
                            if (DataCenter.getInstance().getCurrentOfferCampaignId() != null) {
                                showOfferIcon(ii.localPath);
                            } else {
                                removeOfferIcon();
                            }
                        }
                    } else {
                        removeOfferIcon();
                        SmartLog.e(TAG, "Failure to download offer icon image.");
                    }
                }
            };

    /**
     * *****************************************
     * *****************************************
     * Offer View
     * *****************************************
     * ****************************************
     */

    private void showCurrentOfferView() {
        // Does nothing once the owner has been cleared, for example after removeOfferIcon.
        if (offerIconOwner != null) {
            Intent intent = new Intent(offerIconOwner, OfferViewActivity.class);

            // The mask test is true only when the owner window has the fullscreen bit set, and
            // that state is passed on so the offer view can match it.
            if ((offerIconOwner.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                intent.putExtra(Constants.EXTRA_FULLSCREEN, true);
            } else {
                intent.putExtra(Constants.EXTRA_FULLSCREEN, false);
            }

            // Starting the activity throws when OfferViewActivity is not declared in the host
            // manifest. The exception is printed and logged instead of reaching the host.
            try {
                offerIconOwner.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                SmartLog.d(TAG, "Please register OfferViewActivity in AdnroidManifest.xml");
            }
        }
    }

    /**
     * *****************************************
     * *****************************************
     * Offer Icon Display and Remove
     * *****************************************
     * ****************************************
     */

    private void showOfferIcon(String icon) {
        // Any previous frame is detached first, so repeated downloads never stack icons on the
        // window.
        if (offerFrame != null) {
            ((ViewGroup) offerFrame.getParent()).removeView(offerFrame);
            offerFrame = null;
        }

        // A finishing owner or a missing path clears the owner and the shown flag. Later downloads
        // then do nothing until showOfferCon runs again.
        if (offerIconOwner != null && !offerIconOwner.isFinishing() && icon != null) {
            SmartLog.i(TAG, "Show Offer Icon");

            AbsolutePositionView frame = new AbsolutePositionView(offerIconOwner);
            OfferIconView offer = new OfferIconView(offerIconOwner);

            // Translates this class's alignment codes into the view's corner codes, and offerX and
            // offerY are applied from that corner.
            int alignment;
            switch (offerIconAlignment) {
                case ICON_ALIGN_LEFT_TOP:
                    alignment = PositionViewInterface.LEFT_TOP;
                    break;
                case ICON_ALIGN_RIGHT_TOP:
                    alignment = PositionViewInterface.RIGHT_TOP;
                    break;
                case ICON_ALIGN_LEFT_BOTTOM:
                    alignment = PositionViewInterface.LEFT_BOTTOM;
                    break;
                case ICON_ALIGN_RIGHT_BOTTOM:
                    alignment = PositionViewInterface.RIGHT_BOTTOM;
                    break;
                default:
                    alignment = PositionViewInterface.LEFT_TOP;
                    break;
            }

            offer.setPosition(alignment, offerX, offerY);
            // The icon is square, with its edge set to the pixel size computed by
            // generateIconSize.
            offer.setLayoutParams(new ViewGroup.LayoutParams(offerIconSize, offerIconSize));
            offer.setImageFile(icon);
            offer.setOnClickListener(offerClickListener);

            frame.addView(offer);

            Window window = offerIconOwner.getWindow();
            // addContentView lays the full-size frame over the existing content, so the icon can
            // be placed anywhere in the window.
            window.addContentView(frame, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            offerFrame = frame;
        } else {
            offerIconOwner = null;
            isOfferIconShown = false;
        }
    }

    /**
     * Besides detaching the frame, it cancels any pending download for imageListener and clears
     * the owner and flag, so the activity is no longer referenced. Many paths call it, including
     * ones where nothing is shown.
     */
    private void removeOfferIcon() {
        SmartLog.i(TAG, "Remove Offer Icon");

        if (offerFrame != null) {
            ((ViewGroup) offerFrame.getParent()).removeView(offerFrame);
            offerFrame = null;
        }

        ImageDownloadManager.getInstance().cancelDownload(imageListener);

        offerIconOwner = null;
        isOfferIconShown = false;
    }

    /**
     * *****************************************
     * *****************************************
     * Broadcast Receiver
     * *****************************************
     * *****************************************
     */

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Constants.ACTION_REMOVE_CURRENT_OFFER)) {
                removeCurrentOffer();
            } else if (action.equals(Constants.ACTION_GIVE_REWARD_TO_USER)) {
                // Rewards arrive as a Parcelable list. Unseen transaction ids go to the host
                // listener under the same rule as on connect.
                ArrayList<Reward> rewards = intent.getParcelableArrayListExtra(Constants.EXTRA_REWARDS);
                if (rewards != null && braroriaListener != null) {
                    for (Reward reward : rewards) {
                        if (!Preference.existRewardTransId(applicationContext, reward.getRewardTransId())) {
                            braroriaListener.braroriaRequestsToGiveReward(reward.getRewardTransId(), reward);
                        }
                    }
                }
            } else if (action.equals(Constants.ACTION_REQ_UPDATE_USER_POINT)) {
                // A missing extra defaults to 1 second, which becomes a 1000 ms delay.
                float time = intent.getFloatExtra(Constants.EXTRA_UPDATE_TIME, 1.0f);
                updatePoint((int)(time * 1000.0f));
            }
        }
    };

    /**
     * The delay is in milliseconds. The callback runs on the handler's thread and is skipped if no
     * listener is set when it fires.
     */
    private void updatePoint(int delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (braroriaListener != null) {
                    SmartLog.i(TAG, "Call braroriaUpdateCurrency()");
                    braroriaListener.braroriaUpdateCurrency();
                }
            }
        }, delay);
    }

    /**
     * Drops the current offer and hides the icon only when no offers remain. Otherwise the icon
     * already on screen stays unchanged.
     */
    private void removeCurrentOffer() {
        DataCenter.getInstance().removeCurrentOffer();
        if (!DataCenter.getInstance().hasOffers()) {
            hideOfferIcon();
        }
    }
}
