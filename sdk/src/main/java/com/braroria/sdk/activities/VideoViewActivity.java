/*
 * Plays one streamed video, passed in the launching intent, in a full-screen view with a control
 * bar that fades in and out. The bar holds play/pause, close, elapsed and remaining time labels,
 * and a progress bar. The first completion of a URL not yet in the static played list records that
 * URL and sends a completion request. Its response drives a reward dialog whose buttons open a
 * browser, the market, an installed app or the dialler, and each click is reported back. Leaving
 * early goes through a confirmation dialog, except when the video was never prepared or was
 * already completed before. The flags playable, reqReward, complete and videoComplete are shared
 * by the media callbacks, the network listener and the button handlers, and they pick which exit
 * path runs.
 */
package com.braroria.sdk.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.braroria.sdk.Api;
import com.braroria.sdk.Constants;
import com.braroria.sdk.Braroria;
import com.braroria.sdk.ParameterHelper;
import com.braroria.sdk.datatype.LinkAction;
import com.braroria.sdk.log.SmartLog;
import com.braroria.sdk.network.NetworkEventListener;
import com.braroria.sdk.network.NetworkManager;
import com.braroria.sdk.network.NetworkRequest;
import com.braroria.sdk.network.RequestParam;
import com.braroria.sdk.resource.ImageFactory;
import com.braroria.sdk.response.ClickResponse;
import com.braroria.sdk.response.DidCompleteVideoResponse;
import com.braroria.sdk.response.Response;
import com.braroria.sdk.response.handler.DefaultResponseHandler;
import com.braroria.sdk.util.AnimationUtil;
import com.braroria.sdk.util.AppChecker;
import com.braroria.sdk.util.DensityUtil;
import com.braroria.sdk.util.IntentUtil;
import com.braroria.sdk.util.SpannableStringUtil;
import com.braroria.sdk.view.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VideoViewActivity extends BaseActivity {

	private static final String TAG = VideoViewActivity.class.getSimpleName();
	/**
	 * State keys handed to each NetworkRequest and matched again in networkListener to tell a
	 * success event from a failure event.
	 */
	private static final String API_DID_COMPLETE_VIDEO_SUCCESS = "ApiDidCompleteVideoSuccess";
	private static final String API_DID_COMPLETE_VIDEO_FAILURE = "ApiDidCompleteVideoFailure";
	private static final String API_DID_CLICK_DOWNLOAD_SUCCESS = "ApiDidClickDownloadSuccess";
	private static final String API_DID_CLICK_DOWNLOAD_FAILURE = "ApiDidClickDownloadFailure";

	// urls of videos already played to completion
	private static final ArrayList<String> playList = new ArrayList<String>();

	/**
	 * Fixed view ids let the RelativeLayout rules place the time labels next to the buttons and
	 * stretch the progress bar between the labels.
	 */
	private static final int PLAY_BTN_ID = 1001;
	private static final int CLOSE_BTN_ID = 1002;
	private static final int PLAY_TIME_ID = 1003;
	private static final int REMAIN_TIME_ID = 1004;

	private VideoView videoView;
	private View naviBar;
	private ProgressBar progressView;
	private ImageButton playBtn;
	private ImageButton closeBtn;
	private TextView playTime;
	private TextView remainTime;

	/**
	 * Non-null only while playback is being tracked; startTimer checks it so a second timer is
	 * never scheduled.
	 */
	private Timer progressTimer;

	private String videoUrl;
	private ClickResponse videoInfo;
	private String adCampaignId;

	/**
	 * Becomes true only in onPrepared; until then the play button does nothing and closing simply
	 * finishes.
	 */
	private boolean playable = false;
	/**
	 * True from sending the completion request until its success or failure event arrives; while
	 * true, exiting shows a notice instead of the normal confirmation.
	 */
	private boolean reqReward = false;

	/**
	 * Video duration in milliseconds, copied from the VideoView once it is prepared.
	 */
	private int totalPlayTime = 0;
	/**
	 * Whole seconds left, refreshed by updatePlayTime and shown in the exit confirmation message.
	 */
	private int remainSec = 0;

	/**
	 * Playback position in milliseconds, saved on every pause; onPrepared starts playback on its
	 * own only while this is still 0.
	 */
	private int currentOffset = 0;
	/**
	 * Orientation recorded in onResume so onConfigurationChanged can spot a real rotation.
	 */
	private int orientation;

	/**
	 * Set once the reward dialog is shown; onPause then removes the offer and reports RESULT_OK.
	 */
	private boolean complete = false;
	/**
	 * Guards onCompletion so the reward logic runs at most once per activity instance.
	 */
	private boolean videoComplete = false;

	/**
	 * Kept after the success event so actionsListener can read the package name when launching an
	 * installed app.
	 */
	private DidCompleteVideoResponse completeResult;
	private AlertDialog completeDialog;
	/**
	 * Button ids in the reward dialog are indexes into this list.
	 */
	private ArrayList<LinkAction> actionsList;

	/**
	 * Set when a download action's package is found installed, switching its button and click
	 * handling to launching the app.
	 */
	private boolean alreadyInstalled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the window is created full screen without a
		// title bar.
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);

		// Without an initialized SDK, no request could be built, so the activity closes before
		// building any views.
		if (Braroria.getInstance().isInitialized() == false) {
			finish();
			return;
		}

		Intent intent = getIntent();
		videoInfo = intent.getParcelableExtra(Constants.EXTRA_VIDEO);
		adCampaignId = intent.getStringExtra(Constants.EXTRA_AD_CAMPAIGN_ID);

		// A parcel with no URL is unusable; the activity logs and closes instead of preparing the
		// player.
		if (videoInfo == null || videoInfo.getVideoUrl() == null) {
			SmartLog.e(TAG, "Needs video url!!");
			finish();
			return;
		}
		videoUrl = videoInfo.getVideoUrl();

		initView();
		// Preparation is asynchronous: the indicator stays up until onPrepared or onError hides
		// it.
		videoView.setVideoURI(Uri.parse(videoUrl));
		showIndicator(true);
	}

	@Override
	protected void onDestroy() {
		// Cancels requests registered with networkListener and stops the progress timer before the
		// activity is torn down.
		NetworkManager.getInstance().cancelRequest(networkListener);
		stopTimer();
		super.onDestroy();
	}

	/**
	 * Builds the whole view tree in code: a video view filling the screen, and a navigation bar
	 * with no alignment rule, so it sits at the top of mainView.
	 */
	private void initView() {
		RelativeLayout.LayoutParams params;
		RelativeLayout mainView = new RelativeLayout(this);

		videoView = new VideoView(this);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		videoView.setOnPreparedListener(onPreparedListener);
		videoView.setOnCompletionListener(onCompleteListener);
		videoView.setOnErrorListener(onErrorListener);
		mainView.addView(videoView, params);

		// Every touch is consumed, so later events of the gesture keep arriving; only the finger
		// lift toggles the bar, so one tap fades it once.
		videoView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					toggleUI();
				}
				return true;
			}
		});

		RelativeLayout navigator = new RelativeLayout(this);
		// Sizes are given in hdpi pixels and scaled to the device by DensityUtil, e.g. the 65 px
		// bar height.
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				DensityUtil.hdpiPxToPixel(getResources(), 65));
		navigator.setBackgroundDrawable(getDrawable("movie_player_navbar_bg.png"));
		mainView.addView(navigator, params);
		naviBar = navigator;

		playBtn = new ImageButton(this);
		playBtn.setPadding(0, 0, 0, 0);
		playBtn.setBackgroundDrawable(null);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.leftMargin = convertHdpiPxToDevicePx(10);
		playBtn.setImageDrawable(ImageFactory.getStateDrawable(getResources(),
				"movie_player_btn_play.png", "movie_player_btn_play.png",
				"movie_player_btn_pause.png", "movie_player_btn_pause.png"));
		playBtn.setOnClickListener(btnListener);
		playBtn.setId(PLAY_BTN_ID);
		navigator.addView(playBtn, params);

		closeBtn = new ImageButton(this);
		closeBtn.setPadding(0, 0, 0, 0);
		closeBtn.setBackgroundDrawable(null);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.rightMargin = convertHdpiPxToDevicePx(10);
		closeBtn.setImageDrawable(getDrawable("movie_player_btn_close.png"));
		closeBtn.setOnClickListener(btnListener);
		closeBtn.setId(CLOSE_BTN_ID);
		navigator.addView(closeBtn, params);

		playTime = new TextView(this);
		playTime.setText("0:00");
		params = new RelativeLayout.LayoutParams(
				convertHdpiPxToDevicePx(80),
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Layout chain: play button, elapsed label, progress bar, remaining label, close button,
		// with the bar filling the gap between the two labels.
		params.addRule(RelativeLayout.RIGHT_OF, PLAY_BTN_ID);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		playTime.setTextColor(Color.WHITE);
		playTime.setGravity(Gravity.CENTER);
		playTime.setId(PLAY_TIME_ID);
		navigator.addView(playTime, params);

		remainTime = new TextView(this);
		remainTime.setText("-0:00");
		params = new RelativeLayout.LayoutParams(
				convertHdpiPxToDevicePx(80),
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.LEFT_OF, CLOSE_BTN_ID);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		remainTime.setTextColor(Color.WHITE);
		remainTime.setGravity(Gravity.CENTER);
		remainTime.setId(REMAIN_TIME_ID);
		navigator.addView(remainTime, params);

		ProgressBar progressBar = new ProgressBar(this, null,
				android.R.attr.progressBarStyleHorizontal);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				DensityUtil.hdpiPxToPixel(getResources(), 11));
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.RIGHT_OF, PLAY_TIME_ID);
		params.addRule(RelativeLayout.LEFT_OF, REMAIN_TIME_ID);
		Drawable rightDrawable = getDrawable("movie_player_progress_right.9.png");
		ClipDrawable leftClip1 = new ClipDrawable(
				getDrawable("movie_player_progress_left.9.png"),
				Gravity.LEFT, ClipDrawable.HORIZONTAL);
		ClipDrawable leftClip2 = new ClipDrawable(
				getDrawable("movie_player_progress_left.9.png"),
				Gravity.LEFT, ClipDrawable.HORIZONTAL);
		// The right image is the track and the two clipped copies of the left image are revealed
		// from the left edge as the progress level rises.
		Drawable[] layers = { rightDrawable, leftClip1, leftClip2 };
		progressBar.setProgressDrawable(new LayerDrawable(layers));
		progressBar.setIndeterminate(false);
		progressView = progressBar;
		navigator.addView(progressBar, params);

		setContentView(mainView);
	}

	@Override
	protected void onResume() {
		// The indicator is shown again on every resume, and the current orientation is stored for
		// comparison on later configuration changes.
		showIndicator(true);
		orientation = getResources().getConfiguration().orientation;
		super.onResume();
	}

	@Override
	protected void onPause() {
		// The position is saved before anything else; an activity that is paused without finishing
		// closes itself rather than waiting in the background.
		pauseVideo();
		super.onPause();
		if (isFinishing() == false) {
			// Once the reward dialog has appeared, the offer is removed and the result is OK even
			// if the user never closed the dialog.
			if (complete)
				removeOffer();
			if (complete)
				setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only a real rotation forces the bar visible again; other configuration changes leave it
		// as it was.
		if (newConfig.orientation != orientation) {
			orientation = newConfig.orientation;
			naviBar.setVisibility(View.VISIBLE);
		}
		super.onConfigurationChanged(newConfig);
	}

	private void removeOffer() {
		// remove current offer
		Intent intent = new Intent(Constants.ACTION_REMOVE_CURRENT_OFFER);
		sendBroadcast(intent);
	}

	/**
	 * The history is static, so clearing it makes every URL count as unplayed again for all later
	 * instances, bringing back the confirmation and completion request.
	 */
	public static void clearPlayHistory() {
		playList.clear();
	}

	private void playVideo() {
		// Starting playback also marks the button selected and starts the 100 ms progress updates;
		// pauseVideo undoes all three.
		videoView.start();
		playBtn.setSelected(true);
		startTimer();
	}

	private void pauseVideo() {
		// Captured before pause so currentOffset holds the last position actually shown.
		currentOffset = videoView.getCurrentPosition();
		videoView.pause();
		playBtn.setSelected(false);
		stopTimer();
	}

	private void toggleUI() {		
		if (naviBar.getVisibility() == View.VISIBLE) {
			AnimationUtil.fadeOutAnimation(naviBar);			
		} else {
			AnimationUtil.fadeInAnimation(naviBar);			
		}
	}

	/**
	 * Example: position 75300 ms gives "1:15"; with totalPlayTime 90000, remain is 14700 ms, shown
	 * as "-0:14", and remainSec becomes 14.
	 */
	private void updatePlayTime() {
		int current = videoView.getCurrentPosition();
		int min = (current / 1000) / 60;
		int sec = (current / 1000) % 60;
		playTime.setText(min + ":" + String.format("%02d", sec));

		int remain = totalPlayTime - current;
		// Clamped so the label never shows a negative remainder, e.g. while totalPlayTime is still
		// 0 before preparation.
		if (remain < 0)
			remain = 0;
		min = (remain / 1000) / 60;
		sec = (remain / 1000) % 60;
		remainSec = remain / 1000;
		remainTime.setText("-" + min + ":" + String.format("%02d", sec));
	}

	private void startTimer() {
		if (progressTimer == null) {
			progressTimer = new Timer();
			// Fires first after 100 ms and then every 100 ms on the Timer's own thread, so view
			// updates are posted to the UI thread; progress is in milliseconds against a maximum
			// equal to the duration.
			progressTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							progressView.setProgress(videoView
									.getCurrentPosition());
							updatePlayTime();
						}
					});
				}
			}, 100, 100);
		}
	}

	private void stopTimer() {
		// A cancelled Timer cannot be scheduled again, so the field is cleared and startTimer will
		// create a fresh one.
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
	}

	/**
	 * Checks run in this order: not yet prepared finishes at once; a pending reward request warns
	 * and, on OK, removes the offer with RESULT_OK; a URL already played finishes silently;
	 * otherwise the video pauses and the user confirms.
	 */
	private void showExitConfirmDialog() {
		if (playable == false) {
			finish();
			return;
		}

		if (reqReward) {
			AlertDialog dialog = AlertDialog.createDialog(this,
					getString("common_notice"),
					getString("video_exit_before_rewarded"));
			dialog.setOKButton(getString("common_ok"), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					removeOffer();
					setResult(RESULT_OK);
					finish();
				}
			});
			dialog.setCancelButton(getString("common_cancel"),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
						}
					});
			dialog.show();
			return;
		}

		if (playList.contains(videoUrl)) {
			pauseVideo();
			finish();
			return;
		}

		pauseVideo();
		AlertDialog dialog;
		// With a reward, the message gets "amount currency" and the seconds left, e.g. "50" plus
		// the currency name and 14; with amount 0, only the seconds go into the second message.
		if (videoInfo.getAmount() != 0) {
			dialog = AlertDialog
					.createDialog(
							this,
							getString("video_exit_confirm_title"),
							String.format(
									getString("video_exit_confirm_msg"),
									videoInfo.getAmount() + " "
											+ videoInfo.getCurrencyName(),
									remainSec));
		} else {
			dialog = AlertDialog.createDialog(this,
					getString("video_exit_confirm_title"), String.format(
							getString("video_exit_confirm_msg2"), remainSec));
		}
		dialog.setOKButton(getString("common_ok"), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		// Cancel only closes the dialog; the video stays paused until the play button is pressed.
		dialog.setCancelButton(getString("common_cancel"),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
		dialog.show();
	}

	@Override
	public void onBackPressed() {
		// Back follows the same exit rules as the close button.
		showExitConfirmDialog();
	}

	private View.OnClickListener btnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == playBtn) {
				// Taps before preparation are ignored, since start and pause need a prepared
				// player.
				if (playable == false)
					return;

				if (videoView.isPlaying()) {
					pauseVideo();
				} else {
					playVideo();
				}
			} else if (v == closeBtn) {

				// A video completed earlier, in this or an earlier instance, can be closed without
				// any prompt.
				if (playList.contains(videoUrl)) {
					pauseVideo();
					finish();
				} else {
					showExitConfirmDialog();
				}
			}
		}
	};

	private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
			// Preparation can finish after the activity has started finishing; the callback then
			// leaves everything untouched.
			if (isFinishing()) 
				return;
			
			SmartLog.i(TAG,
					"Video Duration : " + videoView.getDuration());
			// The progress maximum is the duration in milliseconds, so current positions can be
			// passed to setProgress unchanged.
			progressView.setMax(videoView.getDuration());

			if (currentOffset == 0) {
				playVideo();
			}
			hideIndicator();
			totalPlayTime = videoView.getDuration();
			playable = true;
		}
	};

	private MediaPlayer.OnCompletionListener onCompleteListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			// Completion stops progress updates first; a second call for this instance returns
			// here.
			stopTimer();
			if (videoComplete) {
				return;
			}
			videoComplete = true;

			// The first completion of this URL records it, sends the completion request with the
			// default parameters and campaign id, and waits under the indicator. A repeat
			// completion removes the offer, reports OK and closes without any request.
			if (!playList.contains(videoUrl)) {
				playList.add(videoUrl);
				NetworkRequest req = new NetworkRequest(
						Constants.BRARORIA_API_URL,
						Api.API_DID_COMPLETE_VIDEO,
						API_DID_COMPLETE_VIDEO_SUCCESS,
						API_DID_COMPLETE_VIDEO_FAILURE,
						1);
				List<RequestParam> parameters = ParameterHelper
						.getDefaultParams(getApplicationContext());
				req.addParams(parameters);
				req.addParam(new RequestParam(Api.P_AD_CAMPAIGN_ID, adCampaignId));
				req.setResponseHandler(new DefaultResponseHandler<DidCompleteVideoResponse>(
						DidCompleteVideoResponse.class));
				req.showResultLog(true);
				NetworkManager.getInstance().request(req, networkListener);
				reqReward = true;
				showIndicator(true);
			} else {
				removeOffer();
				setResult(RESULT_OK);
				finish();
			}
		}
	};

	private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Returning true marks the error as handled here; the only way out of the dialog is
			// OK, which closes with RESULT_CANCELED.
			stopTimer();
			hideIndicator();
			AlertDialog dialog = AlertDialog.createDialog(
					VideoViewActivity.this, getString("common_notice"),
					getString("video_error"));
			dialog.setOKButton(getString("common_ok"), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			dialog.show();
			return true;
		}
	};

	/**
	 * Shown for both a failed request and a success reply with a non-success error code; OK and
	 * cancel both close with RESULT_CANCELED.
	 */
	private void showRewardErrorDialog() {
		AlertDialog dialog = AlertDialog.createDialog(this,
				getString("common_notice"),
				getString("video_req_reward_error"));
		dialog.setOKButton(getString("common_ok"), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		dialog.setOnCancelListener(new AlertDialog.OnCancelListener() {

			@Override
			public void onCancelled(AlertDialog dialog) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		dialog.show();
	}

	/**
	 * Reports a reward dialog click, sending the action's link type as click_type; no listener is
	 * given, so the reply is not used here.
	 */
	private void sendDownloadInfo(int type) {
		NetworkRequest req = new NetworkRequest(Constants.BRARORIA_API_URL,
				Api.API_DID_CLICK_DOWNLOAD_FROM_VIDEO,
				API_DID_CLICK_DOWNLOAD_SUCCESS,
				API_DID_CLICK_DOWNLOAD_FAILURE,
				1);
		List<RequestParam> parameters = ParameterHelper
				.getDefaultParams(getApplicationContext());
		req.addParams(parameters);
		req.addParam(new RequestParam(Api.P_AD_CAMPAIGN_ID, adCampaignId));
		req.addParam(new RequestParam("click_type", type));
		req.setResponseHandler(new DefaultResponseHandler<Response>(
				Response.class));
		req.showResultLog(true);
		NetworkManager.getInstance().request(req, null);
	}

	private NetworkEventListener networkListener = new NetworkEventListener() {

		@Override
		public void onNetworkEvent(String state, int error,
				NetworkRequest request) {
			// The reward flag is cleared and the indicator hidden before the reply is inspected,
			// so the exit dialog no longer warns about a pending reward.
			if (state == API_DID_COMPLETE_VIDEO_SUCCESS) {
				reqReward = false;
				hideIndicator();
				completeResult = (DidCompleteVideoResponse) request
						.getResultData();
				if (completeResult.getError() == Api.S_ERROR_SUCCESS) {
					// update user point
					if (completeResult.getUpdatePointTime() != 0) {
						Intent intent = new Intent(
								Constants.ACTION_REQ_UPDATE_USER_POINT);
						intent.putExtra(Constants.EXTRA_UPDATE_TIME,
								completeResult.getUpdatePointTime());
						sendBroadcast(intent);
					}

					// give reward to user
					if (completeResult.getRewards() != null
							&& completeResult.getRewards().size() != 0) {
						Intent intent = new Intent(
								Constants.ACTION_GIVE_REWARD_TO_USER);
						intent.putParcelableArrayListExtra(
								Constants.EXTRA_REWARDS,
								completeResult.getRewards());
						sendBroadcast(intent);
					}

					// show result
					SpannableString str;
					try {
						// With an app name, it follows the message after a blank line and is
						// coloured blue; if building this throws, the catch builds the same text
						// with the name appended but without colour.
						if (completeResult.getAppName() != null
								&& completeResult.getAppName().length() != 0) {
							String msg;
							if (videoInfo.getAmount() != 0) {
								msg = String.format(getString("video_rewarded_msg"),
										videoInfo.getAmount(),
										videoInfo.getCurrencyName()) + "\n\n"
										+ completeResult.getAppName();
							} else {
								msg = getString("video_complete_msg") + "\n\n"
										+ completeResult.getAppName();
							}
							str = new SpannableString(msg);
							SpannableStringUtil.setColorSpan(
									str,
									completeResult.getAppName(),
									Color.BLUE);
						} else {
							String msg;
							if (videoInfo.getAmount() != 0) {
								msg = String.format(getString("video_rewarded_msg"),
										videoInfo.getAmount(),
										videoInfo.getCurrencyName());
							} else {
								msg = getString("video_complete_msg");
							}
							str = new SpannableString(msg);
						}
					} catch (Exception e) {
						String msg;
						if (videoInfo.getAmount() != 0) {
							msg = String.format(getString("video_rewarded_msg"),
									videoInfo.getAmount(),
									videoInfo.getCurrencyName()) + "\n\n"
									+ completeResult.getAppName();
						} else {
							msg = getString("video_complete_msg") + "\n\n"
									+ completeResult.getAppName();
						}
						str = new SpannableString(msg);
						e.printStackTrace();
					}

					AlertDialog dialog = AlertDialog.createDialog(
							VideoViewActivity.this,
							getString("video_rewarded_title"), str);

					ArrayList<LinkAction> actions = completeResult
							.getActions();
					// With no actions, the dialog gets a single close button that only dismisses
					// it.
					if (actions == null || actions.size() == 0) {
						dialog.setOKButton(getString("common_close"),
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
									}
								});
					} else {
						actionsList = actions;
						// Each button id is its action's index, which actionsListener uses to look
						// the action up again in actionsList.
						int i = 0;
						for (LinkAction action : actions) {
							if (action.getType() == Api.ACTION_DOWNLOAD) {
								// A download action with the launch flag whose package is
								// installed gets a launch-app button instead of its own title.
								if (action.getLaunch()) {
									String packageName = completeResult
											.getPackageName();
									if (packageName != null
											&& packageName.length() != 0
											&& AppChecker
													.appInstalledOrNot(
															getApplicationContext(),
															packageName)) {
										alreadyInstalled = true;
										dialog.addButton(getString("common_launch_app"), i, null, null,
												actionsListener);
									}
								}
								if (alreadyInstalled == false)
									dialog.addButton(action.getTitle(), i,
											null, null, actionsListener);
							} else {
								// Non-download actions get Facebook or Twitter button images by
								// link type; other link types pass null images.
								String normal = null;
								String pressed = null;
								if (action.getLinkType() == Api.LINK_TYPE_FACEBOOK) {
									normal = "button_facebook_normal.png";
									pressed = "button_facebook_highlight.png";
								} else if (action.getLinkType() == Api.LINK_TYPE_TWITTER) {
									normal = "button_twitter_normal.png";
									pressed = "button_twitter_highlight.png";
								}
								dialog.addButton(action.getTitle(), i, normal,
										pressed, actionsListener);
							}
							i++;
						}
					}

					dialog.enabledCloseButton(true);
					// Closing the dialog removes the offer and finishes with RESULT_OK.
					dialog.setOnClosedListener(new AlertDialog.OnClosedListener() {

						@Override
						public void onClosed(AlertDialog dialog) {
							removeOffer();
							setResult(RESULT_OK);
							finish();
						}
					});
					dialog.show();
					// Set after the dialog is shown, so a pause from here on also removes the
					// offer and reports OK.
					complete = true;
					completeDialog = dialog;
				} else {
					showRewardErrorDialog();
				}

			} else if (state == API_DID_COMPLETE_VIDEO_FAILURE) {
				// A failed request clears the pending flag so that exiting no longer shows the
				// pending-reward notice.
				reqReward = false;
				hideIndicator();
				showRewardErrorDialog();
			}
		}
	};

	private View.OnClickListener actionsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// button id is the index into actionsList
			int id = v.getId();
			// The id is range-checked before use. Each action type picks its intent, then the
			// click is reported with the link type. The dialog is removed on every click, even
			// when the id is out of range.
			if (actionsList.size() > id) {
				LinkAction action = actionsList.get(id);
				if (action.getType() == Api.ACTION_OPEN_BROWSER) {
					IntentUtil.openBrowser(getApplicationContext(),
							action.getUrl());
				} else if (action.getType() == Api.ACTION_DOWNLOAD) {
					// An installed package is launched directly; otherwise the action's URL is
					// opened in the market app.
					if (alreadyInstalled) {
						IntentUtil.launchApp(getApplicationContext(),
								completeResult.getPackageName());
					} else {
						IntentUtil.launchMarketApp(getApplicationContext(),
								action.getUrl());
					}
				} else if (action.getType() == Api.ACTION_CALL_PHONE) {
					IntentUtil
							.callPhone(getApplicationContext(), action.getUrl());
				}
				sendDownloadInfo(action.getLinkType());
			}
			completeDialog.remove();
		}
	};
}
