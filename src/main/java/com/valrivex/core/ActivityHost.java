/*
 * Lets a host show a short toast message and hand out its activity.
 */
package com.valrivex.core;

import android.app.Activity;

public interface ActivityHost {
	public void showToast(String message);

	public Activity getBaseActivity();
}
