/*
 * Plays a rewarded video full screen and asks the server for the reward once playback completes.
 * onCreate reads the video info from the intent, builds the whole layout in code and hands the URL
 * to the VideoView. The prepared callback then starts playback and a 100 ms timer that refreshes
 * the progress bar and the time labels. On completion, a URL not yet in the static play list is
 * recorded and a completion request is sent. The network listener then broadcasts point-update and
 * reward intents and shows a result dialog whose button can open a browser, the market or the
 * dialer and report that click; every exit path checks playable, reqReward and the play list to
 * decide whether to ask first.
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
import com.braroria.sdk.util.DensityUtil;
import com.braroria.sdk.util.IntentUtil;
import com.braroria.sdk.view.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 비디오 재생을 위한 화면 입니다.<br>
 * 비디오가 정상 재생되면 리워드 API를 호출하여 에러 발생시 적절한 처리를 합니다.<br>
 * 리워드 API호출이 성공하면 유저정보를 업데이트 하고 보상을 지급합니다.<br>
 * 보상지급과 관련된 처리는 브로드캐스트 인텐트로 요청합니다.
 */
public class VideoViewActivity extends BaseActivity {
    
    private static final String TAG = VideoViewActivity.class.getSimpleName();
    
    /**
     * State strings handed to each NetworkRequest and matched again in networkListener; the
     * download pair is never checked because that request is sent with a null listener.
     */
    private static final String API_DID_COMPLETE_VIDEO_SUCCESS = "ApiDidCompleteVideoSuccess";
    private static final String API_DID_COMPLETE_VIDEO_FAILURE = "ApiDidCompleteVideoFailure";
    private static final String API_DID_CLICK_DOWNLOAD_SUCCESS = "ApiDidClickDownloadSuccess";
    private static final String API_DID_CLICK_DOWNLOAD_FAILURE = "ApiDidClickDownloadFailure";
    
    /**
     * Static, so it is shared by every instance for the life of the process. It holds URLs whose
     * completion was already handled, and only clearPlayHistory empties it.
     */
    private static final ArrayList<String> playList = new ArrayList<String>();
    
    /**
     * Fixed view ids that let the RelativeLayout rules place views beside each other: the play
     * time sits right of the play button, the remain time left of the close button, and the
     * progress bar between the two time labels.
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

    private Timer progressTimer;
    
    private String videoUrl;
    private ClickResponse videoInfo;
    private String adCampaignId;
    
    /**
     * Set only at the end of onPrepared; until then the play button is ignored and back or close
     * finish without a confirm dialog.
     */
    private boolean playable = false;
    
    /**
     * True while the completion's reward request is pending, so leaving asks first.
     */
    private boolean reqReward = false;
    
    /**
     * Duration in milliseconds from getDuration; it stays zero until onPrepared sets it.
     */
    private int totalPlayTime = 0;
    /**
     * Seconds left as of the last updatePlayTime call, shown in the exit confirm message.
     */
    private int remainSec = 0;
    /**
     * Orientation taken at each onResume so onConfigurationChanged can tell a real rotation from
     * other changes.
     */
    private int orientation;
    
    /**
     * Kept in a field because the result dialog's button listener reads it later, after the
     * network callback has returned.
     */
    private DidCompleteVideoResponse completeResult;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        // Set before super.onCreate so the no-title full-screen theme is in place before the
        // window is built.
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        
        super.onCreate(savedInstanceState);
        
        // 초기화 시키지 않은 경우 화면 종료.
        if( !Braroria.getInstance().isInitialized() ) {
            finish();
            return;
        }
        
        Intent intent = getIntent();
        videoInfo = intent.getParcelableExtra(Constants.EXTRA_VIDEO);
        adCampaignId = intent.getStringExtra(Constants.EXTRA_AD_CAMPAIGN_ID);
        
        // videoUrl이 전달되지 않을 경우 더 이상 진행할 수 없으므로 종료 처리합니다.
        if( videoInfo == null ) {
            SmartLog.e(TAG, "Needs video url!!");
            finish();
            return;
        }
        
        // Kept in a field because it is the key both for the play list lookups and for the exit
        // decisions.
        videoUrl = videoInfo.getVideoUrl();
        
        // UI 구성
        initView();
        
        // The URI can only be set after initView has created videoView; preparation finishes later
        // in onPreparedListener or onErrorListener, and both hide the indicator shown here.
        videoView.setVideoURI( Uri.parse(videoUrl) );
        showIndicator( true );
    }
    
    @Override
    protected void onDestroy() {
        
        // Drops requests tied to networkListener so a late reward response does not try to show
        // dialogs on a destroyed screen.
        NetworkManager.getInstance().cancelRequest( networkListener );
        
        // Without this the timer thread would keep posting progress updates after the activity is
        // gone.
        stopTimer();
        
        super.onDestroy();
    }
    
    /**
     * The tree is a full-screen RelativeLayout with the VideoView centred and the navigation bar
     * added after it, so the bar draws on top. It has no vertical rule, so it sits at the top
     * edge.
     */
    private void initView() {

        // 메인뷰. 항상 full화면
        RelativeLayout mainView = new RelativeLayout(this);
        
        // VideoView 등록(항상 중앙에 고정시켜 배치합니다.)
        videoView = new VideoView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView.setOnPreparedListener( onPreparedListener );
        videoView.setOnCompletionListener( onCompleteListener );
        videoView.setOnErrorListener( onErrorListener );
        mainView.addView(videoView, params);
        
        // 비디오 영역 터치시 네비게이션바 보이기/숨기기
        videoView.setOnTouchListener( new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                // Toggling only on ACTION_UP gives one toggle per tap; returning true for every
                // action consumes the whole gesture.
                if( event.getAction() == MotionEvent.ACTION_UP ) {
                    toggleUI();
                }
                
                return true;
            }
        });
        
        // 네비게이션 바(높이 65고정)
        RelativeLayout navigator = new RelativeLayout(this);
        // Fixed bar height of 65 hdpi pixels, scaled to the device density.
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtil.hdpiPxToPixel(getResources(), 65));
        navigator.setBackgroundDrawable( getDrawable("movie_player_navbar_bg.png") );
        mainView.addView(navigator, params);
        
        naviBar = navigator;
        
        // Play 버튼
        playBtn = new ImageButton(this);
        playBtn.setPadding(0, 0, 0, 0);
        playBtn.setBackgroundDrawable( null );
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.leftMargin = convertHdpiPxToDevicePx(10);
        // The selected flag that playVideo and pauseVideo set on this button decides which image
        // of the state drawable shows.
        playBtn.setImageDrawable( ImageFactory.getStateDrawable( getResources(), 
                "movie_player_btn_play.png", "movie_player_btn_play.png", 
                "movie_player_btn_pause.png", "movie_player_btn_pause.png" ) );
        playBtn.setOnClickListener( btnListener );
        // Needed before the time label is added, since its RIGHT_OF rule refers to this id.
        playBtn.setId( PLAY_BTN_ID );
        
        navigator.addView(playBtn, params);
        
        // Close 버튼
        closeBtn = new ImageButton(this);
        closeBtn.setPadding(0, 0, 0, 0);
        closeBtn.setBackgroundDrawable( null );
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.rightMargin = convertHdpiPxToDevicePx(10);
        closeBtn.setImageDrawable( getDrawable("movie_player_btn_close.png") );
        closeBtn.setOnClickListener( btnListener );
        closeBtn.setId( CLOSE_BTN_ID );
        
        navigator.addView(closeBtn, params);
        
        // PlayTime 화면
        playTime = new TextView(this);
        playTime.setText("0:00");
        // Fixed width of 80 hdpi pixels, so the progress bar stretched between the two labels
        // takes whatever width is left.
        params = new RelativeLayout.LayoutParams(convertHdpiPxToDevicePx(80), RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, PLAY_BTN_ID);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        playTime.setTextColor( Color.WHITE );
        playTime.setGravity( Gravity.CENTER );
        playTime.setId( PLAY_TIME_ID );
        
        navigator.addView(playTime, params);
        
        // RemainTime 화면
        remainTime = new TextView(this);
        remainTime.setText("-0:00");
        params = new RelativeLayout.LayoutParams(convertHdpiPxToDevicePx(80), RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.LEFT_OF, CLOSE_BTN_ID);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        remainTime.setTextColor( Color.WHITE );
        remainTime.setGravity( Gravity.CENTER );
        remainTime.setId( REMAIN_TIME_ID );
        
        navigator.addView(remainTime, params);
        
        // ProgressBar
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtil.hdpiPxToPixel(getResources(), 11));
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.RIGHT_OF, PLAY_TIME_ID);
        params.addRule(RelativeLayout.LEFT_OF, REMAIN_TIME_ID);
        
        Drawable rightDrawable = getDrawable("movie_player_progress_right.9.png");
        // Each left image is wrapped in a horizontal ClipDrawable anchored left, so its level
        // reveals it from the left edge; the right image lies under both as the track.
        ClipDrawable leftClip1 = new ClipDrawable(getDrawable("movie_player_progress_left.9.png"), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        ClipDrawable leftClip2 = new ClipDrawable(getDrawable("movie_player_progress_left.9.png"), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        Drawable[] layers = { rightDrawable, leftClip1, leftClip2 };
        
        progressBar.setProgressDrawable( new LayerDrawable(layers) );
        // Determinate mode is required for the setMax and setProgress calls, which work in
        // milliseconds.
        progressBar.setIndeterminate(false);
        progressView = progressBar;
        
        navigator.addView(progressBar, params);
        
        // Activity에 Content등록
        setContentView(mainView);
    }
    
    @Override
    protected void onResume() {
        orientation = getResources().getConfiguration().orientation;
        
        super.onResume();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // On a real rotation the bar is forced visible again, because it may have been faded out
        // before the layout changed.
        if( newConfig.orientation != orientation ) {
            orientation = newConfig.orientation;
            
            naviBar.setVisibility( View.VISIBLE );
        }
        
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * 비디오 시청 기록을 초기화 합니다.(연속으로 비디오 보상을 하고 싶을 경우)
     */
    public static void clearPlayHistory() {
        // Static so it can be called without an instance; once cleared, each URL triggers the
        // completion request again on its next full play.
        playList.clear();
    }
    
    /**
     * 비디오 재생
     */
    private void playVideo() {
        videoView.start();
        playBtn.setSelected(true);
        // startTimer does nothing if a timer already runs, so repeated play calls never stack
        // timers.
        startTimer();
    }
    
    /**
     * 비디오 정지
     */
    private void pauseVideo() {
        videoView.pause();
        playBtn.setSelected(false);
        stopTimer();
    }
    
    /**
     * UI 토글(fade_in, fade_out)
     */
    private void toggleUI() {
        // Visibility decides the direction: a visible bar fades out, a hidden one fades in.
        if( naviBar.getVisibility() == View.VISIBLE ) {
            AnimationUtil.fadeOutAnimation( naviBar );
        }
        else {
            AnimationUtil.fadeInAnimation( naviBar );
        }
    }
    
    /**
     * PlayTime과 RemainTime을 업데이트 합니다.
     */
    private void updatePlayTime() {
        // Example: at 75500 ms, 75 s gives "1:15"; with a total of 120000 ms, 44500 ms remain,
        // giving "-0:44" and remainSec 44. Integer division truncates, so partial seconds are
        // dropped.
        int current = videoView.getCurrentPosition();
        
        int min = (current / 1000) / 60;
        int sec = (current / 1000) % 60;
        
        playTime.setText( min + ":" + String.format("%02d", sec));
        
        int remain = totalPlayTime - current;
        // Clamped because near the end the position can pass the stored duration, and before
        // onPrepared the total is still zero.
        if( remain < 0 ) remain = 0;
        
        min  = (remain / 1000) / 60;
        sec  = (remain / 1000) % 60;
        
        remainSec = remain / 1000;
        
        remainTime.setText( "-" + min + ":" + String.format("%02d", sec));
    }
    
    private void startTimer() {
        // 타이머 시작
        if( progressTimer == null ) {
            progressTimer = new Timer();
            progressTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // TimerTask runs on the timer's own thread, while views may only be touched on
                    // the UI thread.
                    runOnUiThread( new Runnable() {

                        @Override
                        public void run() {
                            progressView.setProgress( videoView.getCurrentPosition() );
                            updatePlayTime();
                        }
                    });
                }
                
            }, 100, 100);
        }
    }
    
    private void stopTimer() {
        if( progressTimer != null ) {
            progressTimer.cancel();
            // A cancelled Timer cannot schedule again, so the field is cleared and startTimer
            // builds a new one.
            progressTimer = null;
        }
    }
    
    /**
     * Decides in order: nothing played yet quits at once, a pending reward asks first, a watched
     * URL quits, and otherwise it pauses and warns about the reward being lost.
     */
    private void showExitConfirmDialog() {
        
        // 아직 재생을 하지 않은 상태라면 Exit 확인 없이 종료
        if( !playable ) {
            finish();
            return;
        }
        
        // 리워드 서버와 통신중인 경우 종료 확인 띄움
        if( reqReward ) {
            // OK here finishes with RESULT_OK even though the reward response has not arrived yet;
            // Cancel leaves the screen waiting for it.
            AlertDialog dialog = AlertDialog.createDialog(this, getString("common_notice"), 
                    getString("video_exit_before_rewarded"));
            dialog.setOKButton( getString("common_ok"), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setResult( RESULT_OK );
                    finish();
                }
            });
            dialog.setCancelButton( getString("common_cancel"), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
            dialog.show();
        }
        else {
            // 재생한 비디오인 경우 아무런 confirm없이 바로 종료
            if( playList.contains( videoUrl ) ) {
                pauseVideo();
                finish();
            }
            else {
                // Paused before the dialog so the video stops and remainSec stays at the value
                // shown; after Cancel it stays paused until the play button is pressed.
                pauseVideo();
                // The message gets the amount and currency joined by a space plus the remaining
                // seconds, for example "100 coins" and 44.
                AlertDialog dialog = AlertDialog.createDialog(this, getString("video_exit_confirm_title"), 
                        String.format( getString("video_exit_confirm_msg"), videoInfo.getAmount() + " " + videoInfo.getCurrencyName(), remainSec));
                dialog.setOKButton( getString("common_ok"), new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // Leaving an unwatched video reports RESULT_CANCELED, unlike the
                        // reward-pending exit above.
                        setResult( RESULT_CANCELED );
                        finish();
                    }
                });
                dialog.setCancelButton( getString("common_cancel"), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    }
                });
                dialog.show();
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        // super is not called, so back never finishes the activity directly; every exit runs
        // through showExitConfirmDialog.
        showExitConfirmDialog();
    }
    
    // =========== Event listeners =========== //
    
    private View.OnClickListener btnListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if( v == playBtn ) {
                // Presses before preparation are ignored, as the player cannot start yet.
                if( !playable ) return;
                
                if( videoView.isPlaying() ) pauseVideo();
                else playVideo();
            }
            else if(v == closeBtn) {
                // A video already in the play list closes at once; any other case takes the same
                // path as back.
                if( playList.contains( videoUrl ) ) {
                    pauseVideo();
                    finish();
                }
                else {
                    showExitConfirmDialog();
                }
            }
        }
    };
    
    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        
        @Override
        public void onPrepared(MediaPlayer mp) {
            // If the activity is already finishing when preparation completes, playback is not
            // started.
            if(isFinishing()) return;
            
            SmartLog.i(TAG, "Video Duration : " + videoView.getDuration());
            
            // The max is in milliseconds, so it matches the getCurrentPosition values the timer
            // passes to setProgress.
            progressView.setMax( videoView.getDuration() );
            
            playVideo();
            
            hideIndicator();
            
            totalPlayTime = videoView.getDuration();
            
            // Set last, so the play button and the exit checks only treat the video as playable
            // once setup is done.
            playable = true;
        }
    };
    
    private MediaPlayer.OnCompletionListener onCompleteListener = new MediaPlayer.OnCompletionListener() {
        
        @Override
        public void onCompletion(MediaPlayer mp) {
            
            // Stopped first so no more progress updates run while the reward request is pending.
            stopTimer();
            
            // 플레이 리스트에 없는 비디오인 경우 리워드 API호출
            if( !playList.contains( videoUrl ) ) {
                
                // The URL is marked before the request is sent, so a failed request still counts
                // it as watched and a later completion takes the else branch.
                playList.add( videoUrl );
                
                NetworkRequest req = new NetworkRequest( Constants.BRARORIA_API_URL, Api.API_DID_COMPLETE_VIDEO, 
                        API_DID_COMPLETE_VIDEO_SUCCESS, API_DID_COMPLETE_VIDEO_FAILURE, 1);
                
                List<RequestParam> parameters = ParameterHelper.getDefaultParams( getApplicationContext() );
                
                req.addParams( parameters );
                req.addParam( new RequestParam(Api.P_AD_CAMPAIGN_ID, adCampaignId) );
                req.setResponseHandler( new DefaultResponseHandler<DidCompleteVideoResponse>(DidCompleteVideoResponse.class) );
                req.showResultLog( true );

                NetworkManager.getInstance().request(req, networkListener);
                // Pending flag makes back or close ask before leaving until the response arrives.
                reqReward = true;
                
                showIndicator( true );
            }
            // 이미 리워드 API호출을 한 경우
            else {
                // Watched again: no request is made and the screen ends with RESULT_OK.
                setResult( RESULT_OK );
                finish();
            }
        }
    };
    
    private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            
            // The timer stops and the indicator hides so the error dialog is not covered by a
            // spinner.
            stopTimer();
            
            hideIndicator();
            
            AlertDialog dialog = AlertDialog.createDialog(VideoViewActivity.this,
                    getString("common_notice"), getString("video_error"));
            dialog.setOKButton( getString("common_ok"), new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    setResult( RESULT_CANCELED );
                    finish();
                }
            });
             
            dialog.show();
            
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };
    
    // =========== For NetworkEventListener =========== //
    
    private void showRewardErrorDialog() {
        // Both OK and cancelling the dialog end the screen with RESULT_CANCELED.
        AlertDialog dialog = AlertDialog.createDialog(VideoViewActivity.this, getString("common_notice"), 
                getString("video_req_reward_error"));
        dialog.setOKButton( getString("common_ok"), new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                setResult( RESULT_CANCELED );
                finish();
            }
        });
        dialog.setOnCancelListener(new AlertDialog.OnCancelListener() {

            @Override
            public void onCancelled(AlertDialog dialog) {
                setResult( RESULT_CANCELED );
                finish();
            }
        });
        dialog.show();
        
    }
    
    /**
     * Fire-and-forget report of the result-dialog action, sent with the same default params and
     * campaign id as the completion request; the null listener means no result is handled here.
     */
    private void sendDownloadInfo() {
        NetworkRequest req = new NetworkRequest( Constants.BRARORIA_API_URL, Api.API_DID_CLICK_DOWNLOAD_FROM_VIDEO, 
                API_DID_CLICK_DOWNLOAD_SUCCESS, API_DID_CLICK_DOWNLOAD_FAILURE, 1);
        
        List<RequestParam> parameters = ParameterHelper.getDefaultParams( getApplicationContext() );
        
        req.addParams( parameters );
        req.addParam( new RequestParam(Api.P_AD_CAMPAIGN_ID, adCampaignId) );
        req.setResponseHandler( new DefaultResponseHandler<Response>(Response.class) );
        req.showResultLog( true );

        NetworkManager.getInstance().request(req, null);
    }
    
    private NetworkEventListener networkListener = new NetworkEventListener() {

        @Override
        public void onNetworkEvent(String state, int error,
                NetworkRequest request) {
            // Matched by reference against the constant strings given when the request was built.
            if( state == API_DID_COMPLETE_VIDEO_SUCCESS ) {
                
                // Cleared first so a later back press no longer asks about a pending reward.
                reqReward = false;
                hideIndicator();
                
                completeResult = (DidCompleteVideoResponse) request.getResultData();
                
                if( completeResult.getError() == Api.S_ERROR_SUCCESS ) {
                    
                    // 유저 정보 업데이트 요청
                    if( completeResult.getUpdatePointTime() != 0 ) {
                        Intent intent = new Intent(Constants.ACTION_REQ_UPDATE_USER_POINT);
                        intent.putExtra( Constants.EXTRA_UPDATE_TIME, completeResult.getUpdatePointTime() );
                        sendBroadcast(intent);
                    }
                    
                    // 보상 지급 요청
                    if( completeResult.getRewards() != null && completeResult.getRewards().size() != 0 ) {
                        Intent intent = new Intent(Constants.ACTION_GIVE_REWARD_TO_USER);
                        intent.putParcelableArrayListExtra(Constants.EXTRA_REWARDS, completeResult.getRewards());
                        sendBroadcast(intent);
                    }
                    
                    // 리워드 완료 팝업 보여주기
                    AlertDialog dialog = AlertDialog.createDialog(VideoViewActivity.this, getString("video_rewarded_title"), 
                            String.format( getString("video_rewarded_msg"), videoInfo.getAmount(), videoInfo.getCurrencyName() ));
                    dialog.setOKButton( completeResult.getActionTitle(), new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            // 액션 타입: 2 = 브라우저, 1 = 마켓, 3 = 전화
                            if( completeResult.getActionType() == Api.ACTION_OPEN_BROWSER ) {
                                // Each known action also reports the click through
                                // sendDownloadInfo; any other action type does nothing on click.
                                IntentUtil.openBrowser( getApplicationContext(), completeResult.getActionUrl() );
                                sendDownloadInfo();
                            }
                            else if( completeResult.getActionType() == Api.ACTION_DOWNLOAD ) {
                                IntentUtil.launchMarketApp( getApplicationContext(), completeResult.getActionUrl() );
                                sendDownloadInfo();
                            }
                            else if( completeResult.getActionType() == Api.ACTION_CALL_PHONE ) {
                                IntentUtil.callPhone( getApplicationContext(), completeResult.getActionUrl() );
                                sendDownloadInfo();
                            }
                        }
                    });
                    // The result dialog gets a close button, and only closing it finishes the
                    // screen with RESULT_OK.
                    dialog.enabledCloseButton(true);
                    dialog.setOnClosedListener( new AlertDialog.OnClosedListener() {
                        
                        @Override
                        public void onClosed(AlertDialog dialog) {
                            setResult( RESULT_OK );
                            finish();
                        }
                    });
                    dialog.show();
                }
                else {
                    showRewardErrorDialog();
                }
            }
            else if( state == API_DID_COMPLETE_VIDEO_FAILURE ) {
                
                // A failed request clears the pending flag and hides the indicator just like
                // success, then shows the error dialog.
                reqReward = false;
                hideIndicator();
                
                showRewardErrorDialog();
                
            }
        }
        
    };
}
