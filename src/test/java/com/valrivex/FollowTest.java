/*
 * Drives the app under Robolectric through follows, private accounts, follow requests and the
 * follower lists. Each test first builds server state through UserSteps.send, as other devices
 * would, and only then signs one user in, so the screens load that state. It then taps through the
 * tab at forth_part (whose rows list activity) or the tab at fifth_part (which leads to the
 * follower lists). It checks both the widgets and the server's reply from GetCustomerProfile.
 * UserSteps holds the AppDriver, made before each test and stopped after, and helpers that find
 * views by id or text, click and settle, close first-time tips and confirm dialogs.
 */
package com.valrivex;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.valrivex.fragments.DialogScreenFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 50-55: follows, private accounts and their requests, the follower lists. */
@RunWith(RobolectricTestRunner.class)
public class FollowTest extends UserSteps {

    @Test
    public void followAndUnfollowFromTheirProfile() throws Exception {
        // user returns what driver.register returns, used here as the account's uid, so ann and
        // bob can serve as followedCustomer_ID values and as profile targets.
        String ann = user("ann"), bob = user("bob");
        // bob follows ann from another device before ann signs in, so her activity list holds a
        // "started following you" row for him.
        send("bob", "InsertFollowCustomer", "followedCustomer_ID", ann);
        signIn("ann");
        click(driver.current.findViewById(R.id.forth_part));
        // The photo in that activity row opens bob's profile, where followBtn is found among the
        // visible views.
        click(row("started following you").findViewById(R.id.photo));
        View follow = shown(R.id.followBtn);
        click(follow);
        // AlreadyFollowing is compared as the strings "yes" and "no", as the server sends it, not
        // as a boolean.
        assertEquals("yes", profile("ann", bob).getString("AlreadyFollowing"));
        // The button's state is read from the drawable resource Robolectric records as the source
        // of its background.
        assertEquals(R.drawable.profile_following, shadowOf(follow.getBackground()).getCreatedFromResId());

        // A second tap on a followed profile asks first; confirm checks the dialog's message
        // begins with the question and presses the positive button.
        click(follow);
        confirm("Unfollow bob?");
        assertEquals("no", profile("ann", bob).getString("AlreadyFollowing"));
        assertEquals(R.drawable.pluse, shadowOf(follow.getBackground()).getCreatedFromResId());
    }

    @Test
    public void requestToFollowAPrivateAccountThenCancel() throws Exception {
        String ann = user("ann"), cara = user("cara");
        // cara sets her privacy level to "2" before anything else; with it, ann's follow below
        // ends as a waiting request, as the AlreadyApproved value "0" and cara's waiting list
        // show.
        send("cara", "UpdateCustomerPrivacyLevel", "Privacy_ID", "2");
        send("cara", "InsertFollowCustomer", "followedCustomer_ID", ann);
        signIn("ann");
        click(driver.current.findViewById(R.id.forth_part));
        click(row("started following you").findViewById(R.id.photo));
        View follow = shown(R.id.followBtn);
        click(follow);
        // A pending request goes with AlreadyApproved "0", ann's nickname first in cara's waiting
        // list, and the request drawable; after cancelling, the value is "-1" and the list is
        // empty.
        assertEquals("0", profile("ann", cara).getString("AlreadyApproved"));
        assertEquals("ann", list("cara", "GetCustomerWaitingListRequests", "lastIndex", "-1").getJSONObject(0).getString("Nickname"));
        assertEquals(R.drawable.profile_req, shadowOf(follow.getBackground()).getCreatedFromResId());

        // Cancelling a pending request goes through the same "Unfollow cara?" question as
        // unfollowing.
        click(follow);
        confirm("Unfollow cara?");
        assertEquals("-1", profile("ann", cara).getString("AlreadyApproved"));
        assertEquals(0, list("cara", "GetCustomerWaitingListRequests", "lastIndex", "-1").length());
        assertEquals(R.drawable.pluse, shadowOf(follow.getBackground()).getCreatedFromResId());
    }

    @Test
    public void unfollowingAnApprovedPrivateAccountOffersANewRequest() throws Exception {
        String ann = user("ann"), cara = user("cara");
        // ann confirms her e-mail code first; without it, a tap on a list's FOLLOW shows a
        // DialogScreenFragment instead, as the unverified test below checks.
        verify("ann");
        send("cara", "UpdateCustomerPrivacyLevel", "Privacy_ID", "2");
        // ann's request goes straight into cara's waiting list, and cara handles it with action
        // "1"; from then on the following list offers ann the unfollow question for cara.
        send("ann", "InsertFollowCustomerWaitingList", "followedCustomer_ID", cara);
        send("cara", "HandleWaitingListRequest", "followingCustomer_ID", ann, "action", "1");
        signIn("ann");
        click(driver.current.findViewById(R.id.fifth_part));
        click(shown(R.id.txtFollowing));
        // from a row of the following list
        click(row("cara").findViewById(R.id.selectBtn));
        confirm("Unfollow cara?");
        assertEquals("FOLLOW", ((TextView) row("cara").findViewById(R.id.selectBtn)).getText().toString());
        // Following a private account again from the list gives REQUESTED and AlreadyApproved "0",
        // a new request rather than a follow.
        click(row("cara").findViewById(R.id.selectBtn));
        assertEquals("REQUESTED", ((TextView) row("cara").findViewById(R.id.selectBtn)).getText().toString());
        assertEquals("0", profile("ann", cara).getString("AlreadyApproved"));
        // and from the profile
        send("cara", "HandleWaitingListRequest", "followingCustomer_ID", ann, "action", "1");
        click(row("cara").findViewById(R.id.photo));
        View follow = shown(R.id.followBtn);
        click(follow);
        confirm("Unfollow cara?");
        assertEquals("no", profile("ann", cara).getString("AlreadyFollowing"));
        assertEquals(R.drawable.pluse, shadowOf(follow.getBackground()).getCreatedFromResId());
        // Following again from the profile also makes a request, shown by the request drawable and
        // AlreadyApproved "0".
        click(follow);
        assertEquals("0", profile("ann", cara).getString("AlreadyApproved"));
        assertEquals(R.drawable.profile_req, shadowOf(follow.getBackground()).getCreatedFromResId());
    }

    @Test
    public void followBackFromAnActivityRow() throws Exception {
        String ann = user("ann"), bob = user("bob");
        send("bob", "InsertFollowCustomer", "followedCustomer_ID", ann);
        signIn("ann");
        click(driver.current.findViewById(R.id.forth_part));
        // The activity row's button reads FOLLOW while ann does not follow bob; it reads LISTEN
        // once she does.
        TextView button = row("started following you").findViewById(R.id.selectBtn);
        assertEquals("FOLLOW", button.getText().toString());
        click(button);
        assertEquals("yes", profile("ann", bob).getString("AlreadyFollowing"));
        // The row is looked up again after the click instead of reusing the earlier view.
        assertEquals("LISTEN", ((TextView) row("started following you").findViewById(R.id.selectBtn)).getText().toString());
    }

    @Test
    public void followersListOpensFromTheProfileAndFollowsFromARow() throws Exception {
        String ann = user("ann"), bob = user("bob");
        // cara only has to exist so she can follow ann; her uid is not needed.
        user("cara");
        verify("ann");
        send("bob", "InsertFollowCustomer", "followedCustomer_ID", ann);
        send("cara", "InsertFollowCustomer", "followedCustomer_ID", ann);
        signIn("ann");
        click(driver.current.findViewById(R.id.fifth_part));
        click(shown(R.id.txtFollowers));
        // title reads the text of logoBtn, which names the list that opened.
        assertEquals("FOLLOWERS", title());
        TextView button = row("bob").findViewById(R.id.selectBtn);
        // cara's row, whom ann does not follow back, still offers FOLLOW.
        assertTrue(AppDriver.texts(row("cara")).contains("FOLLOW"));
        click(button);
        assertEquals("yes", profile("ann", bob).getString("AlreadyFollowing"));
        assertEquals("LISTEN", ((TextView) row("bob").findViewById(R.id.selectBtn)).getText().toString());
    }

    @Test
    public void unverifiedEmailIsAskedToVerifyBeforeFollowingFromAList() throws Exception {
        // Unlike the tests above, ann never confirms her e-mail here.
        String ann = user("ann"), bob = user("bob");
        send("bob", "InsertFollowCustomer", "followedCustomer_ID", ann);
        signIn("ann");
        click(driver.current.findViewById(R.id.fifth_part));
        click(shown(R.id.txtFollowers));
        click(row("bob").findViewById(R.id.selectBtn));
        // The tap keeps the TabActivity in front and shows a DialogScreenFragment tagged
        // "MyDialogFragment", and the server records no follow.
        assertTrue(driver.current instanceof TabActivity);
        assertTrue(((TabActivity) driver.current).getSupportFragmentManager().findFragmentByTag("MyDialogFragment") instanceof DialogScreenFragment);
        assertEquals("no", profile("ann", bob).getString("AlreadyFollowing"));
    }

    @Test
    public void followingListShowsWhomTheUserFollows() throws Exception {
        user("ann");
        String bob = user("bob"), cara = user("cara");
        // ann follows both from another device before signing in, so each row of her following
        // list shows LISTEN.
        send("ann", "InsertFollowCustomer", "followedCustomer_ID", bob);
        send("ann", "InsertFollowCustomer", "followedCustomer_ID", cara);
        signIn("ann");
        click(driver.current.findViewById(R.id.fifth_part));
        click(shown(R.id.txtFollowing));
        assertEquals("FOLLOWING", title());
        assertEquals("LISTEN", ((TextView) row("bob").findViewById(R.id.selectBtn)).getText().toString());
        assertEquals("LISTEN", ((TextView) row("cara").findViewById(R.id.selectBtn)).getText().toString());
    }

    @Test
    public void approveARequestFromItsActivityRow() throws Exception {
        String ann = user("ann");
        user("bob");
        // ann's privacy level "2" turns bob's follow into a "has requested to follow you" row with
        // yes and no buttons.
        send("ann", "UpdateCustomerPrivacyLevel", "Privacy_ID", "2");
        send("bob", "InsertFollowCustomer", "followedCustomer_ID", ann);
        signIn("ann");
        click(driver.current.findViewById(R.id.forth_part));
        // yesBtn approves: the row's text leaves the screen and, as bob sees ann, AlreadyFollowing
        // is "yes".
        click(row("has requested to follow you").findViewById(R.id.yesBtn));
        assertFalse(AppDriver.texts(driver.current).contains("has requested to follow you"));
        assertEquals("yes", profile("bob", ann).getString("AlreadyFollowing"));
    }

    @Test
    public void severalRequestsOpenAListToApproveOrDeclineEach() throws Exception {
        String ann = user("ann");
        user("bob");
        user("cara");
        send("ann", "UpdateCustomerPrivacyLevel", "Privacy_ID", "2");
        send("bob", "InsertFollowCustomer", "followedCustomer_ID", ann);
        send("cara", "InsertFollowCustomer", "followedCustomer_ID", ann);
        signIn("ann");
        click(driver.current.findViewById(R.id.forth_part));
        // With two requests pending, a row reading "Approve or ignore follow requests" is tapped
        // through its llRoot to open a list with buttons on each request.
        click(row("Approve or ignore follow requests").findViewById(R.id.llRoot));
        click(row("bob").findViewById(R.id.yesBtn));
        // noBtn on cara's request takes her off the screen, and as cara sees ann, AlreadyApproved
        // is "-1".
        click(row("cara").findViewById(R.id.noBtn));
        assertFalse(AppDriver.texts(driver.current).contains("cara"));
        assertEquals("yes", profile("bob", ann).getString("AlreadyFollowing"));
        assertEquals("-1", profile("cara", ann).getString("AlreadyApproved"));
    }
}

/** The steps of the follow, activity and push tests: users made as other devices do, and the screen's controls. */
abstract class UserSteps {
    /**
     * Set in setUp and stopped in tearDown, so each test works with its own driver; current is the
     * activity the helpers search.
     */
    AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(false);
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    // ---- the users, as other devices make them ----

    String user(String name) throws Exception {
        // Every user gets the password "secret1" and an address built from the name, so the other
        // helpers need only the name to sign in or open a session.
        return driver.register(name, name + "@example.org", "secret1");
    }

    void signIn(String name) {
        driver.signIn(name + "@example.org", "secret1");
    }

    /** The user enters the one-time code mailed to them. */
    void verify(String name) throws Exception {
        // Asks for a code first, then reads that code back from the test server by the user's
        // address and sends it with CheckUpdateOTP.
        send(name, "ResendOTP");
        send(name, "CheckUpdateOTP", "OTPCode", driver.server.otpFor(name + "@example.org"));
    }

    /** Publishes a post of the user as another device would; returns its id. */
    String publish(String name, String text) throws Exception {
        return driver.publish(driver.session(name + "@example.org", "secret1"), text);
    }

    /**
     * Opens a session for each call and appends its Secret and Uid after the caller's pairs.
     * Example: send("bob", "InsertFollowCustomer", "followedCustomer_ID", ann) passes
     * followedCustomer_ID, ann, secret, bob's Secret, uid, bob's Uid.
     */
    String send(String name, String func, String... keyValues) throws Exception {
        JSONObject s = driver.session(name + "@example.org", "secret1");
        // Arrays.copyOf pads the copy with four nulls, which the next four lines fill.
        String[] all = Arrays.copyOf(keyValues, keyValues.length + 4);
        all[keyValues.length] = "secret";
        all[keyValues.length + 1] = s.getString("Secret");
        all[keyValues.length + 2] = "uid";
        all[keyValues.length + 3] = s.getString("Uid");
        return driver.call(func, all);
    }

    JSONArray list(String name, String func, String... keyValues) throws Exception {
        // The reply must be a JSON array; any other text makes the JSONArray constructor throw.
        return new JSONArray(send(name, func, keyValues));
    }

    /** The profile of uid as the given user sees it. */
    JSONObject profile(String name, String uid) throws Exception {
        // The first element is the profile of uid as name sees it; an empty array throws.
        return list(name, "GetCustomerProfile", "customer_ID", uid).getJSONObject(0);
    }

    // ---- the screen ----

    /** Clicks; the first time a screen shows, a tip may cover it until the user closes the tip. */
    void click(View v) {
        // The activity in front before the click, used to go back to it if a tip opens.
        android.app.Activity shown = driver.current;
        // performClick returns true only when a click listener ran, so a tap on a view with no
        // listener fails the test.
        assertTrue(v.performClick());
        driver.settle();
        // A new FullscreenActivity after the click is taken for a tip: its close button is tapped,
        // it must be finishing, and driver.current is set back by hand to the activity shown
        // before.
        if (driver.current instanceof FullscreenActivity && shown != driver.current) {
            assertTrue(driver.current.findViewById(R.id.close).performClick());
            assertTrue(driver.current.isFinishing());
            driver.current = shown;
            driver.settle();
        }
    }

    /** The system's back key. */
    void back() {
        driver.current.onBackPressed();
        driver.settle();
    }

    /** The user scrolls the list to its last row. */
    void scrollToEnd(RecyclerView list) {
        // Goes to the adapter's last position, itemCount minus one, and settles so the rows there
        // are bound.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        driver.settle();
    }

    /** Presses Yes in the dialog that asks the given question. */
    void confirm(String question) {
        // Takes the latest dialog Robolectric saw; startsWith lets the message go on after the
        // question.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith(question));
        // The positive button is pressed through click, so a tip opened by the answer is closed
        // too.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    String title() {
        return ((TextView) shown(R.id.logoBtn)).getText().toString();
    }

    View shown(int id) {
        // Searches from the current window's decor view; with no visible match it returns null,
        // and the caller's next call on it throws NullPointerException.
        return find(driver.current.getWindow().getDecorView(), v -> v.getId() == id);
    }

    /** The row of a list on screen that shows the given text. */
    View row(String text) {
        // Finds the first visible TextView containing the text, then climbs its parents until the
        // parent is a RecyclerView or an AbsListView; that view is the list's row.
        View v = find(driver.current.getWindow().getDecorView(),
                w -> w instanceof TextView && ((TextView) w).getText().toString().contains(text));
        while (!(v.getParent() instanceof RecyclerView || v.getParent() instanceof AbsListView))
            v = (View) v.getParent();
        return v;
    }

    /** The view on top that matches; in a list, the first row that does. */
    static View find(View v, java.util.function.Predicate<View> p) {
        // A view that is not shown is skipped with all its children.
        if (!v.isShown()) return null;
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) {
            int n = ((ViewGroup) v).getChildCount();
            // Children of ordinary groups are searched last first, so a view drawn on top wins,
            // such as a dialog over the content; children of a list are searched first to last, so
            // the first matching row wins.
            boolean list = v instanceof RecyclerView || v instanceof AbsListView;
            for (int i = 0; i < n; i++) {
                View found = find(((ViewGroup) v).getChildAt(list ? i : n - 1 - i), p);
                if (found != null) return found;
            }
        }
        return null;
    }
}
