package com.valrivex;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.valrivex.api.ApiUtils;
import server.Server;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a device would under Robolectric: the replacement server on a free port of
 * 127.0.0.1, ApiUtils.baseUrl pointed at it, and every activity that the app starts is created,
 * shown and followed, while the main looper is idled until the app waits for input.
 */
public class AppDriver {
    public final Server server;
    public final Application app;
    public Activity current;
    /** The intents without a component that the app started (for other apps or the system), oldest first. */
    public final List<Intent> external = new ArrayList<>();
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private final boolean print;

    public AppDriver(boolean print) throws Exception {
        this.print = print;
        server = Server.start(0);
        ApiUtils.baseUrl = server.baseUrl();
        app = RuntimeEnvironment.getApplication();
        // a device has an id of its own
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // FileProvider keeps its roots in a static cache; each test's device has new folders
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // as a device does, the manifest's content providers are created at the start
        for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers)
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
    }

    /** Launches the manifest's launcher activity and follows the app until it waits for input. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(intent);
        // the splash waits for the server's settings, which a busy machine may answer slowly
        until(() -> !(current instanceof SplashScreen) || !dialog().isEmpty());
        return current;
    }

    /** Creates and shows the activity of the given intent, then follows the app. */
    public Activity start(Intent intent) {
        try {
            open(intent);
            return settle();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(c);
        current = c.get();
        if (print) System.out.println("== " + cls.getSimpleName() + topFragment(current));
    }

    /**
     * Idles the main looper while the app waits on the server or its own threads, opening each
     * activity the app starts; returns once nothing has happened for a while.
     */
    public Activity settle() {
        long quietSince = System.currentTimeMillis();
        String shown = null;
        while (System.currentTimeMillis() - quietSince < 1500) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = nextStarted();
            if (next != null && next.getComponent() == null) external.add(next);
            else if (next != null) {
                try {
                    open(next);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                quietSince = System.currentTimeMillis();
                shown = null;
                continue;
            }
            String texts = texts(current);
            if (!texts.equals(shown)) {
                shown = texts;
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (print) System.out.println("   " + topFragment(current).trim() + " texts: " + shown);
        return current;
    }

    private final List<Intent> started = new ArrayList<>();

    /** The next activity that the app started, oldest first (Robolectric hands out the newest first). */
    private Intent nextStarted() {
        int at = started.size();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started.add(at, i);
        return started.isEmpty() ? null : started.remove(0);
    }

    static String topFragment(Activity a) {
        if (!(a instanceof FragmentActivity)) return "";
        List<Fragment> list = ((FragmentActivity) a).getSupportFragmentManager().getFragments();
        for (int i = list.size() - 1; i >= 0; i--)
            if (list.get(i).isVisible()) return " / " + list.get(i).getClass().getSimpleName();
        return "";
    }

    /** The texts that the activity's window shows, in view order. */
    public static String texts(Activity a) {
        StringBuilder sb = new StringBuilder();
        if (a != null && a.getWindow() != null) collect(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /** The texts that the view and its children show, in view order. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Posts a form to the server as another device would, for the state a test starts from. */
    public JSONObject post(String func, String... keyValues) throws Exception {
        return new JSONObject(call(func, keyValues));
    }

    /** As post, for a reply of any JSON shape; returns its text. */
    public String call(String func, String... keyValues) throws Exception {
        StringBuilder form = new StringBuilder("func=" + func);
        for (int i = 0; i < keyValues.length; i += 2)
            form.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl()).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Registers an account with email and password on the server; returns its uid. */
    public String register(String name, String email, String password) throws Exception {
        JSONObject r = post("RegisterV2", "RegisterType", "3", "email", email, "password", password,
                "UniqueName", name, "nickName", name);
        return r.getString("Uid");
    }

    /** Signs in through the start screen and the login screen, as a user does. */
    public Activity signIn(String email, String password) {
        if (!(current instanceof StartActivity)) launch();
        current.findViewById(R.id.loginBtn).performClick();
        settle();
        ((EditText) current.findViewById(R.id.email)).setText(email);
        ((EditText) current.findViewById(R.id.password)).setText(password);
        current.findViewById(R.id.start).performClick();
        return settle();
    }

    /** Signs in as another device would; returns the session ("Secret", "Uid"). */
    public JSONObject session(String email, String password) throws Exception {
        return post("Login", "email", email, "password", password);
    }

    /** Publishes a post with a tiny audio file for the given session, as another device would; returns its id. */
    public String publish(JSONObject session, String text) throws Exception {
        String b = "----b" + System.nanoTime();
        StringBuilder form = new StringBuilder();
        String[] kv = {"func", "InsertNewPost", "secret", session.getString("Secret"), "uid", session.getString("Uid"),
                "spkTimeSec", "3", "spkDescriptionAndTags", text};
        for (int i = 0; i < kv.length; i += 2)
            form.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(kv[i]).append("\"\r\n\r\n").append(kv[i + 1]).append("\r\n");
        form.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"postaudiofile\"; filename=\"a.mp3\"\r\n\r\nID3-tiny-audio\r\n--").append(b).append("--\r\n");
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl()).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("Spks_ID");
        }
    }

    /** Follows the app until the condition holds, as the server may answer slowly. */
    public boolean until(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean() && System.currentTimeMillis() < end; )
            settle();
        return done.getAsBoolean();
    }

    /** The texts of the dialog shown last. */
    public static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        StringBuilder sb = new StringBuilder();
        if (d != null && d.isShowing()) collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    public void stop() {
        // the screens end with the test, as with the app's process, so none of them hears the next test's events;
        // they finish first, so work that their teardown starts opens no dialog on them
        for (int i = controllers.size() - 1; i >= 0; i--)
            try {
                controllers.get(i).get().finish();
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // a screen that fails to end is not what the test checked
            }
        server.stop();
    }
}
