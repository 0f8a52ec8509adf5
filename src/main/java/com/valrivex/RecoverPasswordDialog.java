/*
 * Collects an email address and asks the server to start password recovery. The bar is added on
 * top with a back button, the email format is checked locally, and
 * ServerApi.fetchWithStringCallback is called with the trimmed text. On success the screen closes
 * itself and also the login screen that AppHelper holds.
 */
package com.valrivex;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.valrivex.api.ServerApi;
import com.valrivex.api.ServerApi.ResultCallback;
import com.valrivex.core.BaseActivity;
import com.valrivex.utils.ValriVexUtils;

public class RecoverPasswordDialog extends BaseActivity {

	private Button startButton;
	private EditText emailField;
	private Button logoButton;
	private ImageButton backButton;
	LinearLayout forgotLayout;

	// inherited methods from BaseActivity
	@Override
	public int getLayoutXML() {
		return R.layout.new_forgot_password;

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Portrait is locked only below API level 26. From level 26 up, the default or manifest
		// orientation applies.
		if (Build.VERSION.SDK_INT<26) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		forgotLayout = (LinearLayout) mActivity.findViewById(R.id.forgotLayout);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FrameLayout vw = (FrameLayout) inflater.inflate(R.layout.bar, forgotLayout, false);
		forgotLayout.addView(vw, 0);
		logoButton = (Button) mActivity.findViewById(R.id.logoBtn);
		logoButton.setBackgroundResource(R.color.transparent);
		logoButton.setText("FORGOT PASSWORD");
		backButton = (ImageButton) mActivity.findViewById(R.id.leftBtn);
		backButton.setVisibility(View.VISIBLE);
		backButton.setImageResource(R.drawable.back_btn);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		getIntent().getStringExtra(FeedTab.spksIdKey);
		emailField = (EditText) findViewById(R.id.editEmail);

		startButton = (Button) findViewById(R.id.start);
		startButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stays disabled while a request is pending. It is re-enabled on local
				// rejection or when the server answers, which blocks duplicate submissions.
				startButton.setEnabled(false);
				if (ValriVexUtils.isValidEmail(emailField.getText().toString()) == false) {
					startButton.setEnabled(true);
					ShowSimpleDialog("", "Invalid Email");
					return;
				}
				ResultCallback resultCallback = new ResultCallback() {
					@Override
					public void onResult(String errorMessage) {
						startButton.setEnabled(true);
						if (errorMessage != null)
							ShowSimpleDialog("Error", errorMessage);
						else {
							// Finishing the login screen as well means the user does not land back
							// on the login form after a successful request.
							finish();
							AppHelper.getLoginActivity().finish();
						}
					}
				};
				ServerApi.fetchWithStringCallback(emailField.getText().toString().trim(), resultCallback);
			}
		});

	}


}
