/*
 * Builds a modal dialog out of plain views inside the activity's own window: a translucent
 * full-screen layer holding a centred panel with a title, a message and a row of buttons.
 * createDialog builds the layer and fills in the texts. setOKButton, setCancelButton and
 * enabledCloseButton can then add controls, show attaches the layer to the activity's content, and
 * remove detaches it. Each way of closing (either button, the X button or the back key) ends in
 * remove, which calls the closed listener only when the view was actually attached. The back key
 * also calls the cancel listener first.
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

/**
 * Creates and operates alert dialog.
 */
public class AlertDialog extends RelativeLayout {
    private static final String TAG = AlertDialog.class.getSimpleName();
    /**
     * View ids for the title and the button row. The message's BELOW and ABOVE rules refer to
     * them, so they must stay distinct among the panel's children.
     */
    private static final int TITLE_ID = 1001;
    private static final int BUTTONS_ID = 1002;

    /**
     * The centred panel made in initView. Every other part, including the close button, is added
     * inside it, so it must exist before initMessage runs.
     */
    private RelativeLayout background;
    private Button okBtn;
    private Button cancelBtn;
    /**
     * The row is created by initMessage and the button setters add to it, so the setters work only
     * on dialogs built through createDialog.
     */
    private LinearLayout buttons;
    private OnClosedListener closeListener;
    /**
     * Read when the click happens rather than captured when the button is made, so a later
     * setOKButton call can swap the handler without replacing the button.
     */
    private View.OnClickListener okBtnListener;
    private View.OnClickListener cancelBtnListener;
    private OnCancelListener cancelListener;
    private ImageButton closeBtn;

    /**
     * Creates a new popup window
     *
     * @param ctx The application's context.
     * @param title The popup's title.
     * @param messsage The popup's message.
     */
    public static AlertDialog createDialog(Activity ctx, String title, String messsage) {
        // The constructor builds the panel; initMessage then adds the title, the message and the
        // empty button row.
        AlertDialog dialog = new AlertDialog(ctx);
        dialog.initMessage(title, messsage);
        return dialog;
    }

    /**
     * Private, so every dialog is built through createDialog and therefore has its message views
     * and button row.
     */
    private AlertDialog(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context ctx) {
        setClickable(true); // Block touch events in alert dialog
        // Semi-transparent black layer that covers the whole window behind the panel.
        setBackgroundColor(0x66000000);

        RelativeLayout bg = new RelativeLayout(ctx);
        bg.setBackgroundDrawable(ImageFactory.getImageDrawable(ctx.getResources(), "alert_bg_big.png"));

        // 450 by 405 in hdpi pixels, scaled to the device; on a density 3.0 screen this gives 900
        // by 810.
        LayoutParams params = new LayoutParams(
                DensityUtil.hdpiPxToPixel(ctx.getResources(), 450),
                DensityUtil.hdpiPxToPixel(ctx.getResources(), 405));
        params.addRule(LayoutParams.CENTER_IN_PARENT);
        addView(bg, params);

        background = bg;
    }

    /**
     * Places the title at the top of the panel and the button row at the bottom, then stretches
     * the message to fill the space between them.
     */
    private void initMessage(String title, String message) {

        // add title text
        final int padding = DensityUtil.hdpiPxToPixel(getResources(), 20);
        TextView t = new TextView(getContext());
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        params.leftMargin = padding;
        params.rightMargin = padding;
        params.topMargin = padding;
        t.setId(TITLE_ID);
        t.setGravity(Gravity.CENTER);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                DensityUtil.hdpiPxToPixel(getResources(), 30));
        t.setText(title);
        t.setTextColor(Color.WHITE);
        background.addView(t, params);

        buttons = new LinearLayout(getContext());
        params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        params.addRule(LayoutParams.ALIGN_PARENT_BOTTOM);
        params.leftMargin = padding;
        params.rightMargin = padding;
        // A bottom margin of 25 hdpi px keeps the buttons off the panel's lower edge; the title
        // and the message use the shared 20.
        params.bottomMargin = DensityUtil.hdpiPxToPixel(getResources(), 25);
        buttons.setGravity(Gravity.CENTER);
        buttons.setId(BUTTONS_ID);
        background.addView(buttons, params);

        TextView msg = new TextView(getContext());
        params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        params.addRule(LayoutParams.BELOW, TITLE_ID);
        params.addRule(LayoutParams.ABOVE, BUTTONS_ID);
        params.leftMargin = padding;
        params.rightMargin = padding;
        msg.setGravity(Gravity.CENTER);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                DensityUtil.hdpiPxToPixel(getResources(), 23));
        msg.setText(message);
        msg.setTextColor(Color.WHITE);
        background.addView(msg, params);
    }

    /**
     * Shows a window.
     */
    public void show() {
        // Attaches only when not already attached, so a second call does nothing. The dialog is
        // added to the activity window's content as a full-screen layer over the existing views.
        // The cast relies on the context being the Activity passed to createDialog.
        if (this.getParent() == null) {
            Window w = ((Activity) getContext()).getWindow();
            w.addContentView(this, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Taking focus lets onKeyDown receive the back key while the dialog is shown.
            this.setFocusableInTouchMode(true);
            this.requestFocus();
        }
    }

    /**
     * Removes the window.
     */
    public void remove() {
        // Does nothing when the dialog is not attached, so the closed listener fires at most once
        // per show even if several close paths run.
        if (this.getParent() != null) {
            ((ViewGroup) this.getParent()).removeView(this);
            if (closeListener != null) {
                closeListener.onClosed(this);
            }
        }
    }

    /**
     * Sets the button. If a button exists, it is overwritten.
     *
     * @param title Button title.
     * @param listener Button listener.
     */
    public void setOKButton(String title, View.OnClickListener listener) {
        // The first call creates the button and wraps the listener so the dialog is removed after
        // the click. Later calls change the title and the listener the wrapper calls.
        if (okBtn == null) {
            okBtn = new Button(getContext());
            okBtnListener = listener;
            okBtn.setTextColor(Color.WHITE);
            okBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    DensityUtil.hdpiPxToPixel(getResources(), 26));
            okBtn.setBackgroundDrawable(ImageFactory.getStateDrawable(getResources(),
                    "alert_btn_blue_small_normal.png", "alert_btn_blue_small_highlight.png"));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    DensityUtil.hdpiPxToPixel(getResources(), 180),
                    DensityUtil.hdpiPxToPixel(getResources(), 60));
            // The OK button is appended, while the cancel button is inserted at index 0, so cancel
            // always sits to the left of OK whichever is set first.
            buttons.addView(okBtn, params);

            okBtn.setText(title);
            okBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The caller's listener receives the dialog itself as its view argument. The
                    // dialog is removed afterwards whether or not a listener was set.
                    if (okBtnListener != null) {
                        okBtnListener.onClick(AlertDialog.this);
                    }
                    remove();
                }
            });
        } else {
            okBtn.setText(title);
            okBtnListener = listener;
        }
    }

    /**
     * Sets the button. If a button exist, it is overwritten.
     *
     * @param title Button title.
     * @param listener Button listener.
     */
    public void setCancelButton(String title, View.OnClickListener listener) {
        // Follows the same create-once pattern as setOKButton: the first call builds the button
        // and wraps the listener, and later calls change the title and the listener that the
        // wrapper reads.
        if (cancelBtn == null) {
            cancelBtn = new Button(getContext());
            cancelBtnListener = listener;
            cancelBtn.setTextColor(Color.WHITE);
            cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    DensityUtil.hdpiPxToPixel(getResources(), 26));
            cancelBtn.setBackgroundDrawable(ImageFactory.getStateDrawable(getResources(),
                    "alert_btn_gray_small_normal.png", "alert_btn_gray_small_highlight.png"));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    DensityUtil.hdpiPxToPixel(getResources(), 180),
                    DensityUtil.hdpiPxToPixel(getResources(), 60));
            // A right margin of 10 hdpi px spaces it from the OK button.
            params.rightMargin = DensityUtil.hdpiPxToPixel(getResources(), 10);
            buttons.addView(cancelBtn, 0, params);

            cancelBtn.setText(title);
            cancelBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (cancelBtnListener != null) {
                        cancelBtnListener.onClick(AlertDialog.this);
                    }
                    remove();
                }
            });
        } else {
            cancelBtn.setText(title);
            cancelBtnListener = listener;
        }
    }

    /**
     * Hides/displays a close button (X button).
     *
     * @param enable If true, displays the button.
     */
    public void enabledCloseButton(boolean enable) {
        // Builds the X button the first time this is called with true. The button closes through
        // remove without calling the cancel listener.
        if (enable && closeBtn == null) {
            closeBtn = new ImageButton(getContext());
            closeBtn.setBackgroundDrawable(null);
            closeBtn.setImageDrawable(ImageFactory.getImageDrawable(
                    getResources(), "alert_btn_close.png"));
            closeBtn.setPadding(0, 0, 0, 0);
            closeBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    remove();
                }
            });

            LayoutParams params = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            // Pinned to the panel's top-right corner, inset 10 hdpi px on each side.
            params.addRule(LayoutParams.ALIGN_PARENT_RIGHT);
            params.rightMargin = DensityUtil.hdpiPxToPixel(getResources(), 10);
            params.topMargin = DensityUtil.hdpiPxToPixel(getResources(), 10);
            background.addView(closeBtn, params);
        }
    }

     public void setOnClosedListener(OnClosedListener listener) {
        closeListener = listener;
    }

     /**
      * The cancel listener is called only for the back key, not for the cancel button or the X
      * button.
      */
     public void setOnCancelListener(OnCancelListener listener) {
        cancelListener = listener;
    }

    /**
     * The back key calls the cancel listener, then remove (and with it the closed listener), and
     * is consumed; other keys go to the default handling. Keys reach this method only while the
     * dialog holds the focus it takes in show.
     */
    @Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {
         if( keyCode == KeyEvent.KEYCODE_BACK ) {

            if (cancelListener != null) {
                cancelListener.onCancelled(this);
            }

            remove();
            return true;
           }
        return super.onKeyDown(keyCode, event);
    }

     /**
     * Listens to confirmation cancel.
     */
    public interface OnCancelListener {

        public void onCancelled(AlertDialog dialog);
    }

    /**
     * Listens to removal of the object.
     *
     * @see AlertDialog#remove()
     */
    public interface OnClosedListener {

        /**
         * Called after the dialog has been detached from its parent.
         */
        public void onClosed(AlertDialog dialog);
    }
}
