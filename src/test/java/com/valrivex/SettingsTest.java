/*
 * Robolectric tests for the settings reached from the signed-in user's profile, on a 2000dp-tall
 * screen that gives the settings list room for its rows. Each test signs in or registers through
 * AppDriver, opens the settings with openSettings, then finds rows by label with row and edits
 * inline rows with typeInline. top() picks the visible fragment to act on, drawn() reads which
 * radio drawable a view shows, and lastExternal() returns the latest intent the driver caught
 * leaving the app. Results are checked both on screen and against the server via driver.session,
 * post and call. The local until helper waits for work that finishes off the main thread, such as
 * the Twitter post.
 */
package com.valrivex;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.valrivex.fragments.PrivacyFragment;
import com.valrivex.fragments.PushNotificationsFragment;
import com.valrivex.fragments.SettingsFragment;
import com.valrivex.fragments.ShareAppFragment;
import com.valrivex.core.ServiceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SettingsTest {
    /**
     * Rebuilt for every test in setUp and stopped in tearDown.
     */
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(false);
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /** The fragment on top of the current tab. */
    private Fragment top() {
        // Scans from the most recently added fragment back, skipping hidden ones and dialogs;
        // returns null when none is visible, so callers then fail on the null.
        List<Fragment> list = ((FragmentActivity) driver.current).getSupportFragmentManager().getFragments();
        for (int i = list.size() - 1; i >= 0; i--)
            if (list.get(i).isVisible() && !(list.get(i) instanceof DialogFragment)) return list.get(i);
        return null;
    }

    /** Signs in as ann with e-mail and password and opens the settings from her profile. */
    private void annOpensSettings() throws Exception {
        driver.register("ann", "ann@example.org", "secret1");
        driver.signIn("ann@example.org", "secret1");
        openSettings();
    }

    /**
     * Assumes driver.current is the tabs; fifth_part opens the profile, and leftBtn there opens
     * the settings.
     */
    private void openSettings() {
        android.app.Activity tabs = driver.current;
        tabs.findViewById(R.id.fifth_part).performClick();
        driver.settle();
        if (driver.current instanceof FullscreenActivity) { // the first visit's tip about the audio bio
            driver.current.findViewById(R.id.close).performClick();
            // The tip screen is closed, so the driver is pointed back at the tabs before leftBtn
            // is looked up.
            driver.current = tabs;
            driver.settle();
        }
        driver.current.findViewById(R.id.leftBtn).performClick();
        driver.settle();
        // Fails here, rather than later in row(), if the press did not reach the settings.
        assertTrue(top() instanceof SettingsFragment);
    }

    /** The settings row that shows the given label. */
    private View row(String label) {
        // Only rows the list has laid out are children, which is why the class uses a tall screen.
        ViewGroup list = top().getView().findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++)
            if (AppDriver.texts(list.getChildAt(i)).startsWith(label)) return list.getChildAt(i);
        // Lists every row's text so a failure shows what the screen held.
        throw new AssertionError("no row " + label + " in " + AppDriver.texts(list));
    }

    /** Types into an inline row: edit, the text, done; returns what a dialog then says, or "". */
    private String typeInline(View row, String text) {
        // Clears the dialog record so the check below sees only dialogs raised by this edit.
        ShadowDialog.reset();
        ImageView submit = row.findViewById(R.id.submit);
        // When the field is locked, the first press on submit unlocks it for editing; the second
        // press after typing submits.
        if (!row.findViewById(R.id.inputbox).isEnabled()) submit.performClick();
        ((EditText) row.findViewById(R.id.inputbox)).setText(text);
        submit.performClick();
        driver.settle();
        Dialog d = ShadowDialog.getLatestDialog();
        // An empty string means no dialog was raised, or it was already dismissed.
        return d == null || !d.isShowing() ? "" : AppDriver.texts(d.getWindow().getDecorView());
    }

    private int drawn(View v) {
        // Returns the resource id the background was created from, compared against
        // R.drawable.radio_on and radio_off.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    @Test
    public void passwordChangesInlineAfterItsLengthIsChecked() throws Exception {
        annOpensSettings();
        // an e-mail account's address is shown but not edited here
        assertEquals(View.GONE, row("Email: ").findViewById(R.id.submit).getVisibility());

        View password = row("Password: ");
        // Five characters are too short and sixteen too long, so the accepted length runs from 6
        // to 15.
        assertTrue(typeInline(password, "abc12").contains("Password must be at least 6 characters"));
        assertTrue(typeInline(password, "abcdefghijklmnop").contains("Password must be maximum 15 characters"));
        // Nine characters pass with no dialog, and the field locks again.
        assertEquals("", typeInline(password, "newsecret"));
        assertFalse(password.findViewById(R.id.inputbox).isEnabled());
        // an edit whose row is drawn again, as after scrolling, starts over and sends nothing
        password.findViewById(R.id.submit).performClick();
        ((android.widget.ListView) top().getView().findViewById(R.id.listView)).invalidateViews();
        // After the redraw the row is fetched anew, since the old view may no longer be the one
        // shown.
        driver.settle();
        row("Password: ").findViewById(R.id.submit).performClick();
        driver.settle();
        // Pressing submit on the redrawn row unlocks the field again, showing the half-made edit
        // was dropped rather than sent.
        assertTrue(row("Password: ").findViewById(R.id.inputbox).isEnabled());
        // Only the password set inline now opens a session; the old one gets Error "19".
        assertTrue(driver.session("ann@example.org", "newsecret").has("Secret"));
        assertEquals("19", driver.session("ann@example.org", "secret1").getString("Error"));
    }

    @Test
    public void aSocialAccountAddsItsEmailInline() throws Exception {
        driver.register("bob", "bob@example.org", "secret1");
        // Registers a second account that has only a Facebook id, so its e-mail row starts empty
        // and editable inline.
        driver.post("RegisterV2", "RegisterType", "1", "FBID", "1001", "UniqueName", "dan_fb", "nickName", "Dan");
        driver.launch();
        // Facebook answers the sign-in: FacebookHelper keeps the user's id and token, then the profile comes
        AppHelper.setFacebookId("1001", driver.app);
        AppHelper.setFacebookToken("token-1001", driver.app);
        ((StartActivity) driver.current).onProfileLoaded(new JSONObject().put("id", "1001").put("name", "Dan"), null);
        // Lets the sign-in finish before leftover dialogs are dismissed.
        driver.settle();
        // Dismisses any dialog fragment the sign-in left open, so it cannot cover the profile and
        // settings.
        for (Fragment f : ((FragmentActivity) driver.current).getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment) ((DialogFragment) f).dismiss();
        openSettings();

        View email = row("Email: ");
        // The field starts locked until submit is pressed once.
        assertFalse(row("Email: ").findViewById(R.id.inputbox).isEnabled());
        // An address without "@" is rejected before the server is asked; an address that is
        // already taken is refused by the server.
        assertTrue(typeInline(email, "dan.example.org").contains("Invalid Email"));
        assertTrue(typeInline(email, "bob@example.org").contains("This email is already registered."));
        assertEquals("", typeInline(email, "dan@example.org"));
        assertFalse(email.findViewById(R.id.inputbox).isEnabled());
        // an edit left empty puts back the address that was saved
        typeInline(email, "");
        // The emptied field shows the last saved address again.
        assertEquals("dan@example.org", ((EditText) email.findViewById(R.id.inputbox)).getText().toString());
        // The server now knows the new address.
        assertTrue(driver.post("CheckEmailUsernameExists", "Key", "Email", "value", "dan@example.org").getBoolean("Status"));
    }

    @Test
    public void aPrivateAccountGetsFollowRequestsUntilItGoesPublic() throws Exception {
        // Registers the follower directly on the server and keeps the answer for its Secret and
        // Uid.
        JSONObject bob = driver.post("RegisterV2", "RegisterType", "3", "email", "bob@example.org", "password", "secret1", "UniqueName", "bob", "nickName", "bob");
        annOpensSettings();
        row("Privacy").performClick();
        driver.settle();
        Fragment privacy = top();
        assertTrue(privacy instanceof PrivacyFragment);
        View button = privacy.getView().findViewById(R.id.privacyBtn);
        // The account starts public: the switch shows radio_off.
        assertEquals(R.drawable.radio_off, drawn(button));
        button.performClick();
        driver.settle();
        assertEquals(R.drawable.radio_on, drawn(button));

        String ann = driver.session("ann@example.org", "secret1").getString("Uid");
        // The follower's credentials, laid out as name-value pairs for the calls below.
        String[] asBob = {"secret", bob.getString("Secret"), "uid", bob.getString("Uid")};
        driver.post("InsertFollowCustomer", asBob[0], asBob[1], asBob[2], asBob[3], "followedCustomer_ID", ann);
        // call returns raw JSON text holding an array; its first element is the profile the
        // follower sees.
        JSONObject seen = new org.json.JSONArray(driver.call("GetCustomerProfile", asBob[0], asBob[1], asBob[2], asBob[3], "customer_ID", ann)).getJSONObject(0);
        // While the account is private, the follower sees Privacy_ID "2" and AlreadyFollowing
        // "no".
        assertEquals("2", seen.getString("Privacy_ID"));
        assertEquals("no", seen.getString("AlreadyFollowing"));

        // public again: the waiting request is let in
        button.performClick();
        driver.settle();
        // Turning the account public again returns Privacy_ID "1" and lets the waiting request
        // through.
        assertEquals(R.drawable.radio_off, drawn(button));
        seen = new org.json.JSONArray(driver.call("GetCustomerProfile", asBob[0], asBob[1], asBob[2], asBob[3], "customer_ID", ann)).getJSONObject(0);
        assertEquals("1", seen.getString("Privacy_ID"));
        assertEquals("yes", seen.getString("AlreadyFollowing"));
    }

    @Test
    public void pushNotificationTypesAreSwitchedAndComeBackAsSaved() throws Exception {
        annOpensSettings();
        row("Push notification").performClick();
        driver.settle();
        Fragment push = top();
        assertTrue(push instanceof PushNotificationsFragment);
        ViewGroup list = push.getView().findViewById(R.id.listView);
        // The five types in this order; child 1 is Comments.
        assertEquals("Likes | Comments | New followers | Follow requests | Mentions", AppDriver.texts(list));
        View comments = list.getChildAt(1);
        // Every type starts switched on.
        assertEquals(R.drawable.radio_on, drawn(comments.findViewById(R.id.photo)));
        // The row's root takes the click; the photo view only shows the state.
        comments.findViewById(R.id.llRoot).performClick();
        driver.settle();
        // The row is fetched again because the list may rebuild its rows after the change.
        assertEquals(R.drawable.radio_off, drawn(list.getChildAt(1).findViewById(R.id.photo)));
        JSONObject session = driver.session("ann@example.org", "secret1");
        // The second row's switch is stored as NotificationType_ID_2, while NotificationType_ID_1
        // for Likes stays on.
        assertFalse(session.getBoolean("NotificationType_ID_2"));
        assertTrue(session.getBoolean("NotificationType_ID_1"));

        // signing in again shows the types as the server keeps them
        driver.current.onBackPressed();
        // Back returns from the push list to the settings so Logout can be pressed.
        driver.settle();
        row("Logout").performClick();
        driver.settle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        driver.settle();
        // A new sign-in loads the switches from the server rather than from what the screen last
        // held.
        driver.signIn("ann@example.org", "secret1");
        openSettings();
        row("Push notification").performClick();
        driver.settle();
        list = top().getView().findViewById(R.id.listView);
        assertEquals(R.drawable.radio_off, drawn(list.getChildAt(1).findViewById(R.id.photo)));
        assertEquals(R.drawable.radio_on, drawn(list.getChildAt(0).findViewById(R.id.photo)));
    }

    private Intent lastExternal() {
        // Fails with an index error if nothing has left the app yet.
        return driver.external.get(driver.external.size() - 1);
    }

    @Test
    public void supportMailAndTheAppsOwnPagesOpenInOtherApps() throws Exception {
        annOpensSettings();
        row("Contact us").performClick();
        driver.settle();
        Intent chooser = lastExternal();
        // Contact us wraps the mail intent in a chooser, so the real intent is read from
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("support@valrivex.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // the footer's buttons: the app's own pages, in the browser when Facebook's or Twitter's app is missing
        ViewGroup list = top().getView().findViewById(R.id.listView);
        // The footer lives inside the list, so it is found through the list view.
        assertEquals("App Version 3.58.2", ((TextView) list.findViewById(R.id.versionName)).getText().toString());
        list.findViewById(R.id.facebookBtn).performClick();
        driver.settle();
        // Without Facebook's app installed, the page opens as a web address.
        assertEquals("https://www.facebook.com/exampleapp/", lastExternal().getDataString());
        list.findViewById(R.id.twitterBtn).performClick();
        driver.settle();
        // Without Twitter's app the page opens with a plain VIEW intent.
        assertEquals(Intent.ACTION_VIEW, lastExternal().getAction());
        assertEquals("https://twitter.com/examplepage", lastExternal().getDataString());
    }

    @Test
    @Config(shadows = TwitterHost.class)
    public void theAppIsSharedByMailFacebookAndTwitter() throws Exception {
        // The record is static, so it is cleared so that earlier tests' posts do not count.
        TwitterHost.posted.clear();
        shadowOf(driver.app).grantPermissions(android.Manifest.permission.INTERNET);
        annOpensSettings();
        row("Share the App").performClick();
        driver.settle();
        View share = top().getView();
        share.findViewById(R.id.emailBtn).performClick();
        driver.settle();
        Intent mail = lastExternal().getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail's subject and body are fixed texts.
        assertEquals("Listen to me on ValriVex", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("I post short voice clips on ValriVex."));

        // without a Facebook session, the Facebook sign-in comes first
        share.findViewById(R.id.facebookBtn).performClick();
        // With no Facebook session, the first press starts Facebook's sign-in activity instead of
        // sharing.
        assertEquals("com.facebook.FacebookActivity", shadowOf(driver.app).getNextStartedActivity().getComponent().getClassName());
        // Facebook answers: the profile comes, and the app's link goes to Facebook's share dialog
        ((ShareAppFragment) top()).onProfileLoaded(new JSONObject().put("id", "2002").put("name", "Ann"), null);
        // After the profile callback, the share runs and a toast reports it.
        driver.settle();
        assertEquals("Shared on Facebook", ShadowToast.getTextOfLatestToast());

        // Twitter answered an earlier sign-in there: TwitterAPI kept the access token
        PreferenceManager.getDefaultSharedPreferences(driver.app).edit().putString(ServiceManager.PREF_KEY_OAUTH_TOKEN, "token-4004")
                .putString(ServiceManager.PREF_KEY_OAUTH_SECRET, "secret-4004").putBoolean(ServiceManager.PREF_KEY_TWITTER_LOGIN, true).commit();
        // The stored token and the login flag let the share skip Twitter's sign-in.
        share.findViewById(R.id.twitterBtn).performClick();
        // The local until is used because the post finishes off the main thread.
        assertTrue(until(() -> "Shared on Twitter".equals(ShadowToast.getTextOfLatestToast())));
        // Exactly one text was posted, and it starts with the app's fixed line.
        assertEquals(1, TwitterHost.posted.size());
        assertTrue(TwitterHost.posted.get(0).startsWith("ValriVex: short voice posts from friends"));
    }

    /** Follows the app until the condition holds (for work on the app's own threads); false after 10 s. */
    private boolean until(java.util.function.BooleanSupplier condition) {
        // Polls for up to 10 seconds: each round runs the main looper's pending work, checks the
        // condition, then sleeps 20 ms so other threads can progress.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure instead of continuing to poll.
                return false;
            }
        }
        return false;
    }
}
