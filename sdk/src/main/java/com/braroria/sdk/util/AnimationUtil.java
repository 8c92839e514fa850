/*
 * Fades a view out or in with a 500 ms alpha animation. Fading out leaves the view visible until
 * the animation ends and then makes it INVISIBLE, which keeps its layout space. Fading in makes
 * the view VISIBLE first, so the whole ramp up from transparent is seen.
 */
package com.braroria.sdk.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Creates animation.
 */
public class AnimationUtil {
    
    private AnimationUtil()
    {
        throw new UnsupportedOperationException("This class is non-instantiable");
    }
        
    public static void fadeOutAnimation(final View view)
    {
        AlphaAnimation ani = new AlphaAnimation(1f, 0f);
        ani.setDuration(500);
        ani.setAnimationListener(new AlphaAnimation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) 
            {
                // do nothing
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) 
            {
                // do nothing
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                // Without this line the view would snap back to full opacity, because the
                // animation's effect does not persist after it ends.
                view.setVisibility(View.INVISIBLE);
            } 
            
        });
        view.startAnimation(ani);
    }
    
    public static void fadeInAnimation(View view)
    {
        AlphaAnimation ani = new AlphaAnimation(0f, 1f);
        view.setVisibility(View.VISIBLE);
        ani.setDuration(500);
        view.startAnimation(ani);
    }
}
