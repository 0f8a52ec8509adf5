/*
 * Completes a Twitter sign-up by collecting an email and a gender choice and sending them through
 * ServerApi.updateProfile. On success it hides the keyboard, tracks the event and opens
 * YesNoActivity; on error it shows the message. The terms link loads a URL from the config into a
 * TermsWebFragment overlay. A back-stack listener re-runs init to restore the bar title and hidden
 * back button when that overlay is removed.
 */
package com.valrivex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valrivex.api.ServerApi;
import com.valrivex.api.ServerApi.ResultCallback;
import com.valrivex.core.BaseActivity;
import com.valrivex.fragments.TermsWebFragment;
import com.valrivex.utils.ValriVexUtils;
import com.valrivex.utils.LoginRequests;

import org.json.JSONObject;

public class RegisterCompleteTWActivity extends BaseActivity {
	
	private EditText emailField;
	private Button startButton;
	private Button logoButton;
	private ImageButton backButton;	
	private TextView termsText;
	private LinearLayout registerLayout;
	private Button genderButton;
	/**
	 * A true value is sent as gender "1" and false as "2". Each click on the button flips it.
	 */
	private boolean maleSelected = true;
	FragmentManager fragmentManager;
	/**
	 * Flips on every back-stack change. With one overlay at a time it is true after the push and
	 * false after the pop, which is when init runs.
	 */
	boolean backStackToggled=false;
	
	/**
	 * Replaces this activity's intent with one carrying THE_URL and LOGO extras, so the earlier
	 * intent is no longer returned by getIntent. The fragment goes on the back stack so Back
	 * removes it.
	 */
	public void showWebFragment(String url,String title) {
		Intent i = new Intent();
		i.putExtra("THE_URL", url);
		i.putExtra("LOGO", title);
		mActivity.setIntent(i);
		TermsWebFragment twf = new TermsWebFragment();
		FragmentTransaction transaction =  fragmentManager.beginTransaction();
        transaction.add(R.id.overlay_fragment_container, twf);
        transaction.addToBackStack(null);
        transaction.commit();
	}
	
	public boolean validateEmail() {
		// Empty text and text that fails the trimmed email check both produce the same dialog and
		// a posted focus request.
		if (emailField.getText().toString().isEmpty() ||  ValriVexUtils.isValidEmail(emailField.getText().toString().trim())==false) {
			String message = "Email is a mandatory field.";
			ShowSimpleDialog("Invalid Email", message);
			emailField.post(new Runnable() {
				@Override
				public void run() {
					emailField.requestFocus();
				}
			});
			return false;
		}
		
		return true;
	}
	
	// inherited methods from BaseActivity
	@Override
	public int getLayoutXML() {
		return R.layout.register_screen_complete_tw;
	}
	
	/**
	 * Called from onResume and from the back-stack listener after an overlay is popped, restoring
	 * the title and the hidden back button.
	 */
	public void init()
	{
		logoButton = (Button) mActivity.findViewById(R.id.logoBtn);
		logoButton.setBackgroundResource(R.color.transparent);
		logoButton.setText("TWITTER");
		backButton = (ImageButton) mActivity.findViewById(R.id.leftBtn);
		// INVISIBLE hides the button but keeps its space in the bar.
		backButton.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerLayout = (LinearLayout) mActivity.findViewById(R.id.registerLayout);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FrameLayout vw = (FrameLayout) inflater.inflate(R.layout.bar, registerLayout, false);
		registerLayout.addView(vw, 0);		
		logoButton = (Button) mActivity.findViewById(R.id.logoBtn);
		logoButton.setBackgroundResource(R.color.transparent);
		logoButton.setText("TWITTER");	
		genderButton = (Button) mActivity.findViewById(R.id.gender_btn);
		genderButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Draws the state the flag is about to take. While maleSelected is true, the next
				// state is false and radio_on is shown.
				if (maleSelected)
					genderButton.setBackgroundResource(R.drawable.radio_on);
				else 
					genderButton.setBackgroundResource(R.drawable.radio_on_left);
				maleSelected=!maleSelected;
			}
		});
		emailField = (EditText) findViewById(R.id.email);
		termsText=(TextView) findViewById(R.id.register_terms);
		termsText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The config must load and its settings must be present. A missing TermsOfUseLong
				// key yields an empty URL from optString.
				JSONObject appSettings = AppHelper.loadConfig(RegisterCompleteTWActivity.this).settings;
				String termsApp = appSettings.optString("TermsOfUseLong");	
				showWebFragment(termsApp, "TERMS OF USE");
			}
		});
		startButton = (Button) findViewById(R.id.start);
		startButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!validateEmail())
					return;
				String gender=maleSelected==true?"1":"2";
				showWait();
				
				ResultCallback resultCallback = new ResultCallback() {
					@Override
					public void onResult(String err) {
						if (err == null) {
							View view = mActivity.getCurrentFocus();
							if (view != null) {  
							    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
							    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
							}
							LoginRequests.trackEvent("TwitterRegistartion", "clickFinishRegistration", LoginRequests.buildUidPayload());
							finish();
							Intent i = new Intent(mActivity, YesNoActivity.class);
							mActivity.startActivity(i);
							AppHelper.finishAfterDelay(mActivity);
						}
						else {
							ShowSimpleDialog("Error",  err);
						}
						// Hides the wait indicator for both success and error.
						RegisterCompleteTWActivity.this.hideWait();
					}
				};
				
				// Only the gender, the trimmed email and the literal "true" are filled in. All
				// other arguments are empty strings.
				ServerApi.updateProfile("", gender, "", emailField.getText().toString().trim(), "", "", "true", "", resultCallback);
			}
		});
		// The manager is set here, before any terms click can reach showWebFragment, which uses
		// it.
		fragmentManager=getSupportFragmentManager();
		fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

	        @Override
	        public void onBackStackChanged() {
	          
	            backStackToggled = !backStackToggled;
	            if(!backStackToggled)
	            init();
	        }
	    });
		// Tracks the screen view once per creation of this activity.
		LoginRequests.trackScreen("TwitterRegistartion");
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			event.getRepeatCount();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		init();
		super.onResume();
	}


}
