package com.valrivex.core;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * A screen hosted in a tab: the host inflates getState() as its layout, calls setScreen once
 * with itself, then forwards its life cycle, keys and touches.
 */
public interface ScreenController {
	void setScreen(ActionBarHost host);

	/** The layout resource the host inflates for this screen. */
	int getState();

	boolean isCreated();

	void start2();

	void pause();

	void resume();

	void destroy();

	void onBackPressed();

	boolean onKeyDown(int keyCode, KeyEvent event);

	boolean onTouchEvent(MotionEvent event);

	default void stop() {
	}

	/** Whether the host shows its bottom bar after going back to this screen. */
	default boolean handleBack() {
		return true;
	}

	default void onHide() {
	}

	default boolean isRootScreen() {
		return false;
	}
}
