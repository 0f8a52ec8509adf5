/*
 * Covers sign-up by email and by social accounts, and the screens that follow it. Each test gets a
 * fresh AppDriver in setUp and stops it in tearDown. The helpers fill forms through views as a
 * user would, wait on the driver until a screen or dialog appears, and check outcomes with direct
 * server calls such as CheckEmailUsernameExists, GetCustomerProfile, Login and SocialLogin. Social
 * sign-ins are simulated by storing the tokens and profile data the SDKs would produce, then
 * calling the callback the app listens on: onProfileLoaded for Facebook, and the listener's
 * showToast for Twitter.
 */
package com.valrivex;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.valrivex.core.TwitterAPI;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6, 7 and 10 to 16: registering with email or a social account, and what follows it. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(false);
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /** Types into a field as a user does: the field takes the focus from the one before it. */
    private EditText type(int id, String text) {
        EditText field = driver.current.findViewById(id);
        // Focusing each field first moves focus off the previous one, so checks tied to that
        // change run. registrationFormRules relies on this.
        field.requestFocus();
        field.setText(text);
        return field;
    }

    /** Picks a birthday in the date dialog that the field opens. */
    private void pickBirthday() {
        driver.current.findViewById(R.id.birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so these values pick 17 May 2000.
        picker.updateDate(2000, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
    }

    private void assertScreen(Class<?> screen) {
        // Waits for the screen, then asserts with the visible dialog text as the failure message,
        // so a stalled flow shows why it stopped.
        driver.until(() -> driver.current.getClass() == screen);
        assertEquals(AppDriver.dialog(), screen, driver.current.getClass());
    }

    /** The dialog fragment that the current activity shows under the given tag. */
    private DialogFragment shownDialog(String tag) {
        // Returns null while no fragment has that tag, which is why callers wait for a non-null
        // result.
        return (DialogFragment) ((FragmentActivity) driver.current).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Fills the email sign-up form from the start screen and sends it. */
    private void signUp(String name, String username, String email) {
        driver.launch().findViewById(R.id.registerBtn).performClick();
        driver.settle();
        type(R.id.name, name);
        type(R.id.email, email);
        type(R.id.userNameEditText, username);
        type(R.id.password, "secret1");
        driver.current.findViewById(R.id.radio_female).performClick();
        driver.settle();
        pickBirthday();
        driver.current.findViewById(R.id.start).performClick();
        // Sign-up counts as sent once the email code dialog appears under the tag
        // VerifyEmilFragment.
        driver.until(() -> shownDialog("VerifyEmilFragment") != null);
    }

    /** A user's profile as another device reads it. */
    private JSONObject profile(String uid) {
        try {
            // Checked exceptions are wrapped so this can be called inside the lambda that
            // driver.until takes.
            return new JSONArray(driver.call("GetCustomerProfile", "customer_ID", uid)).getJSONObject(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean exists(String key, String value) throws Exception {
        // Reads the reply's Status flag; the tests expect true once the value is taken.
        return driver.post("CheckEmailUsernameExists", "Key", key, "value", value).getBoolean("Status");
    }

    /** What the social host answers a sign-in with, handed to the app as the SDK would. */
    private void facebookAnswers(String id, String name, String email) throws Exception {
        // FacebookHelper.onSuccess keeps the token's user id and token, then loads the profile
        AppHelper.setFacebookId(id, driver.app);
        AppHelper.setFacebookToken("token-" + id, driver.app);
        // The picture URL is built from the server's base URL by swapping /API.ashx for
        // /stock/2.jpg, so the image comes from the same host.
        JSONObject profile = new JSONObject().put("id", id).put("name", name).put("email", email)
                .put("pic", driver.server.baseUrl().replace("/API.ashx", "/stock/2.jpg"));
        ((StartActivity) driver.current).onProfileLoaded(profile, null);
        driver.settle();
    }

    private void twitterAnswers(String id, String screenName, String email) throws Exception {
        // as TwitterAPI.completeAuthorization keeps what twitter4j answers, then its callback task
        TwitterAPI twitter = TwitterAPI.instance;
        String pic = driver.server.baseUrl().replace("/API.ashx", "/stock/4.jpg");
        // The email may be empty. A new Twitter account then has to supply one on the completion
        // form.
        twitter.profile.put("email", email).put("username", screenName).put("name", screenName).put("pic", pic);
        // profilePicUrl is private, so it is set by reflection.
        ReflectionHelpers.setField(twitter, "profilePicUrl", pic);
        AppHelper.setTwitterToken("token-" + id, driver.app);
        AppHelper.setTwitterScreenName(screenName, driver.app);
        AppHelper.setTwitterId(id, driver.app);
        // showToast is called off the main thread, like a callback task; settle then waits for the
        // app to move on.
        new Thread(() -> twitter.listener.showToast(AppHelper.getTwitterScreenName(driver.app))).start();
        driver.settle();
    }

    /** Completes the social sign-up form: a username, a gender and a birthday. */
    private void completeSignUp(String username) {
        // With no username given, the field only takes focus. The Twitter test then expects the
        // screen name as @tom_tweets.
        if (username != null) type(R.id.userNameEditText, username);
        else driver.current.findViewById(R.id.userNameEditText).requestFocus();
        driver.current.findViewById(R.id.radio_male).performClick();
        driver.settle();
        pickBirthday();
        driver.current.findViewById(R.id.start).performClick();
        driver.settle();
    }

    @Test
    public void registerWithEmail() throws Exception {
        signUp("Ann Smith", "ann_smith", "ann@example.org");
        assertNotNull(AppDriver.dialog(), shownDialog("VerifyEmilFragment"));
        // Usernames are stored with a leading @, so ann_smith is checked as @ann_smith.
        assertTrue(exists("UniqueName", "@ann_smith"));
        // otpFor gives the code the server issued for the address; a non-null value means one
        // exists.
        assertNotNull(driver.server.otpFor("ann@example.org"));
    }

    @Test
    public void verificationOpensForAnAddressWithAOneLetterName() throws Exception {
        signUp("Al Smith", "al_smith", "a@example.org");
        TextView heading = shownDialog("VerifyEmilFragment").getDialog().findViewById(R.id.heading);
        // The heading must end with the whole address, one-letter local part included.
        assertTrue(heading.getText().toString(), heading.getText().toString().endsWith("a@example.org"));
    }

    @Test
    public void verifyEmailWithTheCode() throws Exception {
        signUp("Ann Smith", "ann_smith", "ann@example.org");
        EditText otp = shownDialog("VerifyEmilFragment").getDialog().findViewById(R.id.otp_view);
        otp.setText(driver.server.otpFor("ann@example.org"));
        driver.settle();
        assertScreen(YesNoActivity.class);
        // Once the code is accepted, Login reports emailValid as true.
        assertTrue(driver.post("Login", "email", "ann@example.org", "password", "secret1").getBoolean("emailValid"));
    }

    @Test
    public void registrationFormRules() throws Exception {
        driver.register("bobby_b", "bob@example.org", "secret1");
        driver.launch().findViewById(R.id.registerBtn).performClick();
        driver.settle();
        // Sending the empty form must report the missing nickname.
        driver.current.findViewById(R.id.start).performClick();
        driver.settle();
        assertTrue(AppDriver.dialog(), AppDriver.dialog().contains("Nickname is a mandatory field."));
        type(R.id.name, "Ann Smith");
        type(R.id.email, "bob@example.org");
        driver.current.findViewById(R.id.radio_female).performClick();
        // The click after the email field lets the duplicate check run; until then waits for its
        // message to appear.
        assertTrue(AppDriver.dialog(), driver.until(() -> AppDriver.dialog().contains("is already registered")));
        type(R.id.userNameEditText, "bobby_b");
        driver.current.findViewById(R.id.radio_female).performClick();
        assertTrue(AppDriver.dialog(), driver.until(() -> AppDriver.dialog().contains("Username is already register with us")));
    }

    @Test
    public void wrongCodeAndResend() throws Exception {
        signUp("Ann Smith", "ann_smith", "ann@example.org");
        String first = driver.server.otpFor("ann@example.org");
        Dialog verification = shownDialog("VerifyEmilFragment").getDialog();
        ((EditText) verification.findViewById(R.id.otp_view)).setText(first.equals("0000") ? "1111" : "0000");
        assertTrue(driver.until(() -> "The code is not correct".equals(ShadowToast.getTextOfLatestToast())));
        // A wrong code keeps the user on the registration screen.
        assertEquals(RegisterActivity.class, driver.current.getClass());
        verification.findViewById(R.id.resendOtp).performClick();
        assertTrue(driver.until(() -> "OTP Sent Sucessfully".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void termsOfUse() {
        driver.launch().findViewById(R.id.registerBtn).performClick();
        driver.settle();
        driver.current.findViewById(R.id.register_terms).performClick();
        driver.settle();
        WebView page = driver.current.findViewById(R.id.webViewTerms);
        // The terms page must load from /terms, derived from the API base URL by swapping the
        // path.
        assertEquals(driver.server.baseUrl().replace("/API.ashx", "/terms"), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void jumpStartYesFollowsPopularVoices() throws Exception {
        driver.register("Bob", "bob@example.org", "secret1");
        signUp("Ann Smith", "ann_smith", "ann@example.org");
        // Skipping verification still leads on to the yes/no screen.
        shownDialog("VerifyEmilFragment").getDialog().findViewById(R.id.skip).performClick();
        driver.settle();
        assertScreen(YesNoActivity.class);
        driver.current.findViewById(R.id.yesBtn).performClick();
        assertScreen(IntroActivity.class);
        // Bob is the only other account, so following the popular voices leaves ann following
        // exactly one.
        assertTrue(driver.until(() -> profile(AppHelper.getSavedCustomerId(driver.app)).optInt("NumOfFollowing") == 1));
    }

    @Test
    public void facebookNewAccountCompletesTheSignUp() throws Exception {
        driver.launch();
        facebookAnswers("fb-1001", "Fay Book", "fay@example.org");
        assertScreen(RegisterCompleteActivity.class);
        completeSignUp("fay_book");
        assertScreen(YesNoActivity.class);
        // Looking the account up by its Facebook id shows the username and picture the completion
        // form saved.
        JSONObject found = driver.post("SocialLogin", "SocialId", "fb-1001", "SocialType", "1");
        assertEquals("@fay_book", found.getJSONObject("data").getString("UniqueName"));
        assertTrue(found.toString(), found.getJSONObject("data").getString("ProfilePicturePath").startsWith("http"));
    }

    @Test
    public void facebookKnownAccountSignsIn() throws Exception {
        // The account exists before launch, so the same Facebook answer goes straight to the tabs.
        driver.post("RegisterV2", "RegisterType", "1", "FBID", "fb-1001", "email", "fay@example.org", "UniqueName", "fay_book", "nickName", "Fay");
        driver.launch();
        facebookAnswers("fb-1001", "Fay Book", "fay@example.org");
        assertScreen(TabActivity.class);
    }

    @Test
    public void twitterNewAccountCompletesTheSignUp() throws Exception {
        driver.launch();
        // Twitter answers with an empty email, so one is typed into the completion form below.
        twitterAnswers("2002", "tom_tweets", "");
        assertScreen(RegisterCompleteActivity.class);
        type(R.id.email, "tom@example.org");
        completeSignUp(null);
        assertScreen(YesNoActivity.class);
        assertEquals("@tom_tweets", driver.post("SocialLogin", "SocialId", "2002", "SocialType", "2").getJSONObject("data").getString("UniqueName"));
    }

    @Test
    public void missingEmailIsAddedAfterSocialSignIn() throws Exception {
        driver.register("Bob", "bob@example.org", "secret1");
        // Tina's Twitter account is registered without an email, so the tabs ask for one in
        // MyDialogFragment.
        driver.post("RegisterV2", "RegisterType", "2", "TwitterID", "3003", "UniqueName", "tina_t", "nickName", "Tina");
        driver.launch();
        twitterAnswers("3003", "tina_t", "");
        assertScreen(TabActivity.class);
        Dialog ask = shownDialog("MyDialogFragment").getDialog();
        TextInputLayout field = ask.findViewById(R.id.emailTextInputLayout);
        ((EditText) ask.findViewById(R.id.email)).setText("bob@example.org");
        ask.findViewById(R.id.update).performClick();
        // Bob's address is refused, and the error appears on the field's input layout.
        assertTrue(driver.until(() -> "Email  already exists.".equals(String.valueOf(field.getError()))));
        ((EditText) ask.findViewById(R.id.email)).setText("tina@example.org");
        ask.findViewById(R.id.update).performClick();
        // A free address closes the dialog, and the server then reports it as taken.
        assertTrue(driver.until(() -> !ask.isShowing()));
        assertTrue(exists("Email", "tina@example.org"));
    }

    @Test
    public void onboardingFollowsTheJumpStart() throws Exception {
        driver.register("Bob", "bob@example.org", "secret1");
        signUp("Ann Smith", "ann_smith", "ann@example.org");
        shownDialog("VerifyEmilFragment").getDialog().findViewById(R.id.skip).performClick();
        driver.settle();
        driver.current.findViewById(R.id.noBtn).performClick();
        driver.settle();
        assertScreen(IntroActivity.class);
        // The intro shows four indicator views.
        assertEquals(4, ((ViewGroup) driver.current.findViewById(R.id.screen_shots_image_count)).getChildCount());
        driver.current.findViewById(R.id.skipIntro).performClick();
        driver.settle();
        assertScreen(StartInviteActivity.class);
        // ann's id is even: she is asked for a first post, which she may skip too
        driver.current.findViewById(R.id.skipInviteBtn).performClick();
        driver.settle();
        // Skipping the invite opens the recorder, which keeps its own skip button visible.
        assertScreen(RecordActivity.class);
        assertEquals(View.VISIBLE, driver.current.findViewById(R.id.skipInviteBtn).getVisibility());
    }
}
