package com.valrivex.core;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * One tab of a tab bar: its button (textView), the screen it shows (owner), that screen's layout
 * and the container its pushed fragments go in. The button shows the selected or the idle icon,
 * or text, and the tab's progress bar shows under the selected tab only. offsetX, offsetY and
 * gravity are the resources the host's bar shows with this tab (left button, right button, logo;
 * -1 for none).
 */
public class ProgressTextHolder {
	public TextView textView;
	public ScreenController owner;
	public RelativeLayout layout;
	public int offsetX, offsetY, gravity;
	private final int index;
	private final int containerId;
	private final ProgressBar loadingView;
	private Drawable selectedIcon, idleIcon;
	private String selectedText, idleText;
	private boolean selected;

	private ProgressTextHolder(int index, int offsetX, int offsetY, int gravity, TextView textView,
							   ScreenController owner, ProgressBar loadingView, int containerId) {
		this.index = index;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.gravity = gravity;
		this.textView = textView;
		this.owner = owner;
		this.loadingView = loadingView;
		this.containerId = containerId;
	}

	/** A tab showing text. */
	public ProgressTextHolder(int index, String selectedText, String idleText, int offsetX, int offsetY, int gravity,
							  TextView textView, ScreenController owner, ProgressBar loadingView, int containerId) {
		this(index, offsetX, offsetY, gravity, textView, owner, loadingView, containerId);
		this.selectedText = selectedText;
		this.idleText = idleText;
		setLoading(false);
	}

	/** A tab showing an icon. */
	public ProgressTextHolder(int index, Drawable selectedIcon, Drawable idleIcon, int offsetX, int offsetY, int gravity,
							  TextView textView, ScreenController owner, ProgressBar loadingView, int containerId) {
		this(index, offsetX, offsetY, gravity, textView, owner, loadingView, containerId);
		this.selectedIcon = selectedIcon;
		this.idleIcon = idleIcon;
		setLoading(false);
	}

	/** The tab's index in its bar. */
	public int getId() {
		return index;
	}

	/** The id of the container view that the fragments pushed on this tab go in. */
	public int getIndex() {
		return containerId;
	}

	public void setIdleIcon(Drawable icon) {
		idleIcon = icon;
		setLoading(selected);
	}

	/**
	 * Shows the tab as selected or not.
	 */
	public void setLoading(boolean selected) {
		this.selected = selected;
		textView.setSelected(selected);
		if (selectedText != null) {
			textView.setText(selected ? selectedText : idleText);
		} else {
			textView.setCompoundDrawablesWithIntrinsicBounds(null, selected ? selectedIcon : idleIcon, null, null);
		}
		if (loadingView != null) {
			loadingView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
