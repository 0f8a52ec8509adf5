/*
 * Signs a user in with an email or username and a password. Input is checked locally, the
 * identifier is normalised, and ServerApi.login is called with a callback. The callback either
 * routes known error messages or marks the user logged in and opens TabActivity. Two server error
 * texts, found in the config under Error20 and Error19, are counted per activity instance, and the
 * third occurrence sends the user to registration or password recovery. The activity registers
 * itself with AppHelper so that RecoverPasswordDialog can close it after a recovery request
 * succeeds.
 */
package com.valrivex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrivex.api.ServerApi;
import com.valrivex.api.ServerApi.ResultCallback;
import com.valrivex.core.BaseActivity;
import com.valrivex.utils.AnalyticsEvents;
import com.valrivex.utils.ValriVexUtils;
import com.valrivex.utils.LoginRequests;

public class LoginActivity extends BaseActivity {

	private EditText emailField = null;
	private EditText passwordField = null;
	private Button startButton;
	private Button logoButton;
	private ImageButton backButton;
	private TextView forgotPasswordText;
	private LinearLayout loginLayout;
	/**
	 * These are running counts of matches for each config text. Other errors do not reset them;
	 * each resets to 0 only when it reaches 3.
	 */
	private int error20Count = 0, error19Count = 0;
	private ImageView passwordVisibleIcon;
	/**
	 * Starts false to match the masked input type set in onCreate.
	 */
	private boolean passwordShown = false;

	/**
	 * Only checks that the trimmed text is not empty. Its format is checked later to decide
	 * between email and username.
	 */
	private boolean validateEmail(final EditText email) {
		String emailStr = email.getText().toString();
		emailStr = emailStr.trim();

		if (!emailStr.isEmpty()) {
			return true;
		} else {
			ShowSimpleDialog("", "Username or Email is a mandatory field");
			// Focus is requested through post, so it runs on a later pass of the UI thread rather
			// than inside the click handler.
			email.post(new Runnable() {
				@Override
				public void run() {
					email.requestFocus();
				}

			});
			return false;
		}
	}

	/**
	 * Accepts 6 to 15 characters inclusive, untrimmed, so spaces count toward the length. For
	 * example, 5 characters fail the first check and 16 fail the second.
	 */
	private boolean validatePassword(final EditText passwordeEdit) {
		String password = passwordeEdit.getText().toString();
		boolean error = false;

		if (password.length() < 6) {
			String message = "Password must be at least 6 characters.";
			ShowSimpleDialog("Invalid Password", message);
			error = true;
		} else if (password.length() > 15) {
			String message = "Password must be maximum 15 characters.";
			ShowSimpleDialog("Invalid Password", message);
			error = true;
		}

		if (error) {
			passwordeEdit.post(new Runnable() {
				@Override
				public void run() {
					passwordeEdit.requestFocus();
				}

			});
			return false;
		} else
			return true;
	}

	// inherited methods from BaseActivity
	@Override
	public int getLayoutXML() {
		return R.layout.new_signin;
	}

	public void init() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loginLayout = (LinearLayout) mActivity.findViewById(R.id.loginLayout);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Stored in AppHelper so that RecoverPasswordDialog can finish this screen after it
		// succeeds.
		AppHelper.setLoginActivity(this);
		FrameLayout vw = (FrameLayout) inflater.inflate(R.layout.bar, loginLayout, false);
		// Index 0 puts the bar above the form. The logoBtn and leftBtn lookups below run after
		// this insertion.
		loginLayout.addView(vw, 0);
		logoButton = (Button) mActivity.findViewById(R.id.logoBtn);
		logoButton.setBackgroundResource(R.color.transparent);
		logoButton.setText("LOGIN");
		backButton = (ImageButton) mActivity.findViewById(R.id.leftBtn);
		backButton.setVisibility(View.VISIBLE);
		backButton.setImageResource(R.drawable.back_btn);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		emailField = (EditText) findViewById(R.id.email);
		passwordField = (EditText) findViewById(R.id.password);
		// The password input type masks the text. Resetting the typeface to the default keeps the
		// font matching the other fields.
		passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordField.setTypeface(Typeface.DEFAULT);
		passwordVisibleIcon = (ImageView) findViewById(R.id.passwordVisible);
		passwordVisibleIcon.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// An empty field shows an error instead of toggling, so the shown state changes
				// only when there is text.
				if (passwordField.getText().toString().isEmpty()) {
					passwordField.setError("Please Enter Password");
				} else {
					if (passwordShown == false) {
						passwordShown = true;
						passwordVisibleIcon.setImageDrawable(getResources().getDrawable(R.drawable.pwd_visibility_off));
						// A null transformation method shows the raw text, and a new
						// PasswordTransformationMethod masks it again.
						passwordField.setTransformationMethod(null);
					} else {
						passwordShown = false;
						passwordVisibleIcon.setImageDrawable(getResources().getDrawable(R.drawable.pwd_visibility_on));
						passwordField.setTransformationMethod(new PasswordTransformationMethod());
					}

					// Moves the cursor back to the end of the text after the display mode changes.
					int position = passwordField.getText().length();
					passwordField.setSelection(position);
					passwordField.requestFocus(passwordField.getText().length());
				}
			}
		});
		forgotPasswordText = (TextView) findViewById(R.id.forgotPassword);
		forgotPasswordText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent forgot = new Intent(LoginActivity.this, RecoverPasswordDialog.class);
				startActivity(forgot);
				LoginRequests.trackEvent("Login", "clickForgotPassword", null);
			}
		});
		startButton = (Button) findViewById(R.id.start);
		startButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (!validateEmail(emailField))
					return;

				if (!validatePassword(passwordField))
					return;

				// The wait indicator is hidden in the callback for every reply, whether it is a
				// success or an error.
				showWait();

				String clientId = "";
				String emailText = emailField.getText().toString().trim();
				boolean isValidEmail = ValriVexUtils.isValidEmail(emailText);

				if (isValidEmail) {
					clientId = emailField.getText().toString().trim();
				} else {
					// usernames are sent with a leading '@'
					Character cs = emailField.getText().toString().trim().charAt(0);
					// charAt(0) cannot fail here, because validateEmail rejected empty trimmed
					// text. For example, "bob" becomes "@bob" and "@bob" stays unchanged.
					if (cs.compareTo('@') == 0) {
						clientId = emailText;
					} else {
						clientId = "@" + emailText;
					}
				}
				// The password is sent untrimmed, matching the length check.
				String pass = passwordField.getText().toString();

				ResultCallback resultCallback = new ResultCallback() {
					@Override
					public void onResult(String errorMessage) {
						// Tracked once per server reply, before the outcome is examined.
						LoginRequests.trackEvent("Login", "clickSignIn", null);

						if (errorMessage != null) {
							NotificationSettings nSet = AppHelper.loadConfig(LoginActivity.this);
							Intent i;

							// Errors are matched by exact text against config settings. If the
							// config loads as null, every error falls through to
							// handleErrorDialog.
							if ((nSet != null) && (errorMessage.equals(nSet.getSetting("Error20")))) {
								error20Count++;
								// The first two matches show the message. On the third, the
								// counter resets, this screen is finished after a delay and
								// registration opens; for example, counts 1 and 2 show dialogs and
								// 3 navigates.
								if (error20Count < 3)
									ShowSimpleDialog("Error", errorMessage);
								else {
									error20Count = 0;
									AppHelper.finishAfterDelay(LoginActivity.this);
									i = new Intent(LoginActivity.this, RegisterActivity.class);
									startActivity(i);
								}
							} else if ((nSet != null) && (errorMessage.equals(nSet.getSetting("Error19")))) {
								// Same counting as Error20, but it opens password recovery and
								// does not finish this screen.
								error19Count++;
								if (error19Count < 3)
									ShowSimpleDialog("Error", errorMessage);
								else {
									error19Count = 0;
									i = new Intent(LoginActivity.this, RecoverPasswordDialog.class);
									startActivity(i);
								}
							} else {
								handleErrorDialog(errorMessage);
							}
						} else {

							AnalyticsEvents.logLogin("email");

							// The logged-in value 1 is stored before the UI switch is posted.
							AppHelper.setLoggedIn(LoginActivity.this, 1);
							// Hides the keyboard, opens the tab screen and then schedules this
							// activity and the start activity held by AppHelper to finish. Closing
							// the start activity as well keeps Back from the tabs from returning
							// to the pre-login screens.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {

									View view = mActivity.getCurrentFocus();
									if (view != null) {
										InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
									}

									Intent i = new Intent(LoginActivity.this, TabActivity.class);
									startActivity(i);

									AppHelper.finishAfterDelay(LoginActivity.this);
									AppHelper.finishAfterDelay((Activity) AppHelper.getStartActivity());
								}
							});

						}
						// Runs for both outcomes. On success it runs as soon as the navigation has
						// been posted, which may be before that navigation executes.
						hideWait();
					}
				};

				// Both branches send a trimmed identifier. For a valid email, clientId already
				// equals the trimmed text.
				if (isValidEmail) {
					ServerApi.login(emailField.getText().toString().trim(), pass, resultCallback);
				} else {
					ServerApi.login(clientId, pass, resultCallback);
				}
			}
		});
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
		// init is empty, so resuming adds nothing beyond the base class.
		init();
		super.onResume();
	}

}
