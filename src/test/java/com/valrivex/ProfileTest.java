/*
 * Robolectric tests that drive the app's profile screens through an AppDriver: the own profile and
 * its counts, another user's profile opened from the feed, recording, playing and deleting an
 * audio bio, editing the profile with its checks, and blocking. Before each test, setUp creates a
 * new driver, registers ann and bob and keeps their sessions, and tearDown stops the driver after
 * it. Tests act on views and then call until, which polls a condition while moving the main
 * looper's clock forward. Server state is checked with direct HTTP requests built by postRaw and
 * uploadBio, using the Secret and Uid from the session objects. Popup menus and picker sheets are
 * reached through the window list that windows reads by reflection.
 */
package com.valrivex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valrivex.fragments.EditProfileFragment;
import com.valrivex.fragments.ProfileFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * The driver's current activity is the screen that text, edit and rowOf search, so helpers
     * that open or close activities keep it pointing at the right one.
     */
    private AppDriver driver;
    /**
     * Session objects as JSON; the helpers read their "Secret" and "Uid" strings to sign and
     * address every direct server request.
     */
    private JSONObject ann, bob;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(false);
        driver.register("ann", "ann@example.org", "secret1");
        driver.register("bob", "bob@example.org", "secret1");
        // Sessions are taken only after both accounts exist, and the tests use them for direct
        // requests, separately from the signed-in UI.
        ann = driver.session("ann@example.org", "secret1");
        bob = driver.session("bob@example.org", "secret1");
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, including failed ones.
        driver.stop();
    }

    @Test
    public void ownProfileShowsHeaderCountsAndPosts() throws Exception {
        driver.publish(ann, "hello from ann");
        // With bob following ann, ann has one follower and follows no one, which gives the "1" and
        // "0" counts checked below.
        follow(bob, ann);
        driver.signIn("ann@example.org", "secret1");
        // the first visit without an audio bio shows the coach mark
        Activity tabs = openOwnProfileWithCoachMark();
        // The post is loaded rather than present at once, so the test polls until its text appears
        // among the activity's views.
        until(() -> AppDriver.texts(tabs).contains("hello from ann"));
        assertEquals("@ann", text(R.id.userName));
        // One post published in this test gives the "1".
        assertEquals("1", text(R.id.txtPosts));
        assertEquals("1", text(R.id.txtFollowers));
        assertEquals("0", text(R.id.txtFollowing));
        // The other-user test expects followBtn instead, so this button tells the own profile
        // apart from another user's.
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.editProfile).getVisibility());
    }

    @Test
    public void aProfileThatDoesNotLoadEndsTheWaitAndOpensNoSettings() throws Exception {
        driver.signIn("ann@example.org", "secret1");
        Activity tabs = driver.current;
        // The address is changed after sign-in, so signing in still reaches the real server and
        // only the profile load that follows fails.
        com.valrivex.api.ApiUtils.baseUrl = "http://127.0.0.1:9/API.ashx"; // no server answers here
        tabs.findViewById(R.id.fifth_part).performClick();
        // Until a dialog has been shown, getLatestDialog gives null; holds turns the resulting
        // exception into false, so the wait goes on until a dialog exists and has closed.
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        tabs.findViewById(R.id.leftBtn).performClick();
        driver.settle();
        // An empty name means no fragment was stacked above the tabs, so the click opened nothing.
        assertEquals("", AppDriver.topFragment(tabs));
    }

    @Test
    public void anotherUsersProfileOpensFromTheFeedAndOwnIdSwitchesToTheProfileTab() throws Exception {
        driver.publish(bob, "bob speaks");
        driver.publish(ann, "ann speaks");
        // Ann follows bob, so bob's post reaches ann's feed next to her own post, and bob's
        // follower count is 1.
        follow(ann, bob);
        driver.signIn("ann@example.org", "secret1");
        Activity tabs = driver.current;
        tabs.findViewById(R.id.second_part).performClick();
        // rowOf throws while the row is missing; holds makes that false, so this waits for ann's
        // own post to be listed.
        until(() -> rowOf("ann speaks") != null);
        rowOf("bob speaks").findViewById(R.id.photo).performClick();
        until(() -> AppDriver.texts(tabs).contains("@bob") && AppDriver.texts(tabs).contains("bob speaks"));
        // Removing the " / " separator leaves just the fragment name, so the check passes when a
        // ProfileFragment is the only fragment on top.
        assertEquals(ProfileFragment.class.getSimpleName(), AppDriver.topFragment(tabs).replace(" / ", ""));
        assertEquals("1", text(R.id.txtFollowers));
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.followBtn).getVisibility());
        // Bob's profile lists only bob's posts, so ann's post must be absent.
        assertFalse(AppDriver.texts(tabs).contains("ann speaks"));
        assertFalse(AppDriver.texts(tabs).contains("Hold to record your audio bio")); // bob has no bio, and it is not ann's to record

        tabs.onBackPressed();
        // Back pops the profile fragment; the wait also requires the feed row to be listed again
        // before it is clicked.
        until(() -> AppDriver.topFragment(tabs).isEmpty() && rowOf("ann speaks") != null);
        rowOf("ann speaks").findViewById(R.id.photo).performClick();
        // the own id opens the profile tab (no coach mark now that a profile was seen)
        assertEquals(TabActivity.class, driver.settle().getClass());
        assertEquals("@ann", text(R.id.userName));
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.editProfile).getVisibility());
    }

    @Test
    public void anAudioBioIsRecordedForTenSecondsAndUploaded() throws Exception {
        // Permissions and the tone source must be in place before the profile opens and the record
        // button is held.
        microphone();
        driver.signIn("ann@example.org", "secret1");
        Activity tabs = openOwnProfileWithCoachMark();
        View record = tabs.findViewById(R.id.recordBio);
        // a shorter hold only tells how to record
        record.performLongClick();
        hold(500);
        release(record);
        assertTrue(AppDriver.texts(tabs).contains("Hold for 10 sec to record,release to post"));
        assertTrue(popupItems().isEmpty());

        record.performLongClick();
        // 10300 ms of real time pass while the looper advances alongside, so the recording thread
        // reads about that much audio.
        hold(10300);
        // The duration is registered for the file path before the release, so the app reads 10300
        // ms when it measures the recording.
        ShadowMediaMetadataRetriever.addMetadata(Environment.getExternalStorageDirectory() + "/Valrivex/audiobio.mp3",
                MediaMetadataRetriever.METADATA_KEY_DURATION, "10300");
        release(record);
        assertEquals(1, popupItems().size());
        clickMenuItem("Upload");
        until(() -> tabs.findViewById(R.id.recordingPlayLayout).getVisibility() == View.VISIBLE);
        // 10300 ms is shown as 0:11 and stored as "11" below, so the expected value is the seconds
        // rounded up rather than cut down.
        assertEquals("0:11", text(R.id.playBioCounter));
        JSONObject profile = profile(ann, ann);
        assertEquals("11", profile.getString("SelfDescTime"));
    }

    @Test
    public void playingAnotherUsersBioStartsAndPausesIt() throws Exception {
        // The bio is uploaded directly for bob with timeInSec 20, which gives the 0:20 shown
        // before playback.
        uploadBio(bob, 20);
        // Every source reports a 20000 ms duration and no preparation delay, so playback can start
        // at the click.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        driver.signIn("ann@example.org", "secret1");
        TabActivity tabs = (TabActivity) driver.current;
        tabs.openProfile(bob.getString("Uid"));
        until(() -> tabs.findViewById(R.id.recordingPlayLayout).getVisibility() == View.VISIBLE);
        assertEquals("0:20", text(R.id.playBioCounter));
        // frames wait for the clock instead of moving it, so that only play() lets time pass
        ShadowChoreographer.setPaused(true);
        tabs.findViewById(R.id.playBio).performClick();
        // 3500 ms of device time pass: 20000 − 3500 = 16500 ms left, shown as 0:17.
        play(3500);
        // the counter runs down while the bio plays
        assertEquals("0:17", text(R.id.playBioCounter));
        // The second click pauses; 2000 more ms then leave the counter at 0:17.
        tabs.findViewById(R.id.playBio).performClick();
        play(2000);
        assertEquals("0:17", text(R.id.playBioCounter));
    }

    @Test
    public void holdingTheOwnBioOffersToDeleteIt() throws Exception {
        microphone();
        // Uploaded with 15 seconds, so the counter reads 0:15 and the coach mark is skipped.
        uploadBio(ann, 15);
        driver.signIn("ann@example.org", "secret1");
        Activity tabs = driver.current;
        tabs.findViewById(R.id.fifth_part).performClick();
        // with a bio there is no coach mark
        assertEquals(TabActivity.class, driver.settle().getClass());
        assertEquals("0:15", text(R.id.playBioCounter));
        View play = tabs.findViewById(R.id.playBio);
        // A long press on the play button of the own bio, held 300 ms, opens a menu with a single
        // item.
        play.performLongClick();
        hold(300);
        release(play);
        assertEquals(1, popupItems().size());
        clickMenuItem("Delete");
        // After deletion the record button returns, the play layout is hidden and the server's
        // SelfDesc is empty.
        until(() -> tabs.findViewById(R.id.recordBio).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tabs.findViewById(R.id.recordingPlayLayout).getVisibility());
        assertEquals("", profile(ann, ann).getString("SelfDesc"));
    }

    @Test
    public void editingTheProfileSavesItsFieldsAndBothImages() throws Exception {
        driver.signIn("ann@example.org", "secret1");
        Activity tabs = openEditScreen();
        // The name field holds the nickname given at registration.
        assertEquals("ann", field(R.id.name).getText().toString());
        // Saving stays disabled until a field changes.
        assertFalse(edit(R.id.start).isEnabled());
        field(R.id.name).setText("Ann Lee");
        field(R.id.statement).setText("I sing");
        // The female radio button is expected to be stored as Gender_ID 2.
        edit(R.id.radio_female).performClick();
        // Each image gets distinct contents, so the checks below can tell which file ended up at
        // which stored path.
        pickFromGallery(tabs, R.id.txtEditBackground, "bg-bytes");
        pickFromGallery(tabs, R.id.photo, "photo-bytes");
        edit(R.id.start).performClick();
        // saved, the screen goes back to the profile
        until(() -> AppDriver.topFragment(tabs).isEmpty());
        JSONObject profile = profile(ann, ann);
        assertEquals("Ann Lee", profile.getString("Nickname"));
        assertEquals("I sing", profile.getString("Statement"));
        assertEquals(2, profile.getInt("Gender_ID"));
        // Both stored images are downloaded and compared with the exact bytes that were picked.
        assertEquals("photo-bytes", new String(fetch(profile.getString("ProfilePicturePath")), StandardCharsets.UTF_8));
        assertEquals("bg-bytes", new String(fetch(profile.getString("ProfileBgImagePath")), StandardCharsets.UTF_8));
        // the own profile shows what was saved
        until(() -> AppDriver.texts(tabs).contains("Ann Lee") && AppDriver.texts(tabs).contains("I sing"));
    }

    @Test
    public void theFormAsksForAFreeUsernameAndANameOfFourCharacters() throws Exception {
        // bobbyb is registered first so that this username is already taken when the form checks
        // it.
        driver.register("bobbyb", "bb@example.org", "secret1");
        // This account is registered with an email and nickname but no username, so the edit
        // screen asks for one.
        driver.post("RegisterV2", "RegisterType", "3", "email", "cid@example.org", "password", "secret1", "nickName", "Cid Moe");
        JSONObject cid = driver.session("cid@example.org", "secret1");
        driver.signIn("cid@example.org", "secret1");
        openEditScreen();
        // without a username yet, one is to be chosen
        EditText userName = field(R.id.userName);
        assertTrue(userName.isEnabled());
        field(R.id.name).setText("Cid");
        edit(R.id.start).performClick();
        // Saving with an empty username shows the mandatory-field dialog first.
        until(() -> dialogTexts().contains("UserName  is a mandatory field."));
        // Leaving the field with a taken name runs the availability check, which reports it and
        // keeps saving disabled.
        type(userName, "bobbyb");
        assertTrue(dialogTexts().contains("Username  already exists."));
        assertFalse(edit(R.id.start).isEnabled());
        type(userName, "cidmoe");
        edit(R.id.start).performClick();
        // "Cid" has three characters, one short of the minimum; "Cidney" below has six.
        until(() -> dialogTexts().contains("Name must be at least 4 characters."));
        field(R.id.name).setText("Cidney");
        edit(R.id.start).performClick();
        until(() -> AppDriver.topFragment(driver.current).isEmpty());
        // The typed "cidmoe" is stored with an "@" in front.
        assertEquals("@cidmoe", profile(cid, cid).getString("UniqueName"));
        assertEquals("Cidney", profile(cid, cid).getString("Nickname"));
    }

    @Test
    public void anEmailIsAddedWhereTheAccountHasNone() throws Exception {
        // This account is registered by TwitterID with no email, so the edit screen offers an
        // email field.
        driver.post("RegisterV2", "RegisterType", "2", "TwitterID", "77", "UniqueName", "@tom", "password", "secret1", "nickName", "Tom Tee");
        JSONObject tom = driver.post("Login", "email", "@tom", "password", "secret1");
        driver.signIn("tom", "secret1");
        openEditScreen();
        EditText email = field(R.id.email);
        assertTrue(email.isEnabled());
        type(email, "bob@example.org");
        assertTrue(dialogTexts().contains("Email  already exists."));
        type(email, "tom@example.org");
        edit(R.id.start).performClick();
        // The wait ends once the edit fragment is no longer listed on top.
        until(() -> !AppDriver.topFragment(driver.current).contains("EditProfileFragment"));
        // closed once: the profile stays
        assertFalse(driver.current.isFinishing());
        assertEquals("tom@example.org", profile(tom, tom).getString("Email"));
    }

    @Test
    public void blockingHidesTheUsersPostsAndUnblockingBringsThemBack() throws Exception {
        driver.publish(bob, "bob speaks");
        follow(ann, bob);
        driver.signIn("ann@example.org", "secret1");
        TabActivity tabs = (TabActivity) driver.current;
        tabs.openProfile(bob.getString("Uid"));
        until(() -> AppDriver.texts(tabs).contains("bob speaks"));
        block(tabs, "Block");
        // Blocking is confirmed on the server, whose profile answer depends on the viewer.
        until(() -> profile(ann, bob).getBoolean("IBlockedHim"));
        // Ann's feed held only bob's post, so it is empty once bob is blocked.
        assertEquals(0, feed(ann).length());
        // The block also removed ann's follow, so bob drops from one follower to zero.
        assertEquals("0", profile(bob, bob).getString("NumOfFollowers"));

        // opened again, the profile shows none of the posts and offers to unblock
        tabs.onBackPressed();
        until(() -> AppDriver.topFragment(tabs).isEmpty());
        tabs.openProfile(bob.getString("Uid"));
        until(() -> AppDriver.texts(tabs).contains("@bob"));
        assertFalse(AppDriver.texts(tabs).contains("bob speaks"));
        block(tabs, "Unblock");
        until(() -> !profile(ann, bob).getBoolean("IBlockedHim"));
        // After unblocking, bob's one post comes back in the list of bob's posts that ann asks
        // for.
        assertEquals(1, new JSONArray(postRaw("GetCustomerSpks_v2", "secret", ann.getString("Secret"), "uid", ann.getString("Uid"),
                "customer_ID", bob.getString("Uid"), "lastIndex", "-1")).length());
    }

    // ---- helpers ----

    private void follow(JSONObject who, JSONObject whom) throws Exception {
        // The relation is created directly on the server, independent of the UI.
        driver.post("InsertFollowCustomer", "secret", who.getString("Secret"), "uid", who.getString("Uid"), "followedCustomer_ID", whom.getString("Uid"));
    }

    /**
     * The answer is a JSON array whose first object is the profile of "of" as seen by "viewer".
     */
    private JSONObject profile(JSONObject viewer, JSONObject of) throws Exception {
        return new JSONArray(postRaw("GetCustomerProfile", "secret", viewer.getString("Secret"), "uid", viewer.getString("Uid"),
                "customer_ID", of.getString("Uid"))).getJSONObject(0);
    }

    private JSONArray feed(JSONObject viewer) throws Exception {
        return new JSONArray(postRaw("GetCustomerFeed_v2", "secret", viewer.getString("Secret"), "uid", viewer.getString("Uid"), "lastIndex", "-1"));
    }

    /**
     * The pairs in kv alternate key and value, so an odd count fails on kv[i + 1]; only values are
     * URL-encoded.
     */
    private String postRaw(String func, String... kv) throws Exception {
        StringBuilder form = new StringBuilder("func=" + func);
        for (int i = 0; i < kv.length; i += 2)
            form.append('&').append(kv[i]).append('=').append(java.net.URLEncoder.encode(kv[i + 1], "UTF-8"));
        // Setting doOutput makes HttpURLConnection send the body as a POST.
        HttpURLConnection c = (HttpURLConnection) new URL(driver.server.baseUrl()).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        // getInputStream completes the exchange and throws on an error status, so a failing
        // request fails the test.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Uploads an audio bio as another device of that user would. */
    private void uploadBio(JSONObject who, int seconds) throws Exception {
        // A boundary made from nanoTime differs on each call and does not occur in the field
        // values.
        String b = "----b" + System.nanoTime();
        StringBuilder form = new StringBuilder();
        String[] kv = {"func", "InsertCustomerSelfDesc", "secret", who.getString("Secret"), "uid", who.getString("Uid"), "timeInSec", String.valueOf(seconds)};
        for (int i = 0; i < kv.length; i += 2)
            form.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(kv[i]).append("\"\r\n\r\n").append(kv[i + 1]).append("\r\n");
        // The file part named Audiopath carries a few bytes as bio.mp3, and the trailing "--"
        // closes the body.
        form.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"Audiopath\"; filename=\"bio.mp3\"\r\n\r\nID3-bio\r\n--").append(b).append("--\r\n");
        HttpURLConnection c = (HttpURLConnection) new URL(driver.server.baseUrl()).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        // Reading the response is what sends the request; closing the stream right away discards
        // the answer.
        c.getInputStream().close();
    }

    /** A microphone that hears a tone at the pace a real one delivers samples. */
    private void microphone() {
        // Storage permissions are granted together with the microphone so the recording can be
        // written to external storage.
        shadowOf(driver.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The sample counter persists across reads, so the tone continues without a jump
            // between buffers.
            long t;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // Each read sleeps for the time the samples span at 44100 Hz: 4410 samples
                    // take 100 ms, and at least 1 ms.
                    Thread.sleep(Math.max(1, size * 1000L / 44100));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // A 440 Hz sine at amplitude 8000, computed from the running sample index.
                for (int i = 0; i < size; i++, t++) data[offset + i] = (short) (8000 * Math.sin(t * 2 * Math.PI * 440 / 44100));
                return size;
            }
        });
    }

    /** Keeps the finger down for the given real time while the app runs. */
    private void hold(long millis) {
        // Real time and the looper clock both move by 50 ms per step, so threads driven by real
        // time and main-thread work stay in step.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Lets the given time pass on the device's clock while the app plays. */
    private static void play(long millis) throws InterruptedException {
        // Device time moves 50 ms per step but only 5 ms of real time pass: 3500 ms takes 70 steps
        // and about 350 ms.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        // A final idle runs whatever the last step made due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void release(View v) {
        // A touch-up at (1, 1) ends the long press that performLongClick started; idling lets the
        // app react to it.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void closeCoachMark(Activity tabs) {
        // The close button lives on the coach-mark activity; afterwards the tabs activity becomes
        // current again for later lookups.
        driver.current.findViewById(R.id.close).performClick();
        driver.current = tabs;
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The profile tab, on the first visit of an account without a bio. */
    private Activity openOwnProfileWithCoachMark() {
        Activity tabs = driver.current;
        tabs.findViewById(R.id.fifth_part).performClick();
        // The coach mark opens as a FullscreenActivity, which settle reports as the new current
        // activity.
        assertEquals(FullscreenActivity.class, driver.settle().getClass());
        closeCoachMark(tabs);
        return tabs;
    }

    private Activity openEditScreen() throws Exception {
        Activity tabs = openOwnProfileWithCoachMark();
        tabs.findViewById(R.id.editProfile).performClick();
        // The name field must also be filled, so the wait lasts until the profile data has reached
        // the form.
        until(() -> AppDriver.topFragment(tabs).contains(EditProfileFragment.class.getSimpleName()) && field(R.id.name).length() > 0);
        return tabs;
    }

    /** Blocks or unblocks through the block button's menu and its confirmation. */
    private void block(Activity tabs, String action) {
        tabs.findViewById(R.id.blockbtn).performClick();
        AlertDialog items = ShadowAlertDialog.getLatestAlertDialog();
        // The first menu item reads "Block" or "Unblock" depending on the current state, which the
        // caller states in advance.
        assertEquals(action, shadowOf(items).getItems()[0].toString());
        shadowOf(items).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The expected text is built from the action, e.g. "Are you sure you want to block this
        // user?".
        confirm("Are you sure you want to " + action.toLowerCase() + " this user?");
    }

    /**
     * Conditions may throw, so checks that call the server or rowOf can be used directly.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Both exceptions and assertion failures count as "not yet", so until keeps polling instead of
     * failing at once.
     */
    private static boolean holds(Condition c) {
        try {
            return c.holds();
        } catch (Exception | AssertionError e) {
            return false;
        }
    }

    /** Lets the app run until the condition holds. */
    private void until(Condition done) throws Exception {
        // At most 10 seconds of real time; every 20 ms step also moves the looper clock 20 ms.
        for (long end = System.currentTimeMillis() + 10000; !holds(done); Thread.sleep(20)) {
            // On timeout, the message lists every text on the current screen.
            assertTrue("timed out at: " + AppDriver.texts(driver.current), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** A view of the screen on top (the edit screen shares ids with the profile under it). */
    private View edit(int id) {
        // The last fragment in the manager's list is taken as the screen on top; an empty list
        // would fail here.
        List<androidx.fragment.app.Fragment> list = ((androidx.fragment.app.FragmentActivity) driver.current).getSupportFragmentManager().getFragments();
        return list.get(list.size() - 1).getView().findViewById(id);
    }

    private EditText field(int id) {
        return (EditText) edit(id);
    }

    private String text(int id) {
        // Unlike edit, this searches the whole activity and returns the first view with the id.
        return ((TextView) driver.current.findViewById(id)).getText().toString();
    }

    /** The row of the feed list that shows the given text, scrolled to as a user does. */
    private View rowOf(String text) {
        androidx.recyclerview.widget.RecyclerView list = driver.current.findViewById(R.id.feedListView);
        // Each position is scrolled to and laid out, then the children on screen are searched, so
        // rows beyond the first screen are found too.
        for (int pos = 0; pos < list.getAdapter().getItemCount(); pos++) {
            list.scrollToPosition(pos);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getChildCount(); i++)
                if (contains(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        // Thrown rather than returning null, which holds turns into false inside until.
        throw new AssertionError("no row with " + text + " in " + AppDriver.texts(driver.current));
    }

    private static boolean contains(View v, String text) {
        // Substring match, so a row matches when any of its text views contains the text.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (contains(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Types into a field and leaves it, as a user moving on to the next field does. */
    private void type(EditText field, String value) {
        // Focusing and then clearing focus makes the field lose focus, which is what starts the
        // availability check.
        field.requestFocus();
        field.setText(value);
        field.clearFocus();
        // the availability check runs on its own thread
        driver.settle();
    }

    /** Picks an image in the gallery through the picker that the given control opens. */
    private void pickFromGallery(Activity tabs, int control, String content) throws Exception {
        edit(control).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickWindowText("Choose from gallery");
        // The control id in the file name keeps the two picks in one test from overwriting each
        // other.
        File image = new File(tabs.getCacheDir(), "gallery-" + control + ".jpg");
        Files.write(image.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // The picker's request is read back and answered with RESULT_OK and a file Uri, standing
        // for the gallery's reply.
        Intent request = shadowOf(tabs).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(tabs).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void confirm(String message) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog must show the given message before its positive button is pressed.
        assertTrue(texts(d.getWindow().getDecorView()).contains(message));
        ((androidx.appcompat.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogTexts() {
        StringBuilder sb = new StringBuilder();
        // Only dialogs still showing are included, each followed by " | ".
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing()) sb.append(texts(d.getWindow().getDecorView())).append(" | ");
        return sb.toString();
    }

    private static String texts(View v) {
        // Text views add their text and a space; other views add the texts of their children
        // depth-first.
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    // ---- popup windows (the bio menu and the image picker sheet) ----

    @SuppressWarnings("unchecked")
    private static List<View> windows() {
        try {
            // The window manager's list of root views includes popup windows that activity lookups
            // do not reach.
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object g = global.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field f = global.getDeclaredField("mViews");
            f.setAccessible(true);
            // A copy is returned so the caller's iteration does not see windows added or removed
            // meanwhile.
            return new java.util.ArrayList<>((List<View>) f.get(g));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static java.util.List<String> popupItems() {
        java.util.List<String> items = new java.util.ArrayList<>();
        for (View w : windows()) {
            ListView list = find(w, ListView.class);
            // Windows without a list, or not shown, are skipped.
            if (list == null || !w.isShown()) continue;
            for (int i = 0; i < list.getChildCount(); i++) items.add(texts(list.getChildAt(i)).trim());
        }
        return items;
    }

    private static void clickMenuItem(String title) {
        for (View w : windows()) {
            ListView list = find(w, ListView.class);
            if (list == null || !w.isShown()) continue;
            for (int i = 0; i < list.getChildCount(); i++)
                if (texts(list.getChildAt(i)).trim().startsWith(title)) {
                    // The adapter position is the first visible position plus the child index, so
                    // this also works on a scrolled list.
                    list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
        }
        throw new AssertionError("no menu item " + title + " in " + popupItems());
    }

    private static void clickWindowText(String text) {
        // The list is searched from its end, most recently added window first, and the first match
        // wins.
        for (int n = windows().size() - 1; n >= 0; n--) {
            View v = findText(windows().get(n), text);
            if (v != null) {
                v.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + text + " on screen");
    }

    private static View findText(View v, String text) {
        // An exact match on the whole text, unlike contains, so a longer label holding the text
        // does not match.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /**
     * Depth-first search returning the first view of the given type, or null when there is none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        return null;
    }
}
