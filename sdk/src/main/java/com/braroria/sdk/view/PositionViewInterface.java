package com.braroria.sdk.view;

/**
 * A view placed by its parent: setPosition gives the corner (1-4 below) that x and y are measured
 * from, and the getters give the view's left and top for the room the parent leaves beside it.
 */
public interface PositionViewInterface {
	int LEFT_TOP = 1;
	int RIGHT_TOP = 2;
	int LEFT_BOTTOM = 3;
	int RIGHT_BOTTOM = 4;
	void setPosition(int alignment, int x, int y);
	int getXPosition(int parentWidth);
	int getYPosition(int parentHeight);
}
