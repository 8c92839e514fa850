package com.braroria.sdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.braroria.sdk.Api;
import com.braroria.sdk.log.SmartLog;
import com.braroria.sdk.resource.ImageFactory;
import com.braroria.sdk.util.DensityUtil;
import com.braroria.sdk.util.IntentUtil;

import java.net.URLDecoder;
import java.util.Locale;

public class OfferView extends RelativeLayout {
    private static final String TAG = OfferView.class.getSimpleName();

    /**
     * Scale used if the viewport is set before onLayout has computed one; it is written into the
     * viewport string with two decimals.
     */
    private float scale = 0.5f;
    @SuppressLint("SetJavaScriptEnabled")
    
	private WebView webView;
    private ImageButton closeBtn;
    private View contentView;

    /**
     * Set true after the first setViewportContent call from onLoadResource, so later resource
     * loads do not repeat that call.
     */
    private boolean viewportModified = false;
    private OfferViewListener listener;

    public interface OfferViewListener {
        void onClickOffer(OfferView view, String url);
        void onClickClose(OfferView view);
        void onPageStarted(OfferView view);
        void onPageFinished(OfferView view);
        void onError(OfferView view, int errorCode, String desc, String failingUrl);
    }

    public OfferView(Context context) {
        super(context);
        init(context);
    }

    public OfferView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    }
    
    /**
     * Removes the children first, then frees memory and caches, and calls destroy() last, so the
     * webView field must not be used after this returns.
     */
    public void destroyWebView() {
		removeAllViews();
		
    	webView.freeMemory();
    	webView.clearCache(true);
    	webView.destroyDrawingCache();	
		
        // WebView.onPause is called by reflection, and any exception is ignored so that destroy()
        // still runs.
        try {
        	Class.forName("android.webkit.WebView")
        		.getMethod("onPause", (Class[]) null)
        		.invoke(webView, (Object[]) null);
        } catch (Exception e) {
        	// Swallow exceptions
        }
		
		webView.destroy();
	}

    @SuppressLint("SetJavaScriptEnabled")
	private void init(Context context) {
        // 항상 320x480 크기의 레이아웃 설정(기본값 default)
        contentView = new RelativeLayout(context);
        // These 320x480 params are only a starting size; onLayout overwrites width and height in
        // place on this same object.
        LayoutParams p = new LayoutParams(DensityUtil.dipToPixel(getResources(), 320), DensityUtil.dipToPixel(getResources(), 480));
        p.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.addView(contentView, p);

        webView = new WebView(context);
        webView.setBackgroundDrawable(null);
        webView.setWebViewClient(new MocoWebViewClient());
        webView.setWebChromeClient(new MocoWebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setSupportZoom(false);
        // Returning true for ACTION_MOVE consumes the move before the web view sees it; other
        // actions return false, so taps still reach the page.
        webView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) { // 웹뷰에서 드래깅을 막음.
                    return true;
                }
                return false;
            }
        });

        closeBtn = new ImageButton(context);
        closeBtn.setBackgroundDrawable(null);
        closeBtn.setImageDrawable(ImageFactory.getImageDrawable(context.getResources(), "android_close.png"));
        closeBtn.setPadding(0, 0, 0, 0);
        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickClose(OfferView.this);
                }
            }
        });
        // Hidden until onPageFinished makes it visible; nothing here hides it again.
        closeBtn.setVisibility(View.INVISIBLE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Pins the button to the box's right edge with a margin from hdpiPxToPixel(15); with no
        // vertical rule it sits at the top.
        params.rightMargin = DensityUtil.hdpiPxToPixel(context.getResources(), 15);

        ((ViewGroup) contentView).addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ((ViewGroup) contentView).addView(closeBtn, params);
    }
    
    @Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Example for a normal screen: a 720x1280 px view gives a 720 by (int)(720*1.5) = 1080
		// box, and a 1280x720 view gives a box 1080 wide and 720 high.
		final int w = getWidth();
		final int h = getHeight();
		
		int contentViewWidth;
		int contentViewHeight;

    	// small/normal screens - content follows the view size at a 2:3 ratio
    	if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL || 
    		(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
    		
    		// Here portrait means only h > w, so a square view takes the landscape branch.
    		if(h > w) { // Portrait mode
    			contentViewWidth = w;
    			contentViewHeight = (int)(w * 1.5f);
    		} else { // Landscape mode
    			contentViewHeight = h;
    			contentViewWidth = (int)(h * 1.5f);
    		}
    	// other screens - fixed 320x480 dip
    	} else {    		
		    	if(h > w) { // Portrait mode
					contentViewWidth = DensityUtil.dipToPixel(getResources(), 320);
					contentViewHeight = DensityUtil.dipToPixel(getResources(), 480);
				} else { // Landscape mode
					contentViewWidth = DensityUtil.dipToPixel(getResources(), 480);
					contentViewHeight = DensityUtil.dipToPixel(getResources(), 320);
				}
    	}
		
    	// Runs only when the size changed, so repeated layout passes do not re-post or re-send the
    	// viewport.
    	if(contentView.getLayoutParams().width != contentViewWidth || contentView.getLayoutParams().height != contentViewHeight) {
    		contentView.getLayoutParams().width = contentViewWidth;
        	contentView.getLayoutParams().height = contentViewHeight;
        	
        	if(h > w) { // Portrait mode
        		// The scale is the box's shorter side converted by pixelToDip, divided by 640. If
        		// pixelToDip returns 360 for 720 px, the scale is 360/640 = 0.5625, which is sent
        		// as 0.56.
        		scale = DensityUtil.pixelToDip(getResources(), contentViewWidth) / 640f;
        	} else { // Landscape mode
        		scale = DensityUtil.pixelToDip(getResources(), contentViewHeight) / 640f;
        	}
    		
        	// Deferred to the message queue because super.onLayout below still lays out with the
        	// old size in this pass. The later requestLayout makes the new size take effect, and
        	// the page is then given the new scale.
        	post(new Runnable(){
				@Override
				public void run() {
		    		contentView.requestLayout();
		    		// Locale.US keeps the decimal separator of %.2f a dot whatever the device
		    		// locale.
		    		webView.loadUrl(String.format(Locale.US, "javascript:setViewportContent('width=device-width, initial-scale=%.2f, maximum-scale=0.5, minimum-scale=0.5, user-scalable=yes, target-densitydpi=medium-dpi')", scale));
		            SmartLog.i(TAG, "Scale : " + scale);	
				}
        	});	
    	}

		super.onLayout(changed, l, t, r, b);
	}
    
    public void setUrl(String url) {
        SmartLog.i(TAG, url);
        webView.loadUrl(url);
    }

    public void setListener(OfferViewListener listener) {
        this.listener = listener;
    }
    
    /**
     * Returns the live internal WebView, so changes made through it affect this view.
     */
    public WebView getWebView() {
    	return webView;
    }
    
    private class MocoWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            SmartLog.i(TAG, "shouldOverrideUrlLoading : " + url);
            // Uses contains rather than startsWith, so the marker may appear anywhere in the URL;
            // returning true stops the web view from navigating.
            if (url.contains("mcgapp:///")) {
            	if (listener != null) {
            		listener.onClickOffer(OfferView.this, url);
            	}
            	return true;
            } else if(url.startsWith("mailto:")) {
            	// The decoded form is passed on when decoding succeeds; otherwise the raw URL is
            	// passed.
            	String mail = url;
            	try {
            		mail = URLDecoder.decode(url);
            	} catch (IllegalArgumentException e) {
            		// a malformed escape is sent as written
            	}
            	IntentUtil.sendEmail(getContext(), mail);
            	return true;
            } else {
                // The default returns false, so the web view loads any other URL itself.
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            SmartLog.i(TAG, "onPageStarted");
            if (listener != null) {
                listener.onPageStarted(OfferView.this);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            SmartLog.i(TAG, "onPageFinished");
            if (listener != null) {
                listener.onPageFinished(OfferView.this);
            }
            closeBtn.setVisibility(View.VISIBLE);
            
            // 정확히 로딩된 이후에 setViewportContent 메소드를 호출해야 웹뷰에 scaling이 적용됨.
            webView.loadUrl(String.format(Locale.US, "javascript:setViewportContent('width=device-width, initial-scale=%.2f, maximum-scale=0.5, minimum-scale=0.5, user-scalable=yes, target-densitydpi=medium-dpi')", scale));
            SmartLog.i(TAG, "Scale : " + scale);
            super.onPageFinished(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            SmartLog.i(TAG, url);
            // Resources whose URL contains Api.API_GET_OFFER_VIEW are skipped, so the call happens
            // on the first other resource.
            if (!viewportModified && !url.contains(Api.API_GET_OFFER_VIEW)) { // onLoadResource로 여러번 호출될 수 있기 때문에 플래그를 추가함.
                webView.loadUrl(String.format(Locale.US, "javascript:setViewportContent('width=device-width, initial-scale=%.2f, maximum-scale=0.5, minimum-scale=0.5, user-scalable=yes, target-densitydpi=medium-dpi')", scale));
                SmartLog.i(TAG, "Scale : " + scale);
                viewportModified = true;
            }
            super.onLoadResource(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            SmartLog.e(TAG, "WebView Error : " + description);
            if (listener != null) {
                listener.onError(OfferView.this, errorCode, description, failingUrl);
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * Installed in init with no overrides, so it keeps WebChromeClient's default behaviour.
     */
    private class MocoWebChromeClient extends WebChromeClient {

    }
}
