/*
 * Drives a header bar that lives in the host activity, not in the fragment's own layout. onCreate
 * caches the host as a BaseActivity, and onCreateView looks up the title, left and right header
 * buttons in the activity's view tree. onResume caches the host again and calls
 * setupHeaderButtons, so every resume rewrites the shared header. Subclasses shape the header
 * through the getLogoResource, getTitle and setupHeaderButtons hooks.
 */
package com.valrivex.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.valrivex.R;
import com.valrivex.api.CrashReporter;
import com.valrivex.core.BaseActivity;

public abstract class BaseHeaderFragment extends Fragment {

	/**
	 * Set in onCreate and again in onResume, and cleared in onDestroy; the back button's click
	 * handler calls through it.
	 */
	protected BaseActivity activity;
	protected Button titleButton;
	protected ImageButton leftButton;
	protected ImageButton rightButton;
	
	/**
	 * Stored and exposed through the setter and getter; nothing in this class reads it.
	 */
	private boolean headerEnabled = true;

	public int getLogoResource() { return R.drawable.bar_logo; }

	public void setHeaderEnabled(boolean headerEnabled) {
		this.headerEnabled = headerEnabled;
	}

	public String getTitle() { return null; }
	
	public boolean getHeaderEnabled() {
		return headerEnabled;
	}
	
	public void onHeaderReady() {}
	
	public void onDataLoaded() {}
	
	/**
	 * Configures the header only when both the title and left buttons were found. The title gets
	 * its background from getLogoResource and its text from getTitle, the left button becomes a
	 * back button, and the right button is hidden. Subclasses call super first and may show the
	 * right button afterwards.
	 */
	public void setupHeaderButtons() {
		if (titleButton != null) {
			if (leftButton != null) {
    			titleButton.setBackgroundResource(getLogoResource());
    			titleButton.setText(getTitle());
    			
    			leftButton.setVisibility(View.VISIBLE);
                leftButton.setImageResource(R.drawable.back_btn);
                leftButton.setOnClickListener(new View.OnClickListener() {
                	
                	@Override
                	public void onClick(View v) {
                		// Any exception from back handling goes to CrashReporter instead of
                		// leaving the click handler.
                		try {
    						activity.onBackPressed();
                		} catch (Exception e) {
                			CrashReporter.logException(e);
                		}
                	}
                });
                
                rightButton.setVisibility(View.INVISIBLE);
            }
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    activity = (BaseActivity)getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Looked up through the activity, so these views can sit outside this fragment's own
		// layout.
		titleButton = (Button)activity.findViewById(R.id.logoBtn);
		leftButton = (ImageButton)activity.findViewById(R.id.leftBtn);
		rightButton = (ImageButton)activity.findViewById(R.id.rightBtn);
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		Log.i(getClass().getName(), "onDestroy");
		super.onDestroy();
		activity = null;
	}

	@Override
	public void onResume() {
		Log.i(getClass().getName(), "onResume");
		// Taken again here so the back handler installed next uses the current host.
		activity = (BaseActivity)getActivity(); 
		
		// Set up the header
		setupHeaderButtons();
		
		super.onResume();
	}
    
}
