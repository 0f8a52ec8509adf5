/*
 * Lets the user repost a post identified by intent extras, adding a description and the current
 * location when one is known. Location updates start in onCreate if permission is already held, or
 * after request code 2 is granted. Tapping Start sends the post id, description and coordinates to
 * the server and stops the updates. The server's JSON reply goes to afterUpdatePost. On success it
 * flags refreshes, switches the tab screen, opens ShareWithFriendsActivity with the same extras
 * and logs analytics; on failure it shows an error dialog. Either way it hides the wait indicator
 * and finishes after a delay.
 */
package com.valrivex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrivex.api.CrashReporter;
import com.valrivex.api.ServerApi;
import com.valrivex.core.BaseActivity;
import com.valrivex.utils.AnalyticsEvents;
import com.valrivex.utils.ValriVexUtils;
import com.valrivex.utils.LocationTracker;
import com.valrivex.utils.LoginRequests;
import com.valrivex.utils.PermissionUtils;
import com.valrivex.utils.socialTokenizeTextView.SocialContactsCompletionView;

import org.json.JSONArray;

public class RepostActivity extends BaseActivity {
    private ImageButton backButton;
    private LinearLayout repostLayout;
    private Button startButton;
    private TextView subjectView;
    private SocialContactsCompletionView descriptionView;

    private String postId, posterName, ownerId;
    LocationTracker locationHelper;
    /**
     * These stay 0 when no fresh fix is available, and are then sent as 0,0.
     */
    double latitude = 0, longitude = 0;
    @Override
    public int getLayoutXML() {
        return R.layout.repost_screen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        locationHelper = new LocationTracker();
        // Request code 2 is matched in onRequestPermissionsResult, so when permission must first
        // be asked for, updates begin only after it is granted.
        if (PermissionUtils.checkOrRequestPermissions(mActivity, PermissionUtils.LOCATION_PERMISSIONS, 2)) {
            locationHelper.startLocationUpdates();
        }

        repostLayout = (LinearLayout) mActivity.findViewById(R.id.repostLayout);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The bar is inflated without attaching and then inserted at index 0, so it sits above the
        // layout's existing children.
        FrameLayout barLayout = (FrameLayout) inflater.inflate(R.layout.bar, repostLayout, false);
        repostLayout.addView(barLayout, 0);

        postId = getIntent().getStringExtra(IntentExtras.postIdKey);
        posterName = getIntent().getStringExtra(IntentExtras.posterNameKey);
        ownerId = getIntent().getStringExtra(IntentExtras.ownerIdKey);
        subjectView = (TextView) mActivity.findViewById(R.id.repostSubject);
        // The owner id from the extras is compared with the stored customer id to choose the
        // wording of the subject line.
        if (ownerId.equals(AppHelper.getSavedCustomerId(mActivity)))
            subjectView.setText("You are about to repost your own post");
        else
            subjectView.setText("You are about to repost " + posterName + "'s post");

        backButton = (ImageButton) mActivity.findViewById(R.id.leftBtn);
        backButton.setVisibility(View.VISIBLE);
        backButton.setImageResource(R.drawable.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RepostActivity.this.finish();
            }
        });

        Button logoLabel = (Button) mActivity.findViewById(R.id.logoBtn);
        logoLabel.setBackgroundResource(R.color.transparent);
        logoLabel.setText("REPOST");

        LinearLayout shareLayout = (LinearLayout) findViewById(R.id.shareLayout);

        descriptionView = (SocialContactsCompletionView) findViewById(R.id.repost_desc);
        descriptionView.maxWidth = ValriVexUtils.dpToPx(mActivity, 100f);

        startButton = (Button) findViewById(R.id.start);
        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The wait indicator shown here is hidden at the end of afterUpdatePost, on both
                // its success and failure paths.
                showWait();
                String description = descriptionView.getFinalString().trim();
                // If there is no fresh fix, the previous coordinates are kept; these start at 0,0.
                if (locationHelper.getFreshLocation() != null) {
                    latitude = locationHelper.getFreshLocation().getLatitude();
                    longitude = locationHelper.getFreshLocation().getLongitude();
                }
                ServerApi.fetchWithCoordinates(postId, description, latitude, longitude, new ServerApi.ResultCallback() {
                    @Override public void onResult(String result) {
                        afterUpdatePost(result);
                    }
                });

                // Updates stop as soon as the request is dispatched, since the coordinates have
                // already been captured for this send.
                locationHelper.stopLocationUpdates();
            }
        });

        LoginRequests.trackScreen("Repost");
    }

    @Override
    protected void onDestroy() {
        // Stops updates if Start was never tapped. A second stop call can follow one already made
        // by the Start handler.
        if (locationHelper != null) {
            locationHelper.stopLocationUpdates();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            event.getRepeatCount();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reads the field from the first object in the reply array. For example,
     * [{"RepostSpks_ID":"57"}] gives "57" and takes the success path. A missing field gives ""
     * from optString. An empty array or bad JSON throws, which is logged and leaves null. Both of
     * those cases show the error dialog.
     */
    public void afterUpdatePost(String json) {
        String repostId = null;
        try {
            JSONArray results = new JSONArray(json);
            String result =  results.getJSONObject(0).optString("RepostSpks_ID");
            repostId = result;
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        if ( repostId == null || repostId.isEmpty()) {
            ShowSimpleDialog("", "Oops, something went wrong. \nPlease try again!");
        } else {
            AppHelper.setAutoRefresh(true);
            AppHelper.setProfileChanged(true);
            // runOnUiThread runs the block at once when already on the main thread and otherwise
            // posts it there, so the tab screen is touched only from the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (AppHelper.getTabActivity() != null) {
                        AppHelper.getTabActivity().recordStarted = false;
                        AppHelper.getTabActivity().switchToTab(1);
                        AppHelper.getActiveFeedTab().destroy();
                    }
                }
            });
            Intent intent = new Intent(mActivity, ShareWithFriendsActivity.class);
            // Forwards all of this screen's extras, including the post id, poster name and owner
            // id, to the share screen.
            intent.putExtras(mActivity.getIntent().getExtras());
            mActivity.startActivity(intent);

            AnalyticsEvents.logRepost(postId);
            LoginRequests.trackEvent("Repost", "clickRepost", LoginRequests.buildUidPayloadWithSpk(postId));
        }
        // Reached on both paths, so the activity always finishes after the delay, whether or not
        // the repost succeeded.
        hideWait();
        AppHelper.finishAfterDelay(this);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, int[] grantResults) {
        // Only request code 2 restarts location updates after a grant. The error handler does
        // nothing, so without a fix the coordinates stay at their defaults.
        PermissionUtils.requestPermissions(mActivity, requestCode, permissions, grantResults).subscribe(() -> {
            if (requestCode == 2){
                locationHelper.startLocationUpdates();
            }
        }, (exception) -> {
        });
    }
}
