/*
 * Robolectric tests that seed the replacement server through the UserSteps helpers, sign in as ann
 * and check the activity tab's two lists. They check the rows shown, the screen each tapped part
 * of a row opens, paging on scroll, and the badge on the tab.
 */
package com.valrivex;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.valrivex.fragments.FollowersFragment;
import com.valrivex.fragments.LikesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 63 and 64: the activities about oneself ("You") and of the people one follows ("Circles"). */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest extends UserSteps {

    @Test
    public void youListsWhatOthersDidAndPagesOnScroll() throws Exception {
        user("ann");
        user("bob");
        // Twenty-two likes are more rows than the first page of 20, so the rest appear only after
        // scrolling.
        for (int i = 0; i < 22; i++)
            send("bob", "InsertLikeSpk", "spk_ID", publish("ann", "take " + i));
        signIn("ann");
        click(driver.current.findViewById(R.id.forth_part));
        RecyclerView list = (RecyclerView) shown(R.id.listView);
        assertTrue(AppDriver.texts(row("likes your post")).contains("bob"));
        // The adapter counts one item beyond the rows: 20 + 1 after the first page, 22 + 1 once
        // the last two have loaded.
        assertEquals(20 + 1, list.getAdapter().getItemCount());
        scrollToEnd(list);
        assertEquals(22 + 1, list.getAdapter().getItemCount());

        // the name is a link that the running tabs take: it opens bob's profile
        TextView name = row("likes your post").findViewById(R.id.txtName);
        ((Spanned) name.getText()).getSpans(0, name.length(), URLSpan.class)[0].onClick(name);
        // Lets the click's intent reach the driver; having no component, it is kept in
        // driver.external rather than opened.
        driver.settle();
        Intent link = driver.external.get(driver.external.size() - 1);
        // The manifest's intent filters must route the link to TabActivity.
        assertEquals(TabActivity.class.getName(), driver.app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // Hands the link to the running activity through onNewIntent rather than creating a new
        // one.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(driver.current, link);
        driver.settle();
        // topFragment names the visible fragment as " / Name".
        assertEquals(" / ProfileFragment", AppDriver.topFragment(driver.current));
        assertTrue(AppDriver.texts(driver.current).contains("@bob"));
    }

    @Test
    public void circlesShowWhatFriendsDidAndEachRowOpensIt() throws Exception {
        user("ann");
        String bob = user("bob"), cara = user("cara"), dan = user("dan");
        for (int i = 0; i < 20; i++)
            send("bob", "InsertLikeSpk", "spk_ID", publish("cara", "take " + i));
        send("bob", "InsertLikeSpk", "spk_ID", publish("cara", "the newest take"));
        // Both of bob's follows are checked below as one row, which opens the FOLLOWING list.
        send("bob", "InsertFollowCustomer", "followedCustomer_ID", cara);
        send("bob", "InsertFollowCustomer", "followedCustomer_ID", dan);
        // Because ann follows bob, bob's likes and follows are what ann's Circles list shows.
        send("ann", "InsertFollowCustomer", "followedCustomer_ID", bob);
        signIn("ann");
        click(driver.current.findViewById(R.id.forth_part));
        // ac_second_part switches from the You list to Circles.
        click(driver.current.findViewById(R.id.ac_second_part));

        // On the same row, picturePanel opens the liked post in the feed and photo opens the
        // liker's profile.
        click(row("has liked").findViewById(R.id.picturePanel));
        assertEquals(" / FeedFragment", AppDriver.topFragment(driver.current));
        assertTrue(AppDriver.texts(driver.current).contains("the newest take"));
        back();
        click(row("has liked").findViewById(R.id.photo));
        assertEquals(" / ProfileFragment", AppDriver.topFragment(driver.current));
        assertTrue(AppDriver.texts(driver.current).contains("@bob"));
        back();
        click(row("has started following 2 new users").findViewById(R.id.picturePanel));
        assertEquals("FOLLOWING", title());
        assertTrue(AppDriver.texts(row("cara")).contains("FOLLOW"));
        assertTrue(AppDriver.texts(row("dan")).contains("FOLLOW"));
        back();

        RecyclerView list = (RecyclerView) shown(R.id.listView);
        // Paged the same way as the You list: 20 + 1 at first, 22 + 1 after scrolling.
        assertEquals(20 + 1, list.getAdapter().getItemCount());
        scrollToEnd(list);
        assertEquals(22 + 1, list.getAdapter().getItemCount());
    }

    @Test
    @Config(qualifiers = "h2000dp") // every row laid out
    public void newActivityBadgesTheTabAndGroupsOpenTheLikersCommentersAndFollowers() throws Exception {
        String ann = user("ann");
        user("bob");
        user("cara");
        user("dan");
        String take = publish("ann", "my take"), other = publish("ann", "other take");
        // Each of three users likes, comments on and follows ann, so every kind of activity has
        // several people to group.
        for (String who : new String[]{"bob", "cara", "dan"}) {
            send(who, "InsertLikeSpk", "spk_ID", take);
            send(who, "InsertCommentSpk_v2", "spk_ID", take, "commentType", "Text", "comment", "nice one from " + who);
            send(who, "InsertFollowCustomer", "followedCustomer_ID", ann);
        }
        // two likes of a post stay two rows: the grouped row's wording counts others besides two
        send("bob", "InsertLikeSpk", "spk_ID", other);
        send("cara", "InsertLikeSpk", "spk_ID", other);
        signIn("ann");
        TextView tab = driver.current.findViewById(R.id.forth_part);
        // The tab's top drawable differs from the off icon while new activity is unseen.
        assertNotEquals(R.drawable.tab_activity_off_with_padding, resId(tab.getCompoundDrawables()[1]));
        click(tab);
        assertTrue(AppDriver.texts(row("cara")).contains("likes your post"));
        // No grouped row may read " 0 others".
        assertFalse(AppDriver.texts(driver.current).contains(" 0 others"));

        click(row("1 others likes your post").findViewById(R.id.photo));
        // substring(3) drops the " / " that topFragment puts before the name.
        assertEquals(LikesFragment.class.getSimpleName(), AppDriver.topFragment(driver.current).substring(3));
        assertTrue(AppDriver.texts(row("bob")).contains("FOLLOW"));
        assertTrue(AppDriver.texts(row("cara")).contains("FOLLOW"));
        back();
        click(row("others commented on your post").findViewById(R.id.photo));
        assertEquals(" / CommentsFragment", AppDriver.topFragment(driver.current));
        assertTrue(AppDriver.texts(driver.current).contains("nice one from cara"));
        back();
        click(row("others started following you").findViewById(R.id.photo));
        assertEquals(FollowersFragment.class.getSimpleName(), AppDriver.topFragment(driver.current).substring(3));
        assertTrue(AppDriver.texts(row("bob")).contains("FOLLOW"));
        back();

        click(driver.current.findViewById(R.id.ac_second_part));
        // Leaving the activity tab clears its badge, so its icon is the off drawable again.
        click(driver.current.findViewById(R.id.second_part));
        assertEquals(R.drawable.tab_activity_off_with_padding, resId(tab.getCompoundDrawables()[1]));
    }

    private static int resId(Drawable d) {
        // Robolectric's shadow records the resource a drawable was created from, so icons can be
        // compared by id.
        return shadowOf(d).getCreatedFromResId();
    }
}
