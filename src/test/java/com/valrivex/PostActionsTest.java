/*
 * Exercises the home feed's actions on a post under Robolectric, on a screen 2000dp high. setUp
 * registers bob and ann through the server, publishes bob's post, makes ann follow bob and confirm
 * her e-mail code. Each test then signs a user in, opens the home tab through home, and acts on
 * feed rows or on a row's options dialog. It checks widgets, toasts, started intents and replies
 * fetched with as. The field tabs keeps the tab activity so tests can return to it after a screen
 * over it finishes. lastMenuTap spaces taps on the row menus.
 */
package com.valrivex;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.valrivex.fragments.LikesFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 26–35: what ann does to bob's post, whom she follows, and to her own, from the home feed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PostActionsTest {
    private AppDriver driver;
    /**
     * Sessions from driver.session; as reads their Secret and Uid to call the server as that
     * account.
     */
    private JSONObject bob, ann;
    /**
     * The id returned by driver.publish for bob's post, used in server calls and in expected /lp/
     * links.
     */
    private String bobPost;
    /** The tabs, where the app returns when a screen over them finishes. */
    private Activity tabs;
    /**
     * When options last tapped a row's menu, in milliseconds; zero until the first tap.
     */
    private long lastMenuTap;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(false);
        driver.register("bob", "bob@example.org", "secret1");
        driver.register("ann", "ann@example.org", "secret1");
        bob = driver.session("bob@example.org", "secret1");
        ann = driver.session("ann@example.org", "secret1");
        bobPost = driver.publish(bob, "hello from bob");
        // ann follows bob so that his post is among her home feed's rows, where the tests look for
        // it.
        as(ann, "InsertFollowCustomer", "followedCustomer_ID", bob.getString("Uid"));
        // ann has confirmed her e-mail address, which the actions on a post ask for
        as(ann, "ResendOTP");
        as(ann, "CheckUpdateOTP", "OTPCode", driver.server.otpFor("ann@example.org"));
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /** A request to the server as the given account from another device; returns the reply's text. */
    private String as(JSONObject who, String func, String... kv) throws Exception {
        // Unlike UserSteps.send, secret and uid come first and the caller's pairs follow from
        // index four; with kv of two strings, six are sent.
        String[] all = new String[kv.length + 4];
        all[0] = "secret";
        all[1] = who.getString("Secret");
        all[2] = "uid";
        all[3] = who.getString("Uid");
        System.arraycopy(kv, 0, all, 4, kv.length);
        return driver.call(func, all);
    }

    private JSONObject post(JSONObject viewer, String id) throws Exception {
        // The first element of GetSpk's reply is the post as viewer sees it, which later checks
        // read for likes, hidden state and cover.
        return new JSONArray(as(viewer, "GetSpk", "spks_ID", id)).getJSONObject(0);
    }

    /** Signs ann in and opens the home tab. */
    private void home() {
        home("ann@example.org");
    }

    private void home(String email) {
        driver.signIn(email, "secret1");
        // second_part opens the home tab; the activity in front after settling is kept as tabs.
        driver.current.findViewById(R.id.second_part).performClick();
        driver.settle();
        tabs = driver.current;
    }

    /** The text of the dialog shown last. */
    private static String dialogText() {
        return AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** The feed row that shows the given text. */
    private View row(String text) {
        // Only rows currently laid out as children of feedListView are searched; on failure the
        // message lists all text on screen.
        RecyclerView list = driver.current.findViewById(R.id.feedListView);
        for (int i = 0; i < list.getChildCount(); i++)
            if (AppDriver.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        throw new AssertionError("no row shows " + text + " in " + AppDriver.texts(driver.current));
    }

    private void click(View parent, int id) {
        // Unlike UserSteps.click, the result of performClick is not checked and no tip is closed.
        parent.findViewById(id).performClick();
        driver.settle();
    }

    private void click(int id) {
        click(driver.current.getWindow().getDecorView(), id);
    }

    private void click(Dialog d, int id) {
        click(d.getWindow().getDecorView(), id);
    }

    /** Opens the options of the row that shows text; returns the options dialog. */
    private Dialog options(String text) throws InterruptedException {
        // the feed drops a tap on a menu that comes within two seconds of the last one
        Thread.sleep(Math.max(0, lastMenuTap + 2100 - System.currentTimeMillis()));
        // Example: last tap at 10000 ms, now 10500 ms: the sleep is 10000 + 2100 - 10500 = 1600
        // ms; with lastMenuTap zero, max gives no sleep. The extra 100 ms keeps clear of the
        // two-second limit.
        lastMenuTap = System.currentTimeMillis();
        click(row(text), R.id.more_icon);
        // The options dialog is taken as the latest dialog shown after the tap.
        return ShadowDialog.getLatestDialog();
    }

    private static boolean shown(Dialog d, int id) {
        // Only VISIBLE counts; a view that is GONE or INVISIBLE is treated as not offered.
        return d.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Registers the package with Robolectric's package manager so the app sees it as
        // installed.
        shadowOf(driver.app.getPackageManager()).installPackage(info);
    }

    /** Taps the share screen's option with the given title; returns the intent it starts, if any. */
    private Intent shareTo(String title) {
        // A cell matches only if its whole text equals the title; after the item click, the next
        // activity the app started is returned, or null when the option started none.
        GridView grid = driver.current.findViewById(R.id.share_grid);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (AppDriver.texts(grid.getChildAt(i)).equals(title)) {
                grid.performItemClick(grid.getChildAt(i), i, 0);
                return shadowOf(driver.app).getNextStartedActivity();
            }
        throw new AssertionError("no option " + title + " in " + AppDriver.texts(grid));
    }

    private int resId(ImageView v) {
        // The drawable resource id Robolectric recorded for the image, used to tell liked from
        // unliked.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void likeAndUnlikeAPost() throws Exception {
        home();
        // The row is looked up anew after each click, and the like count and icon are read from
        // it.
        click(row("hello from bob"), R.id.like_btn);
        assertTrue(AppDriver.texts(row("hello from bob")).contains("1 likes"));
        assertEquals(R.drawable.liked_btn, resId(row("hello from bob").findViewById(R.id.like_btn)));
        // the server holds ann's like, and bob finds it among his activities
        assertTrue(as(ann, "GetSpkLikers", "spk_ID", bobPost).contains("\"ann\""));
        // The first of bob's activities must carry type 6 and ann's uid as Customers_ID.
        JSONObject act = new JSONArray(as(bob, "GetCustomerActivitiesYou")).getJSONObject(0);
        assertEquals(6, act.getInt("activityType_ID"));
        assertEquals(ann.getString("Uid"), act.getString("Customers_ID"));

        click(row("hello from bob"), R.id.like_btn);
        // After unliking, totalLikes is GONE instead of showing a count of zero, and the server's
        // NumOfLikes is 0.
        assertEquals(View.GONE, row("hello from bob").findViewById(R.id.totalLikes).getVisibility());
        assertEquals(R.drawable.like_btn_selector, resId(row("hello from bob").findViewById(R.id.like_btn)));
        assertEquals(0, post(ann, bobPost).getInt("NumOfLikes"));
        // No activity of type 6 is left among bob's.
        assertFalse(as(bob, "GetCustomerActivitiesYou").contains("\"activityType_ID\":6"));
    }

    @Test
    public void anAccountWithAnUnconfirmedEmailCannotLike() throws Exception {
        // dee follows bob but never confirms her e-mail code, unlike ann in setUp.
        driver.register("dee", "dee@example.org", "secret1");
        as(driver.session("dee@example.org", "secret1"), "InsertFollowCustomer", "followedCustomer_ID", bob.getString("Uid"));
        home("dee@example.org");
        click(row("hello from bob"), R.id.like_btn);
        // The like tap leaves a DialogScreenFragment on top, and both the row and the server still
        // show no likes.
        assertEquals(" / DialogScreenFragment", AppDriver.topFragment(driver.current));
        assertTrue(AppDriver.texts(row("hello from bob")).contains("0 likes"));
        assertEquals(0, post(bob, bobPost).getInt("NumOfLikes"));
    }

    @Test
    public void repostAPostWithAComment() throws Exception {
        home();
        // doRepost opens a screen naming whose post is reposted, with a field for ann's comment.
        click(row("hello from bob"), R.id.doRepost);
        assertTrue(AppDriver.texts(driver.current).contains("You are about to repost bob's post"));
        ((EditText) driver.current.findViewById(R.id.repost_desc)).setText("worth a listen");
        click(R.id.start);
        // the share screen follows, and ann's profile holds the repost with her comment
        assertEquals(ShareWithFriendsActivity.class, driver.current.getClass());
        JSONObject repost = new JSONArray(as(ann, "GetCustomerSpks_v2", "customer_ID", ann.getString("Uid"))).getJSONObject(0);
        assertEquals(bobPost, repost.getString("BaseSpks_ID"));
        assertEquals("worth a listen", repost.getString("RepostDescriptionAndTags"));
    }

    @Test
    public void repostOfAPostDeletedMeanwhileShowsAnError() throws Exception {
        home();
        click(row("hello from bob"), R.id.doRepost);
        // bob deletes his post after ann opened the repost screen and before she confirms, so the
        // repost call fails.
        as(bob, "DeleteSpk", "spks_ID", bobPost);
        click(R.id.start);
        assertTrue(dialogText().contains("Oops, something went wrong."));
        // ann's list of posts stays empty after the failed repost.
        assertEquals(0, new JSONArray(as(ann, "GetCustomerSpks_v2", "customer_ID", ann.getString("Uid"))).length());
    }

    @Test
    public void postOptionsOfferReportOnOthersPostsAndDeleteAndCoverOnOwn() throws Exception {
        driver.publish(ann, "ann speaks");
        home();
        // a second tap at once is dropped
        row("hello from bob").findViewById(R.id.more_icon).performClick();
        row("ann speaks").findViewById(R.id.more_icon).performClick();
        // Recording the time makes the next options call wait out the two seconds.
        lastMenuTap = System.currentTimeMillis();
        driver.settle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(shown(d, R.id.ReportPost) && shown(d, R.id.repost) && shown(d, R.id.SharePostWithFriends));
        assertFalse(shown(d, R.id.DeletePost) || shown(d, R.id.updateBg));
        d.findViewById(R.id.cancelBtn).performClick();
        assertFalse(d.isShowing());

        d = options("ann speaks");
        // On ann's own post the dialog offers Delete and the cover change and hides Report.
        assertTrue(shown(d, R.id.DeletePost) && shown(d, R.id.updateBg));
        assertFalse(shown(d, R.id.ReportPost));
    }

    @Test
    public void deleteOwnPostAndOwnRepost() throws Exception {
        String mine = driver.publish(ann, "ann speaks");
        // ann reposts bob's post with a comment from another device before signing in, so both her
        // posts are in the feed.
        as(ann, "InsertRepost_v2", "BaseSpk", bobPost, "RepostDescriptionAndTags", "worth a listen");
        home();
        delete("ann speaks");
        assertFalse(AppDriver.texts(driver.current).contains("ann speaks"));
        // Deleting leaves the post readable through GetSpk with isHidden true, as bob sees it.
        assertTrue(post(bob, mine).getBoolean("isHidden"));
        // a repost goes by itself, and the original stays
        delete("worth a listen");
        assertFalse(AppDriver.texts(driver.current).contains("worth a listen"));
        assertTrue(AppDriver.texts(driver.current).contains("hello from bob"));
        // With both deleted, ann's list reply is the empty array "[]", while bob's post stays
        // visible.
        assertEquals("[]", as(ann, "GetCustomerSpks_v2", "customer_ID", ann.getString("Uid")));
        assertFalse(post(ann, bobPost).getBoolean("isHidden"));
    }

    private void delete(String text) throws InterruptedException {
        click(options(text), R.id.DeletePost);
        assertTrue(dialogText().contains("Delete this Voicely post?"));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        driver.settle();
    }

    @Test
    public void reportSomeoneElsesPost() throws Exception {
        home();
        click(options("hello from bob"), R.id.ReportPost);
        // ReportPost opens the ReportDialog activity; noBtn finishes it, and driver.current is set
        // back to tabs by hand since the finished screen would stay current.
        assertEquals(ReportDialog.class, driver.current.getClass());
        click(R.id.noBtn);
        assertTrue(driver.current.isFinishing());
        driver.current = tabs;
        // Leaving through noBtn reports nothing, so the post is not hidden for ann.
        assertFalse(post(ann, bobPost).getBoolean("isHidden"));

        click(options("hello from bob"), R.id.ReportPost);
        // Tapping txt3 and then yesBtn finishes the dialog and leaves bob's post hidden for ann.
        click(R.id.txt3);
        click(R.id.yesBtn);
        assertTrue(driver.current.isFinishing());
        // a reported post no longer reaches its reporter
        assertTrue(post(ann, bobPost).getBoolean("isHidden"));
    }

    @Test
    public void shareByMailThroughTheShareScreen() throws Exception {
        home();
        click(row("hello from bob"), R.id.share_btn);
        assertEquals(ShareWithFriendsActivity.class, driver.current.getClass());
        Intent chooser = shareTo("Mail");
        // The Mail option starts a chooser; the wrapped mail intent has the type message/rfc822
        // and text holding the post's /lp/ link.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("/lp/" + bobPost));
        // Settling first, then bob's first activity must be of type 15.
        driver.settle();
        JSONObject act = new JSONArray(as(bob, "GetCustomerActivitiesYou")).getJSONObject(0);
        assertEquals(15, act.getInt("activityType_ID"));
    }

    @Test
    public void shareScreenTargetsOpenTheirApps() throws Exception {
        // These packages are installed before home so the share options that target them can start
        // their apps.
        install("com.whatsapp");
        install("com.facebook.orca");
        install("com.twitter.android");
        install("com.instagram.android");
        install("com.facebook.katana");
        home();
        click(row("hello from bob"), R.id.share_btn);
        // a cell that the grid hands back for another place shows that place's option
        GridView grid = driver.current.findViewById(R.id.share_grid);
        // A cell made for position zero is handed back as the convertView for position one and
        // must then show the same text as the grid's second child.
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals(AppDriver.texts(grid.getChildAt(1)), AppDriver.texts(grid.getAdapter().getView(1, cell, grid)));
        assertEquals("com.facebook.FacebookActivity", shareTo("Facebook").getComponent().getClassName());
        Intent sms = shareTo("Message");
        assertEquals(Uri.parse("sms:"), sms.getData());
        assertTrue(sms.getStringExtra("sms_body").contains("/lp/" + bobPost));
        assertEquals("com.whatsapp", shareTo("Whatsapp").getPackage());
        assertEquals("com.facebook.orca", shareTo("Messenger").getPackage());
        assertTrue(shareTo("Twitter").getData().toString().startsWith("https://twitter.com/intent/tweet?text="));
        // Copy Link starts no activity; it puts the link on the clipboard and shows a toast.
        assertEquals(null, shareTo("Copy Link"));
        ClipboardManager clip = (ClipboardManager) driver.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().endsWith("/lp/" + bobPost));
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast());
        // Instagram asks for storage first, and once allowed opens the post's page there
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shareTo("Instagram").getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(driver.current).getLastRequestedPermission();
        shadowOf(driver.app).grantPermissions(asked.requestedPermissions);
        driver.current.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        Intent insta = shadowOf(driver.app).getNextStartedActivity();
        assertEquals("com.instagram.android", insta.getPackage());
        assertTrue(insta.getData().toString().endsWith("/lp/" + bobPost));
        assertTrue(insta.getStringExtra(Intent.EXTRA_TEXT).startsWith("Check out this post via @"));
    }

    @Test
    public void quickShareToTwitterFromTheRowAfterListening() throws Exception {
        install("com.twitter.android");
        // Every media source reports a 3000 ms duration, so idling the main looper four seconds
        // lets playback reach its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        home();
        View r = row("hello from bob");
        assertFalse(r.findViewById(R.id.fastShare).isShown());
        // the buttons come when the post has been heard to its end
        click(r, R.id.play_btn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        driver.settle();
        r = row("hello from bob");
        assertTrue(r.findViewById(R.id.fastShare).isShown());
        r.findViewById(R.id.fastTwitterShare).performClick();
        Intent tweet = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        // The tweet's address must hold the encoded /lp/ link, built from the server's base
        // address with "/API.ashx" replaced.
        assertTrue(tweet.getData().toString().contains(Uri.encode(driver.server.baseUrl().replace("/API.ashx", "/lp/") + bobPost)));
    }

    @Test
    public void facebookShareNeedsASessionAndThePostsVideo() throws Exception {
        install("com.facebook.katana");
        home();
        // without a Facebook session, sharing there signs in to Facebook first
        options("hello from bob").findViewById(R.id.shareFacebook).performClick();
        assertEquals("com.facebook.FacebookActivity", shadowOf(driver.app).getNextStartedActivity().getComponent().getClassName());
        driver.settle();
        assertTrue(as(bob, "GetCustomerActivitiesYou").contains("\"activityType_ID\":15"));
        // The current access token is static state of the Facebook SDK, so finally clears it and
        // later tests start without a session.
        AccessToken.setCurrentAccessToken(new AccessToken("t", "0", "42", null, null, null, null, null, null, null));
        try {
            // signed in, the post's video is asked of the server, which renders none: the wait ends
            Dialog d = options("hello from bob");
            d.findViewById(R.id.shareFacebook).performClick();
            driver.settle();
            // After settling, the options dialog is no longer showing and nothing was started
            // while the server had no video.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(null, shadowOf(driver.app).getNextStartedActivity());
            // a video at hand goes to Facebook's share dialog, which without the Facebook app says it can't
            File video = new File(Environment.getExternalStorageDirectory(), "Voicely/video/vlyPost_" + bobPost + ".mp4");
            video.getParentFile().mkdirs();
            Files.write(video.toPath(), new byte[]{1, 2, 3});
            d.findViewById(R.id.shareFacebook).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The main looper is idled instead of settling, and the next started activity must
            // have the action "PassThrough".
            assertEquals("PassThrough", shadowOf(driver.app).getNextStartedActivity().getAction());
        } finally {
            AccessToken.setCurrentAccessToken(null);
        }
    }

    @Test
    public void downloadAPostsAudio() throws Exception {
        home();
        click(row("hello from bob"), R.id.share_btn);
        shareTo("Download");
        assertEquals("Download starting...", ShadowToast.getTextOfLatestToast());
        driver.settle();
        DownloadManager dm = (DownloadManager) driver.app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request is queued; its id is searched from zero up to three, so id ends as
        // the request's id.
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = null;
        long id = -1;
        while (request == null && id < 3) request = shadowOf(dm).getRequest(++id);
        String audio = new JSONObject(as(ann, "GetSpkUrlToPlay", "spk_ID", bobPost)).getString("spkUrlToPlay");
        assertEquals(Uri.parse(audio), shadowOf(request).getUri());
        // The destination must end in /Parlora/download/ plus the post id and .mp3, and its folder
        // must already exist.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Parlora/download/" + bobPost + ".mp3"));
        assertTrue(new File(shadowOf(request).getDestination().getPath()).getParentFile().isDirectory());
        // another download's end says nothing
        driver.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        driver.settle();
        assertEquals("Download starting...", ShadowToast.getTextOfLatestToast());
        driver.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        driver.settle();
        assertEquals("Download Completed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changeTheCoverOfOwnPost() throws Exception {
        String mine = driver.publish(ann, "ann speaks");
        home();
        assertEquals("", post(ann, mine).getString("ImagePath"));
        click(options("ann speaks"), R.id.updateBg);
        // updateBg shows a framework DialogFragment tagged "Custom Bottom Sheet" through the tabs'
        // framework fragment manager, not the support one.
        android.app.DialogFragment picker = (android.app.DialogFragment) tabs.getFragmentManager().findFragmentByTag("Custom Bottom Sheet");
        assertNotNull(picker);
        // the user picks an image in the gallery
        File image = File.createTempFile("cover", ".jpg");
        // A temporary file with a few fixed bytes stands as the picked image; its bytes are
        // compared with the server's copy below.
        Files.write(image.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        View gallery = null;
        android.view.ViewGroup sheet = (android.view.ViewGroup) picker.getView();
        // The sheet's children are scanned for the one whose whole text is "Choose from gallery";
        // with none, gallery stays null and the click throws.
        for (int i = 0; i < sheet.getChildCount(); i++)
            if (AppDriver.texts(sheet.getChildAt(i)).equals("Choose from gallery")) gallery = sheet.getChildAt(i);
        gallery.performClick();
        // The gallery option starts ACTION_GET_CONTENT for a result, which is returned with the
        // file's Uri as if the user picked it.
        Intent pick = shadowOf(tabs).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(tabs).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        driver.settle();
        // the server holds the picked image as the post's cover
        String cover = post(ann, mine).getString("ImagePath");
        try (java.io.InputStream in = new java.net.URL(cover).openStream()) {
            assertArrayEquals(Files.readAllBytes(image.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void seeWhoLikedAPost() throws Exception {
        driver.register("cy", "cy@example.org", "secret1");
        // cy likes first and ann second, so the list starting with ann puts the newer like first.
        as(driver.session("cy@example.org", "secret1"), "InsertLikeSpk", "spk_ID", bobPost);
        as(ann, "InsertLikeSpk", "spk_ID", bobPost);
        home();
        click(row("hello from bob"), R.id.totalLikes);
        Fragment likes = null;
        // The LikesFragment is found among the support fragments of tabs; if several are present,
        // the last one is used.
        for (Fragment f : ((FragmentActivity) tabs).getSupportFragmentManager().getFragments())
            if (f instanceof LikesFragment) likes = f;
        // the newest first; ann may follow cy from the list
        assertEquals("ann | cy | FOLLOW", AppDriver.texts(likes.getView()));
    }
}
