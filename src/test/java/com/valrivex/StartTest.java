/*
 * Each test drives the app under Robolectric through its own AppDriver, which is stopped after the
 * test. The tests check where a launch lands: the start screen with its e-mail sign-in, a
 * connection dialog when the server does not answer, or the tabs once a registered user has signed
 * in.
 */
package com.valrivex;

import android.app.Dialog;
import android.widget.TextView;

import com.valrivex.api.ApiUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(false);
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void freshInstallReachesTheStartScreen() {
        assertEquals(StartActivity.class, driver.launch().getClass());
        assertTrue(AppDriver.texts(driver.current).contains("SIGN IN WITH E-MAIL"));
    }

    @Test
    public void serverThatDoesNotAnswerShowsTheConnectionDialog() throws Exception {
        // Binding port 0 takes a free port, and the socket closes before launch, so the base URL
        // points at a port where nothing listens.
        try (ServerSocket closed = new ServerSocket(0)) {
            ApiUtils.baseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/API.ashx";
        }
        driver.launch();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) shown.findViewById(android.R.id.message)).getText().toString().contains("something wrong with the internet connection"));
    }

    @Test
    public void savedSessionResumesIntoTheTabs() throws Exception {
        driver.register("ann", "ann@example.org", "secret1");
        // The launch after sign-in must skip the start screen and land in the tabs.
        assertEquals(TabActivity.class, driver.signIn("ann@example.org", "secret1").getClass());
        assertEquals(TabActivity.class, driver.launch().getClass());
    }
}
