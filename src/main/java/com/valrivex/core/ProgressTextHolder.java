package com.valrivex.core;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * One tab of a tab bar: its button (textView), the screen it shows (owner) and that screen's
 * layout. The button shows the selected or the unselected icon, or text, and the tab's progress
 * bar shows under the selected tab only.
 */
public class ProgressTextHolder {
	public TextView textView;
	public ScreenController owner;
	public RelativeLayout layout;
	private final int index;
	private final ProgressBar loadingView;
	private Drawable selectedIcon, icon;
	private String selectedText, text;

	private ProgressTextHolder(int index, TextView textView, ScreenController owner, ProgressBar loadingView) {
		this.index = index;
		this.textView = textView;
		this.owner = owner;
		this.loadingView = loadingView;
	}

	/**
	 * A text tab. The colour and background resources, and the id of the container of the
	 * fragments pushed on the tab, are kept by the caller.
	 */
	public ProgressTextHolder(int index, String selectedText, String text, int progressColorRes, int backgroundRes, int progressRes,
							  TextView textView, ScreenController owner, ProgressBar loadingView, int containerId) {
		this(index, textView, owner, loadingView);
		this.selectedText = selectedText;
		this.text = text;
		setLoading(false);
	}

	/**
	 * An icon tab. The toolbar resources, and the id of the container of the fragments pushed on
	 * the tab, are kept by the caller.
	 */
	public ProgressTextHolder(int index, Drawable selectedIcon, Drawable icon, int leftButtonRes, int rightButtonRes, int titleRes,
							  TextView textView, ScreenController owner, ProgressBar loadingView, int containerId) {
		this(index, textView, owner, loadingView);
		this.selectedIcon = selectedIcon;
		this.icon = icon;
		setLoading(false);
	}

	/** The tab's index in its bar. */
	public int getId() {
		return index;
	}

	/**
	 * Shows the tab as selected or not.
	 */
	public void setLoading(boolean selected) {
		textView.setSelected(selected);
		if (selectedText != null) {
			textView.setText(selected ? selectedText : text);
		} else {
			textView.setCompoundDrawablesWithIntrinsicBounds(null, selected ? selectedIcon : icon, null, null);
		}
		if (loadingView != null) {
			loadingView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
