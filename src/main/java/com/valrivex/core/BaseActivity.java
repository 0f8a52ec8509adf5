package com.valrivex.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valrivex.AppHelper;
import com.valrivex.R;
import com.valrivex.api.ServerApi;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base of the app's activities. onCreate shows getLayoutXML() as the content view. The wait
 * spinner, the dialogs and the toasts may be called from any thread; they run on the UI thread.
 */
public abstract class BaseActivity extends AppCompatActivity {

	public BaseActivity mActivity;
	public Context mContext;
	/** Cleared by a subclass before super.onCreate to drop the window title. */
	protected boolean mHasTitle = true;
	private ProgressDialog waitDialog;

	/** The layout resource shown by this activity. */
	public abstract int getLayoutXML();

	/** Called with a profile after its follow state changed. */
	public interface FollowCallback {
		void onResult(JSONObject updated);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// The fonts that ApplicationBase configures apply to views inflated through this context.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mActivity = this;
		mContext = this;
		if (!mHasTitle) {
			supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		super.onCreate(savedInstanceState);
		setContentView(getLayoutXML());
	}

	@Override
	protected void onDestroy() {
		hideWait();
		super.onDestroy();
	}

	/** Shows a modal spinner until hideWait; a second call while it shows does nothing. */
	public void showWait() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing() || (waitDialog != null && waitDialog.isShowing())) {
					return;
				}
				waitDialog = new ProgressDialog(BaseActivity.this, R.style.customProgressStyle);
				waitDialog.setCancelable(false);
				waitDialog.setCanceledOnTouchOutside(false);
				waitDialog.show();
			}
		});
	}

	public void hideWait() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				waitDialog = null;
			}
		});
	}

	/** A message with an OK button; title may be null or empty. */
	public void ShowSimpleDialog(final String title, final String message) {
		showDialog(title, message, "OK");
	}

	/**
	 * A message from the server about the entered account; isContinue tells that the user may go
	 * on with it, and the button says so.
	 */
	public void ShowSimpleDialogWithOkContnue(final String title, final String message, boolean isContinue) {
		showDialog(title, message, isContinue ? "Continue" : "OK");
	}

	private void showDialog(final String title, final String message, final String button) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				new AlertDialog.Builder(BaseActivity.this)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(button, null)
						.show();
			}
		});
	}

	/**
	 * Ends the wait and shows an error, as ApiUtils.getErrorMessage gives it; null shows the
	 * generic error.
	 */
	public void handleErrorDialog(String message) {
		hideWait();
		ShowSimpleDialog("", message != null ? message : ServerApi.genericError);
	}

	/**
	 * A question with two buttons; each listener gets the pressed button.
	 */
	public void showYesNoDialog(final String message, final Context context, final String yes, final String no,
								final View.OnClickListener onYes, final View.OnClickListener onNo) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				new AlertDialog.Builder(context)
						.setMessage(message)
						.setPositiveButton(yes, buttonListener(onYes))
						.setNegativeButton(no, buttonListener(onNo))
						.show();
			}
		});
	}

	private static DialogInterface.OnClickListener buttonListener(final View.OnClickListener listener) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onClick(((AlertDialog) dialog).getButton(which));
				}
			}
		};
	}

	public void toastMessage(final String message, final int duration) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BaseActivity.this, message, duration).show();
			}
		});
	}

	public void sendGoogleAnalyticsEvent(String category, String action, String label) {
		ApplicationBase.getInstance().trackEvent(category, action, label);
	}

	/**
	 * Follows, requests to follow, unfollows or withdraws the request for the user of profile (a
	 * user row with "Customers_ID", "Nickname", "AlreadyFollowing", "Privacy_ID",
	 * "AlreadyApproved"), by its state. The request goes to the server on a thread; profile is
	 * updated at once and handed to callback, after the user confirms where a dialog asks.
	 */
	public void updateFollowStatus(JSONObject profile, Context context, FollowCallback callback) {
		toggleFollow(profile, callback, true, "Customers_ID", "Nickname", "AlreadyFollowing", "Privacy_ID", "AlreadyApproved");
	}

	/**
	 * The same for the user of an activity row, whose keys are lower case; the callback counts the
	 * change in the own profile.
	 */
	public void updateFollowStatusForActivities(JSONObject item, Context context, FollowCallback callback) {
		toggleFollow(item, callback, false, "uid", "nickname", "alreadyFollowing", "privacy_ID", "alreadyApproved");
	}

	private void toggleFollow(final JSONObject profile, final FollowCallback callback, final boolean countFollowing,
							  String idKey, String nameKey, final String followingKey, String privacyKey, final String approvedKey) {
		final String customerId = profile.optString(idKey);
		String name = profile.optString(nameKey);
		String privacy = profile.optString(privacyKey);
		String again = "? \n If you decide to Unfollow, in the future you will need to request to follow " + name + " again";
		try {
			if (profile.optString(followingKey).equals("yes")) {
				showYesNoDialog("Unfollow " + name + (privacy.equals("2") ? again : "?"), this, "Yes", "No", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						put(profile, followingKey, "no");
						put(profile, approvedKey, "-1");
						sendFollowRequest(customerId, 0, countFollowing ? -1 : 0);
						callback.onResult(profile);
					}
				}, null);
				return;
			} else if (privacy.equals("1") || privacy.isEmpty()) {
				profile.put(followingKey, "yes");
				sendFollowRequest(customerId, 1, countFollowing ? 1 : 0);
			} else if (privacy.equals("2") && profile.optString(approvedKey).equals("-1")) {
				profile.put(approvedKey, "0");
				sendFollowRequest(customerId, 2, 0);
			} else if (privacy.equals("2") && profile.optString(approvedKey).equals("0")) {
				showYesNoDialog("Unfollow " + name + again, this, "Yes", "No", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						put(profile, approvedKey, "-1");
						sendFollowRequest(customerId, 3, 0);
						callback.onResult(profile);
					}
				}, null);
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		callback.onResult(profile);
	}

	private static void put(JSONObject json, String key, String value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * action: 0 unfollow, 1 follow, 2 request to follow, 3 withdraw the request. followingChange
	 * is added to the own profile's following count.
	 */
	private static void sendFollowRequest(final String customerId, final int action, final int followingChange) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (action == 0) {
					ServerApi.sendRequestById(customerId);
				} else if (action == 1) {
					ServerApi.sendRequestByMark(customerId);
				} else if (action == 2) {
					ServerApi.sendRequestByName(customerId);
				} else {
					ServerApi.sendRequestByPath(customerId);
				}
				if (followingChange != 0 && AppHelper.getOwnProfileTab() != null) {
					AppHelper.getOwnProfileTab().addFollowing(followingChange);
				}
			}
		}).start();
	}
}
