/*
 * Builds a modal alert out of ordinary views instead of a system dialog. A translucent full-screen
 * layer holds a centered panel with a title, a message and a row of buttons. createDialog builds
 * the layer and its text, the setter methods add buttons, and show attaches the layer to the
 * Activity's window. Clicking OK or Cancel, pressing the close button or pressing Back calls
 * remove, which detaches the layer and notifies the OnClosedListener. The context must be an
 * Activity, because show casts it to Activity to reach its window.
 */
package com.braroria.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braroria.sdk.resource.ImageFactory;
import com.braroria.sdk.util.DensityUtil;

public class AlertDialog extends RelativeLayout {
    /**
     * Fixed view ids let the message be laid out BELOW the title and ABOVE the button row inside
     * the panel's RelativeLayout.
     */
    private static final int TITLE_ID = 1001;
    private static final int BUTTONS_ID = 1002;
    private static final String TAG = AlertDialog.class.getSimpleName();
    /**
     * Created in initMessage, so buttons exist only on dialogs built through createDialog; the
     * constructor is private.
     */
    private LinearLayout buttons;
    private RelativeLayout background;
    private Button okBtn;
    private Button cancelBtn;
    private ImageButton closeBtn;
    private OnClosedListener closeListener;
    private OnCancelListener cancelListener;
    private OnClickListener okBtnListener;
    private OnClickListener cancelBtnListener;
    /**
     * Pass an Activity here, since show later casts the view's context to Activity.
     */
    public static AlertDialog createDialog(Activity ctx, CharSequence title, CharSequence messsage){
        AlertDialog dialog = new AlertDialog(ctx);
        dialog.initMessage(title, messsage);
        return dialog;
    }
    private AlertDialog(Context context) {
        super(context);
        initView(context);
    }
    private void initView(Context ctx){
        // A clickable overlay consumes touches on the dimmed area, so they do not reach the views
        // underneath while the dialog is shown.
        setClickable(true);
        // An alpha of 0x66 (102 of 255) gives roughly 40% black over the screen behind the dialog.
        setBackgroundColor(0x66000000);
        
        RelativeLayout bg = new RelativeLayout(ctx);
        bg.setBackgroundDrawable(ImageFactory.getImageDrawable(ctx.getResources(), "alert_bg_big.png"));
        // The panel is 450 by 405 in the units DensityUtil.hdpiPxToPixel converts from, and it is
        // centered in the overlay.
        RelativeLayout.LayoutParams params = new LayoutParams(DensityUtil.hdpiPxToPixel(ctx.getResources(), 450), DensityUtil.hdpiPxToPixel(ctx.getResources(), 405));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(bg, params);
        
        this.background = bg;
    }
    private void initMessage(CharSequence title, CharSequence message){
        int padding = DensityUtil.hdpiPxToPixel(getResources(), 20);
        TextView t = new TextView(getContext());
        // The title spans the panel width less 20-unit side margins and sits 20 units from the
        // top.
        RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = padding;
        params.rightMargin = padding;
        params.topMargin = padding;
        t.setId(TITLE_ID);
        t.setGravity(Gravity.CENTER);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX,DensityUtil.hdpiPxToPixel(getResources(), 30));
        t.setText(title);
        t.setTextColor(Color.WHITE);
        background.addView(t,params);
        
        buttons = new LinearLayout(getContext());
        // The button row is pinned to the bottom of the panel, with a 25-unit bottom margin.
        params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.leftMargin = padding;
        params.rightMargin = padding;
        params.bottomMargin = DensityUtil.hdpiPxToPixel(getResources(), 25);
        buttons.setGravity(Gravity.CENTER);
        buttons.setId(BUTTONS_ID);
        background.addView(buttons, params);
        TextView msg = new TextView(getContext());
        // The message fills whatever height remains between the title and the button row, centered
        // in that space.
        params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        params.addRule(RelativeLayout.BELOW, TITLE_ID);
        params.addRule(RelativeLayout.ABOVE, BUTTONS_ID);
        params.leftMargin = padding;
        params.rightMargin = padding;
        msg.setGravity(Gravity.CENTER);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.hdpiPxToPixel(getResources(), 23));
        msg.setText(message);
        msg.setTextColor(Color.WHITE);
        background.addView(msg, params);
        
    }
    
    public void show(){
        // Attaching only when there is no parent prevents a second show from adding the view
        // twice. Focus must be requested so that onKeyDown receives the Back key.
        if (getParent() == null){
            Activity a = (Activity)getContext();
            Window w = a.getWindow();
            w.addContentView(this, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
            setFocusableInTouchMode(true);
            requestFocus();
        }
    }
    
    /**
     * Alert中止
     */
    public void remove(){
        // A dialog that is not attached is left alone, so the closed listener fires at most once
        // for each show.
        ViewGroup parent = null;
        if (getParent() != null){
            parent = (ViewGroup)getParent();
            parent.removeView(AlertDialog.this);
            if (closeListener != null){
                closeListener.onClosed(this);
            }
        }
    }
    
    /**
     * OKボタンを設定する
     * @param title　ボタン名称
     * @param listener クリック時リスナー
     */
    @SuppressWarnings("deprecation")
    public void setOKButton(String title, OnClickListener listener){
    	// First call builds the button, which runs the listener and then closes the dialog; later
    	// calls change the title and the listener it runs.
    	if (okBtn == null){
    		okBtn = new Button(getContext());
    		okBtnListener = listener;
    		okBtn.setTextColor(Color.WHITE);
    		okBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.hdpiPxToPixel(getResources(), 26));
    		okBtn.setBackgroundDrawable(ImageFactory.getStateDrawable(getResources(), "alert_btn_blue_small_normal.png","alert_btn_blue_small_highlight.png"));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtil.hdpiPxToPixel(getResources(), 180), DensityUtil.hdpiPxToPixel(getResources(), 60));
            buttons.addView(okBtn, params);
            okBtn.setText(title);
            okBtn.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                   // The listener receives the dialog itself, not the button. remove runs
                   // afterwards even when no listener is set.
                   if (okBtnListener != null){
                       okBtnListener.onClick(AlertDialog.this);
                   }
                   remove();
                }
            });
    	}else{
    		okBtn.setText(title);
    		okBtnListener = listener;
    	}
    	
    }
    
    /**
     * キャンセルボタンを設定する
     * @param title　ボタン名称
     * @param listener　クリック時リスナー
     */
    @SuppressWarnings("deprecation")
    public void setCancelButton(String title,OnClickListener listener){
    	// The first call builds the button, and later calls only change its title and listener. It
    	// is inserted at index 0 with a 10-unit right margin, so it sits left of OK in either call
    	// order. Calling setOKButton and then setCancelButton gives [Cancel, OK].
    	if (cancelBtn == null){
            cancelBtn = new Button(getContext());
            cancelBtnListener = listener;
            cancelBtn.setTextColor(Color.WHITE);
            cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.hdpiPxToPixel(getResources(), 26));
            cancelBtn.setBackgroundDrawable(ImageFactory.getStateDrawable(getResources(), "alert_btn_gray_small_normal.png", "alert_btn_gray_small_highlight.png"));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtil.hdpiPxToPixel(getResources(), 180), DensityUtil.hdpiPxToPixel(getResources(), 60));
            params.rightMargin = DensityUtil.hdpiPxToPixel(getResources(), 10);
            buttons.addView(cancelBtn,0,params);
            cancelBtn.setText(title);
            cancelBtn.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                   if (cancelBtnListener != null){
                       cancelBtnListener.onClick(AlertDialog.this);
                   }
                   remove();
                }
            });
    	}else{
    		cancelBtn.setText(title);
    		cancelBtnListener = listener;
    	}
        
        
    }
    
    /**
     * ボタンを追加する
     * @param title
     * @param id
     * @param normal
     * @param pressed
     * @param listener
     */
    public void addButton(String title, int id, String normal, String pressed, OnClickListener listener){
        // Switches the row to vertical, so any OK or Cancel button already present is stacked too.
        // The listener is attached directly: it receives the button view, and the dialog is not
        // removed on click. When normal is null the default images are used and pressed is
        // ignored. The top margin goes through dipToPixel while the sizes go through
        // hdpiPxToPixel.
        if (buttons != null){
            buttons.setOrientation(LinearLayout.VERTICAL);
            Button btn = new Button(getContext());
            btn.setId(id);
            btn.setTextColor(Color.WHITE);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.hdpiPxToPixel(getResources(), 26));
            if (normal == null){
                btn.setBackgroundDrawable(ImageFactory.getStateDrawable(getResources(), "alert_btn_blue_normal.png", "alert_btn_blue_highlight.png"));
            }else{
                btn.setBackgroundDrawable(ImageFactory.getStateDrawable(getResources(), normal, pressed));
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtil.hdpiPxToPixel(getResources(), 375), DensityUtil.hdpiPxToPixel(getResources(), 60));
            params.topMargin = DensityUtil.dipToPixel(getResources(), 5);
            buttons.addView(btn,params);
            btn.setText(title);
            btn.setOnClickListener(listener);
        }
    }
    
    /**
     * 右上の閉じるボタンを表示するかどうか
     * @param enable
     */
    public void enabledCloseButton(boolean enable){
        // Passing false does not remove a close button that already exists. Its click calls only
        // remove, so the cancel listener does not fire.
        if (enable && closeBtn == null){
            closeBtn = new ImageButton(getContext());
            closeBtn.setBackgroundDrawable(null);
            closeBtn.setImageDrawable(ImageFactory.getImageDrawable(getResources(), "alert_btn_close.png"));
            closeBtn.setPadding(0, 0, 0, 0);
            closeBtn.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    remove();
                    
                }
            });
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.rightMargin = DensityUtil.hdpiPxToPixel(getResources(), 10);
            params.topMargin = DensityUtil.hdpiPxToPixel(getResources(), 10);
            background.addView(closeBtn,params);
            
        }
        
    }
    
    public void setOnClosedListener(OnClosedListener listener){
        closeListener = listener;
    }
    
    public void setOnCancelListener(OnCancelListener listener){
        cancelListener = listener;
    }

    /**
     * Called from remove after the dialog has been detached from its parent.
     */
    public static interface OnClosedListener{
        public void onClosed(AlertDialog source);
    }
    
    /**
     * Called only from onKeyDown when Back is pressed, before remove.
     */
    public static interface OnCancelListener{
        public void onCancelled(AlertDialog source);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        // Back notifies the cancel listener, then removes the dialog, which also fires the closed
        // listener. Returning true consumes the key, so the Activity does not handle this Back
        // press itself.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (cancelListener != null){
                cancelListener.onCancelled(this);
            }
            remove();
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }
    
}
