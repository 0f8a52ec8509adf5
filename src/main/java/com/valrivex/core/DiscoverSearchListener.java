/*
 * Callbacks that DiscoverSearchPanel invokes for panel visibility, hashtag and tag searches,
 * profile taps, and opening or closing of the suggestion footer.
 */
package com.valrivex.core;

import android.view.View;

import org.json.JSONObject;

public interface DiscoverSearchListener {
	
	public BaseActivity getBaseActivity();
	public void onHashtagSearch(String name);
	public void onSuggestionsClick();
	public void setPanelVisible(boolean show);
	public void onTagSelected(String nickname);
	public void onProfileSelected(JSONObject profile, View sender);
	public void onSuggestionsClosed();
}
