/*
 * Lets the signed-in user edit a profile form whose baseline is a JSON snapshot fetched from the
 * server. onCreateView builds the view once, wires its listeners and starts loadProfileData, which
 * fetches on a worker thread and fills the form through populateProfile on the UI thread. Field
 * listeners compare each value with that snapshot and set three change flags and the submit
 * button's state, while picked images arrive as EventBus events in getImage. Submit runs on a
 * worker thread and sends the username and email through ServerApi and the rest as a parallel
 * multipart request; finishEditing then closes the screen.
 */
package com.valrivex.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.valrivex.R;
import com.valrivex.AppHelper;
import com.valrivex.api.ApiMethods;
import com.valrivex.api.ApiUtils;
import com.valrivex.api.CrashReporter;
import com.valrivex.api.RequestManager;
import com.valrivex.api.ServerApi;
import com.valrivex.api.network.ApiClient;
import com.valrivex.utils.CircleImageView;
import com.valrivex.utils.EventBusProvider;
import com.valrivex.utils.ValriVexUtils;
import com.valrivex.utils.LoginRequests;
import com.valrivex.utils.PermissionUtils;
import com.valrivex.utils.imagePicker.ImagePickerDialog;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import events.ImageChosenEvent;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity field used throughout is inherited from BaseHeaderFragment. This class nulls it in
 * onStop and onDestroy. Many background callbacks check it for null before touching the wait
 * overlay or dialogs. Between attach and detach the fragment is also registered on the event bus,
 * so getImage can receive picked images.
 */
public class EditProfileFragment extends BaseHeaderFragment {

    /**
     * Built in onCreateView from the host activity and shown only when a permission request
     * resolves successfully in onRequestPermissionsResult. Nothing here sets a title or message on
     * it.
     */
    AlertDialog.Builder alertBuilder;
    /**
     * Cached so onCreateView inflates and wires listeners only on its first call. Later calls
     * return the same view with its listeners and field values intact.
     */
    View rootView;
    /**
     * Fallback backgrounds. When the profile has no background URL, populateProfile picks one of
     * these at random with equal odds.
     */
    int[] backgroundImages;
    private CircleImageView photoView;
    private ImageView bgPhotoView;
    private RadioButton maleRadio, femaleRadio, otherRadio;
    private EditText nameField, statementField, userNameField, birthdayField, emailField;
    private Button submitButton;
    /**
     * Server snapshot that every change check compares against. It stays null until
     * populateProfile runs on the UI thread. While it is null, the text watchers and focus checks
     * skip their work, and the gender radios disable submit.
     */
    private JSONObject profileData;
    /**
     * profileImagePath is the local path of a newly picked profile picture. An empty value means
     * no new picture, and submit then uses the request without a file part. finishEditing resets
     * it to empty.
     */
    private String profileJson, profileImagePath = "";
    /**
     * Set to true only by checkUserNameAvailable when the server reports the name as free. While
     * it is true, submit sends the username. The identity thread clears it after a successful
     * update.
     */
    private boolean userNameChanged;
    /**
     * Set to true by checkEmailAvailable for a free email. While it is true, submit sends the
     * email, and it is cleared after a successful update. The identity thread reads it again after
     * its request returns, so it decides whether the response's email is stored.
     */
    private boolean emailChanged;
    /**
     * Drives the multipart profile request. Each listener sets or clears it by comparing only its
     * own field with profileData, so the most recent listener to run decides its value. Image
     * picks set it to true, and a successful profile response clears it.
     */
    private boolean formChanged;
    /**
     * Holds "1", "2" or "3" from the radios, or the raw Gender_ID text written by populateProfile.
     * An empty value is replaced by "3" just before submit builds its request.
     */
    private String genderId = "";

    /**
     * Stores the three fallback background drawables. The image loader returned by the
     * RequestManager singleton is not kept.
     */
    public EditProfileFragment() {
        RequestManager.getInstance().getImageLoader();
        backgroundImages = new int[]{R.drawable.post_bg_1, R.drawable.post_bg_2, R.drawable.post_bg_3};
    }


    /**
     * Called from worker threads, the email focus listener and the submit thread, because
     * fetchObjectByPair blocks until the server answers. A response with Status and isContinue
     * both true, or with Status false, marks the email as changed and enables submit. Status true
     * with isContinue false reports a duplicate, clears the flag and disables submit. A null
     * response or unreadable JSON shows the generic error. The outer catch covers a missing Email
     * key in profileData; it only prints the exception.
     */
    private void checkEmailAvailable(final EditText editText) {
        try {
            if (activity != null) {
                // Both clauses need the text to be empty. With an empty field and a stored Email
                // of "-1", the method only hides the wait overlay and sends nothing. An empty
                // field reaches the server only when the stored Email is itself empty.
                if (editText.getText().toString().isEmpty() && !editText.getText().toString().equals(profileData.getString("Email"))) {
                    activity.hideWait();
                } else {
                    activity.showWait();
                    // Runs synchronously on the caller's thread, which must not be the UI thread.
                    // showWait is called first, so every branch below must call hideWait.
                    JSONObject fetchedData = ServerApi.fetchObjectByPair("Email", editText.getText().toString());
                    if (fetchedData != null) {
                        try {
                            // parseBoolean yields true only for "true" in any letter case. Values
                            // such as "1" or "yes" count as false. getString throws JSONException
                            // when a key is absent, and the inner catch handles that.
                            Boolean status = Boolean.parseBoolean(fetchedData.getString("Status"));
                            Boolean isContinue = Boolean.parseBoolean(fetchedData.getString("isContinue"));
                            if (status && isContinue) {
                                emailChanged = true;
                                // The caller is a worker thread, so the button's state and
                                // background are changed through runOnUiThread. Android allows
                                // view updates only on the UI thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        submitButton.setEnabled(true);
                                        submitButton.setBackground(getResources().getDrawable(R.drawable.go_btn_2018));
                                    }
                                });
                                activity.hideWait();
                            } else if (status && !isContinue) {
                                activity.ShowSimpleDialog("", "Email  already exists.");
                                emailChanged = false;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        submitButton.setEnabled(false);
                                        submitButton.setBackground(getResources().getDrawable(R.drawable.go_btn_grey));
                                    }
                                });
                                activity.hideWait();
                            } else if (!status) {
                                emailChanged = true;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        submitButton.setEnabled(true);
                                        submitButton.setBackground(getResources().getDrawable(R.drawable.go_btn_2018));
                                    }
                                });
                                activity.hideWait();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            activity.hideWait();
                            activity.ShowSimpleDialog("", ServerApi.genericError);
                        }
                    } else {
                        activity.hideWait();
                        activity.ShowSimpleDialog("", ServerApi.genericError);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Invoked from loadProfileData's worker thread and moves itself onto the UI thread, where
     * every view assignment below happens. Nothing runs when activity is null, and profileData
     * then stays null. The text watchers are already attached at this point, so each setText below
     * fires them. The watchers' checks then compare the field against the data just stored.
     */
    private void populateProfile(final JSONObject data) {

        if (activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Assigned before any setText so the watchers fired below compare against this
                    // snapshot and not a stale or null one. For example, setting nameField to
                    // Nickname makes the name watcher find no change and grey out submit.
                    profileData = data;

                    String profileUrl = ValriVexUtils.optStringOrNull(data, "ProfilePicturePath");
                    // An empty URL becomes null because Picasso rejects an empty path with an
                    // exception. A null path makes no request and shows the placeholder, here the
                    // gender icon.
                    if (profileUrl == null || profileUrl.isEmpty()) {
                        profileUrl = null;
                    }
                    // optInt returns 0 when Gender_ID is missing or not numeric. Any value other
                    // than 1 or 2, including 0, selects the third icon, the third radio and
                    // genderId "0".
                    int gendor = data.optInt("Gender_ID");
                    int res = R.drawable.other_large_icon;
                    if (gendor == 1) {
                        res = R.drawable.male_large_icon;
                    } else if (gendor == 2) {
                        res = R.drawable.female_large_icon;
                    }

                    Picasso.with(activity)
                            .load(profileUrl)
                            .placeholder(res)
                            .error(res)
                            .into(photoView);

                    String bgPhotoUrl = ValriVexUtils.optStringOrNull(data, "ProfileBgImagePath");
                    Random rand = new Random();
                    RequestCreator imageRequestBuilder;
                    // Index comes from nextInt(3), so each of the three drawables is equally
                    // likely. The random choice can change each time the profile is populated.
                    if (bgPhotoUrl != null && !bgPhotoUrl.isEmpty())
                        imageRequestBuilder = Picasso.with(activity)
                                .load(bgPhotoUrl)
                                .placeholder(R.drawable.mask_edit_picture)
                                .error(R.drawable.mask_edit_picture);
                    else imageRequestBuilder = Picasso.with(activity)
                            .load(backgroundImages[rand.nextInt(backgroundImages.length)]);

                    imageRequestBuilder.into(bgPhotoView);

                    birthdayField.setText(ValriVexUtils.formatDate(ValriVexUtils.optStringOrNull(data, "Birthday")));

                    nameField.setText(data.optString("Nickname"));
                    // A leading '@' is removed for display. replace strips every '@' in the name,
                    // not just the first, so "@sam" becomes "sam". Submit puts one '@' back in
                    // front when it sends the username.
                    if (!data.optString("UniqueName").isEmpty()) {
                        char firstChar = data.optString("UniqueName").charAt(0);
                        if (Character.valueOf(firstChar).compareTo(Character.valueOf('@')) == 0) {
                            String userName = data.optString("UniqueName").replace("@", "");
                            userNameField.setText(userName);
                        } else {
                            userNameField.setText(data.optString("UniqueName"));
                        }
                    }
                    // The username is editable only when UNRequiredUpdate is "true" in any case;
                    // otherwise it is locked and greyed. The username watcher and focus check
                    // apply the same condition, so a locked field never triggers them.
                    if (data.optString("UNRequiredUpdate").equalsIgnoreCase("true")) {
                        userNameField.setEnabled(true);
                        userNameField.setTextColor(Color.parseColor("#000000"));
                    } else {
                        userNameField.setEnabled(false);
                        userNameField.setTextColor(getResources().getColor(R.color.hmo_black_alpha_2018));
                    }
                    // A stored Email of exactly "-1" leaves the field empty and editable. Any
                    // other value is shown and locked. The email watcher and focus check act only
                    // in the "-1" case.
                    if (!data.optString("Email").equalsIgnoreCase("-1")) {
                        emailField.setText(data.optString("Email"));
                        emailField.setEnabled(false);
                        emailField.setTextColor(getResources().getColor(R.color.hmo_black_alpha_2018));
                    } else {
                        emailField.setEnabled(true);
                        emailField.setTextColor(Color.parseColor("#000000"));
                    }
                    // org.json's optString returns the text "null" for a JSON null, so both a null
                    // and an empty statement fall back to the hint.
                    if (data.optString("Statement").equals("null") || data.optString("Statement").isEmpty())
                        statementField.setHint("Please write a few words about yourself");
                    else
                        statementField.setText(ValriVexUtils.stripHashtagIds(data.optString("Statement")));

                    // Mirrors the icon choice above. genderId keeps the raw number as text, for
                    // example 3 gives "3" and a missing value gives "0", so an unchanged gender is
                    // sent back as it was.
                    if (gendor == 1) {
                        genderId = gendor + "";
                        maleRadio.setChecked(true);
                        femaleRadio.setChecked(false);
                        otherRadio.setChecked(false);
                    } else if (gendor == 2) {
                        genderId = gendor + "";
                        maleRadio.setChecked(false);
                        femaleRadio.setChecked(true);
                        otherRadio.setChecked(false);
                    } else {
                        genderId = gendor + "";
                        maleRadio.setChecked(false);
                        femaleRadio.setChecked(false);
                        otherRadio.setChecked(true);
                    }
                }
            });
    }

    /**
     * Blocking call, run only from worker threads: the username focus check and the submit thread.
     * A true result from checkStatus is treated as taken: the flag is cleared, a duplicate dialog
     * shows and submit is disabled. Otherwise the flag is set and submit is enabled. Both branches
     * hide the wait overlay that the caller showed.
     */
    private void checkUserNameAvailable(EditText editText) {
        if (activity != null)
            if (ServerApi.checkStatus("UniqueName", editText.getText().toString())) {
                userNameChanged = false;
                activity.ShowSimpleDialog("", "Username  already exists.");
                activity.hideWait();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        submitButton.setEnabled(false);
                        submitButton.setBackground(getResources().getDrawable(R.drawable.go_btn_grey));
                    }
                });
            } else {
                userNameChanged = true;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        submitButton.setEnabled(true);
                        submitButton.setBackground(getResources().getDrawable(R.drawable.go_btn_2018));
                    }
                });
                activity.hideWait();
            }
    }

    /**
     * Fetches on a new thread because fetchFirstObject blocks. A null result leaves profileData
     * null and the form empty. The watchers then stay inactive, and only an image pick can enable
     * submit.
     */
    private void loadProfileData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject data = ServerApi.fetchFirstObject();
                if (data != null) {
                    profileJson = data.toString();
                    populateProfile(data);
                }
            }
        }).start();
    }

    /**
     * The header shows a transparent color in place of a logo.
     */
    @Override
    public int getLogoResource() {
        return R.color.transparent;
    }

    @Override
    public String getTitle() {
        return "EDIT";
    }


    /**
     * Path of a newly picked background image. It stays null until a pick or finishEditing, so the
     * upload step checks for both null and empty. It is also handed to both picker dialogs when
     * they open.
     */
    String bgImagePath;
    /**
     * Shared between the date listener, which writes the picked day back, and the birthday click
     * handler, which opens the picker at it. onCreateView moves it to a default day before any
     * click can read it.
     */
    Calendar calendar = Calendar.getInstance(Locale.US);

    /**
     * EventBus delivers every ImageChosenEvent here while the fragment is registered, from
     * onAttach to onDetach. Sources 0 and 1 are handled the same way; any other source is ignored.
     * The tag chooses the target: "bg" updates bgPhotoView and bgImagePath, "profile" updates
     * photoView and profileImagePath. Either way formChanged is set and submit is enabled. The
     * handler touches views directly, so the event must be posted on the UI thread.
     */
    @Subscribe
    public void getImage(final ImageChosenEvent i) {
        switch (i.source) {
            case 0:
                if (i.tag.equalsIgnoreCase("bg")) {
                    formChanged = true;
                    submitButton.setEnabled(true);
                    submitButton.setBackground(getResources().getDrawable(R.drawable.go_btn_2018));
                    // NO_CACHE skips Picasso's memory cache on both read and write. A new file
                    // reusing an earlier uri is therefore decoded again instead of showing the old
                    // bitmap.
                    RequestCreator imageRequestCreator = Picasso.with(activity).load(i.uri)
                            .memoryPolicy(MemoryPolicy.NO_CACHE);
                    imageRequestCreator.into(bgPhotoView);
                    // Only the path part of the uri is kept. The submit step and uploadFileOnly
                    // later treat it as a file-system path.
                    bgImagePath = i.uri.getPath();
                } else if (i.tag.equalsIgnoreCase("profile")) {
                    formChanged = true;
                    submitButton.setEnabled(true);
                    submitButton.setBackground(getResources().getDrawable(R.drawable.go_btn_2018));
                    RequestCreator imageRequestCreator = Picasso.with(activity).load(i.uri)
                            .memoryPolicy(MemoryPolicy.NO_CACHE);
                    imageRequestCreator.into(photoView);
                    profileImagePath = i.uri.getPath();

                }
                break;
            case 1:
                if (i.tag.equalsIgnoreCase("bg")) {
                    formChanged = true;
                    submitButton.setEnabled(true);
                    submitButton.setBackground(getResources().getDrawable(R.drawable.go_btn_2018));
                    RequestCreator imageRequestCreator = Picasso.with(activity).load(i.uri)
                            .memoryPolicy(MemoryPolicy.NO_CACHE);
                    imageRequestCreator.into(bgPhotoView);
                    bgImagePath = i.uri.getPath();

                } else if (i.tag.equalsIgnoreCase("profile")) {
                    formChanged = true;
                    submitButton.setEnabled(true);
                    submitButton.setBackground(getResources().getDrawable(R.drawable.go_btn_2018));
                    RequestCreator imageRequestCreator = Picasso.with(activity).load(i.uri)
                            .memoryPolicy(MemoryPolicy.NO_CACHE);
                    imageRequestCreator.into(photoView);
                    profileImagePath = i.uri.getPath();

                }
                break;
        }
    }

    /**
     * Reached from three places: the identity thread through runOnUiThread, the profile response
     * callback, and the background upload's callback. It clears the profile-changed mark in
     * AppHelper, logs the submit event and resets both image paths, so a later visit starts
     * without pending uploads. It then leaves the screen with onBackPressed. Nothing happens if
     * activity is already null.
     */
    public void finishEditing() {
        if (activity != null) {
            AppHelper.markProfileChanged(false);
            activity.hideWait();
            LoginRequests.trackEvent("EditProfile", "clickSubmit", LoginRequests.buildUidPayload());
            bgImagePath = "";
            profileImagePath = "";
            activity.onBackPressed();
        }

    }

    /**
     * Does nothing with results. This fragment takes picked images only through getImage.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Paired with the unregister in onDetach, so the fragment receives ImageChosenEvent only while
     * attached. greenrobot EventBus throws if the same subscriber registers twice without
     * unregistering first.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        EventBusProvider.getEventBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The whole setup below runs once per fragment instance, because rootView is kept across
        // view recreation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.edit_profile_screen, container, false);
            LinearLayout gagLayout = (LinearLayout) rootView.findViewById(R.id.registerLayout);
            // Needs getActivity to be non-null, which holds during onCreateView.
            alertBuilder = new AlertDialog.Builder(this.getActivity());
            // Set up radio buttons and fields
            maleRadio = (RadioButton) rootView.findViewById(R.id.radio_male);
            femaleRadio = (RadioButton) rootView.findViewById(R.id.radio_female);
            otherRadio = (RadioButton) rootView.findViewById(R.id.radio_other);
            nameField = (EditText) rootView.findViewById(R.id.name);
            photoView = (CircleImageView) rootView.findViewById(R.id.photo);
            bgPhotoView = (ImageView) rootView.findViewById(R.id.bgphoto);
            statementField = (EditText) rootView.findViewById(R.id.statement);
            userNameField = (EditText) rootView.findViewById(R.id.userName);
            birthdayField = (EditText) rootView.findViewById(R.id.birthday);
            emailField = (EditText) rootView.findViewById(R.id.email);

            // Opens the picker tagged "bg", the tag getImage matches to route the result to the
            // background. It passes false where the profile picker passes true. The camera
            // permission request follows; its success path shows alertBuilder.
            Button editBg = (Button) rootView.findViewById(R.id.txtEditBackground);
            editBg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImagePickerDialog.newInstance(bgImagePath, "", false, "bg", "")
                            .show(((AppCompatActivity) getActivity()).getFragmentManager(), "Custom Bottom Sheet");
                    LoginRequests.trackEvent("EditProfile", "clickUpdateBackgroundImage", LoginRequests.buildUidPayload());
                    PermissionUtils.checkOrRequestPermissions(EditProfileFragment.this, PermissionUtils.CAMERA_PERMISSIONS);
                }
            });
            // Enables submit only when the stored Gender_ID differs from 1; choosing the stored
            // gender disables it again. The focus clearing below fires the email and username
            // focus listeners, which start their availability checks on worker threads. genderId
            // is set whether or not the gender changed.
            maleRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (profileData != null && profileData.optInt("Gender_ID") != 1) {
                        formChanged = true;
                        submitButton.setEnabled(true);
                        submitButton.setBackground(getResources().getDrawable(R.drawable.go_btn_2018));
                    } else {
                        formChanged = false;
                        submitButton.setEnabled(false);
                        submitButton.setBackground(getResources().getDrawable(R.drawable.go_btn_grey));
                    }
                    if (statementField.hasFocus()) {
                        statementField.clearFocus();
                    }
                    if (nameField.hasFocus()) {
                        nameField.clearFocus();
                    }
                    if (userNameField.hasFocus()) {
                        userNameField.clearFocus();
                    }
                    if (emailField.hasFocus()) {
                        emailField.clearFocus();
                    }
                    genderId = "1";
                }
            });
            // Same as the male radio, with 2 as the compared Gender_ID and the stored genderId.
            femaleRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (profileData != null && profileData.optInt("Gender_ID") != 2) {
                        formChanged = true;
                        submitButton.setEnabled(true);
                        submitButton.setBackground(getResources().getDrawable(R.drawable.go_btn_2018));
                    } else {
                        formChanged = false;
                        submitButton.setEnabled(false);
                        submitButton.setBackground(getResources().getDrawable(R.drawable.go_btn_grey));
                    }
                    if (statementField.hasFocus())
                        statementField.clearFocus();
                    if (nameField.hasFocus())
                        nameField.clearFocus();
                    if (userNameField.hasFocus())
                        userNameField.clearFocus();
                    if (emailField.hasFocus())
                        emailField.clearFocus();
                    genderId = "2";
                }
            });
            // Same as the male radio, with 3 as the compared Gender_ID and the stored genderId. A
            // stored 0 therefore counts as a change here too.
            otherRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (profileData != null && profileData.optInt("Gender_ID") != 3) {
                        formChanged = true;
                        submitButton.setEnabled(true);
                        submitButton.setBackground(getResources().getDrawable(R.drawable.go_btn_2018));
                    } else {
                        formChanged = false;
                        submitButton.setEnabled(false);
                        submitButton.setBackground(getResources().getDrawable(R.drawable.go_btn_grey));
                    }
                    if (statementField.hasFocus())
                        statementField.clearFocus();
                    if (nameField.hasFocus())
                        nameField.clearFocus();
                    if (userNameField.hasFocus())
                        userNameField.clearFocus();
                    if (emailField.hasFocus())
                        emailField.clearFocus();
                    genderId = "3";
                }
            });
            // Formats the picked day as year-month-day with two-digit month and day. DatePicker
            // months start at 0, so monthOfYear 0 and dayOfMonth 5 become "-01-05" after the year.
            final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    // The picked day is written back into the shared calendar, so reopening the
                    // picker starts on it.
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, monthOfYear);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    int monthOfYear2 = monthOfYear + 1;
                    String monthStr = monthOfYear2 + "";
                    String dayStr = dayOfMonth + "";
                    if (monthOfYear2 < 10)
                        monthStr = "0" + monthOfYear2;
                    if (dayOfMonth < 10)
                        dayStr = "0" + dayOfMonth;
                    String d = year + "-" + monthStr + "-" + dayStr;
                    // setText fires the birthday watcher, which decides whether this counts as a
                    // change.
                    birthdayField.setText(d);
                }

            };
            // Clears focus first, which fires the email and username focus checks. It then opens
            // the picker at the shared calendar's day.
            birthdayField.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (statementField.hasFocus())
                        statementField.clearFocus();
                    if (nameField.hasFocus())
                        nameField.clearFocus();
                    if (userNameField.hasFocus())
                        userNameField.clearFocus();
                    if (emailField.hasFocus())
                        emailField.clearFocus();


                    final long currentTimeMillis = System.currentTimeMillis();
                    DatePickerDialog dp = new DatePickerDialog(getActivity(), R.style.DialogTransparentWinBg, date, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    // This local calendar shadows the field and starts at the current moment.
                    // After -9 years the maximum is nine years ago; after a further -111 years the
                    // minimum is 120 years ago.
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.YEAR, -9);
                    dp.getDatePicker().setMaxDate(calendar.getTimeInMillis());
                    calendar.add(Calendar.YEAR, -111);
                    dp.getDatePicker().setMinDate(calendar.getTimeInMillis());
                    dp.show();
                }
            });
            // Only afterTextChanged acts. Empty text is ignored and leaves formChanged unchanged,
            // as does a null profileData.
            birthdayField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {


                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {


                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (activity != null && profileData != null)
                        if (!s.toString().isEmpty()) {
                            // An unchanged birthday is recognised only when formatDate yields the
                            // same text that the field holds. populateProfile fills the field
                            // through the same formatDate call, so the freshly loaded value counts
                            // as unchanged.
                            if (!s.toString().equals(ValriVexUtils.formatDate(ValriVexUtils.optStringOrNull(profileData, "Birthday")))) {
                                formChanged = true;
                                submitButton.setEnabled(true);
                                submitButton.setBackground(getResources().getDrawable(R.drawable.go_btn_2018));
                            } else {
                                formChanged = false;
                                submitButton.setEnabled(false);
                                submitButton.setBackground(getResources().getDrawable(R.drawable.go_btn_grey));
                            }
                        }
                }
            });

            // Default picker date: June 15, eighteen years back
            calendar.set(Calendar.MONTH, 5);
            calendar.set(Calendar.DAY_OF_MONTH, 15);
            // Runs after the date listeners are built, but they read calendar only when invoked.
            // They therefore always see this default until a day is picked.
            calendar.add(Calendar.YEAR, -18);

            // Opens the picker tagged "profile", so getImage routes the result to photoView and
            // profileImagePath. It passes true where the background picker passes false.
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImagePickerDialog.newInstance(bgImagePath, "", true, "profile", "")
                            .show(((AppCompatActivity) getActivity()).getFragmentManager(), "Custom Bottom Sheet");
                    LoginRequests.trackEvent("EditProfile", "clickUpdateProfileImage", LoginRequests.buildUidPayload());

                    PermissionUtils.checkOrRequestPermissions(EditProfileFragment.this, PermissionUtils.CAMERA_PERMISSIONS);
                }
            });
            // Case-sensitive comparison with Nickname, so "sam" versus "Sam" counts as a change.
            nameField.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (activity != null && profileData != null)
                        if (!s.toString().equals(profileData.optString("Nickname"))) {
                            formChanged = true;
                            submitButton.setEnabled(true);
                            submitButton.setBackground(getResources().getDrawable(R.drawable.go_btn_2018));
                        } else {
                            formChanged = false;
                            submitButton.setEnabled(false);
                            submitButton.setBackground(getResources().getDrawable(R.drawable.go_btn_grey));
                        }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // Case-insensitive comparison with the raw Statement, so editing only letter case, for
            // example "Hi" to "hi", disables submit.
            statementField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (activity != null && profileData != null)
                        if (!s.toString().equalsIgnoreCase(profileData.optString("Statement"))) {
                            formChanged = true;
                            submitButton.setEnabled(true);
                            submitButton.setBackground(getResources().getDrawable(R.drawable.go_btn_2018));
                        } else {
                            formChanged = false;
                            submitButton.setEnabled(false);
                            submitButton.setBackground(getResources().getDrawable(R.drawable.go_btn_grey));
                        }

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // On losing focus, a new thread validates the email, because checkEmailAvailable
            // blocks. It acts only when the field is not empty and the stored Email is "-1". A bad
            // format shows "Invalid Email"; otherwise the server availability check runs. A
            // missing Email key throws JSONException, which is only printed.
            emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        if (activity != null)
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (!emailField.getText().toString().isEmpty() && profileData != null && profileData.getString("Email").equals("-1")) {
                                            activity.showWait();
                                            if (!ValriVexUtils.isValidEmail(emailField.getText().toString())) {
                                                activity.hideWait();
                                                activity.ShowSimpleDialog("", "Invalid Email");
                                            } else {
                                                checkEmailAvailable(emailField);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }).start();

                    }

                }
            });
            // Acts only while the field is not empty and the stored Email is "-1". Clearing the
            // field therefore leaves formChanged and the button unchanged. The comparison ignores
            // letter case.
            emailField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (activity != null && profileData != null)
                    try {
                        if (!emailField.getText().toString().isEmpty() && profileData.getString("Email").equals("-1")) {
                            if (!s.toString().equalsIgnoreCase(profileData.optString("Email"))) {
                                formChanged = true;
                                submitButton.setEnabled(true);
                                submitButton.setBackground(getResources().getDrawable(R.drawable.go_btn_2018));
                            } else {
                                formChanged = false;
                                submitButton.setEnabled(false);
                                submitButton.setBackground(getResources().getDrawable(R.drawable.go_btn_grey));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // Acts only when UNRequiredUpdate is "true", matching the field's enabled state. It
            // compares the text, ignoring case, with the raw UniqueName.
            userNameField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (activity != null && profileData != null)
                    if (profileData.optString("UNRequiredUpdate").equalsIgnoreCase("true")) {
                        if (!s.toString().equalsIgnoreCase(profileData.optString("UniqueName"))) {
                            formChanged = true;
                            submitButton.setEnabled(true);
                            submitButton.setBackground(getResources().getDrawable(R.drawable.go_btn_2018));
                        } else {
                            formChanged = false;
                            submitButton.setEnabled(false);
                            submitButton.setBackground(getResources().getDrawable(R.drawable.go_btn_grey));
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // On losing focus, a new thread runs only when the field is not empty, editing is
            // allowed and the text differs from UniqueName. Format validation ignores '@' and
            // surrounding spaces. A valid name then goes to the blocking availability check.
            userNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        if (activity != null)
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (!userNameField.getText().toString().isEmpty() && profileData != null && profileData.getString("UNRequiredUpdate").equalsIgnoreCase("true") && !userNameField.getText().toString().equals(profileData.getString("UniqueName"))) {
                                            activity.showWait();
                                            if (!ValriVexUtils.isValidUsername(userNameField.getText().toString().replace("@", "").trim())) {
                                                activity.hideWait();
                                                activity.ShowSimpleDialog("", "Invalid Username");
                                            } else {
                                                checkUserNameAvailable(userNameField);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }).start();

                    }

                }
            });

            // Starts disabled and grey, and only the listeners and image picks enable it. It must
            // be assigned before loadProfileData below, because populateProfile's setText calls
            // fire watchers that use it.
            submitButton = (Button) rootView.findViewById(R.id.start);
            submitButton.setEnabled(false);
            submitButton.setBackground(getResources().getDrawable(R.drawable.go_btn_grey));

            submitButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The whole submit runs on a new thread because the availability checks block.
                    // Checks run in order: username present, name of at least 4 characters,
                    // default gender, then an inline email or username check when that field still
                    // has focus. The first failure shows a dialog and stops.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                activity.showWait();
                                if (userNameField.getText().toString().isEmpty()) {
                                    activity.hideWait();
                                    activity.ShowSimpleDialog("Invalid Username", "UserName  is a mandatory field.");
                                } else if (nameField.getText().toString().length() < 4) {
                                    activity.hideWait();
                                    activity.ShowSimpleDialog("Invalid Name", "Name must be at least 4 characters.");
                                    // Focus is requested through post because this code runs off
                                    // the UI thread.
                                    nameField.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            nameField.requestFocus();
                                        }
                                    });
                                } else
                                {
                                    if (genderId.isEmpty())
                                        genderId = "3";

                                    // A field that still has focus has not fired its focus-loss
                                    // check. The check therefore runs here, synchronously, so
                                    // emailChanged and userNameChanged are set before they are
                                    // read below.
                                    if (emailField.hasFocus()) {
                                    if (emailField.getText().toString().isEmpty() && !emailField.getText().toString().equals(profileData.getString("Email"))) {
                                        activity.ShowSimpleDialog("Invalid Email", "Email can't be empty");
                                    } else {
                                        if (!ValriVexUtils.isValidEmail(emailField.getText().toString())) {
                                            activity.hideWait();
                                            activity.ShowSimpleDialog("", "Invalid Email");
                                            return;
                                        }
                                        checkEmailAvailable(emailField);
                                    }
                                }
                                if (userNameField.hasFocus()) {
                                    String str = userNameField.getText().toString();
                                    ValriVexUtils.isValidUsername(userNameField.getText().toString());
                                    if (!ValriVexUtils.isValidUsername(userNameField.getText().toString())) {
                                        activity.hideWait();
                                        activity.ShowSimpleDialog("", "Invalid Username");
                                        return;
                                    }

                                    // The availability check is skipped when the text equals the
                                    // stored UniqueName exactly, so userNameChanged keeps its
                                    // earlier value.
                                    if (!userNameField.getText().toString().equals(profileData.getString("UniqueName")))
                                        checkUserNameAvailable(userNameField);
                                }
                                // Holds only the identity fields, for ServerApi.postObject. The
                                // username is sent with one '@' in front, for example "sam" as
                                // "@sam".
                                final HashMap<String, String> userData = new HashMap<String, String>();

                                if (emailChanged) {
                                    userData.put("email", emailField.getText().toString());
                                }
                                if (userNameChanged) {
                                    userData.put("UserName", "@" + userNameField.getText().toString());
                                }

                                // Nothing changed, so no request is sent and the overlay is just
                                // hidden.
                                if (!emailChanged && !userNameChanged && !formChanged) {
                                    activity.hideWait();
                                } else {
                                    // The identity update runs on its own thread, in parallel with
                                    // the profile request below. It calls finishEditing only when
                                    // no profile change is pending; otherwise the profile request
                                    // closes the screen. Whether one is pending is taken now: the
                                    // profile request clears formChanged when it is done.
                                    final boolean profilePending = formChanged;
                                    if (emailChanged || userNameChanged) {
                                        new Thread(new Runnable() {

                                            @Override
                                            public void run() {
                                                // Blocks this thread until the server answers. When
                                                // the response is null, nothing below runs.
                                                JSONObject responseData = ServerApi.postObject(userData);
                                                if (responseData != null) {
                                                    try {

                                                        if (activity != null)
                                                            activity.runOnUiThread(new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                    // the profile request may have closed the screen meanwhile
                                                                    if (activity != null) activity.hideWait();
                                                                }
                                                            });
                                                        // Success is the "status" value "true" in any case.
                                                        // The email stored in AppHelper comes from the
                                                        // response's data object, not from the field.
                                                        // getJSONObject or getString throws when a key is
                                                        // missing, and the catch only prints.
                                                        if (responseData.getString("status").equalsIgnoreCase("true")) {
                                                            if (emailChanged) {
                                                                emailChanged = false;
                                                                JSONObject array = responseData.getJSONObject("data");
                                                                AppHelper.setEmail(getActivity(), array.getString("Email"));
                                                            }
                                                            if (userNameChanged) {
                                                                userNameChanged = false;
                                                            }
                                                            if (!profilePending && activity != null)
                                                                activity.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        finishEditing();
                                                                    }
                                                                });
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }).start();
                                        }
                                        if (formChanged) {
                                            new Thread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    // Each text part is a form-encoded body. The map
                                                    // keys below become the multipart part names, so the
                                                    // server reads func, secret, uid and the other names
                                                    // exactly as written.
                                                    RequestBody methodPart = RequestBody.create(MultipartBody.FORM, ApiMethods.UpdateProfile);
                                                    RequestBody sessionSecret = RequestBody.create(MultipartBody.FORM, AppHelper.getSecret(getActivity()));
                                                    RequestBody uidPart = RequestBody.create(MultipartBody.FORM, AppHelper.getSavedCustomerId(getActivity()));
                                                    RequestBody deviceType = RequestBody.create(MultipartBody.FORM, AppHelper.getDeviceModelFull(getActivity()));
                                                    RequestBody osVersion = RequestBody.create(MultipartBody.FORM, AppHelper.getOsRelease(getActivity()));
                                                    RequestBody osType = RequestBody.create(MultipartBody.FORM, AppHelper.getAppVersion());
                                                    RequestBody os_ID = RequestBody.create(MultipartBody.FORM, AppHelper.getOsId());
                                                    // This part carries only the text
                                                    // userProfilePicture. The image bytes travel in the
                                                    // separate "file" part built below.
                                                    RequestBody imagePart = null;
                                                    if (!profileImagePath.isEmpty()) {
                                                        imagePart = RequestBody.create(
                                                                MultipartBody.FORM,
                                                                "userProfilePicture");
                                                    }

                                                    RequestBody birthday = null;

                                                    // The birthday part is sent only for a non-empty
                                                    // field. The same test guards the map entry, so a
                                                    // null body is never put in the map.
                                                    if (!birthdayField.getText().toString().isEmpty()) {
                                                        birthday = RequestBody.create(
                                                                MultipartBody.FORM,
                                                                birthdayField.getText().toString());
                                                    }
                                                    RequestBody nickName = RequestBody.create(
                                                            MultipartBody.FORM,
                                                            nameField.getText().toString());
                                                    RequestBody gender = RequestBody.create(
                                                            MultipartBody.FORM,
                                                            genderId);
                                                    RequestBody statement = RequestBody.create(
                                                            MultipartBody.FORM,
                                                            statementField.getText().toString());

                                                    HashMap<String, RequestBody> map = new HashMap<>();
                                                    map.put("func", methodPart);
                                                    map.put("secret", sessionSecret);
                                                    map.put("uid", uidPart);
                                                    map.put("deviceType", deviceType);
                                                    map.put("osVersion", osVersion);
                                                    map.put("valriVexAppVersion", osType);
                                                    map.put("os_ID", os_ID);
                                                    map.put("nickName", nickName);
                                                    map.put("gender_ID", gender);
                                                    map.put("statement", statement);
                                                    if (!profileImagePath.isEmpty())
                                                        map.put("userProfilePicture", imagePart);
                                                    if (!birthdayField.getText().toString().isEmpty())
                                                        map.put("birthday", birthday);

                                                    // The choice between the two calls depends only on
                                                    // whether a profile picture was picked. A background
                                                    // image is uploaded separately after this request
                                                    // succeeds.
                                                    ApiClient apiService = ApiClient.Companion.create();
                                                    Call<ResponseBody> call;

                                                    if (!profileImagePath.isEmpty()) {

                                                        final File file = new File(profileImagePath);
                                                        RequestBody requestFile =
                                                                RequestBody.create(
                                                                        MediaType.parse(ValriVexUtils.getFileExtension(file)),
                                                                        file);
                                                        // The file part is named "file" and carries the
                                                        // file's own name. Its media type comes from
                                                        // getFileExtension.
                                                        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
                                                        call = apiService.postMultipartWithFile(map, body);
                                                    } else {
                                                        call = apiService.postMultipart(map);
                                                    }
                                                    // enqueue returns at once, and the worker thread
                                                    // ends. The rest happens in the callback when the
                                                    // call completes.
                                                    call.enqueue(new Callback<ResponseBody>() {
                                                        @Override
                                                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                                                            if (activity != null)
                                                                activity.hideWait();
                                                        }

                                                        @Override
                                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> httpResponse) {

                                                            // Only HTTP 200 reads the body. Any other code shows
                                                            // the generic error.
                                                            if (httpResponse.code() == 200) {
                                                                try {
                                                                    final String error;
                                                                    final String response = new String(httpResponse.body().bytes());
                                                                    final JSONObject jsonResponse = new JSONObject(response);
                                                                    // A non-null message from getErrorMessage means the
                                                                    // server refused the update. The dialog shows it,
                                                                    // and returning here keeps formChanged set so the
                                                                    // form stays submittable.
                                                                    if ((error = ApiUtils.getErrorMessage(getActivity(), jsonResponse)) != null) {
                                                                        if (activity != null)
                                                                            activity.runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    activity.hideWait();
                                                                                    activity.ShowSimpleDialog("", error);
                                                                                }
                                                                            });
                                                                        return;
                                                                    }

                                                                    if (activity != null)
                                                                        activity.runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                submitButton.setEnabled(false);
                                                                                submitButton.setBackground(getResources().getDrawable(R.drawable.go_btn_grey));
                                                                            }
                                                                        });
                                                                    // Cleared before the background upload starts, so
                                                                    // the pending profile change counts as done even
                                                                    // while that upload runs.
                                                                    formChanged = false;
                                                                    // With a new background image, finishEditing waits
                                                                    // for uploadFileOnly's callback whatever result
                                                                    // string it passes. Without one, it runs at once.
                                                                    if (bgImagePath != null && !bgImagePath.isEmpty()) {
                                                                        ServerApi.uploadFileOnly(bgImagePath, new ServerApi.ResultCallback() {
                                                                            @Override
                                                                            public void onResult(String result) {
                                                                                finishEditing();
                                                                            }
                                                                        });
                                                                    } else
                                                                        finishEditing();

                                                                } catch (final Exception e1) {
                                                                    final String genericError = ServerApi.genericError;
                                                                    if (activity != null) {
                                                                        activity.runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                activity.handleErrorDialog(genericError);
                                                                            }
                                                                        });
                                                                        CrashReporter.logException(e1);
                                                                        e1.printStackTrace();
                                                                    }
                                                                }
                                                            } else if (activity != null) {
                                                                activity.hideWait();
                                                                activity.ShowSimpleDialog("", ServerApi.genericError);
                                                            }


                                                        }
                                                    });
                                                }
                                            }).start();
                                        } else
                                            activity.hideWait();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                activity.hideWait();

                            }
                        }
                    }.start();
                }
            });

            loadProfileData();
            LoginRequests.trackScreen("EditProfile");
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, every callback that checks activity skips its UI work.
        activity = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the register in onAttach, so events stop once the fragment is detached.
        EventBusProvider.getEventBus().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * PermissionUtils handles the grant results. On completion alertBuilder is shown; errors are
     * ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtils.requestPermissions(activity, requestCode, permissions, grantResults)
                .subscribe(() -> alertBuilder.show(), e1 -> {
                });
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onStop() {
        super.onStop();
        // Nulled on stop, so background callbacks that finish while the screen is stopped skip
        // their UI work.
        activity = null;
    }
}
