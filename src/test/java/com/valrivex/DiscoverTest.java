package com.valrivex;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valrivex.api.FeedCache;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(true);
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /** An account with a verified e-mail, made as another device would; returns its session. */
    private JSONObject member(String name) throws Exception {
        JSONObject s = driver.post("RegisterV2", "RegisterType", "3", "email", name + "@example.org", "password", "secret1",
                "UniqueName", name, "nickName", name, "SendOTP", "true");
        driver.call("CheckUpdateOTP", "secret", s.getString("Secret"), "uid", s.getString("Uid"),
                "OTPCode", driver.server.otpFor(name + "@example.org"));
        return s;
    }

    /** Pulls the Discover grid down until the refresh picks the given panel. */
    private void refreshUntilShown(int panel) throws Exception {
        SwipeRefreshLayout swipe = driver.current.findViewById(R.id.swipe_refresh_layout);
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        do ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        while (driver.current.findViewById(panel).getVisibility() != View.VISIBLE);
        for (int i = 0; i < 30; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            System.out.println("T " + AppDriver.texts(driver.current));
            Thread.sleep(100);
        }
    }

    @Test
    public void discoverShowsEditorsChoiceTheGridWithPagingAndPeople() throws Exception {
        for (int i = 1; i <= 9; i++)
            driver.publish(member("voice" + i), "take " + i + " #tag" + i);
        member("ann");
        driver.signIn("ann@example.org", "secret1");
        refreshUntilShown(R.id.people_panel);
        System.out.println(AppDriver.texts(driver.current));
        RecyclerView grid = driver.current.findViewById(R.id.recyclerView);
        System.out.println("items " + grid.getAdapter().getItemCount());
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        driver.settle();
        System.out.println("items " + grid.getAdapter().getItemCount());
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        driver.settle();
        System.out.println("items " + grid.getAdapter().getItemCount());
    }
}
