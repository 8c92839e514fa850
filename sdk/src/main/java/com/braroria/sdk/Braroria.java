/*
 * A single shared instance runs an Android ad SDK that shows a floating offer icon, tracks
 * foreground and background state, and reports rewards, installs and impression logs to a server.
 * initAppID sets up the shared state, registers the broadcast receivers, starts the status timer
 * and ends with connect. The status timer switches between a 3-second foreground check and a
 * 15-second background check, and posts onForeground or onBackground to the main thread.
 * showOfferCon stores the icon placement, and the request then flows through dataObserver and
 * imageListener into showOfferIcon. Every server reply comes back through networkListener, which
 * picks its branch by the state tag given when the request was built.
 */
package com.braroria.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.braroria.sdk.activities.OfferViewActivity;
import com.braroria.sdk.activities.VideoViewActivity;
import com.braroria.sdk.datatype.CampaignInfo;
import com.braroria.sdk.datatype.Offer;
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
import com.braroria.sdk.util.DateUtil;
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
     * Each API gets its own success and failure tag. The tag is passed into NetworkRequest and
     * returns as the state argument of networkListener, which compares it by reference to choose a
     * branch.
     */
    private static final String API_CONNECT_SUCCESS = "ApiConnectSuccess";
    private static final String API_CONNECT_FAILURE = "ApiConnectFailure";
    private static final String API_DID_GIVE_REWARD_SUCCESS = "ApiDidGiveRewardSuccess";
    private static final String API_DID_GIVE_REWARD_FAILURE = "ApiDidGiveRewardFailure";
    private static final String API_LOG_BULK_SUCCESS = "ApiLogBulkSuccess";
    private static final String API_LOG_BULK_FAILURE = "ApiLogBulkFailure";
    private static final String API_APP_INSTALLED_SUCCESS = "ApiAppInstalledSuccess";
    private static final String API_APP_INSTALLED_FAILURE = "ApiAppInstalledFailure";

    /**
     * The size codes are negative so generateIconSize can tell them apart from explicit sizes,
     * which are zero or positive. Any other negative value falls back to the small size.
     */
    public static final int OFFER_ICON_SMALL = -1;      // size : 40dp
    public static final int OFFER_ICON_NORMAL = -2;     // size : 60dp
    public static final int OFFER_ICON_LARGE = -3;      // size : 80dp

    /**
     * showOfferIcon maps these public alignment codes one to one onto PositionViewInterface
     * corners. Unknown values become left top.
     */
    public static final int ICON_ALIGN_LEFT_TOP = 1;
    public static final int ICON_ALIGN_RIGHT_TOP = 2;
    public static final int ICON_ALIGN_LEFT_BOTTOM = 3;
    public static final int ICON_ALIGN_RIGHT_BOTTOM = 4;

    private static final int ICON_SMALL_DIP_SIZE = 40;
    private static final int ICON_MEDIUM_DIP_SIZE = 60;
    private static final int ICON_LARGE_DIP_SIZE = 80;

    /**
     * The instance is created eagerly and the constructor is private, so getInstance is the only
     * way to reach it.
     */
    private static Braroria sInstance = new Braroria();
    /**
     * This stays null until the first initAppID. getDeviceId and didGiveReward test it to detect a
     * call made before init.
     */
    private static Context applicationContext;

    private String appID;
    private String appSecretKey;
    private String userID;
    /**
     * Set once connect has queued a request, and cleared in both connect branches of
     * networkListener. This stops onForeground and changeToForeground from stacking connect
     * requests.
     */
    private boolean isConnecting = false;
    private boolean isInitialized = false;

    /**
     * offerX, offerY and offerIconSize hold pixels after unit conversion. offerFrame is the
     * overlay currently attached to the owner's window. removeOfferIcon clears offerFrame,
     * offerIconOwner and isOfferIconShown together.
     */
    private View offerFrame;
    private boolean isOfferIconShown = false;
    private int offerX, offerY;
    private Activity offerIconOwner;
    private int offerIconSize = 0;
    private int offerIconAlignment = ICON_ALIGN_LEFT_TOP;
    private String pageName;

    private BraroriaListener braroriaListener;

    /**
     * Only one timer exists at a time. Each start method stops the current one before scheduling
     * its own.
     */
    private Timer statusCheckTimer;
    /**
     * Written from timer threads and from caller threads. It decides whether changeToForeground
     * and a repeat initAppID have to restart the foreground timer.
     */
    private boolean isForeground = false;
    /**
     * Bound to the main looper, so timer callbacks and delayed tasks run their view and listener
     * work on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    // campaigns whose apps are installed, sent as install confirmations on connect
    private ArrayList<CampaignInfo> completeCampaigns = new ArrayList<CampaignInfo>();

    /**
     * Allows only one bulk log upload at a time. The success and failure branches of
     * networkListener clear it.
     */
    private boolean isSendingLogs = false;

    private Braroria() {
    }

    public static Braroria getInstance() {
        return sInstance;
    }

    /**
     * The play count rises on every call, repeat calls included, and the offer gating in
     * dataObserver reads it. The first call performs the full setup. Later calls act like an app
     * reopen instead.
     */
    public void initAppID(Context appCtx, String appID, String secretKey) {
        // save app open count
        Preference.increasePlayCount(appCtx);

        // A repeat call clears the shown icon, the ads and the video play history. If the timer
        // had marked the app as background, it also restarts the foreground timer and runs
        // onForeground, which may reconnect.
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

        // The static field keeps the application-wide context rather than the activity or service
        // passed in.
        applicationContext = appCtx.getApplicationContext();

        // set application and secret key
        ParameterHelper.setAppInfo(appID, secretKey);

        // initialize ad control information
        AdControl.getInstance().init(applicationContext);

        this.appID = appID;
        this.appSecretKey = secretKey;

        // Offer icon downloads are stored under the app's cache directory.
        ImageDownloadManager.getInstance().init(appCtx.getCacheDir().getAbsolutePath());
        LocalizationString.loadLocalString(applicationContext);
        DataCenter.getInstance().reset();
        // The observer is registered before any offer request is made, so offer results reach
        // dataObserver.
        DataCenter.getInstance().addObserver(dataObserver);

        isInitialized = true;

        isForeground = true;

        // These actions are the SDK's internal broadcasts: remove the current offer, hand rewards
        // to the app and schedule a currency update. They are registered through IntentUtil.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.ACTION_REMOVE_CURRENT_OFFER);
        filter.addAction(Constants.ACTION_GIVE_REWARD_TO_USER);
        filter.addAction(Constants.ACTION_REQ_UPDATE_USER_POINT);
        IntentUtil.registerPrivateReceiver(applicationContext, actionReceiver, filter);

        // System install broadcasts carry a package: URI, so the filter has to declare that data
        // scheme or it never matches.
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter2.addDataScheme("package");
        applicationContext.registerReceiver(appInstalledReceiver, filter2);

        // The timer starts first and connect runs last, so every field above is set before any
        // response arrives.
        startForegroundTimer();
        connect();
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public void setListener(BraroriaListener listener) {
        this.braroriaListener = listener;
    }

    // connect to braroria-server
    private void connect() {
        // Does nothing while a connect is pending. Otherwise it scans the stored campaigns and
        // collects those whose package is now installed, then sends their ids with the default
        // parameters. Ids 12 and 34 are sent as ["12","34"].
        if (!isConnecting) {
            // On an unsupported device nothing is sent and isConnecting stays false, so a later
            // onForeground tries again.
            if (ParameterHelper.checkAvailableDevice(applicationContext)) {
                SmartLog.i(TAG, "Connect to Braroria Server");
                // Rebuilt for each request so the list matches what this request reports. The
                // connect success branch removes exactly these campaigns from Preference.
                completeCampaigns.clear();
                ArrayList<CampaignInfo> campaigns = Preference.getCampaignList(applicationContext);
                for (CampaignInfo info : campaigns) {
                    if (AppChecker.appInstalledOrNot(applicationContext, info.getPackageName())) {
                        completeCampaigns.add(info);
                    }
                }

                NetworkRequest req = new NetworkRequest(Constants.BRARORIA_API_URL, Api.API_CONNECT, API_CONNECT_SUCCESS, API_CONNECT_FAILURE, 2);
                List<RequestParam> parameters = ParameterHelper.getDefaultParams(applicationContext);
                req.addParams(parameters);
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
                // Cleared again only when the connect success or failure state comes back.
                isConnecting = true;
            } else {
                SmartLog.logE(TAG, LocalizationString.getString("error_invalid_application"));
            }
        }
    }

    // set user id
    public void setUserID(String userID) {
        // Kept here for getUserID and also handed to ParameterHelper.
        this.userID = userID;
        ParameterHelper.setUserId(userID);
    }

    // get user id
    public String getUserID() {
        return userID;
    }

    /**
     * The shorter overloads all reach the seven-argument form. Missing values default to a null
     * page name, unit 0 (pixels) and left-top alignment.
     */
    public void showOfferCon(Activity activity, int x, int y, int size) {
        showOfferCon(activity, null, x, y, size);
    }

    public void showOfferCon(Activity activity, String pageName, int x, int y, int size) {
        showOfferCon(activity, pageName, x, y, size, 0, ICON_ALIGN_LEFT_TOP);
    }

    public void showOfferCon(Activity activity, int x, int y, int size, int unit, int alignment) {
        showOfferCon(activity, null, x, y, size, unit, alignment);
    }

    /**
     * The init and device checks come first. changeToForeground then runs, and any previous icon
     * is removed before the unit is validated, so an invalid unit still clears the old icon. If
     * offers are already cached, the icon image is requested now. Otherwise DataCenter fetches the
     * offers and dataObserver continues the flow.
     */
    public void showOfferCon(Activity activity, String pageName, int x, int y, int size, int unit, int alignment) {
        if (!isInitialized) {
            SmartLog.logE(TAG, "call Braroria.init() before showing OfferCon");
            return;
        }

        if (!ParameterHelper.checkAvailableDevice(applicationContext)) {
            SmartLog.logE(TAG, LocalizationString.getString("error_unsupport_device"));
            return;
        }

        changeToForeground();

        removeOfferIcon();

        // Only unit 0 (pixels) and unit 1 (dip) are accepted.
        if (unit != 1 && unit != 0) {
            SmartLog.logE(TAG, LocalizationString.getString("error_invalid_unit_type"));
            return;
        }

        if (activity == null) {
            return;
        }

        // An empty page name is treated like no name and stored as null. reqOfferIconImage later
        // passes this value to isPageEnabled.
        if (pageName == null || pageName.length() != 0)
            this.pageName = pageName;
        else
            this.pageName = null;

        // unit 1: coordinates are given in dip
        if (unit == 1) {
            offerX = DensityUtil.dipToPixel(applicationContext.getResources(), x);
            offerY = DensityUtil.dipToPixel(applicationContext.getResources(), y);
        } else {
            offerX = x;
            offerY = y;
        }
        offerIconOwner = activity;
        offerIconSize = generateIconSize(unit, size);
        offerIconAlignment = alignment;

        // With offers cached, the image request starts at once. Without them, onADInfoReceived
        // calls reqOfferIconImage once the offers arrive.
        if (DataCenter.getInstance().hasOffers()) {
            reqOfferIconImage();
        } else {
            DataCenter.getInstance().reqOffers(applicationContext);
        }
        // Set even though the icon appears later. imageListener displays the download only while
        // this is true, so hideOfferCon before the download ends stops it from showing.
        isOfferIconShown = true;
    }

    public void hideOfferCon() {
        removeOfferIcon();
    }

    /**
     * Returns null if init has not run.
     */
    public String getDeviceId() {
        String id = null;
        if (applicationContext != null) {
            id = ParameterHelper.getDeviceRawId(applicationContext);
        } else {
            SmartLog.logE(TAG, "Before calling getDeviceID(), must call Braroria.getInstance().init()");
        }
        return id;
    }

    /**
     * The transaction id is also stored as user data, so the success branch of networkListener
     * removes the matching stored id. The last constructor argument is 1 here and 2 for connect
     * and log uploads.
     */
    private void reqDidGiveReward(String rewardTransId) {
        NetworkRequest req = new NetworkRequest(Constants.BRARORIA_API_URL, Api.API_DID_GIVE_REWARD, API_DID_GIVE_REWARD_SUCCESS, API_DID_GIVE_REWARD_FAILURE, 1);
        List<RequestParam> parameters = ParameterHelper.getDefaultParams(applicationContext);
        req.addParams(parameters);
        req.addParam(new RequestParam("reward_trans_id", rewardTransId));
        req.setResponseHandler(new DefaultResponseHandler<Response>(Response.class));
        req.setUserData(rewardTransId);
        req.showResultLog(true);
        NetworkManager.getInstance().request(req, networkListener);
    }

    /**
     * Ignores null or empty ids and calls made before init. The id is stored before the report is
     * sent, so if the report fails it stays stored. giveRewardsToUser then re-sends the
     * confirmation on a later connect instead of asking the app to grant the reward again.
     */
    public void didGiveReward(String rewardTransId) {
        if (applicationContext == null || rewardTransId == null || rewardTransId.length() == 0) {
            return;
        }

        Preference.addRewardTransId(applicationContext, rewardTransId);
        reqDidGiveReward(rewardTransId);
    }

    public String getAppID() {
        return appID;
    }

    public String getSecretKey() {
        return appSecretKey;
    }

    /**
     * Reached from changeToForeground or posted by the background timer. It reconnects unless a
     * connect is pending, then refreshes AdControl.
     */
    private void onForeground() {
        // send app connect
        if (!isConnecting) connect();

        AdControl.getInstance().refresh();
    }

    /**
     * When mergeOfferConLogToOld returns null there is nothing to send, and the flag stays false.
     * AdControl clears the old log only on a success reply, so a failed upload is sent again on
     * the next background switch.
     */
    private void sendLog() {

        if (isSendingLogs) return;

        String log = AdControl.getInstance().mergeOfferConLogToOld();
        if (log != null) {
            NetworkRequest req = new NetworkRequest(Constants.BRARORIA_API_URL, Api.API_LOG_BULK, API_LOG_BULK_SUCCESS, API_LOG_BULK_FAILURE, 2);
            List<RequestParam> parameters = ParameterHelper.getDefaultParams(applicationContext);
            req.addParams(parameters);
            req.addParam(new RequestParam("dp_log", log));
            req.addParam(new RequestParam("gzip", "0"));
            req.setResponseHandler(new DefaultResponseHandler<Response>(Response.class));
            NetworkManager.getInstance().request(req, networkListener);
            isSendingLogs = true;
        }
    }

    /**
     * Runs on the main thread after the foreground timer detects background. It broadcasts the
     * close action to the SDK screens, removes the icon and ads, and uploads the impression log.
     * It skips everything if no context is set.
     */
    private void onBackground() {
        if (applicationContext != null) {
            Intent intent = new Intent(Constants.ACTION_BRARORIA_CLOSE);
            applicationContext.sendBroadcast(intent);
            removeOfferIcon();
            DataCenter.getInstance().removeAllAD();
            sendLog();
        }
    }

    // switch to foreground state if currently in background
    private void changeToForeground() {
        // Called from showOfferCon so a call made while the timer still reports background
        // restores foreground at once, without waiting for the 15-second check.
        if (!isForeground) {
            isForeground = true;

            startForegroundTimer();
            onForeground();
        }
    }

    private void stopStatusTimer() {
        if (statusCheckTimer != null) {
            statusCheckTimer.cancel();
            statusCheckTimer = null;
        }
    }

    /**
     * The order of checks matters. The three named codes are handled first, then any other
     * negative value becomes the small size, and only then does the unit apply. With unit 0 and
     * size 50 the result is 50 pixels. With size -7 it is 40 dip converted to pixels.
     */
    private int generateIconSize(int unit, int size) {
        int _size = 0;
        if (size == OFFER_ICON_SMALL) {
            _size = DensityUtil.dipToPixel(applicationContext.getResources(), ICON_SMALL_DIP_SIZE);
        } else if (size == OFFER_ICON_NORMAL) {
            _size = DensityUtil.dipToPixel(applicationContext.getResources(), ICON_MEDIUM_DIP_SIZE);
        } else if (size == OFFER_ICON_LARGE) {
            _size = DensityUtil.dipToPixel(applicationContext.getResources(), ICON_LARGE_DIP_SIZE);
        } else if (size < 0) {
            _size = DensityUtil.dipToPixel(applicationContext.getResources(), ICON_SMALL_DIP_SIZE);
        } else if (unit == 1) {
            _size = DensityUtil.dipToPixel(applicationContext.getResources(), size);
        } else {
            _size = size;
        }
        return _size;
    }

    /**
     * Synchronized with startBackgroundTimer because both swap statusCheckTimer and each is called
     * from the other's timer thread. After a 3-second delay it checks every 3 seconds. On the
     * first non-foreground check it switches to the background timer, which cancels this one, and
     * posts onBackground to the main thread.
     */
    private synchronized void startForegroundTimer() {
        stopStatusTimer();

        statusCheckTimer = new Timer();
        statusCheckTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (!AppChecker.isForeground(applicationContext)) {

                    // Cleared before onBackground is posted, so changeToForeground and repeat
                    // inits know they must restart the foreground timer.
                    isForeground = false;

                    startBackgroundTimer();
                    SmartLog.i(TAG, "App is background!!");

                    // on background
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            onBackground();
                        }
                    });
                }
            }
        }, 3000, 3000); // check every 3 seconds
    }

    /**
     * Polls every 15 seconds, so a return to the foreground can take up to 15 seconds to notice
     * unless showOfferCon or initAppID switches first. When it notices, it swaps back to the
     * 3-second timer and posts onForeground.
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

                    // on foreground
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            onForeground();
                        }
                    });
                }
            }
        }, 15000, 15000); // check every 15 seconds
    }

    /**
     * Resets the offers, removes the icon, unregisters actionReceiver, broadcasts the close
     * action, then clears the context and the init flag so the next initAppID performs full setup.
     * Any exception is printed and the remaining steps are skipped.
     */
    private void onDestroy() {
        try {
            DataCenter.getInstance().reset();
            removeOfferIcon();
            applicationContext.unregisterReceiver(actionReceiver);
            Intent i = new Intent(Constants.ACTION_BRARORIA_CLOSE);
            applicationContext.sendBroadcast(i);
            applicationContext = null;
            isInitialized = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A disabled page or an empty offer list removes the icon. Otherwise the icon image is
     * requested 100 ms later on the main thread, and the result arrives in imageListener. The
     * request skips caching and decoding because showOfferIcon only needs the local file path.
     */
    private void reqOfferIconImage() {
        if (!DataCenter.getInstance().isPageEnabled(pageName)) {
            removeOfferIcon();
            return;
        }

        if (!DataCenter.getInstance().hasOffers()) {
            removeOfferIcon();
            return;
        }

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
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
        }, 100); // small term to wait
    }

    /**
     * Runs when the icon is clicked. For direct-to-web offers it records the click time and the
     * click count, but only for offers whose cooltime or daily count is nonzero. It then opens
     * OfferViewActivity and passes a fullscreen flag copied from the owner window. A failed start
     * is caught and logged.
     */
    private void showCurrentOfferView() {

        if (offerIconOwner != null) {
            Offer offer = DataCenter.getInstance().getCurrentOffer();
            if (offer == null) {
                removeOfferIcon();
                return;
            } else if (offer.isDirectToAdWeb()) { // set click count
                if (offer.getCooltime() != 0)
                    AdControl.getInstance().saveLastClickAd(offer.getAdCampaignId());
                if (offer.getDailyCount() != 0)
                    AdControl.getInstance().increaseClickCount(offer.getAdCampaignId());
            }
            Intent intent = new Intent(offerIconOwner, OfferViewActivity.class);
            // Bitmask test: the extra is true only when FLAG_FULLSCREEN is set on the owner
            // window's attributes.
            if ((offerIconOwner.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                intent.putExtra(Constants.EXTRA_FULLSCREEN, true);
            } else {
                intent.putExtra(Constants.EXTRA_FULLSCREEN, false);
            }
            try {
                offerIconOwner.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                SmartLog.d(TAG, "Please register OfferViewActivity in AdnroidManifest.xml");
            }
        }
    }

    // show offer icon
    private void showOfferIcon(String icon) {
        // Removes any existing overlay first so only one frame is ever attached. A missing owner,
        // a finishing owner or a null path resets the icon state and shows nothing.
        if (offerFrame != null) {
            ((ViewGroup) offerFrame.getParent()).removeView(offerFrame);
            offerFrame = null;
        }

        if (offerIconOwner == null || offerIconOwner.isFinishing() || icon == null) {
            offerIconOwner = null;
            isOfferIconShown = false;
            return;
        }

        SmartLog.i(TAG, "Show Offer Icon");

        AbsolutePositionView frame = new AbsolutePositionView(offerIconOwner);
        OfferIconView offer = new OfferIconView(offerIconOwner);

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
        offer.setLayoutParams(new ViewGroup.LayoutParams(offerIconSize, offerIconSize));
        offer.setImageFile(icon);
        offer.setOnClickListener(offerClickListener);

        frame.addView(offer);
        Window window = offerIconOwner.getWindow();

        // The frame fills the window on top of the activity content, and the icon is placed inside
        // it at offerX and offerY relative to the chosen corner.
        window.addContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        offerFrame = frame;

        // log the offer icon impression for counting
        String campaignId = DataCenter.getInstance().getCurrentOfferCampaignId();
        if (campaignId != null) {
            AdControl.getInstance().increaseOfferConLog(DateUtil.getCurrentGMTDateString() + ":" + campaignId);
        }
    }

    // remove offer icon
    private void removeOfferIcon() {
        // Besides detaching the overlay, this cancels any pending icon download so a late
        // completion cannot redraw it, and it drops the reference to the owner activity. With
        // nothing shown it only cancels and resets the state.
        SmartLog.i(TAG, "Remove Offer Icon");


        if (offerFrame != null) {

            if (offerFrame.getParent() != null)
                ((ViewGroup) offerFrame.getParent()).removeView(offerFrame);
            offerFrame = null;
        }

        ImageDownloadManager.getInstance().cancelDownload(imageListener);

        offerIconOwner = null;
        isOfferIconShown = false;
    }

    // call the currency update callback after the given delay
    private void updatePoint(int delay) {
        // The delay is in milliseconds. The listener is read when the task runs, so a listener set
        // after scheduling is still called, and braroriaUpdateCurrency always runs on the main
        // thread.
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
     * For each reward, an id that is not stored asks the app to grant it, and the app then reports
     * through didGiveReward. A stored id means the reward was granted but never confirmed, so only
     * the confirmation is re-sent. Nothing happens without a listener.
     */
    private void giveRewardsToUser(ArrayList<Reward> rewards, boolean fromConnect) {
        if (rewards == null || braroriaListener == null) {
            return;
        }

        ArrayList<String> transIds = Preference.getRewardTransIds(applicationContext);
        for (Reward reward : rewards) {
            if (!transIds.contains(reward.getRewardTransId())) {
                braroriaListener.braroriaRequestsToGiveReward(reward.getRewardTransId(), reward);
            } else {
                // Matched ids are taken off the local copy, so what remains are stored ids absent
                // from this reward list. With stored ids [A,B] and rewards [A,C], C goes to the
                // app, A is re-confirmed and B is left over.
                transIds.remove(reward.getRewardTransId());
                reqDidGiveReward(reward.getRewardTransId());
            }
        }

        // Only a connect reply is treated as the full list. After it, leftover ids such as B are
        // dropped from Preference.
        if (fromConnect) {
            // stored transaction ids not included in the connect response are removed
            for (String id : transIds) {
                Preference.removeRewardTransId(applicationContext, id);
            }
        }
    }

    /**
     * The icon is removed only when no offers remain.
     */
    private void removeCurrentOffer() {
        DataCenter.getInstance().removeCurrentOffer();
        if (!DataCenter.getInstance().hasOffers()) {
            removeOfferIcon();
        }
    }

    /**
     * Offers are filtered first, then gated on the play count. A nonzero over hides the icon until
     * the count reaches it: with over 5 and a count of 2, nothing shows. A nonzero outof hides the
     * icon on every outof-th play: with outof 3, plays 3 and 6 are hidden. Otherwise the icon
     * image is requested.
     */
    private DataCenter.DataCenterObserver dataObserver = new DataCenter.DataCenterObserver() {

        @Override
        public void onADInfoReceived(int type) {
            if (type == DataCenter.AD_TYPE_OFFER) {
                SmartLog.i(TAG, "Received offers");
                DataCenter.getInstance().filteringOffer(applicationContext);
                int over = DataCenter.getInstance().getPlayOverCount();
                int outof = DataCenter.getInstance().getOutOfPlayCount();
                if (over != 0 && Preference.getPlayCount(applicationContext) < over) {
                    removeOfferIcon();
                } else if (outof != 0 && (Preference.getPlayCount(applicationContext) % outof) == 0) {
                    removeOfferIcon();
                } else {
                    reqOfferIconImage();
                }
            }
        }

        @Override
        public void onADInfoFailure(int type) {
            if (type == DataCenter.AD_TYPE_OFFER) {
                SmartLog.e(TAG, "Failure to receive banner ad");
                removeOfferIcon();
            }
        }
    };

    private NetworkEventListener networkListener = new NetworkEventListener() {

        @Override
        public void onNetworkEvent(String state, int error, NetworkRequest request) {
            // If the server reports an error code, nothing in the reply is applied, but
            // isConnecting is still cleared. updatePointTime is in seconds, so 2.5 schedules the
            // currency callback after 2500 ms.
            if (state == API_CONNECT_SUCCESS) {
                ConnectResponse r = (ConnectResponse) request.getResultData();
                if (r.getError() == Api.S_ERROR_SUCCESS) {
                    if (completeCampaigns.size() != 0) {
                        for (CampaignInfo info : completeCampaigns) {
                            Preference.removeCampaign(applicationContext, info.getCampaignId());
                        }
                        completeCampaigns.clear();
                    }
                    if (r.getUpdatePointTime() != 0) {
                        updatePoint((int) (r.getUpdatePointTime() * 1000));
                    }
                    if (r.getReward() != null && r.getReward().size() != 0) {
                        giveRewardsToUser(r.getReward(), true);
                    }
                }
                isConnecting = false;
            } else if (state == API_CONNECT_FAILURE) {
                SmartLog.logE(TAG, "Failure to connect to braroria server - error status : " + error);
                isConnecting = false;
            } else if (state == API_DID_GIVE_REWARD_SUCCESS) {
                // The user data is the transaction id set in reqDidGiveReward.
                String id = request.getUserData();
                Preference.removeRewardTransId(applicationContext, id);
            } else if (state == API_DID_GIVE_REWARD_FAILURE) {
                SmartLog.logE(TAG, "Failure to connect to braroria server - error status : " + error);
            } else if (state == API_LOG_BULK_SUCCESS) {
                Response r = (Response) request.getResultData();
                if (r.getError() == Api.S_ERROR_SUCCESS) {
                    SmartLog.i(TAG, "Sending log is success.");

                    AdControl.getInstance().clearOldOfferConLog();
                } else {
                    SmartLog.e(TAG, "Failure to send offercon logs : " + r.getErrorMessage());
                }
                // Cleared on both outcomes so the next background switch can try again.
                isSendingLogs = false;
            } else if (state == API_LOG_BULK_FAILURE) {
                SmartLog.e(TAG, "Failure to connect to braroria server - error status : " + error);
                isSendingLogs = false;
            } else if (state == API_APP_INSTALLED_SUCCESS) {
                Response r = (Response) request.getResultData();
                if (r.getError() == Api.S_ERROR_SUCCESS) {
                    // The user data is the campaign id set by appInstalledReceiver.
                    String id = request.getUserData();

                    Preference.removeCampaign(applicationContext, id);
                } else {
                    SmartLog.e(TAG, "Failure to send installed app : " + r.getErrorMessage());
                }
            } else if (state == API_APP_INSTALLED_FAILURE) {
                SmartLog.e(TAG, "Failure to send installed app - error status : " + error);
            }
        }
    };

    /**
     * The app implements this to grant rewards and refresh its displayed currency. Reward requests
     * come from connect replies and from the give-reward broadcast.
     */
    public interface BraroriaListener {
        /**
         * call the callback, and ad server wants to give 'virtual currency' to user.<br>
         *
         * @param rewardTransID ID of this reward
         * @param reward        Reward information
         */
        public abstract void braroriaRequestsToGiveReward(String rewardTransID, Reward reward);

        /**
         * call when ad server want to update user's virtual currency(points) <br>
         */
        public abstract void braroriaUpdateCurrency();
    }

    /**
     * A completed download is shown only while showOfferCon still wants the icon and a current
     * offer exists. Any other state removes the icon.
     */
    private ImageDownloadManager.ImageDownloadManagerListener imageListener = new ImageDownloadManager.ImageDownloadManagerListener() {

        @Override
        public void onImageDownloadComplete(String state, ImageDownloadManager.ImageInfo info) {
            if (state == ImageDownloadManager.STATE_IMAGE_DOWNLOAD_COMPLETE) {
                SmartLog.i(TAG, "Offer icon is downloaded");
                if (isOfferIconShown) {
                    if (DataCenter.getInstance().getCurrentOfferCampaignId() != null) {
                        showOfferIcon(info.localPath);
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

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // removeCurrentOffer already removes the icon when no offers remain, so this second
            // check repeats that outcome.
            if (action.equals(Constants.ACTION_REMOVE_CURRENT_OFFER)) {
                removeCurrentOffer();
                if (!DataCenter.getInstance().hasOffers()) {
                    removeOfferIcon();
                }
            } else if (action.equals(Constants.ACTION_GIVE_REWARD_TO_USER)) {
                ArrayList<Reward> rewards = intent.getParcelableArrayListExtra(Constants.EXTRA_REWARDS);
                giveRewardsToUser(rewards, false);
            } else if (action.equals(Constants.ACTION_REQ_UPDATE_USER_POINT)) {
                // The update delay extra defaults to 1 second when it is missing.
                float time = intent.getFloatExtra(Constants.EXTRA_UPDATE_TIME, 1);
                updatePoint((int) (time * 1000));
            }
        }
    };

    private View.OnClickListener offerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showCurrentOfferView();
        }
    };

    /**
     * The data string has the form "package:name", and the part after the first colon is the
     * package name. It is matched case-insensitively against the stored campaigns, and only the
     * first match is reported, as a one-element id array. The campaign leaves Preference only
     * after a success reply. Unmatched packages are ignored, and installs this receiver misses are
     * still found by the scan in connect.
     */
    private BroadcastReceiver appInstalledReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                String packageName = intent.getDataString();
                SmartLog.i(TAG, "Installed Package : " + packageName);
                if (packageName != null) {
                    String[] tmp = packageName.split(":");
                    if (tmp.length > 1)
                        packageName = tmp[1];
                    ArrayList<CampaignInfo> campaigns = Preference.getCampaignList(applicationContext);
                    boolean installed = false;
                    String id = "";
                    for (CampaignInfo info : campaigns) {
                        if (packageName.equalsIgnoreCase(info.getPackageName())) {
                            installed = true;
                            id = info.getCampaignId();
                            break;
                        }
                    }

                    if (installed) {
                        String param = "[\"" + id + "\"]";
                        NetworkRequest req = new NetworkRequest(Constants.BRARORIA_API_URL, Api.API_APP_INSTALLED, API_APP_INSTALLED_SUCCESS, API_APP_INSTALLED_FAILURE, 1);
                        List<RequestParam> parameters = ParameterHelper.getDefaultParams(applicationContext);
                        req.addParams(parameters);
                        req.addParam(new RequestParam("ad_campaign_ids", param));
                        req.setResponseHandler(new DefaultResponseHandler<Response>(Response.class));
                        req.setUserData(id);
                        NetworkManager.getInstance().request(req, networkListener);
                    }
                }
            }
        }
    };
}
