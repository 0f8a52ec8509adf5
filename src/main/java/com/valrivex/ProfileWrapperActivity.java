/*
 * Hosts a profile screen. It adds the shared bar, resolves which customer to show, and inflates
 * the layout that a ProfileTab reports for that id. It then passes itself to the tab as its
 * ActionBarHost, and the tab reaches the bar's back, menu and logo buttons through the getters
 * below. The pause and resume lifecycle events are forwarded to the presenter.
 */
package com.valrivex;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valrivex.core.ActionBarHost;
import com.valrivex.core.BaseActivity;
import com.valrivex.core.ScreenController;

public class ProfileWrapperActivity extends BaseActivity implements ActionBarHost {

	// inherited methods from BaseActivity
	@Override
	public int getLayoutXML() {
		return R.layout.profile_activity;
	}

	private LinearLayout profileLayout;
	private ImageButton leftButton;
	private ImageButton rightButton;
	private Button logoButton;

	/**
	 * Intent extra key read for the customer id when the launch has no usable deep-link id.
	 */
	protected static String customerIdKey = "CUSTOMER_ID";
	ScreenController presenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		profileLayout = (LinearLayout) mActivity.findViewById(R.id.profileLayout);
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		FrameLayout vw = (FrameLayout) inflater.inflate(R.layout.bar, profileLayout, false);
		// The bar is appended before the profile view, so it comes first in the layout.
		profileLayout.addView(vw);

		leftButton = (ImageButton) mActivity.findViewById(R.id.leftBtn);
		rightButton = (ImageButton) mActivity.findViewById(R.id.rightBtn);
		logoButton = (Button) mActivity.findViewById(R.id.logoBtn);

		leftButton.setVisibility(View.VISIBLE);
		rightButton.setVisibility(View.VISIBLE);
		leftButton.setImageResource(R.drawable.back_btn);
		rightButton.setImageResource(R.drawable.drive_btn);
		String targetId;

		// the id comes from a deep link query parameter, else from the launching intent
		if (this.getIntent().getData() != null) {
			String id1 = this.getIntent().getData().getQueryParameter("id");
			if (id1 != null && !id1.isEmpty())
				targetId = this.getIntent().getData().getQueryParameter("id");
			else
				targetId = mActivity.getIntent().getStringExtra(customerIdKey);
		} else
			targetId = mActivity.getIntent().getStringExtra(customerIdKey);

		// The presenter is created and assigned inside this call, and its getState result is used
		// as the layout resource id. setScreen runs only after that view has been added.
		RelativeLayout l = (RelativeLayout) inflater.inflate((presenter = new ProfileTab(targetId, null)).getState(), profileLayout,
				false);
		profileLayout.addView(l);

		 presenter.setScreen(this);
	}

	@Override
	protected void onPause() {
		presenter.resume();
		super.onPause();

	}

	@Override
	protected void onResume() {
		presenter.stop();
		super.onResume();
	}

	@Override
	public ImageButton getBackButton() {
		return leftButton;
	}

	@Override
	public ImageButton getMenuButton() {
		return rightButton;
	}

	@Override
	public Button getSearchButton() {
		return logoButton;
	}

	/**
	 * Left empty, so the title and toolbar stay as set in onCreate.
	 */
	@Override
	public void updateTitle() {

	}

	@Override
	public BaseActivity getBaseActivity() {
		return this;
	}

	@Override
	public void resetToolbar() {

	}
}
