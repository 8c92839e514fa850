/*
 * Base Android activity for the SDK screens: it finishes itself when recreated from saved state
 * and listens for the SDK close broadcast between onCreate and onDestroy. It tracks whether it is
 * in the foreground and how many times it has started, and can overlay a spinning full-window
 * loading indicator. Subclasses call showIndicator and hideIndicator around slow work, and use the
 * helpers to load drawables, scale hdpi pixel values and look up localized strings.
 */
package com.braroria.sdk.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.braroria.sdk.Constants;
import com.braroria.sdk.localization.LocalizationString;
import com.braroria.sdk.log.SmartLog;
import com.braroria.sdk.resource.ImageFactory;
import com.braroria.sdk.util.DensityUtil;
import com.braroria.sdk.util.IntentUtil;

public class BaseActivity extends Activity {
    private static final String TAG = BaseActivity.class.getSimpleName();
    
    /**
     * True between onResume and onPause; isForeground reports it.
     */
    private boolean _resumed = false;
    
    private ViewGroup indicator; 
    /**
     * Counts onStart calls, not onResume calls; isFirstResume reads it.
     */
    private int _resumeCount = 0;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance is closed rather than restored, and it returns before registering
        // the receiver.
        if(savedInstanceState != null) {
        	
        	finish();
        	return;
        }
        getWindow().setBackgroundDrawable(null);
        IntentFilter filter = new IntentFilter(Constants.ACTION_BRARORIA_CLOSE);
        // Any activity can be closed by the SDK's broadcast of Constants.ACTION_BRARORIA_CLOSE. The
        // receiver is unregistered in onDestroy.
        IntentUtil.registerPrivateReceiver(this, receiver, filter);
    }

    protected void onResume() {
        _resumed = true;
        System.gc();
        super.onResume();
    }
    
    protected void onPause() {
        _resumed = false;
        super.onPause();
    }
    
    protected boolean isForeground() {
        return _resumed;
    }
    
    protected void onStart() {
    	
    	_resumeCount++;        
        super.onStart();

    }
    
    protected void onStop() {       
        super.onStop();

    }
    
    /**
     * True only on the first start: the count is 1 after the first onStart and 2 after the
     * activity is started again, for example on return from another activity.
     */
    protected boolean isFirstResume() {
        if( _resumeCount <= 1 ) {
            return true;
        }
        return false;
    }
    
    

    protected void onDestroy() {
        // unregisterReceiver throws if the receiver was never registered, as when onCreate
        // finished early on saved state; the exception is ignored so super.onDestroy still runs.
        try {
            unregisterReceiver(receiver);
        }
        catch(Exception e) {}
        
    
        super.onDestroy();
    }
    
    /**
     * Adds the overlay only once; repeated calls while it is shown do nothing. With blockTouch the
     * overlay is clickable, so it consumes touches meant for the views beneath it.
     */
    protected void showIndicator(boolean blockTouch) {
        if( indicator == null ) {
            Window w = getWindow();
            
            indicator = new RelativeLayout(this);
            
            ImageView spinner = new ImageView(this);
            spinner.setImageDrawable(getDrawable("apple_touch_icon_72_precomposed.png"));        
            
            // Rotation about the image centre: one full turn per 1000 ms at constant speed,
            // repeated a million times.
            RotateAnimation ani = new RotateAnimation(0.0f, 360.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            ani.setRepeatMode(RotateAnimation.INFINITE);
            ani.setRepeatCount(1000000);
            ani.setDuration(1000);
            ani.setInterpolator(new LinearInterpolator());
            
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT
                    , RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            
            indicator.addView(spinner, params);
            
            spinner.startAnimation(ani);
            
            if( blockTouch ) {
                indicator.setClickable(true);
            }            
            
            // addContentView layers the overlay above the existing content instead of replacing
            // it.
            w.addContentView(indicator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        }        
    }
    
    /**
     * Detaches the overlay from the parent that addContentView gave it, and clears the field so
     * the next showIndicator builds a new one.
     */
    protected void hideIndicator() {
        if( indicator != null ) {
            ViewGroup p = (ViewGroup) indicator.getParent();
            p.removeView(indicator);
            indicator = null;
        }
    }
    
    protected boolean isShowIndicator() {
        if( indicator != null ) {
            return true;
        }
        return false;
    }
    
    /**
     * Returning false ignores search requests on SDK screens.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    public void onLowMemory() {
        SmartLog.i(TAG, "onLowMemory");
        super.onLowMemory();
    }
    
    protected Drawable getDrawable(String filename) {
        return ImageFactory.getImageDrawable(getResources(), filename);
    }
    
    /**
     * Scales a pixel value given for an hdpi screen to the device density through DensityUtil.
     */
    protected int convertHdpiPxToDevicePx(int px) {
        return DensityUtil.hdpiPxToPixel(getResources(), px);
    }
    
    /**
     * Overloads Activity.getString(int) with a String key that LocalizationString resolves.
     */
    protected String getString(String key) {
        return LocalizationString.getString(key);
    }
    
    /**
     * Finishes this activity on the SDK-wide close action; onCreate registers it and onDestroy
     * unregisters it.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if( intent.getAction().equals(Constants.ACTION_BRARORIA_CLOSE) ) {
                finish();
            }
        }
    };
    

}
