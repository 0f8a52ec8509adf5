/*
 * Robolectric tests of the home feed and the screens its post rows open. setUp registers bob and
 * ann, keeps their sessions, and makes ann follow bob on the server before any test signs in.
 * Tests publish posts through the driver, then open the Home tab. They check row order, paging,
 * pull-to-refresh, audio playback, each row control, hashtag feeds and starting the recorder. row
 * scrolls and idles the main looper so a holder exists; page reads the texts of the last added
 * fragment.
 */
package com.valrivex;

import android.Manifest;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home feed, playing a post, one post, hashtag feeds and recording for a topic. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    private AppDriver driver;
    /**
     * Sessions whose Secret and Uid are passed with the server calls made for that user.
     */
    private JSONObject bob, ann;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(false);
        driver.register("bob", "bob@example.org", "secret1");
        bob = driver.session("bob@example.org", "secret1");
        driver.register("ann", "ann@example.org", "secret1");
        ann = driver.session("ann@example.org", "secret1");
        // The follow exists before ann signs in, so her home feed includes bob's posts from the
        // first load.
        driver.post("InsertFollowCustomer", "secret", ann.getString("Secret"), "uid", ann.getString("Uid"), "followedCustomer_ID", bob.getString("Uid"));
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /** Signs ann in and opens the Home tab; returns its feed. */
    private FeedTab home() {
        driver.signIn("ann@example.org", "secret1");
        // second_part is the Home tab button; the feed it shows is taken from AppHelper.
        driver.current.findViewById(R.id.second_part).performClick();
        driver.settle();
        return AppHelper.getActiveFeedTab();
    }

    /** The view of the list's row at the adapter position, scrolled into view. */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Only the main looper is drained here, which is enough to lay out the scrolled rows; this
        // static helper has no driver.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The texts of the fragment on top of the tab. */
    private String page() {
        List<Fragment> list = ((FragmentActivity) driver.current).getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list is taken as the top, with no visibility check.
        return AppDriver.texts(list.get(list.size() - 1).getView());
    }

    @Test
    public void aPostDateWithAnOffsetWestOfGreenwichKeepsItsDay() {
        // noon UTC, given with the offset of a server five hours behind
        assertEquals("2017-07-14", com.valrivex.utils.ValriVexUtils.formatDate("/Date(1500033600000-0500)/"));
    }

    @Test
    public void homeFeedShowsFollowedAndSuggestedPostsWithTrendingProfiles() throws Exception {
        driver.publish(bob, "bob speaks");
        driver.register("carl", "carl@example.org", "secret1");
        String carls = driver.publish(driver.session("carl@example.org", "secret1"), "carl sings");
        // bob's like on a post by carl, whom ann does not follow, is what makes carl's post a
        // suggestion in ann's feed.
        driver.post("InsertLikeSpk", "secret", bob.getString("Secret"), "uid", bob.getString("Uid"), "spk_ID", carls);
        FeedTab feed = home();
        // carl's liked post is suggested above the posts of the people ann follows
        assertEquals("carl sings", AppDriver.texts(row(feed.feedList, 0).findViewById(R.id.txtDesc1)).trim());
        assertTrue(row(feed.feedList, 0).findViewById(R.id.suggestedPostTitle).isShown());
        assertEquals("bob speaks", AppDriver.texts(row(feed.feedList, 1).findViewById(R.id.txtDesc1)).trim());
        assertFalse(row(feed.feedList, 1).findViewById(R.id.suggestedPostTitle).isShown());
        String strip = AppDriver.texts(row(feed.feedList, 2));
        // Row 2, after the suggested post and bob's post, is the trending-profiles strip.
        assertTrue(strip, strip.contains("Trending Profiles") && strip.contains("bob"));
    }

    @Test
    public void scrollingToTheEndFetchesTheNextPage() throws Exception {
        for (int i = 1; i <= 22; i++)
            driver.publish(bob, "post " + i);
        FeedTab feed = home();
        // The first page holds 20 of the 22 posts; scrolling to the last adapter row fetches the
        // other 2.
        assertEquals(20, feed.getItems().size());
        feed.feedList.scrollToPosition(feed.feedList.getAdapter().getItemCount() - 1);
        driver.settle();
        assertEquals(22, feed.getItems().size());
        // The oldest post comes last. It sits at position 22, not 21, because the adapter holds
        // one row besides the 22 posts before it.
        assertEquals("post 1", AppDriver.texts(row(feed.feedList, 22).findViewById(R.id.txtDesc1)).trim());
    }

    @Test
    public void pullingDownShowsTheNewPosts() throws Exception {
        driver.publish(bob, "old news");
        FeedTab feed = home();
        driver.publish(bob, "fresh news");
        // the list, pulled down from its top, hands the gesture to its refresh listener
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(feed.swipeRefresh, "mListener").onRefresh();
        driver.settle();
        // After the refresh, both posts are loaded, with the newer one first.
        assertEquals(2, feed.getItems().size());
        assertEquals("fresh news", AppDriver.texts(row(feed.feedList, 0).findViewById(R.id.txtDesc1)).trim());
    }

    @Test
    public void playButtonPlaysThePostsStoredAudioAndPausesIt() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created is recorded. Any data source is given 3000 ms of media, so
        // preparing and playing succeed under Robolectric.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        String id = driver.publish(bob, "listen to this");
        View play = row(home().feedList, 0).findViewById(R.id.play_btn);
        play.performClick();
        driver.settle();
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        // the player plays the file that the server stores for the post
        String url = driver.post("GetSpkUrlToPlay", "spk_ID", id).getString("spkUrlToPlay");
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
        try (InputStream in = new URL(url).openStream()) {
            assertEquals("ID3-tiny-audio", new String(in.readAllBytes(), "UTF-8"));
        }
        // A second tap on the same button pauses the player.
        play.performClick();
        driver.settle();
        assertFalse(player.isPlaying());
    }

    @Test
    public void infoPanelOpensThePostAndADeletedOneShowsItsMessage() throws Exception {
        String id = driver.publish(bob, "just one post");
        FeedTab feed = home();
        row(feed.feedList, 0).findViewById(R.id.info_panel).performClick();
        driver.settle();
        // topFragment reports the top screen as " / " plus the fragment's class name.
        assertEquals(" / FeedFragment", AppDriver.topFragment(driver.current));
        String page = page();
        assertTrue(page, page.contains("just one post"));
        driver.current.onBackPressed();
        driver.settle();
        // the row stays on ann's screen after bob deletes the post
        driver.post("DeleteSpk", "secret", bob.getString("Secret"), "uid", bob.getString("Uid"), "spks_ID", id);
        row(feed.feedList, 0).findViewById(R.id.info_panel).performClick();
        driver.settle();
        page = page();
        // The row still opens the post screen, which shows the unavailable message in place of the
        // deleted text.
        assertTrue(page, page.contains("This post is no longer available.") && !page.contains("just one post"));
    }

    @Test
    public void eachControlOfAPostRowReachesItsScreen() throws Exception {
        String id = driver.publish(bob, "tap around");
        // with her email unconfirmed the app asks ann to confirm it before she acts on a post
        driver.post("ResendOTP", "secret", ann.getString("Secret"), "uid", ann.getString("Uid"));
        driver.call("CheckUpdateOTP", "secret", ann.getString("Secret"), "uid", ann.getString("Uid"), "OTPCode", driver.server.otpFor("ann@example.org"));
        FeedTab feed = home();
        row(feed.feedList, 0).findViewById(R.id.like_btn).performClick();
        driver.settle();
        // The server answers with an array of one post, whose AlreadyLiked flag shows the like was
        // stored.
        JSONObject post = new JSONArray(driver.call("GetSpk", "secret", ann.getString("Secret"), "uid", ann.getString("Uid"), "spks_ID", id)).getJSONObject(0);
        assertTrue(post.getBoolean("AlreadyLiked"));
        // Each pair is a view id name in the row and the screen that tapping it should open. The
        // id is resolved at run time with getIdentifier.
        String[][] opens = {{"totalLikes", "LikesFragment"}, {"photo", "ProfileFragment"}, {"main_panel", "ProfileFragment"},
                {"txtDescName", "ProfileFragment"}, {"info_panel", "FeedFragment"}, {"comment_btn", "CommentsFragment"}};
        for (String[] control : opens) {
            row(feed.feedList, 0).findViewById(driver.app.getResources().getIdentifier(control[0], "id", driver.app.getPackageName())).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(control[0], " / " + control[1], AppDriver.topFragment(driver.current));
            // Going back after each check returns to the feed, so the next control is tapped on
            // the same row.
            driver.current.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        row(feed.feedList, 0).findViewById(R.id.share_btn).performClick();
        // The share and repost taps start activities, read straight from the application shadow
        // without settling.
        assertEquals(ShareWithFriendsActivity.class.getName(), shadowOf(driver.app).getNextStartedActivity().getComponent().getClassName());
        row(feed.feedList, 0).findViewById(R.id.doRepost).performClick();
        assertEquals(RepostActivity.class.getName(), shadowOf(driver.app).getNextStartedActivity().getComponent().getClassName());
        row(feed.feedList, 0).findViewById(R.id.more_icon).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void discoverHashtagOpensItsPostsAndItsTitleRecordsForIt() throws Exception {
        driver.publish(bob, "sunny day #weather");
        driver.publish(bob, "no tags here");
        driver.signIn("ann@example.org", "secret1");
        RecyclerView grid = driver.current.findViewById(R.id.recyclerView);
        // the grid shows bob's posts, then the hashtag
        row(grid, 2).findViewById(R.id.photo).performClick();
        driver.settle();
        assertEquals(" / FeedFragment", AppDriver.topFragment(driver.current));
        String page = page();
        assertTrue(page, page.contains("sunny day") && !page.contains("no tags here"));
        // its title records a post for the hashtag
        TextView title = driver.current.findViewById(R.id.logoBtn);
        // The title shows the tag in capitals followed by " +".
        assertEquals("#WEATHER +", title.getText().toString());
        title.performClick();
        driver.settle();
        // Another second of looper time lets the recorder launch complete before the current
        // activity is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(RecordActivity.class, driver.current.getClass());
        // The recorder's description field starts with the hashtag.
        assertEquals("#weather", ((EditText) driver.current.findViewById(R.id.desc_and_tags)).getText().toString().trim());
    }

    @Test
    public void topicStripRecordsAPostForItsTopic() throws Exception {
        // Recording and storage permissions are granted so the recorder opens without prompts.
        shadowOf(driver.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the home feed's topics strip: its record button opens the recorder for the topic shown
        home();
        assertTrue(AppDriver.texts(driver.current.findViewById(R.id.recordStripLayout)).contains("Say hello"));
        driver.current.findViewById(R.id.feedRecordBtn).performClick();
        driver.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(RecordActivity.class, driver.current.getClass());
        // The strip's topic reaches the recorder as its hashtag.
        assertEquals("#hello", ((EditText) driver.current.findViewById(R.id.desc_and_tags)).getText().toString().trim());
        // The stop control being shown means the recorder opened ready to record.
        assertTrue(driver.current.findViewById(R.id.stop).isShown());
    }
}
