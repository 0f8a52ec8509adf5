package com.valrivex;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import com.valrivex.applink.AppLinkService;
import com.velrario.managers.SdlManager;
import com.velrario.managers.screen.ScreenManager;
import com.velrario.managers.screen.SoftButtonObject;
import com.velrario.transport.SdlBroadcastReceiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The car head unit's mode (AppLinkService) and the in-app drive mode. */
@RunWith(RobolectricTestRunner.class)
public class CarModeTest {
    private AppDriver driver;
    private final List<MediaPlayer> players = new ArrayList<>();
    private JSONObject bob;
    private String first, second;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(false);
        AppHelper.setActiveFeedTab(null); // as in a fresh process: no feed has loaded yet
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        driver.register("bob", "bob@example.org", "secret1");
        bob = driver.session("bob@example.org", "secret1");
        first = driver.publish(bob, "morning drive");
        second = driver.publish(bob, "evening drive");
        driver.register("ann", "ann@example.org", "secret1");
        JSONObject ann = driver.session("ann@example.org", "secret1");
        driver.post("InsertFollowCustomer", "secret", ann.getString("Secret"), "uid", ann.getString("Uid"), "followedCustomer_ID", bob.getString("Uid"));
    }

    @After
    public void tearDown() {
        SdlBroadcastReceiver.setHeadUnitConnected(driver.app, false);
        driver.stop();
    }

    /** The player that plays the post's audio as the server serves it, or null. */
    private MediaPlayer playing(String postId) throws Exception {
        String url = driver.post("GetSpkUrlToPlay", "spk_ID", postId).getString("spkUrlToPlay");
        for (MediaPlayer p : players)
            if (DataSource.toDataSource(url).equals(shadowOf(p).getDataSource()) && shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED) return p;
        return null;
    }

    private void openHome() {
        driver.signIn("ann@example.org", "secret1");
        driver.current.findViewById(R.id.second_part).performClick();
        driver.settle();
    }

    @Test
    public void headUnitPlaysTheFirstFeedPostAndLikesIt() throws Exception {
        driver.signIn("ann@example.org", "secret1");
        SdlBroadcastReceiver.setHeadUnitConnected(driver.app, true);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        do started = shadowOf(driver.app).getNextStartedService();
        while (started.getComponent() == null || !started.getComponent().getClassName().equals(AppLinkService.class.getName()));
        ServiceController<AppLinkService> car = Robolectric.buildService(AppLinkService.class, started).create().startCommand(0, 1);
        try {
            // the phone's feed loads once its Home tab opens; the car then plays its newest post
            driver.current.findViewById(R.id.second_part).performClick();
            driver.settle();
            assertNotNull(playing(second));
            ScreenManager screen = ReflectionHelpers.<SdlManager>getField(car.get(), "manager").getScreenManager();
            assertEquals("bob", screen.getTextField1());
            assertEquals("evening drive", screen.getTextField2().trim());
            for (SoftButtonObject b : screen.getSoftButtonObjects())
                if (b.getName().equals("sbLike")) b.press();
            driver.settle();
            JSONObject post = new JSONArray(driver.call("GetSpk", "spks_ID", second)).getJSONObject(0);
            assertEquals(1, post.getInt("NumOfLikes"));
            assertEquals("ann", post.getString("Like1NickName"));
        } finally {
            car.destroy();
        }
    }

    @Test
    public void driveModePlaysTheFeedFromItsButton() throws Exception {
        openHome();
        // a post opened from a row and closed again leaves the header's drive button to Home
        AppHelper.getActiveFeedTab().feedList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.info_panel).performClick();
        driver.settle();
        driver.current.onBackPressed();
        driver.settle();
        assertFalse(driver.current.findViewById(R.id.driveBackgroundLayout).isShown());
        driver.current.findViewById(R.id.rightBtn).performClick();
        driver.settle();
        assertTrue(driver.current.findViewById(R.id.driveBackgroundLayout).isShown());
        assertEquals("evening drive", ((TextView) driver.current.findViewById(R.id.driveTxtDescription)).getText().toString().trim());
        assertNotNull(playing(second));
        driver.current.findViewById(R.id.driveForward).performClick();
        driver.settle();
        assertEquals("morning drive", ((TextView) driver.current.findViewById(R.id.driveTxtDescription)).getText().toString().trim());
        assertNotNull(playing(first));
        assertNull(playing(second));
    }
}
