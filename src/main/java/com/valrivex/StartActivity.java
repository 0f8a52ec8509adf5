/*
 * Runs the sign-in start screen, which offers Facebook, Twitter, email registration and login. A
 * social button first checks for permissions. If they have to be requested,
 * onRequestPermissionsResult resumes the same flow. The Facebook helper reports back through
 * onProfileLoaded, and the Twitter path ends in showToast. Both paths save the profile picture to
 * one shared file, then look up the social id on the server. An unknown id goes to
 * RegisterCompleteActivity, and a known one is registered with a multipart RegisterV2 request. A
 * good reply is written into AppHelper's session before onLoginSuccess is called.
 */
package com.valrivex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.GraphResponse;
import com.valrivex.api.ApiMethods;
import com.valrivex.api.ApiUtils;
import com.valrivex.api.CrashReporter;
import com.valrivex.api.ServerApi;
import com.valrivex.api.network.ApiClient;
import com.valrivex.core.ActivityHost;
import com.valrivex.core.BaseActivity;
import com.valrivex.core.FacebookHelper;
import com.valrivex.core.FacebookHost;
import com.valrivex.core.TwitterAPI;
import com.valrivex.utils.LoginRequests;
import com.valrivex.utils.PermissionUtils;
import com.valrivex.utils.ValriVexUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the two host interfaces so that the Twitter and Facebook helpers created in onCreate
 * can call back into this screen.
 */
public class StartActivity extends BaseActivity implements ActivityHost, FacebookHost {
    private TwitterAPI twitterApi;
    private FacebookHelper facebookHelper;

    private LinearLayout twitterButton;
    private LinearLayout facebookButton;
    private TextView registerButton;
    private LinearLayout loginButton;

    /**
     * Holds the "errorMsg" intent extra, shown as a dialog once onCreate has set up the screen.
     */
    public String errorMessage;
    /**
     * The two request codes tell onRequestPermissionsResult which social login to resume after a
     * permission prompt, so they must stay different.
     */
    private int facebookRequestCode = 1;
    private int twitterRequestCode = 2;

    /**
     * Posts to the UI thread, so worker threads and network callbacks can call it as well. Only
     * the two social buttons are toggled; the register and login buttons stay clickable.
     */
    private void setButtonsEnabled(boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                twitterButton.setEnabled(enabled);
                facebookButton.setEnabled(enabled);
            }
        });
    }

    @Override
    public void onProfileLoaded(final JSONObject profile, GraphResponse response) {

        // optString gives "" for a missing key. For example, a profile without "pic" leaves
        // fbPicUrl empty, which skips the download below and sends no file part.
        final String name = profile.optString("name");
        final String email = profile.optString("email");
        final String fbPicUrl = profile.optString("pic");
        final String birthday = profile.optString("birthday");
        final String gender = profile.optString("gender").toString();

        showWait();
        // Set before the worker starts, because the RegisterType form part below reads this value
        // back through getSignInMethod.
        AppHelper.setSignInMethod("1");
        // A separate thread is used because the picture download and the fetchObjectByLabel lookup
        // both block until they finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    setButtonsEnabled(true);
                    String fbPic = "";
                    if (!fbPicUrl.isEmpty()) {
                        URL url = new URL(fbPicUrl);
                        InputStream in = url.openConnection().getInputStream();
                        Bitmap bmp;
                        try {
                            bmp = BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }
                        // mkdir creates only this last folder level, under the external storage
                        // root.
                        File folder = new File(Environment.getExternalStorageDirectory() + "/Valrivex");
                        if (!folder.exists())
                            folder.mkdir();
                        // The path is fixed and also used by the Twitter flow, so each sign-in
                        // overwrites the picture from the previous one.
                        fbPic = Environment.getExternalStorageDirectory() + "/Valrivex/hmo.jpg";
                        ValriVexUtils.saveThumbnail(bmp, fbPic);
                    }
                    // The Facebook id sent below as FBID is also the lookup key here. A null result
                    // ends the flow with no message shown.
                    JSONObject response = ServerApi.fetchObjectByLabel(AppHelper.getFacebookId(mContext), "1");
                    if (response == null) {
                        hideWait();
                        return;
                    }

                    // Any status other than "true" means no existing account, so the profile data
                    // is passed to RegisterCompleteActivity instead. registerType "1" tells that
                    // screen this came from Facebook, and fbPic is "" when no picture was
                    // downloaded.
                    if (!response.getString("status").equalsIgnoreCase("true")) {
                        Intent intent = new Intent(StartActivity.this, RegisterCompleteActivity.class);
                        intent.putExtra("name", name);
                        intent.putExtra("email", email);
                        intent.putExtra("pic", fbPic);
                        intent.putExtra("birthday", birthday);
                        intent.putExtra("registerType", "1");
                        intent.putExtra("gender", gender);
                        StartActivity.this.startActivity(intent);
                        hideWait();
                        return;
                    }

                    // For a known account, the nickname, unique name and gender come from the
                    // server's stored "data", while the email still comes from the Facebook
                    // profile.
                    JSONObject data = response.getJSONObject("data");
                    RequestBody func = RequestBody.create(MultipartBody.FORM, ApiMethods.RegisterV2);
                    RequestBody FBID = RequestBody.create(MultipartBody.FORM, AppHelper.getFacebookId(mContext));
                    RequestBody fbToken = RequestBody.create(MultipartBody.FORM, AppHelper.getFacebookToken(mContext));
                    RequestBody twitterId = RequestBody.create(MultipartBody.FORM, AppHelper.getTwitterId(mContext));
                    RequestBody twitterScreen = RequestBody.create(MultipartBody.FORM, AppHelper.getTwitterScreenName(mContext));
                    RequestBody twitterToken = RequestBody.create(MultipartBody.FORM, AppHelper.getTwitterToken(mContext));

                    RequestBody nickName = RequestBody.create(MultipartBody.FORM, data.getString("Nickname"));
                    RequestBody emailPart = RequestBody.create(MultipartBody.FORM, email);
                    RequestBody uniqueName = RequestBody.create(MultipartBody.FORM, data.getString("UniqueName"));
                    // Both social flows send the fixed value "-1" as the password.
                    RequestBody password = RequestBody.create(MultipartBody.FORM, "-1");
                    RequestBody genderPart = RequestBody.create(MultipartBody.FORM, data.getString("Gender_ID"));
                    RequestBody deviceType = RequestBody.create(MultipartBody.FORM, AppHelper.getDeviceModelFull(mContext));
                    RequestBody osVersion = RequestBody.create(MultipartBody.FORM, AppHelper.getOsRelease(mContext));
                    RequestBody valriVexAppVersion = RequestBody.create(MultipartBody.FORM, AppHelper.getAppVersion());
                    // Reads back the "1" set at the start of onProfileLoaded.
                    RequestBody RegisterType = RequestBody.create(MultipartBody.FORM, AppHelper.getSignInMethod());
                    RequestBody os_ID = RequestBody.create(MultipartBody.FORM, AppHelper.getOsId());
                    RequestBody deviceVersion = RequestBody.create(MultipartBody.FORM, AppHelper.getDeviceModel(mContext));
                    RequestBody deviceID = RequestBody.create(MultipartBody.FORM, AppHelper.getAndroidId());
                    RequestBody hmoSecret = RequestBody.create(ApiUtils.enabled ? MultipartBody.FORM : MultipartBody.FORM, "HMO_SECRET_PLACEHOLDER");
                    // The Facebook birthday read above only goes to RegisterCompleteActivity; this
                    // request always sends an empty birthday.
                    RequestBody birthday = RequestBody.create(MultipartBody.FORM, "");

                    // The keys are the form field names of the RegisterV2 call. The Twitter flow
                    // builds the same twenty keys, so a field added here needs adding there too.
                    HashMap<String, RequestBody> map = new HashMap<>();
                    map.put("func", func);
                    map.put("FBID", FBID);
                    map.put("FBToken", fbToken);
                    map.put("TwitterID", twitterId);
                    map.put("TwitterScreenName", twitterScreen);
                    map.put("TwitterToken", twitterToken);
                    map.put("nickName", nickName);
                    map.put("email", emailPart);
                    map.put("UniqueName", uniqueName);
                    map.put("password", password);
                    map.put("gender", genderPart);
                    map.put("deviceType", deviceType);
                    map.put("osVersion", osVersion);
                    map.put("valriVexAppVersion", valriVexAppVersion);
                    map.put("RegisterType", RegisterType);
                    map.put("os_ID", os_ID);
                    map.put("deviceVersion", deviceVersion);
                    map.put("deviceID", deviceID);
                    map.put("hmoSecret", hmoSecret);
                    map.put("birthday", birthday);

                    ApiClient client = ApiClient.Holder.get();
                    Call<ResponseBody> call;
                    // With no saved picture the form goes out alone. Otherwise the saved file is
                    // attached as a part named "file", with a media type parsed from its
                    // extension.
                    if (fbPic.isEmpty()) {
                        call = client.postRequest(map);
                    } else {
                        File file = new File(fbPic);
                        String fileExtension = ValriVexUtils.getFileExtension(file);
                        RequestBody requestFile = RequestBody.create(MediaType.parse(fileExtension), file);
                        MultipartBody.Part body =
                                MultipartBody.Part.createFormData("file", file.getName(), requestFile);
                        call = client.postMultipart(map, body);
                    }

                    // enqueue sends the request asynchronously. The outer try/catch below does not
                    // cover these callbacks, so each one handles its own errors.
                    call.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // Only HTTP 200 counts as a reply. Any other status shows the generic
                            // error without reading the body.
                            if (response.code() == 200) {
                                try {
                                    String jsonStr = new String(response.body().bytes());
                                    JSONObject res = new JSONObject(jsonStr);
                                    // There are two checks, in this order: the server's own error
                                    // message, then the Secret/Uid validation. Either non-null
                                    // result stops the flow before any session field is stored.
                                    String responseError = ApiUtils.getErrorMessage(mContext, res);
                                    if (responseError != null) {
                                        hideWait();
                                        handleErrorDialog(responseError);
                                        return;
                                    }
                                    String errorStr = ServerApi.validateSecretAndUid(mContext, res, "register");
                                    if (errorStr != null) {
                                        hideWait();
                                        handleErrorDialog(errorStr);
                                        return;
                                    }
                                    // getString, getInt and getBoolean throw when a key is
                                    // missing. That lands in the catch below, which resets the
                                    // session, so a partly stored login is cleared again.
                                    AppHelper.setSecret(mContext, res.getString("Secret"));
                                    AppHelper.setSavedCustomerId(mContext, res.getString("Uid"));
                                    AppHelper.setFirstTime(res.getInt("FirstTime"));
                                    AppHelper.setEmail(mContext, res.getString("Email"));
                                    // The server's RegisterType replaces the "1" set when the flow
                                    // started.
                                    AppHelper.setSignInMethod("" + res.getInt("RegisterType"));
                                    AppHelper.setEmailVerified(mContext, res.getBoolean("emailValid"));
                                    AppHelper.setNotificationPlayerId(mContext, "" + "-1");
                                    // isNull is true both for an absent key and for a JSON null,
                                    // so the badge is only updated when the server sends a real
                                    // value.
                                    if (!res.isNull("NotificationInActivities")) {
                                        AppHelper.setActivityBadgePending(res.getBoolean("NotificationInActivities"));
                                    }
                                    AppHelper.setProfilePicturePath(mContext, res.getString("ProfilePicturePath"));
                                    AppHelper.setLoginJson(jsonStr);

                                    try {
                                        // Takes the nickname, gender and picture path from the
                                        // earlier lookup data, not from the registration reply. A
                                        // JSON failure here is only printed and does not undo the
                                        // session stored above.
                                        AppHelper.onLoginSuccess(StartActivity.this, data.getString("Nickname"), email, "-1", data.getString("Gender_ID"), "", data.getString("ProfilePicturePath"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    hideWait();
                                    setButtonsEnabled(true);
                                } catch (Exception e) {
                                    hideWait();
                                    String msg = ServerApi.genericError;
                                    StartActivity.this.handleErrorDialog(msg);
                                    Log.d(ServerApi.secretErrorTag, "onResponse");
                                    AppHelper.resetSession(mContext);
                                    AppHelper.setLoggedIn(mContext, 0);
                                    ServerApi.logErrorRequest("register", e.getMessage()); //Log the generated error
                                    CrashReporter.logException(e);
                                }
                            } else {
                                hideWait();
                                handleErrorDialog(ServerApi.genericError);
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            // Covers transport failures such as no connection or a timeout. The
                            // user sees the same generic error as for a non-200 status.
                            System.out.println(t.getMessage());
                            hideWait();
                            handleErrorDialog(ServerApi.genericError);
                        }
                    });
                } catch (IOException e) {
                    hideWait();
                    runOnUiThread(() -> handleErrorDialog(ServerApi.genericError));
                    e.printStackTrace();
                } catch (JSONException e) {
                    hideWait();
                    runOnUiThread(() -> handleErrorDialog(ServerApi.genericError));
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Twitter counterpart of onProfileLoaded. It reads twitterApi.profile, so Twitter
     * authorization must have filled that profile before this is called. Unlike the Facebook path,
     * the download and lookup run synchronously on whatever thread calls it. The argument becomes
     * the nickname sent to the server.
     */
    @Override
    public void showToast(final String twitterUsername) {
        showWait();
        // Read back below as the RegisterType form part.
        AppHelper.setSignInMethod("2");
        try {
            final String email = twitterApi.profile.optString("email");
            final String name = twitterApi.profile.optString("name");
            final String username = twitterApi.profile.optString("username");
            // There is no empty check here, unlike the Facebook path: a missing picture URL makes
            // the URL constructor throw. That ends in the IOException catch with the generic
            // error.
            URL url = new URL(twitterApi.getProfilePicUrl());
            InputStream in = url.openConnection().getInputStream();
            Bitmap bmp;
            try {
                bmp = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            File folder = new File(Environment.getExternalStorageDirectory() + "/Valrivex");
            if (!folder.exists()) {
                folder.mkdir();
            }
            String twitterPic = Environment.getExternalStorageDirectory() + "/Valrivex/hmo.jpg";
            ValriVexUtils.saveThumbnail(bmp, twitterPic);

            // Looks up the account by Twitter id with label "2", matching the "1" used for
            // Facebook ids. A null result ends the flow without a message.
            JSONObject response = ServerApi.fetchObjectByLabel(AppHelper.getTwitterId(this), "2");
            if (response == null) {
                hideWait();
                return;
            }

            // Unlike the Facebook path, this branch re-enables the social buttons before leaving.
            // It also passes the username and sends empty birthday and gender values.
            if (!response.getString("status").equalsIgnoreCase("true")) {
                setButtonsEnabled(true);
                Intent intent = new Intent(this, RegisterCompleteActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("username", username);
                intent.putExtra("email", email);
                intent.putExtra("pic", twitterPic);
                intent.putExtra("birthday", "");
                intent.putExtra("registerType", "2");
                intent.putExtra("gender", "");
                startActivity(intent);
                hideWait();
                return;
            }

            JSONObject data = response.getJSONObject("data");
            RequestBody func = RequestBody.create(MultipartBody.FORM, ApiMethods.RegisterV2);
            RequestBody FBID = RequestBody.create(MultipartBody.FORM, AppHelper.getFacebookId(mContext));
            RequestBody fbToken = RequestBody.create(MultipartBody.FORM, AppHelper.getFacebookToken(mContext));
            RequestBody twitterId = RequestBody.create(MultipartBody.FORM, AppHelper.getTwitterId(mContext));
            RequestBody twitterScreen = RequestBody.create(MultipartBody.FORM, AppHelper.getTwitterScreenName(mContext));
            RequestBody twitterToken = RequestBody.create(MultipartBody.FORM, AppHelper.getTwitterToken(mContext));

            // The nickname is the Twitter username passed in, not the nickname stored on the
            // server as in the Facebook flow.
            RequestBody nickName = RequestBody.create(MultipartBody.FORM, twitterUsername);
            RequestBody emailPart = RequestBody.create(MultipartBody.FORM, email);
            RequestBody uniqueName = RequestBody.create(MultipartBody.FORM, data.getString("UniqueName"));
            RequestBody password = RequestBody.create(MultipartBody.FORM, "-1");
            RequestBody genderPart = RequestBody.create(MultipartBody.FORM, data.getString("Gender_ID"));
            RequestBody deviceType = RequestBody.create(MultipartBody.FORM, AppHelper.getDeviceModelFull(mContext));
            RequestBody osVersion = RequestBody.create(MultipartBody.FORM, AppHelper.getOsRelease(mContext));
            RequestBody valriVexAppVersion = RequestBody.create(MultipartBody.FORM, AppHelper.getAppVersion());
            RequestBody RegisterType = RequestBody.create(MultipartBody.FORM, AppHelper.getSignInMethod());
            RequestBody os_ID = RequestBody.create(MultipartBody.FORM, AppHelper.getOsId());
            RequestBody deviceVersion = RequestBody.create(MultipartBody.FORM, AppHelper.getDeviceModel(mContext));
            RequestBody deviceID = RequestBody.create(MultipartBody.FORM, AppHelper.getAndroidId());
            RequestBody hmoSecret = RequestBody.create(ApiUtils.enabled ? MultipartBody.FORM : MultipartBody.FORM, "HMO_SECRET_PLACEHOLDER");
            RequestBody birthday = RequestBody.create(MultipartBody.FORM, "");

            HashMap<String, RequestBody> map = new HashMap<>();
            map.put("func", func);
            map.put("FBID", FBID);
            map.put("FBToken", fbToken);
            map.put("TwitterID", twitterId);
            map.put("TwitterScreenName", twitterScreen);
            map.put("TwitterToken", twitterToken);
            map.put("nickName", nickName);
            map.put("email", emailPart);
            map.put("UniqueName", uniqueName);
            map.put("password", password);
            map.put("gender", genderPart);
            map.put("deviceType", deviceType);
            map.put("osVersion", osVersion);
            map.put("valriVexAppVersion", valriVexAppVersion);
            map.put("RegisterType", RegisterType);
            map.put("os_ID", os_ID);
            map.put("deviceVersion", deviceVersion);
            map.put("deviceID", deviceID);
            map.put("hmoSecret", hmoSecret);
            map.put("birthday", birthday);

            // The upload choice and the reply handling below repeat the Facebook flow step for
            // step. Changes to the stored session fields need to be made in both places.
            ApiClient client = ApiClient.Holder.get();
            Call<ResponseBody> call;
            if (twitterPic.isEmpty()) {
                call = client.postRequest(map);
            } else {
                File file = new File(twitterPic);
                String fileExtension = ValriVexUtils.getFileExtension(file);
                RequestBody requestFile = RequestBody.create(MediaType.parse(fileExtension), file);
                MultipartBody.Part body =
                        MultipartBody.Part.createFormData("file", file.getName(), requestFile);
                call = client.postMultipart(map, body);
            }

            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // As in the Facebook flow, only HTTP 200 is read. Its body then passes the
                    // error-message check and the Secret/Uid check before anything is stored.
                    if (response.code() == 200) {
                        try {
                            String jsonStr = new String(response.body().bytes());
                            JSONObject res = new JSONObject(jsonStr);
                            String responseError = ApiUtils.getErrorMessage(mContext, res);
                            if (responseError != null) {
                                hideWait();
                                handleErrorDialog(responseError);
                                return;
                            }
                            String errorStr = ServerApi.validateSecretAndUid(mContext, res, "register");
                            if (errorStr != null) {
                                hideWait();
                                handleErrorDialog(errorStr);
                                return;
                            }
                            AppHelper.setSecret(mContext, res.getString("Secret"));
                            AppHelper.setSavedCustomerId(mContext, res.getString("Uid"));
                            AppHelper.setFirstTime(res.getInt("FirstTime"));
                            AppHelper.setEmail(mContext, res.getString("Email"));
                            AppHelper.setSignInMethod("" + res.getInt("RegisterType"));
                            AppHelper.setEmailVerified(mContext, res.getBoolean("emailValid"));
                            AppHelper.setNotificationPlayerId(mContext, "" + "-1");
                            // Only updated when the server sends a non-null value.
                            if (!res.isNull("NotificationInActivities")) {
                                AppHelper.setActivityBadgePending(res.getBoolean("NotificationInActivities"));
                            }
                            AppHelper.setProfilePicturePath(mContext, res.getString("ProfilePicturePath"));
                            AppHelper.setLoginJson(jsonStr);

                            try {
                                // The onLoginSuccess values again come from the lookup data. The
                                // email here is the Twitter profile email.
                                AppHelper.onLoginSuccess(StartActivity.this, data.getString("Nickname"), email, "-1", data.getString("Gender_ID"), "", data.getString("ProfilePicturePath"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            hideWait();
                            setButtonsEnabled(true);
                        } catch (Exception e) {
                            hideWait();
                            String msg = ServerApi.genericError;
                            StartActivity.this.handleErrorDialog(msg);
                            Log.d(ServerApi.secretErrorTag, "onResponse");
                            AppHelper.resetSession(mContext);
                            AppHelper.setLoggedIn(mContext, 0);
                            ServerApi.logErrorRequest("register", e.getMessage());
                            CrashReporter.logException(e);
                        }
                    } else {
                        hideWait();
                        handleErrorDialog(ServerApi.genericError);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    System.out.println(t.getMessage());
                    hideWait();
                    handleErrorDialog(ServerApi.genericError);
                }
            });
        } catch (IOException e) {
            hideWait();
            runOnUiThread(() -> handleErrorDialog(ServerApi.genericError));
            e.printStackTrace();
        } catch (JSONException e) {
            hideWait();
            runOnUiThread(() -> handleErrorDialog(ServerApi.genericError));
            e.printStackTrace();
        }
    }

    @Override
    public BaseActivity getBaseActivity() {
        return this;
    }

    @Override
    public int getLayoutXML() {
        // The layout that BaseActivity inflates for this screen. It must contain the four button
        // ids looked up in onCreate.
        return R.layout.new_entry;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook login result reaches the helper only through this forwarding. Without it,
        // facebookHelper.login would never report a profile.
        facebookHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An error passed in by whoever started this screen is kept and shown at the end of
        // onCreate.
        if (getIntent().getStringExtra("errorMsg") != null) {
            errorMessage = getIntent().getStringExtra("errorMsg");
        }
        // "3" stays the sign-in method until a social flow replaces it with "1" or "2".
        AppHelper.setSignInMethod("3");
        // Both helpers are created before the button listeners that use them. AppHelper is also
        // given a reference to this activity.
        twitterApi = new TwitterAPI(this);
        facebookHelper = new FacebookHelper(this);
        AppHelper.initAppCallbacks(this);
        AppHelper.setStartActivity(this);

        twitterButton = mActivity.findViewById(R.id.twitterBtn);
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // checkOrRequestPermissions returns false when it had to prompt the user. The
                // Twitter login then continues in onRequestPermissionsResult under
                // twitterRequestCode.
                if (!PermissionUtils.checkOrRequestPermissions(mActivity, PermissionUtils.CAMERA_PERMISSIONS, twitterRequestCode)) {
                    return;
                }
                // Disables both social buttons to block a second tap during the login. They are
                // enabled again by onResume or by the flows themselves.
                setButtonsEnabled(false);
                twitterApi.startAuthorization();
            }
        });

        facebookButton = mActivity.findViewById(R.id.facebookBtn);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same permission gate as the Twitter button, but under facebookRequestCode, so
                // the grant resumes the Facebook login.
                if (!PermissionUtils.checkOrRequestPermissions(mActivity, PermissionUtils.CAMERA_PERMISSIONS, facebookRequestCode)) {
                    return;
                }
                setButtonsEnabled(false);
                facebookHelper.login();
            }
        });

        registerButton = mActivity.findViewById(R.id.registerBtn);
        // Email registration needs no permission check. It only logs a tracking event before
        // opening RegisterActivity.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginRequests.trackEvent("Register", "clickEmail", null);
                Intent intent = new Intent(StartActivity.this, RegisterActivity.class);
                StartActivity.this.startActivity(intent);
            }
        });

        loginButton = mActivity.findViewById(R.id.loginBtn);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the existing-account login screen with no tracking event.
                Intent intent = new Intent(StartActivity.this, LoginActivity.class);
                StartActivity.this.startActivity(intent);
            }
        });

        // Runs after all views are set up, so the dialog is shown over a complete screen. An empty
        // message shows nothing.
        if (errorMessage != null && !errorMessage.isEmpty()) {
            ShowSimpleDialog("Error", errorMessage);
        }
        // Records a screen view for this page under the name "Register".
        LoginRequests.trackScreen("Register");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            event.getRepeatCount();
        }

        // Every key, back included, ends up in the base class handler.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == 101) {
            int firstResult = grantResults[0];
        }
        // The first callback runs when the permissions were granted. It creates the picture folder
        // and restarts the login that asked for them. The second callback does nothing, so a
        // denial leaves the user on this screen with the buttons as they were.
        PermissionUtils.requestPermissions(mActivity, requestCode, permissions,
                grantResults)
                .subscribe(() -> {
                    File folder = new File(Environment.getExternalStorageDirectory() + "/Valrivex");
                    if (!folder.exists()) {
                        folder.mkdir();
                    }
                    // Matches the codes passed by the button listeners. Any other code only gets
                    // the folder created.
                    if (requestCode == facebookRequestCode) {
                        setButtonsEnabled(false);
                        facebookHelper.login();
                    } else if (requestCode == twitterRequestCode) {
                        setButtonsEnabled(false);
                        twitterApi.startAuthorization();
                    }
                }, permissions1 -> {
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the social buttons whenever the screen comes back, for example after
        // returning from RegisterCompleteActivity or an abandoned login.
        setButtonsEnabled(true);
    }
}
