/*
 * Completes a social sign-up by showing a form for username, email, gender and birthday,
 * pre-filled from the launching intent's extras, and then posting a multipart registration
 * request. onCreate reads the extras and wires the listeners. Leaving the username field starts a
 * background server check, and its result is kept in usernameTaken. The start button runs
 * isFormValid on a new thread. If the form passes, the button builds the form payload, with the
 * chosen picture when picPath is set, and sends it through ApiClient. A successful response is
 * stored through AppHelper before the activity finishes. The terms link opens TermsWebFragment as
 * an overlay, and closing it is detected through the fragment back stack, which re-runs init.
 */
package com.valrivex;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valrivex.api.ApiMethods;
import com.valrivex.api.ApiUtils;
import com.valrivex.api.CrashReporter;
import com.valrivex.api.ServerApi;
import com.valrivex.api.network.ApiClient;
import com.valrivex.core.BaseActivity;
import com.valrivex.fragments.TermsWebFragment;
import com.valrivex.utils.EventBusProvider;
import com.valrivex.utils.ValriVexUtils;
import com.valrivex.utils.LoginRequests;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import events.ImageChosenEvent;

import org.greenrobot.eventbus.Subscribe;

import retrofit2.Callback;
import retrofit2.Response;

/**
 * Register Complete Activity.
 * Activity related register.
 *
 */
public class RegisterCompleteActivity extends BaseActivity {

    /**
     * Root layout of the form; onCreate inflates the bar layout into it at child index 0, ahead of
     * the form's own children.
     */
    private RelativeLayout registerLayout;
    private EditText usernameEdit, emailEdit;
    private Button startButton, logoButton;
    private ImageButton leftButton;
    private TextView termsView;
    private EditText birthdayEdit;
    /**
     * Clicking one of these sets genderValue to "1", "2" or "3" for male, female and other; the
     * radios themselves are not read when the form is checked.
     */
    private RadioButton maleRadio, femaleRadio, otherRadio;

    /**
     * Seeds the date picker. onCreate moves it to 15 June, eighteen years back, and each picked
     * date is written back into it, so reopening the picker starts from the last choice.
     */
    Calendar calendar = Calendar.getInstance(Locale.US);

    /**
     * Built once when the class loads, from the external storage directory; onCreate checks only
     * that this file exists, while the uploaded picture comes from picPath.
     */
    public static String tempPhotoPath = Environment.getExternalStorageDirectory()
            + "/Valrivex/hmo.jpg";

    /**
     * picPath, username and genderValue start as "" so that their isEmpty checks work when no
     * extra or selection supplies them; an empty genderValue makes isFormValid reject the form.
     */
    private String fullName, email, picPath = "", gender, birthdayText, registerType, username = "", genderValue = "";
    /**
     * Flipped on every back-stack change, so it is true while the terms overlay opened by
     * showWebPage is on the stack and false again after it is popped.
     */
    boolean fragmentToggled = false;


    /**
     * instantiates for fragment manager
     */
    FragmentManager fragmentManager;

    /**
     * result of the last username check; true when the username may be used
     */
    private volatile boolean usernameTaken;

    @Override
    public int getLayoutXML() {
        // Layout resource that BaseActivity inflates for this screen.
        return R.layout.new_complete_social_signup;
    }

    /**
     * Initializes the view
     */
    public void init() {
        // Called from onResume and again when the terms overlay is popped, so the left button is
        // made visible and bound to finish() after each return to the form.
        leftButton = (ImageButton) this.mActivity.findViewById(R.id.leftBtn);
        leftButton.setVisibility(View.VISIBLE);
        this.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the sign-up screen without registering.
                finish();
            }
        });

    }

    /**
     * This method set the email error
     *
     * @param emailEdit object of emails
     * @return this indicate if email is valid or not
     */
    private boolean isEmailValid(final EditText emailEdit) {

        // Returns true when ValriVexUtils.isValidEmail accepts the trimmed text; otherwise shows
        // an "Invalid Email" dialog, moves focus to the field and returns false.
        boolean ret = false;

        if (!ValriVexUtils.isValidEmail(emailEdit.getText().toString().trim())) {
            ShowSimpleDialog("", "Invalid Email");

            // isFormValid runs on a worker thread, so the focus request is posted to the view's
            // queue and runs on the UI thread.
            emailEdit.post(new Runnable() {
                @Override
                public void run() {
                    emailEdit.requestFocus();
                }
            });

            ret = false;
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * This method validate the username
     *
     * @param usernameEdit object of username editText
     */

    private void validateUsername(final EditText usernameEdit) {
        // Stores the outcome in usernameTaken: false with a dialog when the trimmed text fails
        // ValriVexUtils.isValidUsername, true when the server reports the name as free, and false
        // with a dialog when it reports the name in use. Runs on worker threads from the focus
        // listener and the start button.
        try {
            // Empty text does nothing, so usernameTaken keeps the result of the previous check.
            if (!usernameEdit.getText().toString().isEmpty()) {
                String msg = "";
                String alertMsg = "";

                if (!ValriVexUtils.isValidUsername(usernameEdit.getText().toString()
                        .trim())) {
                    this.hideWait();
                    usernameTaken = false;
                    msg = "Invalid Username";
                    alertMsg = "Required:6-20 characters,alphabets,numbers,_,-";
                    ShowSimpleDialog(msg, alertMsg);
                } else {
                    this.showWait();
                    // The name is checked with a leading "@", the same form sent as UniqueName at
                    // registration; a false answer from checkStatus is read as "not in use", so
                    // usernameTaken becomes true.
                    if (!ServerApi.checkStatus("UniqueName", "@" + usernameEdit.getText().toString().trim())) {
                        this.hideWait();
                        usernameTaken = true;
                    } else {
                        this.hideWait();
                        usernameTaken = false;
                        msg = "";
                        alertMsg = "Username is already register with us";
                        ShowSimpleDialog(msg, alertMsg);
                    }

                }
            }
        } catch (Exception e) {
            // Any exception from the check is printed and swallowed, leaving usernameTaken
            // unchanged.
            e.printStackTrace();
        }
    }

    /**
     * This method is used to show terms and policy page
     *
     * @param url  indicates the value of url
     * @param logo indicates the logo
     */
    public void showWebPage(String url, String logo) {
        // Replaces the activity's intent with one that carries only THE_URL and LOGO; later
        // getIntent() calls see this intent, while the sign-up extras were already copied into
        // fields by onCreate.
        Intent intent = new Intent();
        intent.putExtra("THE_URL", url);
        intent.putExtra("LOGO", logo);
        this.mActivity.setIntent(intent);

        TermsWebFragment fragment = new TermsWebFragment();

        // Added to the back stack so Back pops the overlay; both the add and the pop fire the
        // back-stack listener set up in onCreate.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.overlay_fragment_container, fragment);
        ft.addToBackStack(null);
        ft.commit();


    }

    /**
     * This method is check the username is available
     *
     * @param usernameEdit username field to check
     * @return true when the username may be used
     */
    private boolean isUsernameAvailable(final EditText usernameEdit) {
        // Returns false with a "mandatory field" dialog for empty text. Otherwise it may run
        // validateUsername synchronously on the calling thread, then accepts only when
        // usernameTaken is true.
        boolean ret = false;
        String msg = "";
        String alertMsg = "";


        if (usernameEdit.getText().toString().isEmpty()) {
            this.hideWait();
            msg = "Invalid Username";
            alertMsg = "Username is a mandatory field";
            ShowSimpleDialog(msg, alertMsg);
            ret = false;
        } else {


            // The server check is re-run while the field still has focus or while no check has
            // found the name free. Losing focus already started validateUsername on a background
            // thread. Otherwise usernameTaken holds the last check's result.
            if (this.usernameEdit.hasFocus() || !usernameTaken) {

                validateUsername(this.usernameEdit);

            }
            // When the name is not accepted, a second "already register" dialog is shown here,
            // including when validateUsername has just shown its own dialog.
            if (usernameTaken) {
                ret = true;
            } else {
                msg = "";
                alertMsg = "Username is already register with us";
                ShowSimpleDialog(msg, alertMsg);
                ret = false;
            }


        }

        return ret;
    }

    /**
     * This method prompt if the form is filled properly
     *
     * @return true when all fields are valid
     */
    public boolean isFormValid() {
        // Checks the fields in a fixed order: username present, username pattern, email present,
        // gender chosen, birthday present, then server availability and email format. It stops at
        // the first failure, shows one dialog for it and returns false. Called from the start
        // button's worker thread.
        String msg = "";
        String alertMsg = "";

        //username is willing to select or not

        System.out.println("");
        // Unlike validateUsername, the pattern check below is given the untrimmed text, so
        // surrounding spaces can fail it.
        if (usernameEdit.getText().toString().isEmpty()) {
            msg = "Invalid Username";
            alertMsg = "UserName  is a mandatory field.";
            ShowSimpleDialog(msg, alertMsg);

            return false;
        }


        //valid username pattern

        if (!ValriVexUtils.isValidUsername(usernameEdit.getText()
                .toString())) {
            msg = "Invalid Username";
            alertMsg = "Required:6-20 characters,alphabets,numbers,_,-";

            ShowSimpleDialog(msg, alertMsg);

            return false;
        }


        //check if the email filed is empty
        if (emailEdit.getText().toString().isEmpty()) {

            msg = "Invalid Email";
            alertMsg = "Email is a mandatory field.";

            ShowSimpleDialog(msg, alertMsg);

            return false;

        }

        // genderValue is set by a radio click or by the gender extra; the radios are not consulted
        // here.
        if (genderValue.isEmpty()) {

            msg = "Invalid Gender";
            alertMsg = "Gender is a mandatory field.";

            ShowSimpleDialog(msg, alertMsg);

            return false;

        }

        if (birthdayEdit.getText().toString().isEmpty()) {

            msg = "Invalid DOB";
            alertMsg = "DOB is a mandatory field.";

            ShowSimpleDialog(msg, alertMsg);

            return false;

        }


        // Evaluated left to right, so the server availability check runs before the email format
        // check, and the email format is not checked when the name is refused.
        return (isUsernameAvailable(usernameEdit) && isEmailValid(emailEdit));


    }

    /**
     * Reads the sign-up data from the intent and sets up the form
     */
    @Override
    protected void onCreate(Bundle bundle) {
        // The launching intent must carry registerType, email, gender and birthday, because each
        // is dereferenced below without a null check; name, pic and username are optional.
        super.onCreate(bundle);
        registerLayout = (RelativeLayout) this.mActivity.findViewById(R.id.registerLayout);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout bar = (FrameLayout) inflater.inflate(R.layout.bar, registerLayout, false);
        // Index 0 puts the bar first in the layout's child order.
        registerLayout.addView(bar, 0);

        // Each extra is copied only when present, so fields with a default ("" for pic and
        // username) keep it when an extra is missing.
        Intent getIntent = getIntent();

        if (getIntent.hasExtra("name"))
            fullName = getIntent.getStringExtra("name");

        if (getIntent.hasExtra("email"))
            email = getIntent.getStringExtra("email");

        if (getIntent.hasExtra("pic"))
            picPath = getIntent.getStringExtra("pic");

        if (getIntent.hasExtra("birthday"))
            birthdayText = getIntent.getStringExtra("birthday");

        if (getIntent.hasExtra("registerType"))
            registerType = getIntent.getStringExtra("registerType");

        if (getIntent.hasExtra("gender"))
            gender = getIntent.getStringExtra("gender");

        if (getIntent.hasExtra("username"))
            username = getIntent.getStringExtra("username");


        logoButton = (Button) this.mActivity.findViewById(R.id.logoBtn);

        logoButton.setBackgroundResource(R.color.transparent);

        // A registerType of "1" labels the bar FACEBOOK, and any other value, including "2",
        // labels it TWITTER.
        logoButton.setText(registerType.equalsIgnoreCase("1") ? "FACEBOOK" : "TWITTER");

        emailEdit = (EditText) findViewById(R.id.email);

        // An email from the provider is shown read-only; an empty one leaves the field editable
        // for the user to type.
        if (!email.isEmpty()) {
            emailEdit.setEnabled(false);
            emailEdit.setText(email);
        } else {
            emailEdit.setEnabled(true);
        }

        usernameEdit = (EditText) findViewById(R.id.userNameEditText);


        if (!username.isEmpty()) {
            usernameEdit.setText(username);
        }

        // A provider gender counts as a selection, so the form can pass without a radio click.
        if (!gender.isEmpty()) {

            genderValue = gender;
        }

        // Losing focus starts validateUsername on a new thread, so usernameTaken is usually up to
        // date before the start button is pressed. The mActivity check skips the work when the
        // activity reference is not set.
        usernameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && mActivity != null) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {

                                validateUsername(usernameEdit);
                            } catch (Exception ex) {
                                ex.printStackTrace();

                            }
                        }

                    }).start();
                }
            }
        });

        maleRadio = (RadioButton) this.mActivity.findViewById(R.id.radio_male);
        femaleRadio = (RadioButton) this.mActivity.findViewById(R.id.radio_female);
        otherRadio = (RadioButton) this.mActivity.findViewById(R.id.radio_other);

        birthdayEdit = (EditText) findViewById(R.id.birthday);

        // Clearing focus on the username field fires the focus listener, which starts a username
        // check before the form is submitted.
        maleRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (usernameEdit.hasFocus()) {
                    usernameEdit.clearFocus();
                }

                if (emailEdit.hasFocus()) {
                    emailEdit.clearFocus();
                }
                // The code sent as the gender form field.
                genderValue = "1";
            }
        });

        femaleRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (usernameEdit.hasFocus()) {
                    usernameEdit.clearFocus();
                }

                if (emailEdit.hasFocus()) {
                    emailEdit.clearFocus();
                }
                genderValue = "2";
            }
        });

        otherRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (usernameEdit.hasFocus()) {
                    usernameEdit.clearFocus();
                }

                if (emailEdit.hasFocus()) {
                    emailEdit.clearFocus();
                }
                genderValue = "3";
            }
        });

        // A provider birthday is shown as given, without reformatting it to the picker's
        // yyyy-MM-dd form.
        if (!birthdayText.isEmpty()) {
            birthdayEdit.setText(birthdayText);
        }


        // Writes the picked date back into calendar and formats it as yyyy-MM-dd for the birthday
        // field, which is sent unchanged as the birthday form field.
        final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // DatePicker months are zero-based, so monthOfYear 2 becomes 3. Month and day are
                // zero-padded to two digits, giving "-03-05" after the year for day 5.
                int monthFinal = monthOfYear + 1;

                String monthResult = monthFinal + "";
                String dateResult = dayOfMonth + "";

                if (monthFinal < 10) {

                    monthResult = '0' + monthResult;
                }
                if (dayOfMonth < 10) {

                    dateResult = '0' + dateResult;
                }

                birthdayEdit.setText(year + "-" + monthResult + '-' + dateResult);
            }
        };

        birthdayEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (usernameEdit.hasFocus()) {
                    usernameEdit.clearFocus();
                }

                if (emailEdit.hasFocus()) {
                    emailEdit.clearFocus();
                }

                long now = System.currentTimeMillis();
                // The picker opens on calendar's current year, month and day.
                DatePickerDialog dialog = new DatePickerDialog(RegisterCompleteActivity.this, R.style.DialogTransparentWinBg, dateListener,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                // Max date is nine years before now. Subtracting a further 111 years sets the min
                // date 120 years before now, so the picker allows ages 9 to 120.
                final Calendar minDate = Calendar.getInstance();
                minDate.add(Calendar.YEAR, -9);
                dialog.getDatePicker().setMaxDate(minDate.getTimeInMillis());
                minDate.add(Calendar.YEAR, -111);
                dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
                dialog.show();

            }
        });

        // Runs once in onCreate, before any picker can open; with the 18-year shift the first
        // opening shows mid-June of the year eighteen years back.
        calendar.set(Calendar.MONTH, Calendar.JUNE);
        calendar.set(Calendar.DAY_OF_MONTH, 15);
        calendar.add(Calendar.YEAR, -18);
        if (!picPath.isEmpty()) {

            File imgFile = new File(RegisterCompleteActivity.this.tempPhotoPath);
            if (!imgFile.exists()) {
                try {
                    throw new Exception("File path " + RegisterCompleteActivity.this.tempPhotoPath + " not exist");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // the gender value is only parsed here; a non-numeric value throws
            if (!gender.isEmpty() && Integer.parseInt(gender) != 1) {
                Integer.parseInt(gender);
            }

        }

        termsView = (TextView) findViewById(R.id.register_terms);
        // Opens the URL held under TermsOfUseLong in the loaded config settings; optString yields
        // "" when that key is missing.
        termsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                JSONObject jObj = AppHelper.loadConfig(RegisterCompleteActivity.this).settings;
                showWebPage(jObj.optString("TermsOfUseLong"), "TERMS OF USE");
            }
        });

        startButton = (Button) findViewById(R.id.start);

        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The form check can block on ServerApi.checkStatus, which returns its answer
                // synchronously, so validation and request building run on a new thread rather
                // than the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFormValid()) {
                            // showWait is called only after isFormValid passes; each response path
                            // later calls hideWait.
                            showWait();
                            HashMap<String, RequestBody> payload;
                            Call<ResponseBody> call;
                            // The two branches build the same payload except for nickName:
                            // registerType "2" sends the username extra, and any other value sends
                            // the full name.
                            if (registerType.equalsIgnoreCase("2")) {

                                // The remaining device and session fields are taken from
                                // AppHelper.
                                RequestBody tkn = RequestBody.create(MultipartBody.FORM, ApiMethods.RegisterV2);
                                RequestBody au = RequestBody.create(MultipartBody.FORM, AppHelper.getFacebookId(RegisterCompleteActivity.this.mContext));
                                RequestBody au_ = RequestBody.create(MultipartBody.FORM, AppHelper.getFacebookToken(RegisterCompleteActivity.this.mContext));
                                RequestBody ur = RequestBody.create(MultipartBody.FORM, AppHelper.getTwitterId(RegisterCompleteActivity.this.mContext));
                                RequestBody pd = RequestBody.create(MultipartBody.FORM, AppHelper.getTwitterScreenName(RegisterCompleteActivity.this.mContext));
                                RequestBody eat = RequestBody.create(MultipartBody.FORM, AppHelper.getTwitterToken(RegisterCompleteActivity.this.mContext));

                                RequestBody nickName = RequestBody.create(MultipartBody.FORM, (username));
                                RequestBody email = RequestBody.create(MultipartBody.FORM, emailEdit.getText().toString().trim());
                                // Sent with a leading "@", matching the form checked by
                                // validateUsername.
                                RequestBody uniqueName = RequestBody.create(MultipartBody.FORM, "@" + usernameEdit.getText().toString().trim());
                                // No password is sent for a social sign-up; the field is posted as
                                // an empty string.
                                RequestBody password = RequestBody.create(MultipartBody.FORM, "");
                                RequestBody gender = RequestBody.create(MultipartBody.FORM, genderValue);

                                RequestBody devType = RequestBody.create(MultipartBody.FORM, AppHelper.getDeviceModelFull(mContext));
                                RequestBody devVersion = RequestBody.create(MultipartBody.FORM, AppHelper.getOsRelease(mContext));
                                RequestBody appversion = RequestBody.create(MultipartBody.FORM, AppHelper.getAppVersion());
                                // RegisterType is taken from AppHelper.getSignInMethod, not from
                                // the registerType extra.
                                RequestBody lastKnownEntry = RequestBody.create(MultipartBody.FORM, AppHelper.getSignInMethod());
                                RequestBody cpT = RequestBody.create(MultipartBody.FORM, AppHelper.getOsId());
                                RequestBody st = RequestBody.create(MultipartBody.FORM, AppHelper.getDeviceModel(mContext));
                                RequestBody as = RequestBody.create(MultipartBody.FORM, AppHelper.getAndroidId());
                                boolean enabled = ApiUtils.enabled;

                                RequestBody hmoSecret = RequestBody.create(MultipartBody.FORM, "HMO_SECRET_PLACEHOLDER");

                                RequestBody dob = RequestBody.create(MultipartBody.FORM, birthdayEdit.getText().toString());

                                // Each value is a form-encoded part keyed by the server's field
                                // name.
                                payload = new HashMap<>();

                                payload.put("func", tkn);
                                payload.put("FBID", au);
                                payload.put("FBToken", au_);
                                payload.put("TwitterID", ur);
                                payload.put("TwitterScreenName", pd);
                                payload.put("TwitterToken", eat);

                                payload.put("nickName", nickName);
                                payload.put("email", email);
                                payload.put("UniqueName", uniqueName);
                                payload.put("password", password);
                                payload.put("gender", gender);

                                payload.put("deviceType", devType);
                                payload.put("osVersion", devVersion);
                                payload.put("valriVexAppVersion", appversion);

                                payload.put("RegisterType", lastKnownEntry);
                                payload.put("os_ID", cpT);
                                payload.put("deviceVersion", st);

                                payload.put("deviceID", as);
                                payload.put("hmoSecret", hmoSecret);
                                payload.put("birthday", dob);


                                // Without a picture the plain register call is used; with picPath
                                // set, the file is attached as a multipart part named "file", with
                                // a media type derived from its extension.
                                ApiClient apiClient = ApiClient.Factory.create();
                                if (picPath.isEmpty()) {
                                    call = apiClient.register(payload);
                                } else {
                                    // create a file object using file path
                                    File file = new File(picPath);
                                    // Create a request body with file and image media type

                                    RequestBody fileReqBody = RequestBody.create(MediaType.parse(ValriVexUtils.getFileExtension(file)), file);
                                    // Create MultipartBody.Part using file request-body,file name and part name
                                    MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), fileReqBody);
                                    call = apiClient.registerWithFile(payload, part);
                                }


                                // enqueue sends the request asynchronously, and Retrofit runs
                                // these callbacks on its callback executor.
                                call.enqueue(new Callback<ResponseBody>() {
                                    @Override
                                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                                        // Log error here since request failed
                                        System.out.println(t.getMessage());
                                        hideWait();
                                        handleErrorDialog(ServerApi.genericError);
                                    }

                                    @Override
                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                        // Only a 200 response is processed. Other codes and
                                        // onFailure hide the wait and show the generic error.
                                        if (response.code() == 200) {
                                            try {
                                                // The body is read once into r, which is parsed here
                                                // and later stored whole through setLoginJson.
                                                String r = new String(response.body().bytes());
                                                JSONObject r2 = new JSONObject(r);
                                                // A non-null message from getErrorMessage means the
                                                // server reported a failure in a 200 response; it is
                                                // shown and nothing is stored.
                                                String error = ApiUtils.getErrorMessage(RegisterCompleteActivity.this.mContext, r2);
                                                if (error != null) {
                                                    hideWait();
                                                    handleErrorDialog(error);
                                                } else {
                                                    // A null result means the Secret and Uid in the
                                                    // response passed validation; anything else is an
                                                    // error message to show.
                                                    String strError = ServerApi.validateSecretAndUid(RegisterCompleteActivity.this.mContext, r2, "register");
                                                    if (strError == null) {
                                                        // getString, getInt and getBoolean throw when a key
                                                        // is missing or has the wrong type, which sends
                                                        // control to the catch block below even if some
                                                        // values were already stored.
                                                        String key = r2.getString("Secret");

                                                        AppHelper.setSecret(RegisterCompleteActivity.this.mContext, key);
                                                        AppHelper.setSavedCustomerId(RegisterCompleteActivity.this.mContext, r2.getString("Uid"));
                                                        AppHelper.setFirstTime(r2.getInt("FirstTime"));
                                                        AppHelper.setEmail(RegisterCompleteActivity.this.mContext, r2.getString("Email"));
                                                        AppHelper.setSignInMethod("" + r2.getInt("RegisterType"));
                                                        AppHelper.setEmailVerified(RegisterCompleteActivity.this.mContext, r2.getBoolean("emailValid"));
                                                        AppHelper.setNotificationPlayerId(RegisterCompleteActivity.this.mContext, "-1");

                                                        // NotificationInActivities is optional; when absent
                                                        // or null, the badge flag is left as it was.
                                                        if (!r2.isNull("NotificationInActivities")) {
                                                            AppHelper.setActivityBadgePending(r2.getBoolean("NotificationInActivities"));
                                                        }

                                                        // The activity is finished before onLoginSuccess
                                                        // runs; finish only schedules the close, so the
                                                        // views read below still hold their text.
                                                        AppHelper.setLoginJson(r);
                                                        finish();

                                                        //hide soft keyboard
                                                        View view = RegisterCompleteActivity.this.mActivity.getCurrentFocus();
                                                        // getCurrentFocus returns null when no view has
                                                        // focus, in which case there is no keyboard to hide.
                                                        if (view != null) {
                                                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                                        }

                                                        // Passes the untrimmed username, the trimmed email,
                                                        // an empty third argument, the gender code, the
                                                        // birthday text and the picture path.
                                                        AppHelper.onLoginSuccess(RegisterCompleteActivity.this, usernameEdit.getText().toString(), emailEdit.getText().toString().trim(), "", genderValue, birthdayEdit.getText().toString(), picPath);
                                                        hideWait();

                                                    } else {
                                                        hideWait();
                                                        handleErrorDialog(strError);

                                                    }
                                                }
                                            } catch (Exception ex) {
                                                // Covers JSON parse errors, missing keys and
                                                // failures inside the storing steps. The user sees
                                                // the generic error, and the session is reset and
                                                // marked logged out so a partly stored registration
                                                // is not kept.
                                                hideWait();
                                                String err = ServerApi.genericError;
                                                handleErrorDialog(err);
                                                Log.d(ServerApi.secretErrorTag, "onResponse");

                                                AppHelper.resetSession(RegisterCompleteActivity.this.mContext);
                                                AppHelper.setLoggedIn(RegisterCompleteActivity.this.mContext, 0);
                                                ServerApi.logErrorRequest("register", ex.getMessage());

                                                CrashReporter.logException(ex);
                                            }
                                        } else {
                                            hideWait();
                                            handleErrorDialog(ServerApi.genericError);
                                        }
                                    }
                                });
                            } else {

                                // Same request and response handling as the registerType "2"
                                // branch, with the full name as nickName.
                                RequestBody tkn = RequestBody.create(MultipartBody.FORM, ApiMethods.RegisterV2);
                                RequestBody au = RequestBody.create(MultipartBody.FORM, AppHelper.getFacebookId(RegisterCompleteActivity.this.mContext));
                                RequestBody au_ = RequestBody.create(MultipartBody.FORM, AppHelper.getFacebookToken(RegisterCompleteActivity.this.mContext));
                                RequestBody ur = RequestBody.create(MultipartBody.FORM, AppHelper.getTwitterId(RegisterCompleteActivity.this.mContext));
                                RequestBody pd = RequestBody.create(MultipartBody.FORM, AppHelper.getTwitterScreenName(RegisterCompleteActivity.this.mContext));
                                RequestBody eat = RequestBody.create(MultipartBody.FORM, AppHelper.getTwitterToken(RegisterCompleteActivity.this.mContext));

                                // fullName stays null when the launching intent had no name extra.
                                RequestBody nickName = RequestBody.create(MultipartBody.FORM, (fullName));
                                RequestBody email = RequestBody.create(MultipartBody.FORM, emailEdit.getText().toString().trim());
                                RequestBody uniqueName = RequestBody.create(MultipartBody.FORM, "@" + usernameEdit.getText().toString().trim());
                                RequestBody password = RequestBody.create(MultipartBody.FORM, "");
                                RequestBody gender = RequestBody.create(MultipartBody.FORM, genderValue);

                                RequestBody devType = RequestBody.create(MultipartBody.FORM, AppHelper.getDeviceModelFull(mContext));
                                RequestBody devVersion = RequestBody.create(MultipartBody.FORM, AppHelper.getOsRelease(mContext));
                                RequestBody appversion = RequestBody.create(MultipartBody.FORM, AppHelper.getAppVersion());
                                RequestBody lastKnownEntry = RequestBody.create(MultipartBody.FORM, AppHelper.getSignInMethod());
                                RequestBody cpT = RequestBody.create(MultipartBody.FORM, AppHelper.getOsId());
                                RequestBody st = RequestBody.create(MultipartBody.FORM, AppHelper.getDeviceModel(mContext));
                                RequestBody as = RequestBody.create(MultipartBody.FORM, AppHelper.getAndroidId());
                                boolean enabled = ApiUtils.enabled;

                                RequestBody hmoSecret = RequestBody.create(MultipartBody.FORM, "HMO_SECRET_PLACEHOLDER");

                                RequestBody dob = RequestBody.create(MultipartBody.FORM, birthdayEdit.getText().toString());

                                payload = new HashMap<>();

                                payload.put("func", tkn);
                                payload.put("FBID", au);
                                payload.put("FBToken", au_);
                                payload.put("TwitterID", ur);
                                payload.put("TwitterScreenName", pd);
                                payload.put("TwitterToken", eat);

                                payload.put("nickName", nickName);
                                payload.put("email", email);
                                payload.put("UniqueName", uniqueName);
                                payload.put("password", password);
                                payload.put("gender", gender);

                                payload.put("deviceType", devType);
                                payload.put("osVersion", devVersion);
                                payload.put("valriVexAppVersion", appversion);

                                payload.put("RegisterType", lastKnownEntry);
                                payload.put("os_ID", cpT);
                                payload.put("deviceVersion", st);

                                payload.put("deviceID", as);
                                payload.put("hmoSecret", hmoSecret);
                                payload.put("birthday", dob);


                                // Chooses between the plain and the file upload call on picPath,
                                // as in the registerType "2" branch.
                                ApiClient apiClient = ApiClient.Factory.create();
                                if (picPath.isEmpty()) {
                                    call = apiClient.register(payload);
                                } else {
                                    // create a file object using file path
                                    File file = new File(picPath);
                                    // Create a request body with file and image media type

                                    RequestBody fileReqBody = RequestBody.create(MediaType.parse(ValriVexUtils.getFileExtension(file)), file);
                                    // Create MultipartBody.Part using file request-body,file name and part name
                                    MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), fileReqBody);
                                    call = apiClient.registerWithFile(payload, part);
                                }

                                call.enqueue(new Callback<ResponseBody>() {
                                    @Override
                                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                                        // Log error here since request failed
                                        System.out.println(t.getMessage());
                                        hideWait();
                                        handleErrorDialog(ServerApi.genericError);
                                    }

                                    @Override
                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                        // Only a 200 response is parsed; any other code shows the
                                        // generic error after hiding the wait.
                                        if (response.code() == 200) {
                                            try {
                                                String r = new String(response.body().bytes());
                                                JSONObject r2 = new JSONObject(r);
                                                String error = ApiUtils.getErrorMessage(RegisterCompleteActivity.this.mContext, r2);
                                                if (error != null) {
                                                    hideWait();
                                                    handleErrorDialog(error);
                                                } else {
                                                    String strError = ServerApi.validateSecretAndUid(RegisterCompleteActivity.this.mContext, r2, "register");
                                                    if (strError == null) {
                                                        String key = r2.getString("Secret");

                                                        AppHelper.setSecret(RegisterCompleteActivity.this.mContext, key);
                                                        AppHelper.setSavedCustomerId(RegisterCompleteActivity.this.mContext, r2.getString("Uid"));
                                                        AppHelper.setFirstTime(r2.getInt("FirstTime"));
                                                        AppHelper.setEmail(RegisterCompleteActivity.this.mContext, r2.getString("Email"));
                                                        AppHelper.setSignInMethod("" + r2.getInt("RegisterType"));
                                                        AppHelper.setEmailVerified(RegisterCompleteActivity.this.mContext, r2.getBoolean("emailValid"));
                                                        AppHelper.setNotificationPlayerId(RegisterCompleteActivity.this.mContext, "-1");

                                                        if (!r2.isNull("NotificationInActivities")) {
                                                            AppHelper.setActivityBadgePending(r2.getBoolean("NotificationInActivities"));
                                                        }

                                                        AppHelper.setLoginJson(r);
                                                        finish();

                                                        //hide soft keyboard
                                                        View view = RegisterCompleteActivity.this.mActivity.getCurrentFocus();
                                                        if (view != null) {
                                                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                                        }

                                                        AppHelper.onLoginSuccess(RegisterCompleteActivity.this, usernameEdit.getText().toString(), emailEdit.getText().toString().trim(), "", genderValue, birthdayEdit.getText().toString(), picPath);
                                                        hideWait();

                                                    } else {
                                                        hideWait();
                                                        handleErrorDialog(strError);

                                                    }
                                                }
                                            } catch (Exception ex) {
                                                // Same recovery as the registerType "2" branch: the
                                                // generic error is shown, the session is reset, the
                                                // user is marked logged out and the exception is
                                                // logged.
                                                hideWait();
                                                String err = ServerApi.genericError;
                                                handleErrorDialog(err);
                                                Log.d(ServerApi.secretErrorTag, "onResponse");

                                                AppHelper.resetSession(RegisterCompleteActivity.this.mContext);
                                                AppHelper.setLoggedIn(RegisterCompleteActivity.this.mContext, 0);
                                                ServerApi.logErrorRequest("register", ex.getMessage());

                                                CrashReporter.logException(ex);
                                            }
                                        } else {
                                            hideWait();
                                            handleErrorDialog(ServerApi.genericError);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }).start();

            }
        });

        // Set late in onCreate; showWebPage reads it, and it is reached from the terms click,
        // which can only happen after onCreate returns.
        fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {

                // Each add and each pop of the overlay flips the flag: opening terms makes it
                // true, and Back makes it false and re-runs init.
                fragmentToggled = !fragmentToggled;


                if (!fragmentToggled) {

                    init();

                }
            }
        });
        LoginRequests.trackScreen("TwitterRegistartion");
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            event.getRepeatCount();
        }
        // The key event, Back included, is passed on unchanged to the base class.
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onResume() {
        // Re-applies the left button setup each time the screen returns to the foreground.
        init();
        super.onResume();
    }

    /** A picture chosen with the image picker is the photo sent with the sign-up. */
    @Subscribe
    public void getImage(ImageChosenEvent event) {
        // Replaces any provider picture, so the next registration uploads the picked file from
        // this path.
        picPath = event.uri.getPath();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered from onStart to onStop, so picker results are delivered only while the
        // activity is started.
        EventBusProvider.getEventBus().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering after super.onStop stops getImage from receiving events while the activity
        // is stopped.
        EventBusProvider.getEventBus().unregister(this);
    }

}
