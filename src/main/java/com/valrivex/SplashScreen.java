/*
 * Splash activity that, once created, starts a background thread to query a connected service and
 * fetch cards from the server, then routes the user onward. A user who is not logged in goes to
 * the start screen. A logged-in user goes through a silent login: on success to the tab screen, on
 * failure to the start screen with the session reset. While that runs, onCreate pulls a pending
 * post id out of any deep link. Errors appear in an alert dialog posted to the UI thread, and its
 * OK button can optionally log the user out before the splash finishes.
 */
package com.valrivex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.valrivex.api.ApiUtils;
import com.valrivex.api.ServerApi;
import com.valrivex.core.BaseActivity;
import com.valrivex.fragments.FeedFragment;
import com.valrivex.utils.AnalyticsEvents;
import com.valrivex.utils.LoginRequests;
import com.velrario.transport.SdlBroadcastReceiver;

public class SplashScreen extends BaseActivity {


    /**
     * Runs on the thread started in onCreate. Both server callbacks treat null data as success.
     * For a fetch failure, a timeout gets a fixed connection message and any other non-null value
     * goes to handleErrorDialog.
     */
    private void init() {
		Log.d("SplashScreen", "queryForConnectedService");

		SdlBroadcastReceiver.queryForConnectedService(this);


            ServerApi.fetchCardsCallback(new ServerApi.ResultCallback() {
                @Override
                public void onResult(String data) {
					long endTime = System.currentTimeMillis();

					if (data != null) {
                        // Comparing against ApiUtils.timeoutKey separates a timeout from other
                        // error strings; finishOnClick is false, so OK only finishes the splash.
                        if (data.equals(ApiUtils.timeoutKey)) {
                            showAlertDialog("", "Oh no! There's something wrong with the internet connection. Please try again later.", false);
                        } else {
                            handleErrorDialog(data);
                        }
                        return;
                    }

                    LoginRequests.trackEvent("PreLogin", "getConfig", AppHelper.getAppVersion());
                    long endTimePl = System.currentTimeMillis();

                    // Not logged in, so no silent login is attempted and the start screen opens
                    // straight away.
                    if (!AppHelper.isLoggedIn(mActivity)) {
                        Intent i = new Intent(SplashScreen.this.mActivity, StartActivity.class);
                        mActivity.overridePendingTransition(0, 0);
                        SplashScreen.this.startActivity(i);

                        AppHelper.finishAfterDelay(SplashScreen.this);
                        hideWait();
                        AppHelper.finishAfterDelay((Activity) mActivity);
                    } else {
						ServerApi.silentLogin(new ServerApi.ResultCallback() {
                            @Override
                            public void onResult(String data) {
                                hideWait();

                                // Null data here means the silent login succeeded.
                                if (data == null) {
                                    LoginRequests.sendSilentLogin();
                                    AnalyticsEvents.logSilentLogin();
                                    Intent i = new Intent(mActivity, TabActivity.class);
                                    // The launching intent's extras are copied, so the tab
                                    // activity receives whatever the splash was started with.
                                    Bundle extras = getIntent().getExtras();
                                    if (extras != null) {
                                        i.putExtras(extras);
                                    }
                                    SplashScreen.this.startActivity(i);
                                    AppHelper.finishAfterDelay((Activity) mActivity);
                                } else {
                                    // On a failed silent login, the session is cleared and the
                                    // logged-in flag set to 0, so the user is treated as logged
                                    // out.
                                    AppHelper.resetSession(SplashScreen.this.mActivity);
                                    AppHelper.setLoggedIn(mActivity, 0);
                                    // Finishes any open tab activity so the user cannot navigate
                                    // back into the logged-in screens.
                                    if (AppHelper.getTabActivity() != null) {
                                        AppHelper.getTabActivity().finish();// closing
                                    }
                                    Intent i = new Intent(SplashScreen.this.mActivity, StartActivity.class);

                                    mActivity.startActivity(i);
                                    AppHelper.finishAfterDelay((Activity) SplashScreen.this);
                                    handleErrorDialog(data);
                                }
                            }
                        });
                    }
                }
            });
    }

    /**
     * Handles the dialog's OK button. The splash is finished whichever way finishOnClick is set.
     */
    class AlertDialogClickListener implements DialogInterface.OnClickListener {

        private AlertDialogTask alertDialogTask;

        AlertDialogClickListener(AlertDialogTask alertDialogTask) {
            this.alertDialogTask = alertDialogTask;
        }

        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            // When finishOnClick is true, it repeats the failed-login route: reset the session,
            // clear the flag, close the tab activity and open the start screen.
            if (alertDialogTask.finishOnClick) {
                AppHelper.resetSession(alertDialogTask.screen.mActivity);
                AppHelper.setLoggedIn(alertDialogTask.screen.mActivity, 0);

                if (AppHelper.getTabActivity() != null) {
                    AppHelper.getTabActivity().finish(); // closing
                }
                Intent mainIntent = new Intent(alertDialogTask.screen.mActivity, StartActivity.class);
                alertDialogTask.screen.mActivity.startActivity(mainIntent);
            }
            AppHelper.finishAfterDelay((Activity) alertDialogTask.screen);
        }
    }

    /**
     * A Runnable, so showAlertDialog can hand dialog creation to the UI thread even when called
     * from the server callbacks.
     */
    class AlertDialogTask implements Runnable {

        private final SplashScreen screen;
        private final String title;
        private final String message;
        private final boolean finishOnClick;

        AlertDialogTask(SplashScreen screen, String title, String message, boolean finishOnClick) {
            super();
            this.screen = screen;
            this.title = title;
            this.message = message;
            this.finishOnClick = finishOnClick;
        }

        @Override
        public void run() {
            // Any exception while building or showing the dialog is printed and swallowed, so the
            // dialog just does not appear.
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.screen);
                // Only a null title is skipped; the empty title passed for timeouts is still set.
                if (this.title != null) {
                    builder.setTitle(this.title);
                }
                builder.setMessage(this.message);
                builder.setPositiveButton("OK", new AlertDialogClickListener(this));
                AlertDialog alert = builder.create();
                alert.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Can be called from a background thread because the dialog is built inside runOnUiThread.
     */
    public void showAlertDialog(String title, String message, boolean finishOnClick) {
        mActivity.runOnUiThread(new AlertDialogTask(this, title, message, finishOnClick));
    }

    @Override
    public int getLayoutXML() {
        return R.layout.new_splash_screen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init runs off the main thread so the server calls do not block onCreate. The deep-link
        // parsing below runs on the main thread at the same time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                init();
            }
        }).start();

        if (getIntent().getData() != null) {
            // A non-empty query parameter takes precedence over the path form.
            if (getIntent().getData().getQueryParameter(FeedFragment.SHARED_SPK_KEY) != null && !getIntent().getData().getQueryParameter(FeedFragment.SHARED_SPK_KEY).isEmpty()) {
                AppHelper.setPendingPostId(getIntent().getData().getQueryParameter(FeedFragment.SHARED_SPK_KEY));

            } else {
                try {
                    String data = getIntent().getData().toString();
                    // Example: data "a/lp/x9" splits into ["a","lp","x9"], giving the token "x9".
                    // If "lp" appears more than once, the last match wins. If "lp" is the final
                    // segment, i+1 goes out of bounds and the empty catch ignores it.
                    String[] strArray = data.split("/");
                    for (int i = 0; i < strArray.length; i++) {
                        if (strArray[i].equals("lp")) {
                            String token = strArray[i + 1];
                            AppHelper.setPendingPostId(token);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key, the back key included, still reaches the default handling through super.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            event.getRepeatCount();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
