package com.braroria.sdk.view;

/**
 * Corner constants (1-4) accepted as the position argument by the methods below.
 */
public interface PositionViewInterface {
	int LEFT_TOP = 1;
	int RIGHT_TOP = 2;
	int LEFT_BOTTOM = 3;
	int RIGHT_BOTTOM = 4;
	void setPosition(int position, int width, int height);
	int getXPosition(int position);
	int getYPosition(int position);
}
