/*
 * Drives the app through push notifications from start to finish. Each test creates users,
 * registers a device with the push service, and triggers a server action such as a follow. It then
 * checks one of three things: what the server queued for that device, what the device shows, or
 * which screen opening the push leads to. Three helpers act for the device: subscribe reports a
 * player id and token, receive feeds a raw push into the app's notification extender service, and
 * open hands a push's data to a TabActivity that is already running. Shared state lives in the
 * inherited driver, whose server records pushes by player id.
 */
package com.valrivex;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 74-76: the device registered for pushes, the pushes shown, and where opening one lands. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends UserSteps {

    @Test
    public void registeringForPushesLinksTheDeviceToTheUser() throws Exception {
        // The value user returns for ann is kept because bob's follow request names her as the
        // followed customer.
        String ann = user("ann");
        user("bob");
        signIn("ann");
        // Ann signs in before subscribing, so player-1 is tied to her account and her pushes are
        // routed there.
        subscribe("player-1", "token-1");
        send("bob", "InsertFollowCustomer", "followedCustomer_ID", ann);
        List<JSONObject> pushes = driver.server.pushesTo("player-1");
        // Exactly one push is expected: bob's follow of ann, addressed to the device ann
        // registered.
        assertEquals(1, pushes.size());
        assertEquals("bob started following you", pushes.get(0).getString("alert"));
        // the push token is no shared post's id: the next start opens no post
        driver.launch();
        // After a fresh launch the tabs are in front. topFragment gives an empty string, unlike
        // the " / ProfileFragment" seen when a push opens a profile.
        assertEquals(TabActivity.class, driver.current.getClass());
        assertEquals("", AppDriver.topFragment(driver.current));
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void theDeviceGetsThePushesOfWhoeverSignedInThereLast() throws Exception {
        String ann = user("ann"), bob = user("bob");
        user("cara");
        signIn("ann");
        // player-4 is registered while ann is signed in. The test then checks that it follows
        // whoever signs in next.
        subscribe("player-4", "token-4");
        // ann logs out in the settings, and bob signs in on the same device
        click(driver.current.findViewById(R.id.fifth_part));
        click(driver.current.findViewById(R.id.leftBtn));
        // Logout is found by its visible text. The loop below climbs from the label to the first
        // ancestor that has a click listener, because the clickable view may be a parent.
        View logout = find(driver.current.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Logout"));
        while (!logout.hasOnClickListeners()) logout = (View) logout.getParent();
        click(logout);
        // Confirming the dialog actually logs ann out before bob signs in.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        signIn("bob");
        // cara follows both ann and bob. Only one of these pushes may reach player-4.
        send("cara", "InsertFollowCustomer", "followedCustomer_ID", ann);
        send("cara", "InsertFollowCustomer", "followedCustomer_ID", bob);
        List<JSONObject> pushes = driver.server.pushesTo("player-4");
        assertEquals(1, pushes.size()); // bob's, not ann's
    }

    @Test
    public void onlyTheServersOwnPushesAreShown() throws Exception {
        String ann = user("ann");
        user("bob");
        // Ann's device is registered through the server request itself, without a sign-in or the
        // subscribe helper.
        send("ann", "UpdateNotificationSecret", "notificationSecret", "token-1", "notificationPlayerID", "player-1");
        send("bob", "InsertFollowCustomer", "followedCustomer_ID", ann);
        JSONObject push = driver.server.pushesTo("player-1").get(0);
        // The real push carries the server's alert and data payload. Pushes 2 and 3 are built
        // here, one with a foreign Source and one with no Source at all.
        receive(1, push.getString("alert"), push.getJSONObject("data"));
        receive(2, "from elsewhere", new JSONObject().put("Source", "1"));
        receive(3, "without a source", new JSONObject().put("Action", 6));
        // The notification manager's shadow lists every notification posted, so any extra push
        // shown would raise the count above one.
        List<Notification> shown = shadowOf((NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("bob started following you", shadowOf(shown.get(0)).getContentText().toString());
    }

    @Test
    public void openingAPushLandsOnItsScreen() throws Exception {
        String ann = user("ann");
        user("bob");
        // Ann's privacy level is changed before bob follows. The row checked at the end reads "has
        // requested to follow you".
        send("ann", "UpdateCustomerPrivacyLevel", "Privacy_ID", "2");
        signIn("ann");
        subscribe("player-2", "token-2");
        send("bob", "InsertFollowCustomer", "followedCustomer_ID", ann);
        // Hands the push's data payload to OneSignal's open handler, as a tap in the tray would;
        // settle then lets the app bring up its screens.
        OneSignal.notificationOpened(driver.server.pushesTo("player-2").get(0).getJSONObject("data"), null);
        driver.settle();
        assertEquals(TabActivity.class, driver.current.getClass());
        // A selected forth_part is how the test sees which tab is active.
        assertTrue(driver.current.findViewById(R.id.forth_part).isSelected());
        assertTrue(AppDriver.texts(row("has requested to follow you")).contains("bob"));
    }

    @Test
    public void aPushReachingTheRunningTabsIsDispatchedThere() throws Exception {
        String ann = user("ann");
        user("bob");
        send("ann", "UpdateNotificationSecret", "notificationSecret", "token-3", "notificationPlayerID", "player-3");
        send("bob", "InsertFollowCustomer", "followedCustomer_ID", ann);
        // The follow queues the first push and the like of ann's new post queues the second. The
        // opens below rely on this order, index 0 and index 1.
        send("bob", "InsertLikeSpk", "spk_ID", publish("ann", "a take of mine"));
        List<JSONObject> pushes = driver.server.pushesTo("player-3");
        // Ann signs in only after both pushes are queued. They are then replayed into the running
        // tabs through open.
        signIn("ann");
        TabActivity tabs = (TabActivity) driver.current;

        open(tabs, pushes.get(0).getJSONObject("data"));
        assertEquals(" / ProfileFragment", AppDriver.topFragment(tabs));
        assertTrue(AppDriver.texts(tabs).contains("@bob"));
        open(tabs, pushes.get(1).getJSONObject("data"));
        assertEquals(" / FeedFragment", AppDriver.topFragment(tabs));
        assertTrue(AppDriver.texts(tabs).contains("a take of mine"));
        // Bare Action values with no server payload. Each is checked only by the tab it selects or
        // the screen it opens.
        open(tabs, new JSONObject().put("Action", 3));
        assertTrue(tabs.findViewById(R.id.forth_part).isSelected());
        assertTrue(shown(R.id.half2) != null);
        open(tabs, new JSONObject().put("Action", 6));
        assertTrue(tabs.findViewById(R.id.first_part).isSelected());
        open(tabs, new JSONObject().put("Action", 10));
        assertTrue(tabs.findViewById(R.id.second_part).isSelected());
        open(tabs, new JSONObject().put("Action", 9));
        // This action leaves the tabs: the driver's current activity becomes the recorder.
        assertEquals(RecordActivity.class, driver.current.getClass());
    }

    /** The push service registers the device (OneSignal's stand-in plays it). */
    private void subscribe(String player, String token) {
        // The subscription is reset to nothing before the given ids are set, so the app sees a
        // change from empty to this player and token.
        OneSignal.setSubscription(null, null);
        OneSignal.setSubscription(player, token);
        driver.settle();
    }

    /** A push arrives at the device. */
    private void receive(int id, String alert, JSONObject data) {
        // The extras carry the push's fields: data as a JSON string, and alert as the text to
        // show.
        Intent push = new Intent().putExtra("data", data.toString()).putExtra("alert", alert);
        // Each call builds a new service, and id becomes the start id of its command.
        Robolectric.buildService(OSNotificationExtenderService.class, push).create().startCommand(0, id);
    }

    /** A push opened while the tabs run, delivered to them as Android delivers a new intent to a running activity. */
    private void open(TabActivity tabs, JSONObject data) {
        Intent intent = new Intent(tabs, TabActivity.class).putExtra("custom", data.toString());
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause, new intent, then resume is the order Android follows for a running activity, so
        // the tabs' onNewIntent and onResume run as they would in the app.
        instrumentation.callActivityOnPause(tabs);
        instrumentation.callActivityOnNewIntent(tabs, intent);
        instrumentation.callActivityOnResume(tabs);
        driver.settle();
    }
}
