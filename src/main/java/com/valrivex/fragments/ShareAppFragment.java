/*
 * Runs the share-the-app screen with email, Facebook and Twitter buttons. All share text comes
 * from the settings in AppHelper's config, and each tap is logged as a "ShareTheApp" event.
 * Facebook shares post straight away when logged in. Otherwise FacebookHelper logs in and then
 * calls onProfileLoaded, which posts. Twitter shares join the name and caption settings and send
 * them through TwitterAPI.shareStatus off the UI thread, both on a tap and from the showToast
 * callback. FacebookHelper needs onActivityResult forwarded to complete its login.
 */
package com.valrivex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsConstants;
import com.valrivex.AppHelper;
import com.valrivex.R;
import com.valrivex.core.ActivityHost;
import com.valrivex.core.BaseActivity;
import com.valrivex.core.FacebookHelper;
import com.valrivex.core.FacebookHost;
import com.valrivex.core.TwitterAPI;
import com.valrivex.utils.LoginRequests;

import org.json.JSONObject;

public class ShareAppFragment extends BaseHeaderFragment implements FacebookHost, ActivityHost {

    private FacebookHelper facebookHelper;
    private ImageButton emailButton;
    private ImageButton facebookButton;
    private ImageButton twitterButton;

    @Override
    public int getLogoResource() {
        // Returns a transparent colour resource where the header expects a logo.
        return R.color.transparent;
    }

    @Override
    public void onProfileLoaded(JSONObject profile, GraphResponse response) {
        // Called by FacebookHelper once login has loaded a profile, so a share started while
        // logged out goes ahead then.
        this.shareOnFacebook();
    }

    @Override
    public void showToast(String message) {
        // Despite its name, this TwitterAPI callback posts the status "name caption". Example: the
        // settings "App" and "is great" give "App is great".
        new Thread(new Runnable() {
            @Override
            public void run() {
                String name = AppHelper.loadConfig(activity).getSetting("SettingsTwitterShareName");
                String caption = AppHelper.loadConfig(activity).getSetting("SettingsTwitterShareCaption");
                String share = name + " " + caption;
                TwitterAPI.shareStatus(activity,share);
            }

        }).start();

    }

    @Override
    public String getTitle() {
        return "SHARE";
    }

    @Override
    public BaseActivity getBaseActivity() {
        return activity;
    }

    /**
     * Caption, name, link and picture path are read from config settings. Missing keys become
     * empty strings through optString.
     */
    public void shareOnFacebook(){
        JSONObject fbShareParams = AppHelper.loadConfig(activity).settings;
        facebookHelper.postToFeed(fbShareParams.optString("SettingsFBShareCaption"),
                fbShareParams.optString("SettingsFBShareName"),
                fbShareParams.optString("SettingsFBShareLink"),
                fbShareParams.optString("SettingsFBSharePicPath"));

        // Posted to the UI thread so it is safe to call from a login callback. The toast appears
        // right after postToFeed returns, without checking any result.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, "Shared on Facebook", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets FacebookHelper finish a login started by the Facebook button.
        facebookHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.settings_share_activity, container, false);
        // Both helpers are created with this fragment as host before any button can be pressed, so
        // their callbacks reach this fragment.
        new TwitterAPI(this);

        facebookHelper = new FacebookHelper(this);

        emailButton = (ImageButton)view.findViewById(R.id.emailBtn);
        facebookButton = (ImageButton)view.findViewById(R.id.facebookBtn);
        twitterButton = (ImageButton)view.findViewById(R.id.twitterBtn);

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LoginRequests.trackEvent("ShareTheApp", "clickEmail", LoginRequests.buildUidPayload());

                Bundle params = new Bundle();
                params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE,"Email");
                params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID,"success");

                JSONObject emailShareParams = AppHelper.loadConfig(activity).settings;
                // The email has no recipient, so the user picks one in the mail app. Subject and
                // body come from the SettingsEmailSubject and SettingsEmailBody settings.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT,emailShareParams.optString("SettingsEmailSubject"));
                emailIntent.putExtra(Intent.EXTRA_TEXT,emailShareParams.optString("SettingsEmailBody"));

                try {
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }

            }
        });

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginRequests.trackEvent("ShareTheApp", "clickFB", LoginRequests.buildUidPayload());

                Bundle params = new Bundle();
                params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE,"Facebook");
                params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID,"success");


                // Re-attaches this fragment to the helper on each tap, so the login callback comes
                // back here before any login starts.
                facebookHelper.attach(ShareAppFragment.this);

                if(facebookHelper.isLoggedIn()) {
                    ShareAppFragment.this.shareOnFacebook();
                } else {
                    facebookHelper.login();
                }
            }
        });

        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logging, config reads and the share all run on a new thread instead of the UI
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        LoginRequests.trackEvent("ShareTheApp", "clickTwitter", LoginRequests.buildUidPayload());

                        Bundle params = new Bundle();
                        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE,"Twitter");
                        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID,"success");

                        String name = AppHelper.loadConfig(activity).getSetting("SettingsTwitterShareName");
                        String caption = AppHelper.loadConfig(activity).getSetting("SettingsTwitterShareCaption");
                        String share = name + " " + caption;
                        TwitterAPI.shareStatus(activity,share);

                    }

                }).start();


            }
        });

        // Logs the screen view each time the view is created.
        LoginRequests.trackScreen("ShareTheApp");
        return view;
    }
}
