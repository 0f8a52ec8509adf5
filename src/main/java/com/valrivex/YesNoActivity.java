/*
 * Both buttons run the same sequence on a new thread: show the wait indicator, send a code (1 for
 * yes, 0 for no), close this screen, start the next screens, hide the wait indicator and log the
 * choice. They differ only in that code and the event name. The back key falls through to the
 * default handling.
 */
package com.valrivex;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.valrivex.api.ServerApi;
import com.valrivex.core.BaseActivity;
import com.valrivex.utils.LoginRequests;

/**
 * Yes/no screen: each button sends a code to the server, then replaces this screen with
 * TabActivity and, over it, the new user's onboarding (IntroActivity, then StartInviteActivity).
 */
public class YesNoActivity extends BaseActivity {
	private ImageButton yesButton, noButton;
	@Override
	public int getLayoutXML() {
			return R.layout.yes_no_screen;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		hideWait();
		LinearLayout registerLayout = (LinearLayout) mActivity.findViewById(R.id.registerLayout);
		
		yesButton = (ImageButton) mActivity.findViewById(R.id.yesBtn);
		yesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The request and screen switch run on their own thread, so the click handler
				// returns at once.
				new Thread(new Runnable() {
					public void run() {
						showWait();
						ServerApi.sendRequestByCode(1);
						finish();
						Intent intent = new Intent(mActivity, TabActivity.class);
						// startActivities puts IntroActivity on top of TabActivity, so leaving the
						// intro returns to the tabs.
						mActivity.startActivities(new Intent[] {intent, new Intent(mActivity, IntroActivity.class)});
						hideWait();
						AppHelper.finishAfterDelay(mActivity);

						LoginRequests.trackEvent("JumpStart", "clickYes", LoginRequests.buildUidPayload());
					}
				}).start();
			}
		});

		noButton = (ImageButton) mActivity.findViewById(R.id.noBtn);
		noButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new Thread(new Runnable() {
					public void run() {
						showWait();
						ServerApi.sendRequestByCode(0);
						finish();
						Intent intent = new Intent(mActivity, TabActivity.class);
						mActivity.startActivities(new Intent[] {intent, new Intent(mActivity, IntroActivity.class)});
						hideWait();
						AppHelper.finishAfterDelay(mActivity);

						LoginRequests.trackEvent("JumpStart", "clickNO", LoginRequests.buildUidPayload());
					}
				}).start();
			}
		});
	}	


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if ((event.getRepeatCount() == 0)) {
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
