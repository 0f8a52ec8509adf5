package com.valrivex;

import android.Manifest;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    private AppDriver driver;
    private JSONObject ann, bob;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(true);
        ann = account("ann");
        bob = account("bob");
        query("InsertFollowCustomer", bob, "followedCustomer_ID", ann.getString("Uid"));
        shadowOf(driver.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // the device's media stack: the recording and its export last 2 s
        String dir = Environment.getExternalStorageDirectory() + "/Valrivex/";
        ShadowMediaMetadataRetriever.addMetadata(dir + "hmo.mp3", MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addMetadata(dir + "hmo.wav", MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        driver.stop();
    }

    private JSONObject account(String name) throws Exception {
        return driver.post("RegisterV2", "RegisterType", "3", "email", name + "@example.org", "password", "secret1",
                "UniqueName", name, "nickName", name);
    }

    /** A request of another device signed in as who; the raw reply. */
    private String query(String func, JSONObject who, String... keyValues) throws Exception {
        StringBuilder form = new StringBuilder("func=" + func + "&secret=" + who.getString("Secret") + "&uid=" + who.getString("Uid"));
        for (int i = 0; i < keyValues.length; i += 2)
            form.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(driver.server.baseUrl()).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The microphone hears seconds of a 440 Hz tone, then silence that takes no time. */
    private static void microphone(double seconds) {
        final int total = (int) (44100 * seconds);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int at;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                int n = Math.min(size, total - at);
                for (int i = 0; i < n; i++, at++)
                    buffer[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * at / 44100.0));
                return n;
            }
        });
    }

    /** From the tab bar's record button: records, stops and plays it back. */
    private RecordActivity record() throws Exception {
        driver.signIn("ann@example.org", "secret1");
        driver.current.findViewById(R.id.third_part).performClick();
        RecordActivity record = (RecordActivity) driver.settle();
        microphone(2);
        record.findViewById(R.id.recordPanel).performClick();
        Thread.sleep(500);
        driver.settle();
        record.findViewById(R.id.stop).performClick();
        driver.settle();
        return record;
    }

    @Test
    public void recordAndPublishAVoicePost() throws Exception {
        RecordActivity record = record();
        assertEquals("00:02", ((TextView) record.findViewById(R.id.txtTime)).getText().toString());
        ((TextView) record.findViewById(R.id.desc_and_tags)).setText("Good morning #sunrise");
        System.out.println("IMG " + record.selecteImageUrl + " " + record.selectImageFile);
        record.findViewById(R.id.rightBtn).performClick();
        driver.settle();
        assertEquals(ShareWithFriendsActivity.class, driver.current.getClass());
        assertTrue(record.isFinishing());
        JSONObject post = new JSONArray(query("GetCustomerFeed_v2", bob, "lastIndex", "-1")).getJSONObject(0);
        System.out.println(post);
        assertEquals(ann.getString("Uid"), post.getString("Customers_ID"));
        assertTrue(post.getString("SpkDescriptionAndTags").startsWith("Good morning #sunrise|"));
        assertEquals(2, post.getInt("SpkTimeSec"));
        System.out.println(query("GetCustomerSpks_v2", bob, "customer_ID", ann.getString("Uid"), "lastIndex", "-1"));
    }
}
