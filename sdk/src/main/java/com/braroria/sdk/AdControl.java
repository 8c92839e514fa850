/*
 * Keeps per-campaign ad throttling state for the process: last click times for cool-downs, daily
 * click counters, per-message log counters and a set of temporarily hidden campaigns, each
 * mirrored to Preference as a JSON string. The single eager instance does nothing useful until
 * init runs. init loads every map from its stored JSON, falling back to an empty map when parsing
 * throws (and, for the first three maps, when nothing is stored), then drops expired hidden
 * entries. Callers ask availableAd before showing a campaign and report clicks through
 * saveLastClickAd and increaseClickCount. Each mutator rewrites the whole affected map to
 * Preference right after changing it.
 */
package com.braroria.sdk;

import android.content.Context;

import com.braroria.sdk.datatype.ClickCount;
import com.braroria.sdk.datatype.HiddenCampaignInfo;
import com.braroria.sdk.gson.Gson;
import com.braroria.sdk.gson.reflect.TypeToken;
import com.braroria.sdk.log.SmartLog;
import com.braroria.sdk.preference.Preference;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public class AdControl {

    private static final String TAG = AdControl.class.getSimpleName();
    /**
     * Created eagerly at class load, and the constructor is private, so every caller shares these
     * maps.
     */
    private static AdControl sInstance = new AdControl();

    /**
     * Campaign id to the epoch milliseconds of its last recorded click, compared against the
     * cool-down in availableAd.
     */
    private HashMap<String, Long> lastClickTimes;
    private HashMap<String, ClickCount> clickCounts;
    /**
     * Log message text to the number of times it was recorded since the last merge into the stored
     * old log.
     */
    private HashMap<String, Integer> offerConLogs;
    /**
     * Campaign id to hide record; an entry blocks the campaign until refresh finds its hide
     * duration has passed.
     */
    private HashMap<String, HiddenCampaignInfo> hiddenList;

    /**
     * Doubles as the init flag: while null, most public methods return early without reading or
     * writing state.
     */
    private Context applicationContext;

    private AdControl() {

    }

    public static AdControl getInstance() {
        return sInstance;
    }

    /**
     * The context is kept as given and reused for every later Preference read and write.
     */
    public void init(Context context) {
        applicationContext = context;

        String cooltime_list = Preference.getCooltimeList(context);
        if (cooltime_list != null) {
            SmartLog.i(TAG, "Cooltime List : " + cooltime_list);
            try {
                Gson gson = new Gson();
                Type type = new TypeToken<HashMap<String, Long>>() {
                }.getType();
                lastClickTimes = gson.fromJson(cooltime_list, type);
            } catch (Exception e) {
                e.printStackTrace();
                lastClickTimes = new HashMap<String, Long>();
            }
        } else {
            lastClickTimes = new HashMap<String, Long>();
        }

        String click_count_list = Preference.getDailyCountList(context);
        if (click_count_list != null) {
            try {
                Gson gson = new Gson();
                Type type = new TypeToken<HashMap<String, ClickCount>>() {
                }.getType();
                clickCounts = gson.fromJson(click_count_list, type);
            } catch (Exception e) {
                e.printStackTrace();
                clickCounts = new HashMap<String, ClickCount>();
            }


        } else {
            clickCounts = new HashMap<String, ClickCount>();
        }

        String offercon_log = Preference.getOfferConLog(context);
        if (offercon_log != null) {
            try {
                Gson gson = new Gson();
                Type type = new TypeToken<HashMap<String, Integer>>() {
                }.getType();
                offerConLogs = gson.fromJson(offercon_log, type);
            } catch (Exception e) {
                e.printStackTrace();
                offerConLogs = new HashMap<String, Integer>();
            }
        } else {
            offerConLogs = new HashMap<String, Integer>();
        }

        //Hide List
        String hidden_list = Preference.getHiddenAdList(context);
        // Unlike the three loads above, there is no null check on the stored string before
        // parsing.
        try {
            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String, HiddenCampaignInfo>>() {
            }.getType();
            hiddenList = gson.fromJson(hidden_list, type);
        } catch (Exception e) {
            e.printStackTrace();
            hiddenList = new HashMap<String, HiddenCampaignInfo>();
        }

        // Runs after loading so hide entries that expired while the app was not running stop
        // blocking campaigns straight away.
        refresh();
    }

    /**
     * cool_time is in minutes and a daily_limit of 0 disables the daily check; all three checks
     * run, and any one of them can make the campaign unavailable.
     */
    public boolean availableAd(String campaign_id, int cool_time, int daily_limit) {
        if (this.applicationContext == null) // Not inited properly. return true as default.
            return true;

        boolean available = true;

        // A cool_time of 0 or less skips the cool-down, as does a campaign with no recorded click.
        if (cool_time > 0 && lastClickTimes.containsKey(campaign_id)) {
            long last_click_time = lastClickTimes.get(campaign_id);
            long cur_time = new Date().getTime();
            // The product is computed in long arithmetic, so large cool_time values do not wrap.
            if ((cur_time - last_click_time) < cool_time * 60L * 1000) //Need cool time
                available = false;
        }

        // Only 0 skips this check; negative limits are still handed to check.
        if (daily_limit != 0 && clickCounts.containsKey(campaign_id)) {
            ClickCount clickinfo = clickCounts.get(campaign_id);
            if (!clickinfo.check(daily_limit))
                available = false;
        }

        // A hidden campaign is blocked regardless of the cool-down and daily results.
        if(hiddenList.containsKey(campaign_id))
        {
            available = false;
        }

        return available;
    }

    /*
    return true when this in the hidden list.
     */
    public boolean isExistInHiddenList(String campaign_id)
    {
        return hiddenList.containsKey(campaign_id);
    }

    /**
     * Serializes the whole map; any failure is only printed, so memory and storage can differ
     * until the next successful save.
     */
    private void saveLastClick() {
        String cooltime_list;
        try {
            Gson gson = new Gson();
            cooltime_list = gson.toJson(lastClickTimes);
            SmartLog.i(TAG, cooltime_list);

            Preference.setCooltimeList(applicationContext, cooltime_list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveLastClickAd(String campaign_id) {
        if (this.applicationContext == null)
            return;

        // Overwrites any earlier time, which restarts the cool-down from now.
        lastClickTimes.put(campaign_id, new Date().getTime());
        saveLastClick();
    }

    public void removeLastClick(String campaign_id) {
        if (this.applicationContext == null)
            return;

        // Storage is rewritten only when an entry was actually removed.
        if (lastClickTimes.containsKey(campaign_id)) {
            lastClickTimes.remove(campaign_id);
            saveLastClick();
        }
    }

    private void saveClickCount() {
        String click_count;
        try {
            Gson gson = new Gson();
            click_count = gson.toJson(clickCounts);
            SmartLog.i(TAG, "Click Counts : " + click_count);
            Preference.setDailyCountList(applicationContext, click_count);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void increaseClickCount(String campaign_id) {
        if (this.applicationContext == null)
            return;

        ClickCount clickCount = null;
        if (clickCounts.containsKey(campaign_id)) {
            clickCount = clickCounts.get(campaign_id);
            clickCount.increaseCount();
        } else {
            // A first click creates the counter and increments it once, so it starts at one
            // increment rather than zero.
            clickCount = new ClickCount();
            clickCount.increaseCount();
            clickCounts.put(campaign_id, clickCount);
        }

        saveClickCount();
    }

    public void removeClickCount(String campaign_id) {
        if (this.applicationContext == null)
            return;

        if (clickCounts.containsKey(campaign_id)) {
            clickCounts.remove(campaign_id);
            saveClickCount();
        }
    }

    private void saveOfferConLog() {
        String offercon_log;
        try {
            Gson gson = new Gson();
            offercon_log = gson.toJson(offerConLogs);
            SmartLog.i(TAG, "OfferCon Log : " + offercon_log);
            Preference.setOfferConLog(applicationContext, offercon_log);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void increaseOfferConLog(String msg) {
        if (this.applicationContext == null)
            return;

        int log_count = 0;
        if (offerConLogs.containsKey(msg)) {
            // Unseen messages start from 0, so the first call stores 1.
            log_count = offerConLogs.get(msg);
        }

        offerConLogs.put(msg, log_count + 1);
        saveOfferConLog();
    }

    /**
     * Adds the current counters into the stored old log, empties the current counters, stores the
     * merged totals and returns them as a JSON array. Returns null before init or when the merged
     * totals are empty.
     */
    public String mergeOfferConLogToOld() {
        if (this.applicationContext == null)
            return null;

        HashMap<String, Integer> oldLogs;
        String oldOfferConLog = Preference.getOfferConOldLog(applicationContext);
        if (oldOfferConLog != null) {
            try {
                Gson gson = new Gson();
                Type type = new TypeToken<HashMap<String, Integer>>() {
                }.getType();
                oldLogs = gson.fromJson(oldOfferConLog, type);
            } catch (Exception e) {
                e.printStackTrace();
                oldLogs = new HashMap<String, Integer>();
            }
        } else {
            oldLogs = new HashMap<String, Integer>();
        }

        // With current {"a":2} and stored old {"a":3,"b":1}, the merged old log becomes
        // {"a":5,"b":1}.
        Set<String> keys = offerConLogs.keySet();
        for (String key : keys) {
            int log_count = offerConLogs.get(key);
            if (oldLogs.containsKey(key)) {
                int old_log_count = oldLogs.get(key);
                oldLogs.put(key, log_count + old_log_count);
            } else {
                oldLogs.put(key, log_count);
            }
        }

        // The current counters are cleared and saved before the merged old log is written.
        offerConLogs.clear();
        saveOfferConLog();

        if (oldLogs.size() == 0)
            return null;

        try {
            Gson oldSaveGson = new Gson();
            String oldLogData = oldSaveGson.toJson(oldLogs);
            Preference.setOfferConOldLog(applicationContext, oldLogData);
        } catch (Exception e) {
            e.printStackTrace();
            // "[]" is returned when storing the merged totals fails.
            return "[]";
        }

        // Each key becomes its own one-entry map, so {"a":5,"b":1} is sent as [{"a":5},{"b":1}],
        // in HashMap iteration order.
        ArrayList<HashMap<String, Integer>> sendingMsgList = new ArrayList<HashMap<String, Integer>>();
        Set<String> oldKeys = oldLogs.keySet();
        for (String key : oldKeys) {
            HashMap<String, Integer> message_data = new HashMap<String, Integer>();
            message_data.put(key, oldLogs.get(key));
            sendingMsgList.add(message_data);
        }

        try {
            Gson gson = new Gson();
            String sendingMsg = gson.toJson(sendingMsgList);
            SmartLog.i(TAG, "Old OfferCon Log : " + sendingMsg);
            return sendingMsg;
        } catch (Exception e) {
            e.printStackTrace();
            return "[]";
        }
    }

    public void clearOldOfferConLog() {
        // There is no init check here.
        Preference.removeOfferConOldLog(applicationContext);
    }

    private void saveHiddenCampaignList()
    {
        String hidden_list_str = "";
        try{
            Gson gson = new Gson();
            hidden_list_str = gson.toJson(hiddenList);
            SmartLog.i(TAG, "Hidden CampaignList : "+hidden_list_str);
            Preference.setHiddenAdList(applicationContext, hidden_list_str);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The hide runs from the current time for duration_hour hours, and hiding an id again replaces
     * its record and restarts the period.
     */
    public void hideCampaign(String id, int duration_hour)
    {
        // Guards on the map rather than the context.
        if(hiddenList != null) {
            HiddenCampaignInfo campaignInfo = new HiddenCampaignInfo();
            campaignInfo.setCampaignId(id);
            campaignInfo.setLastTime(new Date().getTime());
            campaignInfo.setDuration(duration_hour);

            hiddenList.put(id, campaignInfo);
            saveHiddenCampaignList();
        }
    }

    public void showCampaign(String id)
    {
        if(hiddenList != null){
            // Storage is rewritten even when the id was not hidden.
            hiddenList.remove(id);
            saveHiddenCampaignList();
        }
    }

    /*
    Removes hidden campaigns whose hide duration has expired.
     */
    public void refresh() {

        if((applicationContext == null)||(hiddenList == null))
            return;

        // Iterating over an array snapshot lets entries be removed from the map inside the loop.
        Object[] entry_list = hiddenList.values().toArray();
        boolean isChange = false;
        long cur_time = new Date().getTime();

        for (Object obj : entry_list) {
            HiddenCampaignInfo campaignInfo = (HiddenCampaignInfo) obj;
            // A campaign hidden at time T with duration 2 stays hidden until the current time
            // passes T + 7,200,000 ms.
            if(cur_time > (campaignInfo.getLastTime()+(campaignInfo.getDuration()*Constants.ONE_HOUR_MILLISEC))) {
                // Removes by the id stored in the record, which equals the map key for entries
                // added through hideCampaign.
                hiddenList.remove(campaignInfo.getCampaignId());
                isChange = true;
            }
        }

        if(isChange) // this will remove from hidden list, need save
            saveHiddenCampaignList();
    }
}
