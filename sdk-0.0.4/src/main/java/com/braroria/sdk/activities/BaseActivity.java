/*
 * Base activity for the SDK screens. It tracks whether the screen is in the foreground and how
 * often it has started, shows an optional spinning overlay over the content, and passes image,
 * density and localized string lookups to shared helpers. _resumed is set in onResume and cleared
 * in onPause. _resumeCount grows on each onStart. The overlay lives in indicator between
 * showIndicator and hideIndicator.
 */
package com.braroria.sdk.activities;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.braroria.sdk.localization.LocalizationString;
import com.braroria.sdk.log.SmartLog;
import com.braroria.sdk.resource.ImageFactory;
import com.braroria.sdk.util.DensityUtil;

public class BaseActivity extends Activity {

	private final static String TAG = BaseActivity.class.getSimpleName(); 
	
	private boolean _resumed = false;
	private int _resumeCount = 0;
	private ViewGroup indicator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// An activity recreated from saved state is closed instead of rebuilt; the return leaves
		// only this method, so a subclass still runs whatever follows its own super.onCreate call.
		if (savedInstanceState != null) {
			finish();
			return;
		}

		// to preserve memory only, no need to draw default background
		this.getWindow().setBackgroundDrawable(null);
	}

	@Override
	protected void onResume() {

		_resumed = true;
		System.gc();
		super.onResume();
	}

	@Override
	protected void onPause() {

		_resumed = false;
		super.onPause();
	}
	
	protected boolean isForeground() {
		
		return _resumed;
	}
	
	@Override
	protected void onStart() {

		// Counted in onStart, so coming back after the activity was stopped also raises it.
		_resumeCount++;
		super.onStart();
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	/**
	 * True only up to the first onStart; after a stop and restart the count is 2 and this returns
	 * false.
	 */
	protected boolean isFirstResume() {

		if (_resumeCount <= 1) {

			return true;
		}

		else {

			return false;
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}	

	
	
	
	protected void showIndicator(boolean touchBlock) {

		// Repeated calls while the overlay exists do nothing, so touchBlock only takes effect on
		// the call that builds it.
		if (indicator == null) {

			Window window = this.getWindow();
			indicator = new RelativeLayout(this);

			ImageView spinner = new ImageView(this);
			spinner.setImageDrawable(getDrawable("apple_touch_icon_72_precomposed.png"));

			// One full turn around the image centre every 1000 ms at constant speed.
			RotateAnimation anim = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			anim.setRepeatMode(RotateAnimation.INFINITE);
			anim.setRepeatCount(1000000);
			anim.setDuration(1000l);
			anim.setInterpolator(new LinearInterpolator());

			RelativeLayout.LayoutParams rparam = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			rparam.addRule(RelativeLayout.CENTER_IN_PARENT);
			indicator.addView(spinner, rparam);

			spinner.startAnimation(anim);
			
			// A clickable full-screen layout consumes touches, so the views underneath get none.
			if (touchBlock)
				indicator.setClickable(true);

			window.addContentView(indicator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));			
		}		
	}
	
	protected void hideIndicator() {		
		
		// Clearing the field lets the next showIndicator build a fresh overlay; calling this when
		// nothing is shown does nothing.
		if (indicator != null) {
			
			((ViewGroup)indicator.getParent()).removeView(indicator);
			
			indicator = null;
		}
	}
	
	
	protected boolean isShowIndicator() {
		
		if (indicator != null)
			return true;
		else
			return false;
	}
	
	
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
	
	protected int convertHdpiPxToDevicePx(int hdpiPx) {
		
		return DensityUtil.hdpiPxToPixel(getResources(), hdpiPx);
	}
	
	protected String getString(String name) {
		
		return LocalizationString.getString(name);
	}
}
