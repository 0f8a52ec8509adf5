/*
 * Robolectric tests that drive the Discover tab through an AppDriver. Each test builds accounts
 * and posts on the driver's server, signs ann in, and taps real views. It then checks either the
 * fragment or activity that opens, or the server state read back through driver calls. setUp makes
 * a new driver for each test and tearDown stops it. The helpers cover several steps: registering
 * with email verification, forcing a swipe refresh through reflection, and tapping grid or list
 * items so their view holders are bound first. A nested ContentProvider and the install helper
 * fake the device's contacts and installed apps.
 */
package com.valrivex;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valrivex.api.FeedCache;
import com.valrivex.core.SlowGallery;
import com.valrivex.fragments.DialogScreenFragment;
import com.valrivex.fragments.FacebookFriendsFragment;
import com.valrivex.fragments.FeedFragment;
import com.valrivex.fragments.InviteContactsFragment;
import com.valrivex.fragments.InviteContactsFragment2;
import com.valrivex.fragments.ListPageFragment;
import com.valrivex.fragments.PeopleFragment;
import com.valrivex.fragments.ProfileFragment;
import com.valrivex.fragments.TrendingFragment;
import com.valrivex.fragments.TwitterFriendsFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {
    /**
     * Made anew in setUp and stopped in tearDown, so no server data or activity carries from one
     * test into the next.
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

    /** An account with a verified e-mail, made as another device would; returns its session. */
    private JSONObject member(String name) throws Exception {
        // RegisterType 3 is the email route. The response gives the Secret and Uid that every
        // later server call for this account passes.
        JSONObject s = driver.post("RegisterV2", "RegisterType", "3", "email", name + "@example.org", "password", "secret1",
                "UniqueName", name, "nickName", name, "SendOTP", "true");
        // The OTP that the driver's server issued for this address confirms the email, so the
        // account counts as verified.
        driver.call("CheckUpdateOTP", "secret", s.getString("Secret"), "uid", s.getString("Uid"),
                "OTPCode", driver.server.otpFor(name + "@example.org"));
        return s;
    }

    /** Signs in as ann (a verified account) into the tabs, which open on Discover. */
    private void signInAnn() throws Exception {
        member("ann");
        driver.signIn("ann@example.org", "secret1");
        // the app keeps the popular people of an earlier run in memory for a while
        FeedCache.popularCache = null;
        FeedCache.peopleCache = null;
    }

    /** Whom ann follows, as the server holds it. */
    private String annFollows() throws Exception {
        // Opens a new session on each call. The raw response string is returned, so callers can
        // test substrings or parse it as a JSONArray.
        JSONObject s = driver.session("ann@example.org", "secret1");
        return driver.call("GetCustomerFollowing", "secret", s.getString("Secret"), "uid", s.getString("Uid"),
                "followingCustomer_ID", s.getString("Uid"), "lastIndex", "-1");
    }

    private View view(int id) {
        return driver.current.findViewById(id);
    }

    /** The fragment on top of the current tab. */
    private Fragment top() {
        // Walks from the most recently added fragment back to the first. The first visible one
        // counts as the top; null comes back when none is visible.
        List<Fragment> list = ((FragmentActivity) driver.current).getSupportFragmentManager().getFragments();
        for (int i = list.size() - 1; i >= 0; i--)
            if (list.get(i).isVisible()) return list.get(i);
        return null;
    }

    /** Pulls the Discover grid down until the refresh picks the given panel (people or find friends). */
    private void refreshUntilShown(int panel) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(R.id.swipe_refresh_layout);
        // SwipeRefreshLayout keeps its listener in a private field. Calling onRefresh on it
        // directly stands in for a pull gesture, which Robolectric does not perform.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        // Each pass runs one refresh and settles. The loop stops only once the requested panel is
        // visible, since a refresh may show the other panel.
        do {
            ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
            driver.settle();
        } while (view(panel).getVisibility() != View.VISIBLE);
    }

    /** Taps the picture of the grid's item at the given adapter position (0 is editors' choice). */
    private void tapGridItem(int position) {
        RecyclerView grid = (RecyclerView) view(R.id.recyclerView);
        // findViewHolderForAdapterPosition gives null for positions that are not laid out.
        // Scrolling and settling first ensures there is a holder to click.
        grid.scrollToPosition(position);
        driver.settle();
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        driver.settle();
    }

    /** The rows' texts of a list screen. */
    private static String rows(Fragment f) {
        return AppDriver.texts(f.getView().findViewById(R.id.listView));
    }

    /** Taps the button of the list screen's row that shows the given name. */
    private void tapRowButton(Fragment f, String name) {
        RecyclerView list = f.getView().findViewById(R.id.listView);
        // Only attached children are searched, not the whole adapter. Matching is by substring, so
        // "bob" would also hit a row showing "bobby". A miss fails with every row's text.
        for (int i = 0; i < list.getChildCount(); i++)
            if (AppDriver.texts(list.getChildAt(i)).contains(name)) {
                list.getChildAt(i).findViewById(R.id.selectBtn).performClick();
                driver.settle();
                return;
            }
        throw new AssertionError("no row of " + name + " in " + rows(f));
    }

    @Test
    public void discoverShowsEditorsChoiceTheGridWithPagingAndPeopleToFollow() throws Exception {
        // Eighteen verified members each publish one post. Registration order makes voice1 the
        // first and voice8 the eighth.
        for (int i = 1; i <= 18; i++)
            driver.publish(member("voice" + i), "take " + i);
        signInAnn();
        refreshUntilShown(R.id.people_panel);

        // editors' choice: the busiest voices with a follow button
        View header = ((RecyclerView) view(R.id.recyclerView)).findViewHolderForAdapterPosition(0).itemView;
        // The texts are passed as the failure message, so a wrong header prints what it did show.
        assertTrue(AppDriver.texts(header), AppDriver.texts(header).startsWith("voice1 | FOLLOW"));
        // people you may know: eight cells
        TableRow people = (TableRow) ((ViewGroup) view(R.id.people_panel).findViewById(R.id.pepoleMayKnowPanel)).getChildAt(0);
        assertTrue(AppDriver.texts(people), AppDriver.texts(people).contains("voice1 | voice2") && AppDriver.texts(people).contains("voice8"));
        // the grid: a first page of 20, then the rest (18 voices, 3 topics, 2 list pages, 1 link)
        RecyclerView grid = (RecyclerView) view(R.id.recyclerView);
        // 21 is the editors' choice header at position 0 plus a first page of 20. Scrolling to
        // position 20 loads the rest: 1 + 18 + 3 + 2 + 1 = 25.
        assertEquals(21, grid.getAdapter().getItemCount());
        grid.scrollToPosition(20);
        driver.settle();
        assertEquals(25, grid.getAdapter().getItemCount());

        // following from editors' choice and from the people panel
        grid.scrollToPosition(0);
        driver.settle();
        // (the gallery turns on its own every three seconds: the entry on show is taken)
        ViewGroup gallery = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.editors_choice_gallery);
        View choice = gallery.getChildAt(0);
        String chosen = ((TextView) choice.findViewById(R.id.title)).getText().toString();
        choice.findViewById(R.id.editorsChoicePlus).performClick();
        driver.settle();
        // The eighth cell of the first table row; the second child of its inner group is the
        // follow control.
        ViewGroup eighth = (ViewGroup) ((ViewGroup) people.getChildAt(7)).getChildAt(0);
        eighth.getChildAt(1).performClick();
        driver.settle();
        String follows = annFollows();
        // Quoting the chosen name keeps "voice1" from matching "voice10" to "voice18". A length of
        // exactly 2 shows that each tap added one follow.
        assertTrue(follows, follows.contains("\"" + chosen + "\"") && follows.contains("voice8") && new JSONArray(follows).length() == 2);
    }

    @Test
    public void anUnverifiedAccountIsAskedToVerifyItsEmailBeforeFollowing() throws Exception {
        // bob is verified; ann is registered without the OTP step, so her email stays unconfirmed.
        member("bob");
        driver.register("ann", "ann@example.org", "secret1");
        driver.signIn("ann@example.org", "secret1");
        refreshUntilShown(R.id.people_panel);
        TableRow people = (TableRow) ((ViewGroup) view(R.id.people_panel).findViewById(R.id.pepoleMayKnowPanel)).getChildAt(0);
        // No dialog exists before the tap, so the one found afterwards must come from the follow
        // attempt.
        assertNull(((FragmentActivity) driver.current).getSupportFragmentManager().findFragmentByTag("MyDialogFragment"));
        ((ViewGroup) ((ViewGroup) people.getChildAt(0)).getChildAt(0)).getChildAt(1).performClick();
        driver.settle();
        assertTrue(((FragmentActivity) driver.current).getSupportFragmentManager().findFragmentByTag("MyDialogFragment") instanceof DialogScreenFragment);
        // The server must hold no follow of bob after the dialog appears.
        assertFalse(annFollows().contains("bob"));
    }

    @Test
    public void discoverItemsOpenAProfileAHashtagAListPageATopicAndALink() throws Exception {
        // A single post with one hashtag fixes the grid order: 1 bob, 2 #music, 3 to 5 topics, 6
        // and 7 list pages, 8 the link.
        driver.publish(member("bob"), "hello #music");
        signInAnn();
        // the grid holds bob, #music, three topics, two list pages and a link, in that order
        tapGridItem(1);
        assertTrue(top() instanceof ProfileFragment);
        driver.current.onBackPressed();
        driver.settle();
        tapGridItem(2);
        assertTrue(top() instanceof FeedFragment);
        assertTrue(AppDriver.texts(driver.current).contains("hello"));
        driver.current.onBackPressed();
        driver.settle();
        // Position 6 is the first list page.
        tapGridItem(6);
        assertTrue(top() instanceof ListPageFragment);
        assertTrue(AppDriver.texts(driver.current).contains("Voices to follow"));
        driver.current.onBackPressed();
        driver.settle();

        RecyclerView grid = (RecyclerView) view(R.id.recyclerView);
        grid.scrollToPosition(3);
        driver.settle();
        // Position 3 is the first topic. Its click starts RecordActivity, and the started intent
        // is read from the application shadow without settling.
        grid.findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent record = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        // The topic's hashtag is passed to the recorder as the initial description.
        assertEquals("#hello", record.getStringExtra(RecordActivity.FROM_FEED_DESC));

        // Position 8 is the link. driver.external records intents aimed outside the app, and its
        // newest entry is the one checked.
        tapGridItem(8);
        Intent link = driver.external.get(driver.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.example.org/voices", link.getDataString());

        // an editors' choice picture opens the voice's profile
        grid.scrollToPosition(0);
        driver.settle();
        SlowGallery gallery = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.editors_choice_gallery);
        // The gallery rotates on a timer, so the click uses whichever item is currently selected
        // rather than a fixed index.
        gallery.performItemClick(gallery.getChildAt(0), gallery.getSelectedItemPosition(), 0);
        driver.settle();
        assertTrue(top() instanceof ProfileFragment);
    }

    @Test
    public void searchFindsUsersAndHashtags() throws Exception {
        driver.publish(member("bobby"), "hello #bobbing");
        signInAnn();
        EditText search = (EditText) view(R.id.txtTag);
        search.requestFocus();
        driver.settle();
        search.setText("bob");
        driver.settle();
        ListView results = (ListView) view(R.id.searchListView);
        // The adapter count includes footer views, so these are subtracted to count real results.
        assertEquals(0, results.getAdapter().getCount() - results.getFooterViewsCount());
        assertEquals(View.GONE, view(R.id.no_results).getVisibility()); // fewer than four letters: no search yet
        search.setText("bobx");
        driver.settle();
        // "bobx" has four letters, so a search runs; nothing matches, so the no-results view
        // appears.
        assertEquals(View.VISIBLE, view(R.id.no_results).getVisibility());

        search.setText("bobb");
        driver.settle();
        // "bobb" matches two entries: the user bobby and the hashtag bobbing.
        assertEquals(2, results.getAdapter().getCount() - results.getFooterViewsCount());
        // The first row reads name, handle, hashtag and its post count, joined by " | ".
        assertTrue(AppDriver.texts(results).startsWith("bobby | @bobby | bobbing | 1"));
        results.getChildAt(0).findViewById(R.id.llRoot).performClick();
        driver.settle();
        assertTrue(top() instanceof ProfileFragment);
        assertTrue(AppDriver.texts(driver.current).contains("bobby"));

        driver.current.onBackPressed();
        driver.settle();
        // Focus is requested again after going back, before the hashtag query is typed.
        search.requestFocus();
        search.setText("#bobbing");
        driver.settle();
        results.getChildAt(0).findViewById(R.id.llRoot).performClick();
        driver.settle();
        // A hashtag result opens a feed of that tag's posts.
        assertTrue(top() instanceof FeedFragment);
        assertTrue(AppDriver.texts(driver.current).contains("hello"));
    }

    @Test
    public void trendingProfilesListsVoicesToFollowAndRequestsPrivateOnes() throws Exception {
        member("bob");
        JSONObject carol = member("carol");
        // Privacy level 2 is what makes a follow of carol become a request in the assertions
        // below.
        driver.call("UpdateCustomerPrivacyLevel", "secret", carol.getString("Secret"), "uid", carol.getString("Uid"), "Privacy_ID", "2");
        signInAnn();
        refreshUntilShown(R.id.people_panel);
        view(R.id.people_panel).findViewById(R.id.peopMayKnow_more).performClick();
        driver.settle();
        Fragment trending = top();
        assertTrue(trending instanceof TrendingFragment);
        // Both other members are listed, and ann never appears in her own suggestions.
        assertTrue(rows(trending), rows(trending).contains("bob") && rows(trending).contains("carol") && !rows(trending).contains("ann"));

        tapRowButton(trending, "bob");
        tapRowButton(trending, "carol");
        // Following a private account turns her row into REQUESTED instead of adding a follow.
        assertTrue(rows(trending), rows(trending).contains("REQUESTED"));
        String follows = annFollows();
        assertTrue(follows.contains("bob") && !follows.contains("carol"));
        JSONObject s = driver.session("carol@example.org", "secret1");
        // The request waits in carol's list for her to accept, which is why ann does not follow
        // her yet.
        assertTrue(driver.call("GetCustomerWaitingListRequests", "secret", s.getString("Secret"), "uid", s.getString("Uid"), "lastIndex", "-1").contains("ann"));
    }

    @Test
    public void peopleYouMayKnowOpensFromTheSearchSuggestions() throws Exception {
        member("bob");
        signInAnn();
        EditText search = (EditText) view(R.id.txtTag);
        TextView title;
        // Closing and reopening the search panel reshuffles the suggestions. The loop repeats
        // until the people-you-may-know list is the one shown.
        do {
            // each opening of the search panel suggests trending profiles or people you may know
            view(R.id.cancelSearch).performClick();
            search.clearFocus();
            driver.settle();
            search.requestFocus();
            driver.settle();
            // The title belongs to a view inside the list, so it is looked up through the
            // ListView.
            title = ((ListView) view(R.id.searchListView)).findViewById(R.id.listTitle);
        } while (!title.getText().toString().contains("People you may know"));
        ((ListView) view(R.id.searchListView)).findViewById(R.id.peopMayKnow_more).performClick();
        driver.settle();
        Fragment people = top();
        assertTrue(people instanceof PeopleFragment);
        assertTrue(rows(people).contains("bob"));
        tapRowButton(people, "bob");
        assertTrue(annFollows().contains("bob"));
    }

    @Test
    public void listPagesOpenProfilesAndRecordingForAHashtag() throws Exception {
        driver.publish(member("bob"), "hello #music");
        signInAnn();
        tapGridItem(6);
        Fragment voices = top();
        assertTrue(rows(voices).contains("bob | @bob | Listen"));
        tapRowButton(voices, "bob");
        assertTrue(top() instanceof ProfileFragment);
        driver.current.onBackPressed();
        driver.current.onBackPressed();
        driver.settle();

        tapGridItem(7);
        Fragment hashtags = top();
        assertTrue(AppDriver.texts(driver.current).contains("Hashtags to record"));
        assertTrue(rows(hashtags).contains("#music | 1 posts | Record"));
        RecyclerView list = hashtags.getView().findViewById(R.id.listView);
        list.getChildAt(0).findViewById(R.id.selectBtn).performClick();
        Intent record = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("#music", record.getStringExtra(RecordActivity.FROM_FEED_DESC));
    }

    /** The device's address book: contacts with a phone number or an e-mail address. */
    public static class AddressBook extends ContentProvider {
        static final String[][] CONTACTS = {{"1", "Bob Stone", "+15550001", "bob@example.org"}, {"2", "Dora Lee", "+15550002", "dora@example.net"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The URI path chooses the table. Paths ending in /phones or /emails get Data columns,
            // with DATA1 holding the number or address; any other path gets the contacts table.
            boolean phones = uri.getPath().endsWith("/phones"), emails = uri.getPath().endsWith("/emails");
            String[] columns = !phones && !emails ? new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER}
                    : new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.DATA1};
            MatrixCursor c = new MatrixCursor(columns);
            // With no selection args every contact is returned; otherwise only the contact whose
            // id equals args[0]. For example, args {"2"} on /phones yields {"2", "Dora Lee",
            // "+15550002"}.
            for (String[] p : CONTACTS)
                if (args == null || args[0].equals(p[0]))
                    c.addRow(new Object[]{p[0], p[1], phones ? p[2] : emails ? p[3] : "1"});
            return c;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded, so Robolectric can register it.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        // Searches each top-level fragment and then its direct children, one level deep. Returns
        // the first instance of the type, or null.
        for (Fragment f : ((FragmentActivity) driver.current).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            for (Fragment c : f.getChildFragmentManager().getFragments())
                if (type.isInstance(c)) return type.cast(c);
        }
        return null;
    }

    @Test
    public void contactsFindMembersToFollowAndInviteTheOthersBySms() throws Exception {
        // Registers the fake address book under the real contacts authority. READ_CONTACTS is
        // granted so the app reads it without a permission prompt.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        shadowOf(driver.app).grantPermissions(Manifest.permission.READ_CONTACTS);
        member("bob");
        signInAnn();
        refreshUntilShown(R.id.find_friends_panel);
        // neither WhatsApp nor Messenger is on this device: their invite buttons are hidden
        assertEquals(View.GONE, view(R.id.ffWhatsapp).getVisibility());
        assertEquals(View.GONE, view(R.id.ffMessenger).getVisibility());
        // Opens the contacts screen, which has an invite tab and a find tab.
        view(R.id.ffContacts).performClick();
        driver.settle();
        assertTrue(AppDriver.texts(driver.current).contains("INVITE | FIND"));

        InviteContactsFragment find = fragment(InviteContactsFragment.class);
        // The first text of the first row of the find list is the contact whose address matches a
        // member.
        assertEquals("Bob Stone", rows(find).split(" \\| ")[0]);
        tapRowButton(find, "Bob Stone");
        assertTrue(annFollows().contains("bob"));

        InviteContactsFragment2 invite = fragment(InviteContactsFragment2.class);
        assertTrue(rows(invite).contains("Bob Stone") && rows(invite).contains("Dora Lee"));
        tapRowButton(invite, "Dora Lee");
        Intent sms = driver.external.get(driver.external.size() - 1);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Dora Lee's phone number becomes the smsto target.
        assertEquals("smsto:+15550002", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("Join now"));
    }

    @Test
    @Config(shadows = TwitterHost.class)
    public void facebookAndTwitterFriendsAreFoundAndFollowed() throws Exception {
        // The shadow's posted list is static, so it is emptied first to hold only this test's
        // posts.
        TwitterHost.posted.clear();
        // One account is registered by Facebook id and one by Twitter id, so each friends list can
        // find exactly one member.
        driver.post("RegisterV2", "RegisterType", "1", "FBID", "1001", "UniqueName", "bob_fb", "nickName", "Bob");
        driver.post("RegisterV2", "RegisterType", "2", "TwitterID", "3003", "UniqueName", "carol_t", "nickName", "Carol");
        signInAnn();
        refreshUntilShown(R.id.find_friends_panel);
        view(R.id.ffFacebook).performClick();
        // The sign-in screen of the Facebook SDK is only started, never run. The test plays its
        // answer itself below.
        assertEquals("com.facebook.FacebookActivity", shadowOf(driver.app).getNextStartedActivity().getComponent().getClassName());
        // Facebook answers the sign-in: FacebookHelper keeps the user's id and token, then the profile comes
        AppHelper.setFacebookId("2002", driver.app);
        AppHelper.setFacebookToken("token-2002", driver.app);
        ((TabActivity) driver.current).onProfileLoaded(new JSONObject().put("id", "2002").put("name", "Ann"), null);
        driver.settle();
        Fragment facebook = top();
        assertTrue(facebook instanceof FacebookFriendsFragment);
        // Only the member registered by Facebook id appears in the Facebook list.
        assertTrue(rows(facebook), rows(facebook).contains("Bob") && !rows(facebook).contains("Carol"));
        tapRowButton(facebook, "Bob");
        assertTrue(annFollows().contains("bob_fb"));
        driver.current.onBackPressed();
        driver.settle();

        // Twitter answered an earlier sign-in there: TwitterAPI kept the token, the id and the screen name
        AppHelper.setTwitterToken("token-4004", driver.app);
        AppHelper.setTwitterId("4004", driver.app);
        AppHelper.setTwitterScreenName("ann_t", driver.app);
        view(R.id.ffTwitter).performClick();
        driver.settle();
        Fragment twitter = top();
        assertTrue(twitter instanceof TwitterFriendsFragment);
        assertTrue(rows(twitter), rows(twitter).contains("Carol | Follow") && !rows(twitter).contains("Bob"));
        tapRowButton(twitter, "Carol");
        assertTrue(annFollows().contains("carol_t"));
        // Following the Twitter friend also posts one public mention addressed to them, captured
        // by the TwitterHost shadow.
        assertEquals(1, TwitterHost.posted.size());
        assertTrue(TwitterHost.posted.get(0).startsWith("@carol_t Join me on ValriVex"));
    }

    private void install(String pkg) {
        // An enabled ApplicationInfo is attached so the package manager shadow reports the package
        // as installed and usable.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.enabled = true;
        shadowOf(driver.app.getPackageManager()).installPackage(info);
    }

    @Test
    public void whatsAppAndMessengerInvitesGoToThoseAppsWhenInstalled() throws Exception {
        // With both packages installed, their invite buttons are visible and tapping them sends
        // ACTION_SEND intents aimed at those packages.
        install("com.whatsapp");
        install("com.facebook.orca");
        signInAnn();
        refreshUntilShown(R.id.find_friends_panel);
        view(R.id.ffWhatsapp).performClick();
        driver.settle();
        Intent invite = driver.external.get(driver.external.size() - 1);
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals("com.whatsapp", invite.getPackage());
        // The invite text names the signed-in user.
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT), invite.getStringExtra(Intent.EXTRA_TEXT).contains("Join your friend, ann"));

        view(R.id.ffMessenger).performClick();
        driver.settle();
        assertEquals("com.facebook.orca", driver.external.get(driver.external.size() - 1).getPackage());
    }
}
