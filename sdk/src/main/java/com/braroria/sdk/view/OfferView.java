package com.braroria.sdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.braroria.sdk.util.MiscUtil;

import java.net.URLDecoder;
import java.util.Locale;
import java.util.Map;

public class OfferView extends RelativeLayout {
	
	private static final String TAG = OfferView.class.getSimpleName();
	
	/**
	 * Every callback is made only when a listener is set; with none, close, hide, show and browser
	 * requests from the page are dropped.
	 */
	public interface OfferViewListener {
		public void onClickOffer(OfferView view, String data);
		public void onPageStarted(OfferView view);
		public void onPageFinished(OfferView view);
		public void onError(OfferView view, int errorCode, String description, String failingUrl);
		public void openBrowser(OfferView view, String url);
		public void hideOffer(OfferView view, int duration);
		public void showOffer(OfferView view);
		public void closeMessage(OfferView view, String title);
		public void onClickClose(OfferView view);
		public void closeOfferView(OfferView view);
	}
	
	private WebView webView;
	private OfferViewListener listener;
	private ImageButton closeBtn;
	/**
	 * Zoom given to the page viewport; 0.5 matches a 320 dp content side, because onLayout divides
	 * the content's short side in dp by 640.
	 */
	private float scale = 0.5f;
	private View contentView;
	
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
	
	public void destroyWebView() {
		// Children are removed first so the WebView is off screen before its memory and cache are
		// released; destroy comes last because a destroyed WebView cannot be used.
		removeAllViews();
		
		webView.freeMemory();
		webView.clearCache(true);
		webView.destroyDrawingCache();
		// Pause the WebView through reflection
		try {
			Class.forName("android.webkit.WebView")
			 .getMethod("onPause", (Class[]) null)
			 .invoke(webView, (Object[]) null);
		}catch(Exception ignored){}
		
		webView.destroy();
	}
	
	/**
	 * Set on the first qualifying resource load and never reset here, so onLoadResource pushes the
	 * scale only once per view.
	 */
	private boolean viewportModified = false;
	private void setViewportScale() {
		// Locale.US keeps a period as the decimal separator, so a scale of 0.5 is written as 0.500
		// in the script.
		webView.loadUrl(String.format(Locale.US, "javascript:setViewportContent('width=device-width, initial-scale=%.3f, maximum-scale=%.3f, minimum-scale=%.3f, user-scalable=yes, target-densitydpi=medium-dpi')", scale, scale, scale));
		SmartLog.i(TAG, "Scale : " + scale);
	}
	
	private void init(Context context) {
		contentView = new RelativeLayout(context);
		// Starting size of 320x480 dp; onLayout replaces it on its first pass.
		LayoutParams p = new LayoutParams(DensityUtil.dipToPixel(getResources(), 320), DensityUtil.dipToPixel(getResources(), 480));
		p.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(contentView, p);
		
		webView = new WebView(context);
		webView.setBackgroundColor(Color.BLACK);
		webView.setWebViewClient(new MocoWebViewClient());
		webView.setWebChromeClient(new MocoWebChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(true);
		webView.getSettings().setSupportZoom(false);
		webView.setFocusable(false);
		webView.setFocusableInTouchMode(false);
		webView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Both paths return false, so every touch event still goes on to the WebView's own
				// handling.
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return false;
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
		// Stays hidden until onPageFinished makes it visible, so this button cannot close the
		// offer before the first page load finishes.
		closeBtn.setVisibility(View.INVISIBLE);
		
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Places the close button at the content's top right, inset by 15 hdpi pixels converted
		// for this screen.
		params.rightMargin = DensityUtil.hdpiPxToPixel(context.getResources(), 15);
		((ViewGroup) contentView).addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		((ViewGroup) contentView).addView(closeBtn, params);
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = getWidth();
		int h = getHeight();
		
		boolean fullsize = false;
		
		// Only normal and small screens can fill the view, and only when the long side is at least
		// 1.5 times the short side.
		if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) ||
			((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)) {
			if (h > w) {
				if ((float)h / (float)w >= 1.5f) {
					fullsize = true;
				}
			} else {
				if ((float)w / (float)h >= 1.5f) {
					fullsize = true;
				}
			}
		} 
		
		int contentViewWidth;
		int contentViewHeight;
		// Example: a 720x1280 portrait view has a ratio of about 1.78, so the content becomes 720
		// wide and 1080 tall; a ratio of 1.4 keeps the fixed 320x480 dp box instead.
		if (fullsize) {
			if (h > w) {
				contentViewWidth = w;
				contentViewHeight = (int)(w * 1.5f);
			} else {
				contentViewHeight = h;
				contentViewWidth = (int)(h * 1.5f);
			}
		} else {
			if (h > w) {
				contentViewWidth = DensityUtil.dipToPixel(getResources(), 320);
				contentViewHeight = DensityUtil.dipToPixel(getResources(), 480);
			} else {
				contentViewWidth = DensityUtil.dipToPixel(getResources(), 480);
				contentViewHeight = DensityUtil.dipToPixel(getResources(), 320);
			}
		}
		
		// The params change only when the size differs, so once the sizes match, later layout
		// passes post nothing more.
		if (contentView.getLayoutParams().width != contentViewWidth || contentView.getLayoutParams().height != contentViewHeight) {
			contentView.getLayoutParams().width = contentViewWidth;
			contentView.getLayoutParams().height = contentViewHeight;
			
			// Scale setting
			if (h > w) {
				// The scale is the content's short side in dp divided by 640; a 320 dp side gives
				// 0.5.
				scale = DensityUtil.pixelToDip(getResources(), contentViewWidth) / 640.0f;
			} else {
				scale = DensityUtil.pixelToDip(getResources(), contentViewHeight) / 640.0f;
			}
			// Posted because this code runs inside a layout pass; the relayout request and the
			// script call happen after that pass ends.
			post(new Runnable() {
			
				@Override
				public void run() {
					contentView.requestLayout();
					setViewportScale();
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
	
	public WebView getWebView() {
		return webView;
	}
	
	private class MocoWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			SmartLog.i(TAG, "shouldOverrideUrlLoading : " + url);
			// The checks run in this order, so a URL containing both close_offerview and
			// hide_offer closes the view.
			if (url.contains("mcgapp:///")) {
				if (url.contains("close_offerview")) {
					if (listener != null) {
						listener.closeOfferView(OfferView.this);
					}
				} else if (url.contains("hide_offer")) {
					Map<String, String> parameter = MiscUtil.parseParameter(url);
					// Without a duration the offer view is closed instead; a non-numeric duration
					// is swallowed, and the URL is still consumed.
					if (parameter.containsKey("duration")) {
						try {
							int duration = Integer.parseInt(parameter.get("duration"));
							if (listener != null) {
								listener.hideOffer(OfferView.this, duration);
							}
						} catch (Exception ignore){}
					} else {
						if (listener != null) {
							listener.closeOfferView(OfferView.this);
						}
					}
				} else if (url.contains("show_offer")) {
					if (listener != null) {
						listener.showOffer(OfferView.this);
					}
				} else {
					if (listener != null) {
						listener.onClickOffer(OfferView.this, url);
					}
				}
			} else if (url.startsWith("mailto:")) {
				// Decoding turns percent escapes into plain text before the mail intent is sent.
				String mail = url;
				try {
					mail = URLDecoder.decode(url);
				} catch (IllegalArgumentException e) {
					// a malformed escape is sent as written
				}
				IntentUtil.sendEmail(getContext(), mail);
			} else {
				Map<String, String> params = MiscUtil.parseParameter(url);
				// Opens an external browser only when __open_browser equals 1, ignoring case, and
				// a listener exists; otherwise the WebView's default handling decides.
				if (!params.containsKey("__open_browser") || !params.get("__open_browser").equalsIgnoreCase("1") || listener == null) {
					return super.shouldOverrideUrlLoading(view, url);
				}
				listener.openBrowser(OfferView.this, url);
			}
			// Returning true tells the WebView the URL was handled here and must not be loaded.
			return true;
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
			// The scale is pushed again after every finished page, because a newly loaded page
			// starts with its own viewport.
			closeBtn.setVisibility(View.VISIBLE);
			setViewportScale();
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
			// Resources whose URL contains the offer API path are skipped, so the first push waits
			// for a load from outside that API.
			if (!viewportModified && !url.contains(Api.API_GET_OFFER_VIEW)) {
				setViewportScale();
				viewportModified = true;
			}
			super.onLoadResource(view, url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			SmartLog.e(TAG, "WebView Error : " + description);
			if (listener != null) {
				listener.onError(OfferView.this, errorCode, description, failingUrl);
			}
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
	
	private class MocoWebChromeClient extends WebChromeClient {
		@Override
		public void onReceivedTitle(WebView view, String title) {
			if (listener != null) {
				listener.closeMessage(OfferView.this, title);
			}
			super.onReceivedTitle(view, title);
		}
	}
}
