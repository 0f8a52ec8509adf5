/*
 * Runs a sign-up screen that collects nickname, unique name, email, password, gender, birthday and
 * an optional photo, checks them, and posts a multipart registration request. When the username or
 * email field loses focus, a background server lookup starts. Its result is cached in
 * usernameAvailable or lastResponse, and validateForm reads those caches later. The start button
 * runs validateForm on a new thread, builds a map of form parts and enqueues the register call.
 * The photo path arrives through an event bus subscription that is active from onStart to onStop.
 * A successful reply saves session values through AppHelper, then either shows an
 * email-verification dialog or finishes the screen and calls onLoginSuccess.
 */
package com.valrivex;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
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
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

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

import events.ImageChosenEvent;

import org.greenrobot.eventbus.Subscribe;

import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
    private EditText nameInput;
    private EditText emailInput;
    private EditText usernameInput;
    private EditText passwordInput;
    private RadioButton maleRadio;
    private RadioButton femaleRadio;
    private RadioButton otherRadio;
    /**
     * Gender code sent as the "gender" form field. The radio listeners set "1" for male, "2" for
     * female and "3" for other, so an untouched form sends "1".
     */
    private String gender = "1";
    /**
     * Path of the chosen photo. It stays empty until getImage sets it, and while empty the request
     * goes out without a file part.
     */
    private String photoPath = "";
    private Button startButton, logoButton;
    private ImageButton backButton;
    /**
     * Date the birthday picker opens on. onCreate moves it to a default, and onDateSet overwrites
     * it with each pick, so the picker reopens on the last chosen date.
     */
    Calendar calendar = Calendar.getInstance(Locale.US);
    EditText birthdayInput;
    /**
     * Flipped on every back stack change; the listener calls init only when the flip leaves it
     * false.
     */
    boolean toggleState = false;
    private RelativeLayout registerLayout;
    /**
     * Null until checkUsername first runs. It becomes true when the server reports the name
     * unused, and false when the name is taken or badly formed. validateUsername and validateEmail
     * both read it.
     */
    Boolean usernameAvailable;
    /**
     * Reply from the most recent email lookup. checkEmail sets it and validateEmail reads it. It
     * stays null until a lookup returns something.
     */
    JSONObject lastResponse;
    private TextView termsText;
    private ImageView passwordVisibleIcon;
    /**
     * True while the password is shown as plain text, that is, while no transformation method is
     * set.
     */
    Boolean passwordVisible = false;
    FragmentManager fragmentManager;

    /**
     * Looks up a non-empty, well-formed, trimmed email on the server and caches the reply in
     * lastResponse. When the reply's Status is true, it shows the reply's data message, using the
     * dialog variant picked by isContinue. A false Status shows nothing and falls through to
     * hideWait. A badly formed address shows "Invalid Email" and sends focus back to the field. A
     * missing key throws JSONException, which is only printed.
     */
    private void checkEmail(final EditText txt) {
        try {
            if (!txt.getText().toString().isEmpty()) {
                if (ValriVexUtils.isValidEmail(txt.getText().toString().trim())) {
                    showWait();
                    lastResponse = ServerApi.fetchObjectByPair("Email", txt.getText().toString().trim());
                    if (lastResponse == null) {
                        hideWait();
                        return;
                    }

                    // Boolean.parseBoolean yields true only for the text "true" in any letter
                    // case; anything else, null included, yields false.
                    Boolean status = Boolean.parseBoolean(lastResponse.getString("Status"));
                    Boolean isContinue = Boolean.parseBoolean(lastResponse.getString("isContinue"));
                    // Both branches show the same data message and differ only in the isContinue
                    // flag passed to the dialog.
                    if (status && !isContinue) {
                        hideWait();
                        String msg = lastResponse.getString("data");
                        ShowSimpleDialogWithOkContnue("", msg,
                                isContinue);
                        return;
                    } else if (status && isContinue) {
                        hideWait();
                        String msg = lastResponse.getString("data");
                        ShowSimpleDialogWithOkContnue("", msg,
                                isContinue);
                        return;
                    }
                } else {
                    ShowSimpleDialog("", "Invalid Email");

                    // post queues requestFocus to run after the current UI work, so focus returns
                    // to the field after the dialog has been raised.
                    txt.post(new Runnable() {
                        public void run() {
                            txt.requestFocus();
                        }
                    });
                }
                hideWait();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server whether "@" plus the trimmed name already exists and records the answer in
     * usernameAvailable. If checkStatus returns false, the name is free. A name that fails the
     * local format check is marked unavailable without any server call. Any exception is caught
     * and printed, which leaves usernameAvailable as it was.
     */
    private void checkUsername(final EditText txt) {
        try {
            if (!txt.getText().toString().isEmpty()) {
                if (ValriVexUtils.isValidUsername(txt.getText().toString().trim())) {
                    showWait();
                    if (!ServerApi.checkStatus("UniqueName", "@" + txt.getText().toString().trim())) {
                        hideWait();
                        usernameAvailable = true;
                        return;
                    } else {
                        hideWait();
                        usernameAvailable = false;
                        ShowSimpleDialog("", "Username is already register with us");
                    }
                } else {
                    hideWait();
                    usernameAvailable = false;
                    ShowSimpleDialog("Invalid Username", "Required:6-20 characters,alphabets,numbers,_,-");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the cached email lookup into a yes or no. checkEmail runs again only if the field
     * still has focus, which means its focus-loss check has not fired yet. Otherwise the earlier
     * lastResponse is reused. It returns true only when usernameAvailable and isContinue are both
     * true. For example, Status "true" with isContinue "false" shows the message again and returns
     * false. A false Status returns false silently, and so does a missing reply. An empty field
     * shows the mandatory-field dialog.
     */
    private boolean validateEmail(final EditText txt) {

        if (!txt.getText().toString().isEmpty()) {
            if (txt.hasFocus()) {
                checkEmail(txt);
            }
            if (lastResponse != null) {
                try {
                    Boolean status = Boolean.parseBoolean(lastResponse.getString("Status"));
                    Boolean isContinue = Boolean.parseBoolean(lastResponse.getString("isContinue"));
                    if (usernameAvailable && isContinue)
                        return true;
                    if (status && !isContinue) {
                        String msg = lastResponse.getString("data");
                        ShowSimpleDialogWithOkContnue("", msg,
                                isContinue);
                    } else if (status && isContinue) {
                        String msg = lastResponse.getString("data");
                        ShowSimpleDialogWithOkContnue("", msg,
                                isContinue);
                    } else {
                        return false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        } else {
            hideWait();
            ShowSimpleDialog("Invalid Email", "Email is a mandatory field");
        }


        return false;
    }

    /**
     * The length is counted on the untrimmed text, so "Ann" (3) fails while two spaces followed by
     * "ab" (4) passes.
     */
    private boolean validateName(final EditText txt) {

        if (txt.getText().toString().length() < 4) {
            ShowSimpleDialog("Invalid Name", "Name must be at least 4 characters.");

            txt.post(new Runnable() {
                public void run() {
                    txt.requestFocus();
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Accepts lengths 6 to 15 inclusive. "abc12" (5) fails the first test and a 16-character value
     * fails the second. Both failures share one dialog-and-refocus path, selected through
     * returnFlag.
     */
    private boolean validatePassword(final EditText txt) {

        boolean returnFlag = false;
        String txtValue = txt.getText().toString();
        if (txtValue.length() < 6) {
            returnFlag = true;
            ShowSimpleDialog("Invalid Password", "Password must be at least 6 characters.");
        } else if (txtValue.length() > 15) {
            returnFlag = true;
            ShowSimpleDialog("Invalid Password", "Password must be maximum 15 characters.");
        }
        if (returnFlag) {
            txt.post(new Runnable() {
                public void run() {
                    txt.requestFocus();
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Re-runs the server check when the field still has focus or when no result is cached yet
     * (usernameAvailable is null). After that, the cached value decides. Boolean.TRUE.equals
     * returns true only for a cached true, so both null and false lead to the "already register"
     * dialog and a false result. An empty or badly formed name returns false before any lookup.
     */
    private Boolean validateUsername(final EditText txt) {
        if (!txt.getText().toString().isEmpty()) {
            if (ValriVexUtils.isValidUsername(txt.getText().toString().trim())) {
                if (txt.hasFocus() || usernameAvailable == null) {
                    checkUsername(txt);
                }
            } else {
                hideWait();
                ShowSimpleDialog("", "Invalid Username");
                return false;
            }
            if (Boolean.TRUE.equals(usernameAvailable)) {
                return true;
            } else {
                ShowSimpleDialog("", "Username is already register with us");
            }
        } else {
            hideWait();
            ShowSimpleDialog("Invalid Username", "Username is a mandatory field");
            return false;
        }
        return false;
    }


    /**
     * Opens the overlay web page. The url and logo travel as THE_URL and LOGO extras on a new
     * intent that replaces the activity's own intent, not as fragment arguments. The fragment goes
     * into the overlay container and onto the back stack, so Back removes it. Both the add and the
     * removal fire the back stack listener registered in onCreate.
     */
    public void showWebFragment(String url, String logo) {
        Intent intent = new Intent();
        intent.putExtra("THE_URL", url);
        intent.putExtra("LOGO", logo);
        mActivity.setIntent(intent);
        TermsWebFragment termsWebFragment = new TermsWebFragment();

        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.overlay_fragment_container, termsWebFragment);
        transaction.addToBackStack((String) null);
        transaction.commit();
    }

    /**
     * Runs cheap local checks first, in a fixed order: nickname, username presence and format,
     * email presence and format, password, birthday. The first failure shows its dialog and
     * returns false. Only after all of them pass do the four validators run. They may call the
     * server, so this must not run on the UI thread; the start button calls it from a worker
     * thread.
     */
    public boolean validateForm() {

            if (nameInput.getText().toString().isEmpty()) {
                ShowSimpleDialog("Invalid Name", "Nickname is a mandatory field.");
                return false;
            }

            if (usernameInput.getText().toString().isEmpty()) {
                ShowSimpleDialog("Invalid Username", "UserName  is a mandatory field.");
                return false;
            }
            // The format check here uses the untrimmed username, unlike the trimmed text used by
            // validateUsername and the request.
            if (!ValriVexUtils.isValidUsername(usernameInput.getText().toString())) {
                ShowSimpleDialog("Invalid Username", "Required:6-20 characters,alphabets,numbers,_,-");
                return false;
            }
            if (emailInput.getText().toString().isEmpty()) {
                ShowSimpleDialog("Invalid Email", "Email is a mandatory field.");
                return false;
            }
            if (!ValriVexUtils.isValidEmail(emailInput.getText().toString().trim())) {
                ShowSimpleDialog("", "Invalid Email");
                emailInput.post(new Runnable() {
                    public void run() {
                        emailInput.requestFocus();
                    }
                });

                return false;
            }
            if (passwordInput.getText().toString().isEmpty()) {
                ShowSimpleDialog("Invalid Password", "Password is a mandatory field.");
                return false;
            }
            if (birthdayInput.getText().toString().isEmpty()) {
                ShowSimpleDialog("Invalid DOB", "DOB is a mandatory field.");
                return false;
            }
            // The && chain stops at the first false, so later validators and their dialogs never
            // run. Username comes first because validateUsername can refresh usernameAvailable
            // before validateEmail reads it.
            boolean result = validateUsername(usernameInput)
                    && validateName(nameInput)
                    && validateEmail(emailInput)
                    && validatePassword(passwordInput);

            if (result) {
                return true;
            }

        return false;
    }

    @Override
    public int getLayoutXML() {
        return R.layout.new_signup;
    }

    /**
     * Sets up the shared toolbar: clears the logo button's background, titles it "SIGN UP" and
     * makes the back button finish the activity. onResume calls it, and so does the back stack
     * listener on every second change, which sets the toolbar up again after the terms overlay is
     * closed.
     */
    public void init() {
        logoButton = mActivity.findViewById(R.id.logoBtn);
        logoButton.setBackgroundResource(R.color.transparent);
        logoButton.setText("SIGN UP");

        backButton = mActivity.findViewById(R.id.leftBtn);
        backButton.setVisibility(View.VISIBLE);
        backButton.setImageResource(R.drawable.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bar layout is inflated with registerLayout as its parent for layout parameters but
        // is not attached, then added at index 0, ahead of the form's existing children.
        registerLayout = mActivity.findViewById(R.id.registerLayout);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout child = (FrameLayout) inflater.inflate(R.layout.bar, registerLayout, false);
        registerLayout.addView(child, 0);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);

        maleRadio = mActivity.findViewById(R.id.radio_male);
        femaleRadio = mActivity.findViewById(R.id.radio_female);
        otherRadio = mActivity.findViewById(R.id.radio_other);

        nameInput = findViewById(R.id.name);
        emailInput = findViewById(R.id.email);
        usernameInput = findViewById(R.id.userNameEditText);
        passwordInput = findViewById(R.id.password);
        passwordInput.setTypeface(Typeface.DEFAULT);
        // Starts with masked password input; the visibility icon below switches between masked and
        // plain text.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        termsText = findViewById(R.id.register_terms);
        passwordVisibleIcon = findViewById(R.id.passwordVisible);

        // An empty password only gets an error hint and nothing is toggled. Otherwise, setting the
        // transformation method to null shows the text, and a PasswordTransformationMethod masks
        // it again; the icon swaps to match. Afterwards the cursor is put at the end, so "secret"
        // leaves it at position 6.
        passwordVisibleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (passwordInput.getText().toString().isEmpty()) {
                    passwordInput.setError("Please Enter Password");
                } else {
                    if (!passwordVisible) {
                        passwordVisible = true;
                        passwordVisibleIcon.setImageDrawable(getResources().getDrawable(R.drawable.pwd_visibility_off));
                        passwordInput.setTransformationMethod(null);
                    } else {

                        passwordVisible = false;
                        passwordVisibleIcon.setImageDrawable(getResources().getDrawable(R.drawable.pwd_visibility_on));
                        passwordInput.setTransformationMethod(new PasswordTransformationMethod());
                    }
                    int position = passwordInput.getText().length();
                    passwordInput.setSelection(position);
                    passwordInput.requestFocus(passwordInput.getText().length());
                }
            }
        });

        termsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The terms address is read from the loaded config's settings under
                // TermsOfUseLong. The click is also tracked as an analytics event.
                JSONObject appsettingsJsonObject = AppHelper.loadConfig(RegisterActivity.this).settings;
                showWebFragment(appsettingsJsonObject.optString("TermsOfUseLong"), "TERMS OF USE");
                LoginRequests.trackEvent("RegisterEmail", "clickTermsOfService", null);
            }
        });
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        birthdayInput = findViewById(R.id.birthday);

        startButton = findViewById(R.id.start);

        // When focus leaves the username field, checkUsername runs on a new thread so that its
        // blocking server call stays off the UI thread. The cached result is then ready for
        // validateForm.
        usernameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (mActivity != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    checkUsername(usernameInput);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
            }
        });

        // Same pattern for email: leaving the field starts a background checkEmail, which
        // refreshes lastResponse.
        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (mActivity != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    checkEmail(emailInput);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
            }
        });


        // Clearing focus from each text field fires their focus-loss listeners, so a pending
        // username or email lookup starts as soon as the user moves to the gender choice. After
        // that, the gender code is recorded. The female and other listeners below do the same with
        // "2" and "3".
        maleRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (usernameInput.hasFocus()) {
                    usernameInput.clearFocus();
                }

                if (emailInput.hasFocus()) {
                    emailInput.clearFocus();
                }

                if (passwordInput.hasFocus()) {
                    passwordInput.clearFocus();
                }

                if (nameInput.hasFocus()) {
                    nameInput.clearFocus();
                }

                gender = "1";

            }
        });

        femaleRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (usernameInput.hasFocus()) {
                    usernameInput.clearFocus();
                }

                if (emailInput.hasFocus()) {
                    emailInput.clearFocus();
                }

                if (passwordInput.hasFocus()) {
                    passwordInput.clearFocus();
                }

                if (nameInput.hasFocus()) {
                    nameInput.clearFocus();
                }
                gender = "2";
            }
        });

        otherRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (usernameInput.hasFocus()) {
                    usernameInput.clearFocus();
                }

                if (emailInput.hasFocus()) {
                    emailInput.clearFocus();
                }

                if (passwordInput.hasFocus()) {
                    passwordInput.clearFocus();
                }

                if (nameInput.hasFocus()) {
                    nameInput.clearFocus();
                }
                gender = "3";
            }
        });


        // All the work runs on a new thread, validation included, because validateUsername and
        // validateEmail may block on the network. showWait is called only after validation has
        // passed.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!validateForm()) {
                            return;
                        }
                        showWait();

                        // Each value becomes a plain form-encoded part. The parts are stored in
                        // the map below under the form field names the server receives.
                        okhttp3.RequestBody func = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, ApiMethods.RegisterV2);
                        okhttp3.RequestBody fbid = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getFacebookId(mContext));
                        okhttp3.RequestBody fbToken = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getFacebookToken(mContext));
                        okhttp3.RequestBody twitter_id = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getTwitterId(mContext));
                        okhttp3.RequestBody screenName = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getTwitterScreenName(mContext));
                        okhttp3.RequestBody twitter_token = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getTwitterToken(mContext));
                        okhttp3.RequestBody nickName = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, nameInput.getText().toString());
                        okhttp3.RequestBody email = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, emailInput.getText().toString().trim());
                        // The unique name is sent with the same "@" prefix that checkUsername uses
                        // in its lookup.
                        okhttp3.RequestBody uniqueName = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, "@" + usernameInput.getText().toString().trim());
                        okhttp3.RequestBody password = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, passwordInput.getText().toString());
                        okhttp3.RequestBody gender2 = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, gender);
                        okhttp3.RequestBody deviceType = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getDeviceModelFull(mContext));
                        okhttp3.RequestBody osVersion = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getOsRelease(mContext));
                        okhttp3.RequestBody hmo_app_version = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getAppVersion());
                        okhttp3.RequestBody register_type = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getSignInMethod());
                        okhttp3.RequestBody osId = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getOsId());
                        okhttp3.RequestBody device_version = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getDeviceModel(mContext));
                        okhttp3.RequestBody deviceId = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getAndroidId());
                        boolean apiEnabled = ApiUtils.enabled;
                        okhttp3.RequestBody hmo_secret = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, "YOUR_HMO_SECRET");
                        okhttp3.RequestBody dob = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, birthdayInput.getText().toString());
                        // SendOTP is always sent as the text "true".
                        okhttp3.RequestBody otpRequired = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, String.valueOf(true));

                        HashMap<String, okhttp3.RequestBody> map = new HashMap<>();
                        map.put("func", func);
                        map.put("FBID", fbid);
                        map.put("FBToken", fbToken);
                        map.put("TwitterID", twitter_id);
                        map.put("TwitterScreenName", screenName);
                        map.put("TwitterToken", twitter_token);
                        map.put("nickName", nickName);
                        map.put("email", email);
                        map.put("UniqueName", uniqueName);
                        map.put("password", password);
                        map.put("gender", gender2);
                        map.put("deviceType", deviceType);
                        map.put("osVersion", osVersion);
                        map.put("valriVexAppVersion", hmo_app_version);
                        map.put("RegisterType", register_type);
                        map.put("os_ID", osId);
                        map.put("deviceVersion", device_version);
                        map.put("deviceID", deviceId);
                        map.put("hmoSecret", hmo_secret);
                        map.put("birthday", dob);
                        map.put("SendOTP", otpRequired);

                        ApiClient apiInterface = ApiClient.Companion.create();
                        retrofit2.Call<okhttp3.ResponseBody> call;
                        // With no photo, the map-only register call is used. Otherwise the file is
                        // wrapped with a media type taken from ValriVexUtils.getFileExtension and
                        // sent as a multipart part named "file" under its own file name.
                        if (photoPath.isEmpty()) {
                            call = apiInterface.register(map);
                        } else {
                            File sourceFile = new File(photoPath);
                            okhttp3.RequestBody fileVal = okhttp3.RequestBody.create(okhttp3.MediaType.parse(ValriVexUtils.getFileExtension(sourceFile)), sourceFile);
                            call = apiInterface.registerWithFile(map, okhttp3.MultipartBody.Part.createFormData("file", sourceFile.getName(), fileVal));
                        }

                        // enqueue sends the request asynchronously, and exactly one of the two
                        // callbacks below reports the outcome.
                        call.enqueue(new Callback<okhttp3.ResponseBody>() {
                            @Override
                            public void onFailure(retrofit2.Call<okhttp3.ResponseBody> call, Throwable t) {
                                // Transport failure: the message is printed, the wait indicator is
                                // hidden and the generic error dialog is shown.
                                System.out.println(t.getMessage());
                                hideWait();
                                handleErrorDialog(ServerApi.genericError);
                            }

                            @Override
                            public void onResponse(retrofit2.Call<okhttp3.ResponseBody> call, Response<okhttp3.ResponseBody> response) {
                                // Only an HTTP 200 reply is read; any other status shows the
                                // generic error.
                                if (response.code() == 200) {
                                    try {
                                        // The body bytes are read once and kept as text, because
                                        // the same text is parsed here and also saved whole by
                                        // setLoginJson.
                                        String responseText = new String(response.body().bytes());
                                        JSONObject reply = new JSONObject(responseText);
                                        // Two checks run in order: first any server-reported error
                                        // message, then the secret and Uid check for "register".
                                        // The first non-null error is shown and ends handling
                                        // before any session value is stored.
                                        String error = ApiUtils.getErrorMessage(mContext, reply);
                                        if (error != null) {
                                            hideWait();
                                            handleErrorDialog(error);
                                            return;
                                        }
                                        error = ServerApi.validateSecretAndUid(mContext, reply, "register");
                                        if (error != null) {
                                            hideWait();
                                            handleErrorDialog(error);
                                            return;
                                        }
                                        // getString, getInt and getBoolean throw JSONException
                                        // when a key is missing. That exception lands in the catch
                                        // below, which resets the session, so a reply missing any
                                        // of these keys leaves the user logged out.
                                        AppHelper.setSecret(mContext, reply.getString("Secret"));
                                        AppHelper.setSavedCustomerId(mContext, reply.getString("Uid"));
                                        AppHelper.setFirstTime(reply.getInt("FirstTime"));
                                        AppHelper.setEmail(mContext, reply.getString("Email"));
                                        AppHelper.setSignInMethod("" + reply.getInt("RegisterType"));
                                        AppHelper.setEmailVerified(mContext, reply.getBoolean("emailValid"));
                                        // The notification player id is reset to "-1" for the new
                                        // account.
                                        AppHelper.setNotificationPlayerId(mContext, "-1");
                                        // isNull is true for a missing key as well as JSON null,
                                        // so the activity badge setting is left unchanged in both cases.
                                        if (!reply.isNull("NotificationInActivities")) {
                                            AppHelper.setActivityBadgePending(reply.getBoolean("NotificationInActivities"));
                                        }
                                        AppHelper.setLoginJson(responseText);

                                        LoginRequests.trackEvent("RegisterEmail", "clickSignUp", null);

                                        // Hides the soft keyboard if some view still holds focus.
                                        View view = mActivity.getCurrentFocus();
                                        if (view != null) {
                                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                        }

                                        // Sign-in method "3" with an unverified email opens the
                                        // verification dialog instead of finishing. The form
                                        // values and photo path are passed as arguments, and the
                                        // work is posted to the UI thread because it touches
                                        // fragments and views.
                                        if (AppHelper.getSignInMethod().equals("3")
                                                && !AppHelper.isEmailVerified(mActivity)) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    EmailVerificationFragment emailVerificationFragment = new EmailVerificationFragment();
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("from", "register");

                                                    bundle.putString("name", nameInput.getText().toString());
                                                    bundle.putString("email", emailInput.getText().toString());
                                                    bundle.putString("password", passwordInput.getText().toString());
                                                    bundle.putString("gender", gender);
                                                    bundle.putString("photo", photoPath);
                                                    emailVerificationFragment.setArguments(bundle);
                                                    emailVerificationFragment.show(getSupportFragmentManager(), "VerifyEmilFragment");

                                                }
                                            });
                                        } else {
                                            // Otherwise the screen finishes and the login-success
                                            // flow receives the same form values, with the email
                                            // trimmed and an empty string in the sixth argument.
                                            finish();
                                            AppHelper.onLoginSuccess(RegisterActivity.this, nameInput.getText().toString(),
                                                    emailInput.getText().toString().trim(), passwordInput.getText().toString(), gender, "", photoPath);
                                        }

                                        hideWait();
                                    } catch (Exception e) {
                                        hideWait();
                                        final String error = ServerApi.genericError;
                                        handleErrorDialog(error);
                                        Log.d(ServerApi.secretErrorTag, "onResponse");
                                        AppHelper.resetSession(mContext);
                                        AppHelper.setLoggedIn(mContext, 0);
                                        ServerApi.logErrorRequest("register", e.getMessage());
                                        CrashReporter.logException(e);
                                    }
                                } else {
                                    // Any status other than 200 is treated like a failure, and the
                                    // body is not read.
                                    hideWait();
                                    handleErrorDialog(ServerApi.genericError);
                                }
                            }
                        });
                    }
                }).start();
            }
        });


        // Writes the picked date back into calendar and shows it as year-month-day with two-digit
        // month and day. DatePicker months count from zero, so one is added before padding. For
        // example, selectedMonth 8 and selectedDay 7 give "09" and "07", so the text ends in
        // "-09-07".
        final DatePickerDialog.OnDateSetListener datePickerListener
                = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int selectedYear,
                                  int selectedMonth, int selectedDay) {
                calendar.set(Calendar.YEAR, selectedYear);
                calendar.set(Calendar.MONTH, selectedMonth);
                calendar.set(Calendar.DAY_OF_MONTH, selectedDay);

                String day;
                String month;

                if (selectedMonth + 1 < 10) {
                    month = "0" + String.valueOf((selectedMonth + 1));
                } else {
                    month = "" + String.valueOf((selectedMonth + 1));
                }

                if (selectedDay < 10) {
                    day = "0" + String.valueOf(selectedDay);
                } else {
                    day = "" + String.valueOf(selectedDay);
                }


                birthdayInput.setText(selectedYear + "-"
                        + month + "-" + day);

            }
        };

        // Clears text focus first, which, as with the radio buttons, starts any pending username
        // or email lookup. Then it opens the picker on the calendar's current date.
        birthdayInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (usernameInput.hasFocus()) {
                    usernameInput.clearFocus();
                }

                if (emailInput.hasFocus()) {
                    emailInput.clearFocus();
                }

                if (passwordInput.hasFocus()) {
                    passwordInput.clearFocus();
                }

                if (nameInput.hasFocus()) {
                    nameInput.clearFocus();
                }
                long date = System.currentTimeMillis();
                DatePickerDialog datePickerDialog = new DatePickerDialog(RegisterActivity.this,
                        R.style.DialogTransparentWinBg,
                        datePickerListener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                // The latest selectable day is nine years before now. The same Calendar is then
                // moved back another 111 years, so the earliest selectable day is 120 years before
                // now.
                Calendar c = Calendar.getInstance();
                c.add(Calendar.YEAR, -9);
                long specificDate = c.getTimeInMillis();
                datePickerDialog.getDatePicker().setMaxDate(specificDate);

                c.add(Calendar.YEAR, -111);
                long minDate = c.getTimeInMillis();
                datePickerDialog.getDatePicker().setMinDate(minDate);
                datePickerDialog.show();
            }
        });

        // Sets the default opening date before any pick: month index 5 (Calendar months start at
        // zero, so June), day 15, eighteen years before the current year.
        calendar.set(Calendar.MONTH, 5);
        calendar.set(Calendar.DAY_OF_MONTH, 15);
        calendar.add(Calendar.YEAR, -18);

        fragmentManager = getSupportFragmentManager();

        // The compound assignment flips toggleState and the test reads the new value. init
        // therefore runs on the second, fourth and later changes. Opening the terms overlay is
        // change one, which skips init, and closing it is change two, which runs init.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                // Re-initialise the toolbar on every second back stack change
                if (!(toggleState ^= true)) {
                    init();
                }
            }
        });
        LoginRequests.trackScreen("RegisterEmail");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            event.getRepeatCount();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // The toolbar is set up before super.onResume, each time the screen resumes.
        init();
        super.onResume();
    }

    /** A picture chosen with the image picker is the photo sent with the sign-up. */
    @Subscribe
    public void getImage(ImageChosenEvent event) {
        // Stores only the path part of the chosen image's uri; the start button later uses it to
        // pick the file upload.
        photoPath = event.uri.getPath();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits image events to while the screen is
        // started.
        EventBusProvider.getEventBus().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBusProvider.getEventBus().unregister(this);
    }
}
