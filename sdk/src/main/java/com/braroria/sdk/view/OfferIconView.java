/*
 * Shows a square icon whose bitmap is a vertical strip of frames, and cycles through those frames.
 * setImageFile recycles any old bitmap, then initImage decodes the file and counts frames from the
 * bitmap's height-to-width ratio. It then starts a Timer that advances frameIndex and posts a
 * translated image matrix to the UI thread. Detaching from the window cancels the timer. The view
 * also stores an alignment and offset, which getXPosition and getYPosition turn into coordinates
 * inside a parent.
 */
package com.braroria.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.braroria.sdk.imagedownloader.ImageDownloadManager;
import com.braroria.sdk.log.SmartLog;

import java.util.Timer;
import java.util.TimerTask;

public class OfferIconView extends ImageView implements PositionViewInterface {
	
	private static final String TAG = OfferIconView.class.getSimpleName();
	
	private int frameIndex = 0;
	private int frameCount = 0;
	private int framePeriod = 0;
	private Timer aniTimer;
	
	private String imagePath;
	
	
	private int x, y;
	/**
	 * The left corners measure x from the left edge, the top corners measure y from the top edge;
	 * any other value measures from the opposite edge.
	 */
	private int alignment = LEFT_TOP;

	public OfferIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The MATRIX scale type lets setImageMatrix choose which part of the frame strip is
		// visible.
		setScaleType(ScaleType.MATRIX);
	}
	
	public OfferIconView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	protected void onDetachedFromWindow() {
		stopAnimation();
		super.onDetachedFromWindow();
	}
	
	private void stopAnimation() {
		if (aniTimer != null) {
			SmartLog.i(TAG, "Stop animation timer");
			aniTimer.cancel();
			aniTimer = null;
		}
	}
	
	private void startAnimation() {
		// Timer
		if (aniTimer == null) {
			// The TimerTask runs on a background thread, so the matrix is applied through post on
			// the UI thread.
			aniTimer = new Timer();
			aniTimer.schedule(new TimerTask() {
				public void run() {
					frameIndex++;
					if (frameIndex >= frameCount) {
						frameIndex = 0;
					}
					
					// Frames are stacked vertically; shift the image up by one frame height
					final Matrix m = new Matrix();
					m.preTranslate(0, -(OfferIconView.this.getWidth() * frameIndex));
					post(new Runnable() {

						@Override
						public void run() {
							setImageMatrix(m);
						}});
				}
			}, framePeriod, framePeriod);
		}
	}
	
	public void setImageFile(String filepath) {
		stopAnimation();
		this.imagePath = filepath;
		
		// The old bitmap is detached from the view before it is recycled, so the view never draws
		// a recycled bitmap.
		BitmapDrawable d = (BitmapDrawable)getDrawable();
		if (d != null && d.getBitmap() != null) {
			Bitmap b = d.getBitmap();
			setImageBitmap(null);
			b.recycle();
		}
		
		// Before the first layout the width is 0, and initImage needs it for decoding, so decoding
		// is retried once after 100 ms.
		if (getWidth() == 0) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					initImage();
				}
			}, 100);
		} else {
			initImage();
		}
	}
	
	private void initImage() {
		if (imagePath != null) {
			frameIndex = 0;
			frameCount = 0;
			int w = getWidth();
			int h = getHeight();
			if (w != h) {
				SmartLog.e(TAG, "Offer image view must be square!! - " + w + "x" + h);
			} 
			Bitmap b = ImageDownloadManager.decodingImage(imagePath, w, w * 12, true);
			setImageBitmap(b);
			
			// Init animation property
			if (b == null) {
				SmartLog.e(TAG, "Image doesn't exist");
			} else {
				int imageWidth = b.getWidth();
				int imageHeight = b.getHeight();
				
				// An image wider than tall is one frame.
				frameCount = Math.max(1, imageHeight / imageWidth);
				// Example: a 200x800 bitmap gives 4 frames of 250 ms each, so one full cycle takes
				// about one second.
				framePeriod = 1000 / frameCount;
				
				startAnimation();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public void setPosition(int alignment, int x, int y) {
		this.alignment = alignment;
		this.x = x;
		this.y = y;
	}

	@Override
	public int getXPosition(int parentWidth) {
		if (alignment == LEFT_TOP || alignment == LEFT_BOTTOM) {
			return x;
		} else {
			// Example: with RIGHT_TOP, x = 30 and a 320-pixel parent, the returned x is 290.
			return parentWidth - x;
		}
	}

	@Override
	public int getYPosition(int parentHeight) {
		if (alignment == LEFT_TOP || alignment == RIGHT_TOP) {
			return y;
		} else {
			return parentHeight - y;
		}
	}

}
