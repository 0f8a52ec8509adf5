/*
 * Runs the settings screen: a list of section headers and rows, with a footer holding social
 * buttons and the app version. onCreateView builds the adapter over an empty vector and starts a
 * background thread. That thread runs buildSettingsItems, which fills a new vector, and
 * refreshItems then hands it to the adapter on the UI thread. Row clicks go to onSettingClick,
 * which picks an action by item id and then logs a "Settings" event. The fragment is also the
 * FacebookHost and ActivityHost for FacebookHelper and TwitterAPI, whose callbacks push
 * friend-list fragments onto the TabActivity.
 */
package com.valrivex.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.GraphResponse;
import com.valrivex.EmailVerificationFragment;
import com.valrivex.AppHelper;
import com.valrivex.R;
import com.valrivex.SettingsAdapter;
import com.valrivex.StartActivity;
import com.valrivex.TabActivity;
import com.valrivex.api.CrashReporter;
import com.valrivex.api.ServerApi;
import com.valrivex.logging.Logger;
import com.valrivex.core.ActivityHost;
import com.valrivex.core.FacebookHelper;
import com.valrivex.core.FacebookHost;
import com.valrivex.core.TwitterAPI;
import com.valrivex.utils.LoginRequests;

import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends BaseHeaderFragment implements  SettingsAdapter.OnSettingClickListener, FacebookHost, ActivityHost{

    private ListView settingsList;
    private SettingsAdapter settingsAdapter;
    private FacebookHelper facebookHelper;
    /**
     * Shown in the Email row. It must be set through setEmail before the build thread runs, or
     * that row's value is null.
     */
    private String email;
    private ImageButton facebookButton;
    private ImageButton twitterButton;

    TextView versionText;

    /**
     * Rows for the adapter. buildSettingsItems replaces the field with a fresh vector rather than
     * editing the one the adapter is showing.
     */
    private Vector<SettingsAdapter.SettingItem> items = new Vector<>();

    /**
     * Opens the page in the Facebook app through its facewebmodal link when the app is installed
     * and enabled, and otherwise in whatever handles the web address. NameNotFoundException means
     * the app is absent, so the web URI is kept.
     */
    private void openFacebookPage() {
        Uri uri = Uri.parse("https://www.facebook.com/exampleapp/");
        try{
            ApplicationInfo applicationInfo = getActivity().getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            if(applicationInfo.enabled){
                uri = Uri.parse("fb://facewebmodal/f?href=" + "https://www.facebook.com/exampleapp/");
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        Intent facebookIntent = new Intent(Intent.ACTION_VIEW, uri);
        getActivity().startActivity(facebookIntent);
    }

    /**
     * Looks for an installed activity whose package starts with the Twitter app prefix and pins
     * the intent to it. Without a match, a plain view intent lets the system choose a handler such
     * as a browser.
     */
    private void openTwitterPage() {
        Uri uri = Uri.parse("https://twitter.com/examplepage");
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        final List<ResolveInfo> activities = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean resolved = false;
        for(final ResolveInfo app:activities) {
            if(app.activityInfo.packageName.startsWith("com.twitter.android")){
                intent.setClassName(app.activityInfo.packageName, app.activityInfo.name);
                resolved = true;
                break;
            }
        }

        if(resolved){
            getActivity().startActivity(intent);
        } else {
            Intent j = new Intent();
            j.setAction(Intent.ACTION_VIEW);
            j.setData(uri);
            startActivity(j);
        }

    }

    @Override
    public void onSettingClick(final SettingsAdapter.SettingItem item) {
        // Stays empty unless a branch below sets it. Only branches that fall through to the
        // tracking call reach it.
        String trackStr = "";
        // Ids below zero mark section headers, which have no action. Ids are not unique: the
        // Email, Password and Privacy rows all carry 0, so any click that reaches here with 0
        // opens Privacy.
        if(item.id < 0){
            // do nothing
        } else {

            if (item.id == 0) {
                PrivacyFragment privacyFragment = new PrivacyFragment();
                ((TabActivity) activity).pushFragment(privacyFragment, true, PrivacyFragment.class.getSimpleName());
                trackStr = "clickPrivacySharing";
            } else if (item.id == 1) {
                PushNotificationsFragment pushNotificationsFragment = new PushNotificationsFragment();
                ((TabActivity) activity).pushFragment(pushNotificationsFragment, true, PushNotificationsFragment.class.getSimpleName());
                trackStr = "clickPushNotifications";
            } else if (item.id == 2) {
                ShareAppFragment shareAppFragment = new ShareAppFragment();
                ((TabActivity) activity).pushFragment(shareAppFragment, true, ShareAppFragment.class.getSimpleName());
                trackStr = "clickShareTheApp";
            } else if (item.id == 3) {
                // The web address comes from the config's TermsOfUseLong setting, and optString
                // yields an empty string when the key is missing.
                String savedTermsProfile = AppHelper.loadConfig(activity).settings.optString("TermsOfUseLong");
                openWebPage(savedTermsProfile, "TERMS OF USE");
                trackStr = "clickTermsOfUse";
            } else if (item.id == 6){
                openContactEmail();
                trackStr = "clickContactUs";
            } else if (item.id == 7) {
                showYesNoDialog(null,"Are you sure you want to log out of ValriVex?", "Yes", "No");
                trackStr = "clickLogout";
            } else if (item.id == 8) {
                // Fetches the server object off the UI thread. Only when its "Success" flag is
                // true is the verification dialog shown, back on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject ret = ServerApi.fetchObjectForActivity(activity);
                        try {
                            // getBoolean throws JSONException when "Success" is missing or not a
                            // boolean. The exception is caught below and only printed.
                            if (Boolean.valueOf(ret.getBoolean("Success"))) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        EmailVerificationFragment emailVFragment = new EmailVerificationFragment();
                                        Bundle args = new Bundle();
                                        args.putString("from", "settingsfragment");
                                        emailVFragment.setArguments(args);
                                        emailVFragment.show(activity.getSupportFragmentManager(), "VerifyEmilFragment");
                                    }
                                });

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                // Returns early, so Verify Email clicks are not logged by the tracking call below.
                return;
            } else {
                // unknown items are not tracked
                return;
            }

            // Reached only by ids 0, 1, 2, 3, 6 and 7, each of which has set trackStr.
            String uid = LoginRequests.buildUidPayload();
            LoginRequests.trackEvent("Settings", trackStr, uid);
        }
    }

    public void setEmail(String email){
        this.email = email;
    }

    /**
     * The URL and title travel on an intent set as the host activity's intent, not as fragment
     * arguments. This intent is never started; TermsWebFragment is pushed directly.
     */
    public void openWebPage(String url, String logoResource){
        Intent in = new Intent(activity, TermsWebFragment.class);
        in.putExtra("THE_URL", url);
        in.putExtra("LOGO", logoResource);
        activity.setIntent(in);
        TermsWebFragment db = new TermsWebFragment();
        ((TabActivity) activity).pushFragment(db, true,TermsWebFragment.class.getSimpleName());
    }

    public void showYesNoDialog(final String from, final String message, final String leftBtn, final String rightBtn) {
        // Posts to the UI thread so the dialog can be requested from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showYesNoDialog(message, activity, "Yes", "No",new View.OnClickListener() {

                    // Confirming ends the session on the server (AppHelper.logout), clears it
                    // here and resets the logged-in and location-uploaded flags. It
                    // then finishes the tab activity, opens StartActivity and finishes this
                    // activity after a delay. The other button does nothing.
                    @Override
                    public void onClick(View v) {
                        AppHelper.logout(activity);
                        AppHelper.resetSession(activity);
                        AppHelper.setLoggedIn(activity, 0);
                        AppHelper.setLocationUploaded(activity,Boolean.valueOf(false));
                        AppHelper.getTabActivity().finish();
                        Intent loginIntent = new Intent(activity, StartActivity.class);

                        activity.startActivity(loginIntent);
                        AppHelper.finishAfterDelay((Activity) activity);
                    }
                },
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {}
                        });
            }
        });
    }

    @Override
    public void onProfileLoaded(JSONObject profile, GraphResponse response) {
        // FacebookHost callback after the profile loads: it opens the Facebook friends list.
        FacebookFriendsFragment facebookFriendsFragment = new FacebookFriendsFragment();
        ((TabActivity) activity).pushFragment(facebookFriendsFragment, true, FacebookFriendsFragment.class.getSimpleName());
    }

    @Override
    public void showToast(String message) {
        // ActivityHost callback. Despite its name, it only logs the message and opens the Twitter
        // friends list on the UI thread.
        Log.i("TW-onConnected",message);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TwitterFriendsFragment twitterFriendsFragment = new TwitterFriendsFragment();
                ((TabActivity) activity).pushFragment(twitterFriendsFragment, true, TwitterFriendsFragment.class.getSimpleName());
            }
        });
    }

    @Override
    public Activity getBaseActivity() {
        return activity;
    }



    public void openContactEmail(){
        // Recipient and subject come from config settings. optString gives an empty string for a
        // missing key, so the mail opens with an empty field.
        JSONObject contactUsJson = AppHelper.loadConfig(activity).settings;
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL , new String[]{contactUsJson.optString("SettingsContactUsMail")});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, contactUsJson.optString("SettingsContactUsSubject"));

        try {
            // The chooser lets the user pick a mail app. When no activity can handle the intent, a
            // toast replaces the crash.
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the thread started in onCreateView. Rows are added in display order, in three blocks
     * under the ACCOUNT, SOCIAL and GENERAL headers.
     */
    public void buildSettingsItems() {

        items = new Vector<>();

        // The boolean appears to control the row's arrow or clickable look in SettingsAdapter; -1
        // marks a header row.
        SettingsAdapter.SettingItem item = settingsAdapter.new SettingItem(-1, "• ACCOUNT •", false, SettingsAdapter.SettingKind.NORMAL);
        items.add(item);

        // load email (posittion 1)
        item = settingsAdapter.new SettingItem(0, "Email: ", false, SettingsAdapter.SettingKind.EMAIL);
        item.setValue(email);
        items.add(item);

        // The Password and Verify Email rows appear only for sign-in method "3". Verify Email also
        // needs isEmailVerified to be false.
        if (AppHelper.getSignInMethod().equals("3")) {
            item = settingsAdapter.new SettingItem(0, "Password: ", false, SettingsAdapter.SettingKind.PASSWORD);
            item.setValue("••••••••");
            items.add(item);
        }

        // Verify Email uses id 8, which onSettingClick handles in the background.
        if (AppHelper.getSignInMethod().equals("3") && !AppHelper.isEmailVerified(activity)) {
            item = settingsAdapter.new SettingItem(8, "Verify Email", false, SettingsAdapter.SettingKind.NORMAL);
            items.add(item);
        }

        item = settingsAdapter.new SettingItem(0, "Privacy", true, SettingsAdapter.SettingKind.NORMAL);
        items.add(item);

        item = settingsAdapter.new SettingItem(1, "Push notification", true, SettingsAdapter.SettingKind.NORMAL);
        items.add(item);


        item = settingsAdapter.new SettingItem(-1, "• SOCIAL •", false, SettingsAdapter.SettingKind.NORMAL);
        items.add(item);

        item = settingsAdapter.new SettingItem(2, "Share the App", true, SettingsAdapter.SettingKind.NORMAL);
        items.add(item);

        item = settingsAdapter.new SettingItem(-1, "• GENERAL •", false, SettingsAdapter.SettingKind.NORMAL);
        items.add(item);

        item = settingsAdapter.new SettingItem(3, "Terms of use", true, SettingsAdapter.SettingKind.NORMAL);
        items.add(item);

        item = settingsAdapter.new SettingItem(6, "Contact us", false, SettingsAdapter.SettingKind.NORMAL);
        items.add(item);

        item = settingsAdapter.new SettingItem(7, "Logout", false, SettingsAdapter.SettingKind.NORMAL);
        items.add(item);

        // Called from the worker thread, so the adapter update is posted to the UI thread.
        refreshItems();
    }

    public void refreshItems() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Skips empty lists, so a refresh that runs before building finishes leaves
                    // the adapter untouched.
                    if (items.isEmpty() == false) {
                        settingsAdapter.setItems(items);
                        settingsAdapter.notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                    Logger.getInstance().log("IVRList::refresh " + ex.getMessage());
                    CrashReporter.logException(ex);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results on to FacebookHelper so its login flow can finish after the Facebook
        // activity returns.
        facebookHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.settings_activity, container, false);

        try {
            // items is replaced before the adapter is built from it; the builder thread fills a
            // new one.
            items = new Vector<>();

            settingsList = (ListView) view.findViewById(R.id.listView);
            settingsAdapter = new SettingsAdapter(activity, items, this);

            // The footer is added before setAdapter, which older ListView versions require. With
            // isSelectable false the footer cannot be clicked as a row; only its buttons respond.
            ViewGroup footer = (ViewGroup)inflater.inflate(R.layout.layout_footer_settings, settingsList, false);
            facebookButton = (ImageButton)footer.findViewById(R.id.facebookBtn);
            versionText = (TextView)footer.findViewById(R.id.versionName);

            try {
                // The version is read from this package's PackageInfo, so the footer shows "App
                // Version" followed by the installed versionName.
                String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                versionText.setText("App Version " + versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            twitterButton = (ImageButton)footer.findViewById(R.id.twitterBtn);
            settingsList.addFooterView(footer, null, false);

            settingsList.setAdapter(settingsAdapter);
            settingsList.setItemsCanFocus(true);
            facebookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFacebookPage();

                }
            });
            twitterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTwitterPage();
                }
            });

            // Building happens off the UI thread, and refreshItems sends the result back. Until
            // then the list shows the empty vector.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    buildSettingsItems();
                }
            }).start();

            // Creates the Facebook and Twitter helpers with this fragment as host, so their
            // callbacks land in onProfileLoaded, showToast and onActivityResult.
            facebookHelper = new FacebookHelper(this);
            new TwitterAPI(this);

            LoginRequests.trackScreen("Settings");


        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Puts back the resize soft-input mode that onResume switched to pan.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the fragment is showing, the window pans instead of resizing when the keyboard
        // opens.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }
}
