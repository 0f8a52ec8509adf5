/*
 * Exposes the toolbar's menu, back and search buttons, title refresh, toolbar reset and the owning
 * activity.
 */
package com.valrivex.core;

import android.widget.Button;
import android.widget.ImageButton;

public interface ActionBarHost {
	public ImageButton getMenuButton();
	public void updateTitle();
	public ImageButton getBackButton();
	public BaseActivity getBaseActivity();
	public Button getSearchButton();
	public void resetToolbar();
}
