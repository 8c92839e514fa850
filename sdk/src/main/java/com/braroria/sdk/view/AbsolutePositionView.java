package com.braroria.sdk.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame over the whole window that places each PositionViewInterface child at the position the
 * child reports for the room left beside it, so a corner offset keeps the child inside the frame.
 */
public class AbsolutePositionView extends FrameLayout {

	public AbsolutePositionView(Context context) {
		super(context);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// super lays out every child first; the loop then moves only PositionViewInterface
		// children and leaves the rest where FrameLayout put them.
		super.onLayout(changed, l, t, r, b);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof PositionViewInterface) {
				PositionViewInterface p = (PositionViewInterface) child;
				int w = child.getMeasuredWidth();
				int h = child.getMeasuredHeight();
				// The child gets the free room; a 100 px wide child in a 720 px frame gets 620.
				// The measured size is kept.
				int x = p.getXPosition(getWidth() - w);
				int y = p.getYPosition(getHeight() - h);
				child.layout(x, y, x + w, y + h);
			}
		}
	}
}
