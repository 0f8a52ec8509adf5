/*
 * Robolectric tests that drive the app through an AppDriver, which registers accounts, starts
 * screens and waits for conditions, with a fresh driver built before each test and stopped after
 * it. The tests cover links to a post (on a cold start and while the tabs run), signing in by
 * username, repeated failed sign-ins leading to recovery or registration, password recovery,
 * e-mail verification and logout from the settings, and a location that is reported once. The
 * helpers fill fields, walk the view tree and press views. Each press is followed by
 * driver.settle() before any state is read. driver.current is the screen the helpers act on, and
 * openSettings resets it by hand when a tip screen closes.
 */
package com.valrivex;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 to 9 (links into the app, signing in, recovering the password, logging out, the location) and 12 from the settings. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private AppDriver driver;

    /**
     * Each test starts from a new driver, so accounts and screens do not carry over between tests.
     */
    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(false);
    }

    /**
     * Stops the driver even when the test failed, so the next test's driver starts without this
     * one.
     */
    @After
    public void tearDown() {
        driver.stop();
    }

    /**
     * Waits for the expected screen class, then asserts it; on failure the message is whatever
     * dialog text AppDriver.dialog() reports, which usually shows why the screen did not change.
     */
    private void assertScreen(Class<?> screen) {
        // The boolean result is dropped on purpose; the assertEquals below does the failing.
        driver.until(() -> driver.current.getClass() == screen);
        assertEquals(AppDriver.dialog(), screen, driver.current.getClass());
    }

    /**
     * Fills the sign-in form on driver.current and presses start; callers must already be on the
     * sign-in screen.
     */
    private void login(String name, String password) {
        ((EditText) driver.current.findViewById(R.id.email)).setText(name);
        ((EditText) driver.current.findViewById(R.id.password)).setText(password);
        driver.current.findViewById(R.id.start).performClick();
        // Lets the app act on the press before the caller checks a dialog or screen.
        driver.settle();
    }

    @Test
    public void sharedPostLinkOnColdStartOpensThePostOnce() throws Exception {
        driver.register("bob", "bob@example.org", "secret1");
        String post = driver.publish(driver.session("bob@example.org", "secret1"), "hello from bob");
        driver.register("ann", "ann@example.org", "secret1");
        driver.signIn("ann@example.org", "secret1");
        // Turns the server's API address into a post page by replacing "/API.ashx" with "/lp/"
        // plus the post id, so a base ending in /API.ashx becomes one ending in /lp/<id>.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(driver.server.baseUrl().replace("/API.ashx", "/lp/" + post)));
        // Sends the link explicitly to SplashScreen, as on a cold start through the app's entry
        // screen.
        link.setClass(driver.app, SplashScreen.class);
        driver.start(link);
        assertScreen(TabActivity.class);
        // Held in a local so the lambda below keeps checking these tabs even if driver.current
        // changes.
        Activity tabs = driver.current;
        assertTrue(driver.until(() -> AppDriver.topFragment(tabs).contains("FeedFragment") && AppDriver.texts(tabs).contains("hello from bob")));
        // opened once: the next start shows the tabs as they are
        driver.launch();
        assertFalse(AppDriver.topFragment(driver.current).contains("FeedFragment"));
    }

    @Test
    public void appLinkWhileRunningOpensThePost() throws Exception {
        driver.register("bob", "bob@example.org", "secret1");
        String post = driver.publish(driver.session("bob@example.org", "secret1"), "hello from bob");
        driver.register("ann", "ann@example.org", "secret1");
        driver.signIn("ann@example.org", "secret1");
        Activity tabs = driver.current;
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.valrivex://PostsFragment-activity?SharedSpk=" + post));
        // Checks that the manifest routes the custom-scheme link to TabActivity before delivering
        // it by hand.
        assertEquals(TabActivity.class.getName(), driver.app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // the tabs are single-top: the running ones take the link
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(tabs, link);
        assertTrue(driver.until(() -> AppDriver.topFragment(tabs).contains("FeedFragment") && AppDriver.texts(tabs).contains("hello from bob")));
    }

    @Test
    public void signInWithUsername() throws Exception {
        driver.register("annie_b", "ann@example.org", "secret1");
        driver.launch().findViewById(R.id.loginBtn).performClick();
        driver.settle();
        // Trailing and leading spaces are part of the test: only the trimmed name matches the
        // account.
        login(" annie_b ", "secret1"); // typed with spaces around it, which sign-in leaves out
        assertScreen(TabActivity.class);
    }

    @Test
    public void wrongPasswordThriceOffersRecovery() throws Exception {
        driver.register("annie_b", "ann@example.org", "secret1");
        driver.launch().findViewById(R.id.loginBtn).performClick();
        driver.settle();
        // An empty name fails locally; the assertion runs right after settle, without waiting for
        // a server answer.
        login("", "secret1");
        assertTrue(AppDriver.dialog(), AppDriver.dialog().contains("Username or Email is a mandatory field"));
        login("ann@example.org", "wrong12");
        assertTrue(AppDriver.dialog(), driver.until(() -> AppDriver.dialog().contains("The password is not correct.")));
        // Together with the attempt above, this is the third wrong password in a row, which
        // replaces the sign-in screen with the recovery dialog.
        login("ann@example.org", "wrong12");
        login("ann@example.org", "wrong12");
        assertScreen(RecoverPasswordDialog.class);
        // the recovery checks the address, then asks the server for it
        ((EditText) driver.current.findViewById(R.id.editEmail)).setText("ann@example");
        driver.current.findViewById(R.id.start).performClick();
        assertTrue(AppDriver.dialog(), driver.until(() -> AppDriver.dialog().contains("Invalid Email")));
        ((EditText) driver.current.findViewById(R.id.editEmail)).setText("nobody@example.org");
        driver.current.findViewById(R.id.start).performClick();
        assertTrue(AppDriver.dialog(), driver.until(() -> AppDriver.dialog().contains("There is no account with this email or username.")));
        // An unknown address leaves the recovery screen open so another address can be tried.
        assertFalse(driver.current.isFinishing());
    }

    @Test
    public void unknownUserThriceOffersRegistration() {
        driver.launch().findViewById(R.id.loginBtn).performClick();
        driver.settle();
        // The first unknown name shows the server's message; the third in a row opens registration
        // instead.
        login("nobody", "secret1");
        assertTrue(AppDriver.dialog(), driver.until(() -> AppDriver.dialog().contains("There is no account with this email or username.")));
        login("nobody", "secret1");
        login("nobody", "secret1");
        assertScreen(RegisterActivity.class);
    }

    @Test
    public void recoverPassword() throws Exception {
        driver.register("annie_b", "ann@example.org", "secret1");
        driver.launch().findViewById(R.id.loginBtn).performClick();
        driver.settle();
        // Kept so the test can check that the sign-in screen also closes once recovery succeeds.
        Activity login = driver.current;
        driver.current.findViewById(R.id.forgotPassword).performClick();
        driver.settle();
        assertScreen(RecoverPasswordDialog.class);
        ((EditText) driver.current.findViewById(R.id.editEmail)).setText("ann@example.org");
        driver.current.findViewById(R.id.start).performClick();
        // A known address closes the recovery screen, and the sign-in screen under it closes too.
        assertTrue(driver.until(() -> driver.current.isFinishing()));
        assertTrue(login.isFinishing());
    }

    /** Clicks the view that shows the given text, or the nearest one around it that takes clicks. */
    private void click(String text) {
        // Waits for the text to appear, because the view may be added only after pending work
        // runs.
        driver.until(() -> find(driver.current.getWindow().getDecorView(), text) != null);
        View v = find(driver.current.getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        driver.settle();
    }

    /**
     * Depth-first search in child order for the first shown TextView whose text equals the given
     * string exactly; returns null when none matches.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Signs ann in and opens the settings from her profile. */
    private void openSettings() throws Exception {
        driver.register("ann", "ann@example.org", "secret1");
        Activity tabs = driver.signIn("ann@example.org", "secret1");
        click("Profile");
        if (driver.current instanceof FullscreenActivity) { // the first visit's tip about the audio bio
            driver.current.findViewById(R.id.close).performClick();
            // Points the driver back at the tabs, because the tip screen it moved to has been
            // closed and leftBtn lives in the tabs.
            driver.current = tabs;
        }
        driver.current.findViewById(R.id.leftBtn).performClick();
        driver.settle();
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void verifyEmailLaterFromTheSettings() throws Exception {
        openSettings();
        click("Verify Email");
        // Waits until the server has issued a non-empty code for this address, so the text typed
        // below is real.
        assertTrue(driver.until(() -> driver.server.otpFor("ann@example.org") != null && !driver.server.otpFor("ann@example.org").isEmpty()));
        // The tag must match the one the app uses when it shows the verification dialog, spelling
        // included.
        Dialog verification = ((DialogFragment) ((FragmentActivity) driver.current).getSupportFragmentManager().findFragmentByTag("VerifyEmilFragment")).getDialog();
        ((EditText) verification.findViewById(R.id.otp_view)).setText(driver.server.otpFor("ann@example.org"));
        // Typing the full code alone closes the dialog; no button is pressed.
        assertTrue(driver.until(() -> !verification.isShowing()));
        assertEquals(TabActivity.class, driver.current.getClass());
        assertTrue(driver.session("ann@example.org", "secret1").getBoolean("emailValid"));
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void logOut() throws Exception {
        openSettings();
        // Saved before logout so the server can afterwards be asked with the old credentials.
        String secret = AppHelper.getSecret(driver.app), uid = AppHelper.getSavedCustomerId(driver.app);
        click("Logout");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
        assertScreen(StartActivity.class);
        // The server's answer to the credentials held before logout must carry Error "1".
        assertEquals("1", driver.post("GetProfileSettings", "secret", secret, "uid", uid).getString("Error"));
        // A fresh launch lands on the start screen, so logout also cleared the saved sign-in.
        assertEquals(StartActivity.class, driver.launch().getClass());
    }

    @Test
    public void locationIsReportedOnce() throws Exception {
        // Without these permissions the app cannot read the shadowed last known location.
        shadowOf(driver.app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) driver.app.getSystemService(android.content.Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.08);
        here.setLongitude(34.78);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        driver.register("ann", "ann@example.org", "secret1");
        driver.signIn("ann@example.org", "secret1");
        // Exact comparison is fine here: the server should hold the same double that was set
        // above.
        assertTrue(driver.until(() -> driver.server.locationOf("ann@example.org")[0] == 32.08));
        // Moving the device and launching again must not overwrite the first report, so the server
        // keeps 32.08.
        here.setLatitude(40.0);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        driver.launch();
        assertEquals(32.08, driver.server.locationOf("ann@example.org")[0], 1e-6);
    }
}
