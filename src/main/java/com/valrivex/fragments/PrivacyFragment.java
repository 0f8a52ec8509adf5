/*
 * Shows one radio-style button for the account's privacy setting. The saved profile's Privacy_ID
 * sets the starting state, toggleRadio flips the state and redraws the button, and savePrivacy
 * writes the new Privacy_ID back into the stored profile JSON. Each tap also starts a server call
 * on a background thread and logs an analytics event.
 */
package com.valrivex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valrivex.AppHelper;
import com.valrivex.R;
import com.valrivex.api.ServerApi;
import com.valrivex.core.ApplicationBase;
import com.valrivex.storage.PrefsHelper;
import com.valrivex.utils.LoginRequests;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyFragment extends BaseHeaderFragment {

    private Button privacyButton;
    private boolean privateMode;

    /**
     * Builds the analytics payload as a JSON string with the saved customer id under uid and the
     * given value under privacy.
     */
    public static String buildPrivacyPayload(String privacy) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("uid", AppHelper.getSavedCustomerId(ApplicationBase.getInstance().getApplicationContext()));
            jsonObject.put("privacy", privacy);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    @Override
    public int getLogoResource() {
        return R.color.transparent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View mainview = inflater.inflate(R.layout.privacy_activity, container, false);

        JSONObject profile = AppHelper.getUserJson(activity);

        privacyButton = (Button) mainview.findViewById(R.id.privacyBtn);
        // The value is inverted here because toggleRadio inverts it again. The net result:
        // privateMode is true exactly when Privacy_ID is "2", and the button is then drawn
        // radio_on.
        privateMode = !profile.optString("Privacy_ID").equals("2");


        privateMode = toggleRadio(privacyButton, privateMode);

        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flip first, then save. From privateMode true the button becomes radio_off,
                // privateMode becomes false, and savePrivacy writes 1.
                privateMode = toggleRadio(privacyButton, privateMode);
                savePrivacy();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ServerApi.fetchArrayFlat();
                    }
                }).start();
                // The payload reads Privacy_ID after savePrivacy has run on this tap.
                LoginRequests.trackEvent("PrivacySharing", "clickPrivateMode", buildPrivacyPayload(AppHelper.getUserJson(activity).optString("Privacy_ID")));
            }
        });

        LoginRequests.trackScreen("PrivacySharing");

        return mainview;
    }

    /**
     * Draws the button for the opposite of value and returns that opposite, so callers pass the
     * old state and assign the result back.
     */
    protected boolean toggleRadio(Button button, boolean value) {
        button.setBackgroundResource(value ? R.drawable.radio_off : R.drawable.radio_on);
        return !value;
    }

    public String getTitle() {
        return "PRIVACY";
    }

    protected void savePrivacy() {
        try {
            JSONObject profile = AppHelper.getUserJson(activity);
            if (privateMode) {
                // Writes 2 for private and 1 otherwise, as a number; optString later reads it back
                // as "2" or "1".
                profile.put("Privacy_ID", 2);
            } else {
                profile.put("Privacy_ID", 1);
            }
            // Stores the whole profile under LOG_INFO_KEY; a failure is only printed.
            PrefsHelper.setString(PrefsHelper.LOG_INFO_KEY, profile.toString(), activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
