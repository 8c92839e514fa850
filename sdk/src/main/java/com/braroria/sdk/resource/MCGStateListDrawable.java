/*
 * Extends StateListDrawable to keep its own list of every drawable passed to addState, in call
 * order, so index i of getDrawableList matches the i-th addState call. The getter returns that
 * live list.
 */
package com.braroria.sdk.resource;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;

public class MCGStateListDrawable extends StateListDrawable {
    private static final String TAG = MCGStateListDrawable.class.getSimpleName();
    
    private ArrayList<Drawable> drawableList;
    
    public MCGStateListDrawable() {
        super();
        drawableList = new ArrayList<Drawable>();
    }
    
    @Override
    public void addState(int[] stateSet, Drawable drawable) {
        drawableList.add(drawable);
        super.addState(stateSet, drawable);
    }
    
    public ArrayList<Drawable> getDrawableList() {
        return drawableList;
    }
}
