/*
 * Exercises the voice recorder screen from sign-in through publishing. setUp creates two accounts,
 * with bobby following ann. It registers 2-second durations for the recording files and the media
 * player, and feeds the shadow microphone a 2-second 440 Hz tone; tearDown clears that source and
 * stops the driver. Tests open the recorder as ann and record the tone. They may then change the
 * description, effect or cover image, publish, and read the result back from the server as bobby
 * through query. The static heard counter is written by the audio source as the recorder reads
 * from it, and record polls it to know when the tone has been consumed.
 */
package com.valrivex;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.valrivex.utils.socialTokenizeTextView.SocialContactsCompletionView;
import com.valrivex.utils.socialTokenizeTextView.SocialTag;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    private AppDriver driver;
    /**
     * The RegisterV2 replies. query reads their Secret and Uid to act as that user.
     */
    private JSONObject ann, bobby;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(false);
        ann = account("ann");
        bobby = account("bobby");
        // bobby follows ann, so her new post appears in his feed, as recordAndPublishAVoicePost
        // checks.
        query("InsertFollowCustomer", bobby, "followedCustomer_ID", ann.getString("Uid"));
        // the device's media stack: the recording and its export last 2 s
        String dir = Environment.getExternalStorageDirectory() + "/Valrivex/";
        // Both the MP3 and the WAV under the app folder report 2000 ms. The published post's
        // SpkTimeSec of 2 reflects this.
        ShadowMediaMetadataRetriever.addMetadata(dir + "hmo.mp3", MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addMetadata(dir + "hmo.wav", MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // Every media source plays for 2000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        microphone(2);
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        driver.stop();
    }

    private JSONObject account(String name) throws Exception {
        // Every account shares the password secret1, which recordScreen signs in with.
        return driver.post("RegisterV2", "RegisterType", "3", "email", name + "@example.org", "password", "secret1",
                "UniqueName", name, "nickName", name);
    }

    /** A request of another device signed in as who; the raw reply. */
    private String query(String func, JSONObject who, String... keyValues) throws Exception {
        // The credentials fill the first four slots and the caller's pairs are copied in after
        // them. For example, two pairs of keyValues give an array of 8.
        String[] kv = Arrays.copyOf(new String[] {"secret", who.getString("Secret"), "uid", who.getString("Uid")}, 4 + keyValues.length);
        System.arraycopy(keyValues, 0, kv, 4, keyValues.length);
        return driver.call(func, kv);
    }

    /** The newest post of ann, as bobby's feed shows it. */
    private JSONObject annsNewestPost() throws Exception {
        // The first array element is taken as ann's newest post.
        return new JSONArray(query("GetCustomerSpks_v2", bobby, "customer_ID", ann.getString("Uid"), "lastIndex", "-1")).getJSONObject(0);
    }

    /** Samples that the microphone has handed on. */
    private static volatile int heard;

    /** The microphone hears seconds of a 440 Hz tone, then nothing more. */
    private static void microphone(double seconds) {
        // At 44100 samples per second, 2 seconds is 88200 samples, the count record waits for.
        final int total = (int) (44100 * seconds);
        heard = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Each read hands on at most what is left. Once 88200 samples are out it returns
                // 0, so the microphone falls silent.
                int n = Math.min(size, total - heard);
                for (int i = 0; i < n; i++)
                    buffer[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (heard + i) / 44100.0));
                heard += n;
                return n;
            }
        });
    }

    private static void idle() {
        // Runs the main looper's queued tasks, so that UI work posted by clicks takes effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grantMicrophone() {
        // Storage permissions are granted along with the microphone because the recording files
        // live under external storage.
        shadowOf(driver.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Ann signs in and presses the tab bar's record button. */
    private RecordActivity recordScreen() {
        driver.signIn("ann@example.org", "secret1");
        // third_part is the tab bar's record button. settle returns the activity now in front,
        // which is cast to the recorder.
        driver.current.findViewById(R.id.third_part).performClick();
        return (RecordActivity) driver.settle();
    }

    /** Records what the microphone hears, then stops, which plays it back. */
    private void record(RecordActivity record) throws Exception {
        record.findViewById(R.id.recordPanel).performClick();
        // the recorder takes and encodes what the microphone heard
        for (long end = System.currentTimeMillis() + 5000; heard < 2 * 44100 && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        // Waits up to 5 s of wall time for all 88200 samples to be read, then 200 ms more before
        // running the looper.
        Thread.sleep(200);
        idle();
        // the counter gives the seconds left of the 42 allowed
        assertTrue(text(record, R.id.txtTime), text(record, R.id.txtTime).matches("00:(39|4[0-2])"));
        // Stop also starts playback, which recordAndPublishAVoicePost checks through
        // record.playing.
        record.findViewById(R.id.stop).performClick();
        idle();
        Thread.sleep(100);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A finger's tap on the list's item at position. */
    private static void tap(RecyclerView list, int position) {
        View item = list.getLayoutManager().findViewByPosition(position);
        // The tap lands at the item's centre in the list's coordinates. For example, an item at
        // left 0 and width 200 gives x = 100.
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, read as a click to the list's touch
        // handling.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Types text at the cursor of the field, a key at a time. */
    private void type(EditText field, String text) {
        field.requestFocus();
        for (char c : text.toCharArray()) {
            // Each character is inserted at the cursor and the looper runs after it, so the
            // field's watchers react one key at a time, as during real typing.
            field.getText().insert(field.getSelectionEnd(), String.valueOf(c));
            idle();
        }
        // settle lets replies that typing triggered, such as the mention lookup, reach the field.
        driver.settle();
    }

    /** The view in root that shows text. */
    private static View option(View root, String text) {
        // Depth-first search: a match at root wins, otherwise children are searched in order and
        // the first hit is returned. Returns null when nothing matches.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = option(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private void showTab(RecordActivity record, int index) {
        ((ViewGroup) ((ViewGroup) record.findViewById(R.id.recordTabs)).getChildAt(0)).getChildAt(index).performClick();
        idle();
    }

    @Test
    public void recordAndPublishAVoicePost() throws Exception {
        grantMicrophone();
        RecordActivity record = recordScreen();
        record(record);
        // it plays back what was recorded, and offers to post it or to record again
        assertTrue(record.playing);
        assertEquals(View.VISIBLE, record.findViewById(R.id.rightBtn).getVisibility());
        assertEquals(View.VISIBLE, record.findViewById(R.id.retake).getVisibility());
        ((TextView) record.findViewById(R.id.desc_and_tags)).setText("Good morning #sunrise");
        record.findViewById(R.id.rightBtn).performClick();
        driver.settle();

        assertEquals(ShareWithFriendsActivity.class, driver.current.getClass());
        assertTrue(record.isFinishing());
        JSONObject post = annsNewestPost();
        // The share screen gets the new post's id, which must equal the id bobby reads back.
        assertEquals(post.getString("Spks_ID"), driver.current.getIntent().getStringExtra(IntentExtras.spksIdKey));
        assertTrue(post.getString("SpkDescriptionAndTags").matches("Good morning #sunrise\\|\\d+"));
        // SpkTimeSec of 2 matches the 2000 ms duration registered in setUp.
        assertEquals(2, post.getInt("SpkTimeSec"));
        // The same post, with identical JSON, heads bobby's feed.
        assertEquals(post.toString(), new JSONArray(query("GetCustomerFeed_v2", bobby, "lastIndex", "-1")).getJSONObject(0).toString());
        // behind the share screen the tabs show Home, and their record button opens the recorder again
        TabActivity tabs = AppHelper.getTabActivity();
        assertEquals(1, tabs.currentTab);
        tabs.findViewById(R.id.third_part).performClick();
        assertEquals(RecordActivity.class, driver.settle().getClass());
        // the upload is the recording, encoded: about 2 s of MP3
        File mp3 = File.createTempFile("post", ".mp3"), wav = File.createTempFile("post", ".wav");
        // The play URL from the server is downloaded and decoded to WAV with jump3r. Frames
        // divided by frame rate give seconds, which must be within 0.1 of 2.
        try (InputStream in = new URL(new JSONObject(query("GetSpkUrlToPlay", bobby, "spk_ID", post.getString("Spks_ID")))
                .getString("spkUrlToPlay")).openStream()) {
            Files.copy(in, mp3.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        new de.sciss.jump3r.Main().run(new String[] {"--silent", "--decode", mp3.getPath(), wav.getPath()});
        AudioInputStream decoded = AudioSystem.getAudioInputStream(wav);
        assertEquals(2.0, decoded.getFrameLength() / decoded.getFormat().getFrameRate(), 0.1);
    }

    @Test
    public void recordingIsDiscardedOnlyAfterConfirming() throws Exception {
        RecordActivity record = recordScreen();
        // no microphone permission yet: the tap asks for it and records nothing
        record.findViewById(R.id.recordPanel).performClick();
        idle();
        assertTrue(Arrays.asList(shadowOf(record).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        // The counter still shows the full 42 seconds, so the tap without permission recorded
        // nothing.
        assertEquals("00:42", text(record, R.id.txtTime));
        grantMicrophone();
        record(record);

        record.findViewById(R.id.retake).performClick();
        idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.texts(ask.getWindow().getDecorView()).contains("Are you sure you want to delete this post?"));
        // Answering the retake question with the negative button keeps the recording and its post
        // button.
        ask.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, record.findViewById(R.id.rightBtn).getVisibility());

        // Back with a recording asks again. Confirming discards the take, resets the counter and
        // hides the post button, but the screen stays open.
        record.onBackPressed();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("00:42", text(record, R.id.txtTime));
        assertEquals(View.INVISIBLE, record.findViewById(R.id.rightBtn).getVisibility());
        assertFalse(record.isFinishing());
        // with nothing recorded, back leaves at once
        record.onBackPressed();
        assertTrue(record.isFinishing());
    }

    @Test
    public void chosenEffectGoesWithThePost() throws Exception {
        grantMicrophone();
        RecordActivity record = recordScreen();
        record(record);
        showTab(record, 1);
        RecyclerView effects = record.findViewById(R.id.effects_list);
        // The item at position 2 is tapped. Its threshold control becomes visible as the mark of
        // selection.
        tap(effects, 2);
        idle();
        assertEquals(View.VISIBLE, effects.getLayoutManager().findViewByPosition(2).findViewById(R.id.effectThreshold).getVisibility());
        record.findViewById(R.id.rightBtn).performClick();
        driver.settle();
        // the server's reply on the new post, handed to the share screen
        assertEquals(1, driver.current.getIntent().getIntExtra(IntentExtras.effectTypeKey, -1));
    }

    @Test
    public void descriptionMentionsComeFromTheServer() throws Exception {
        grantMicrophone();
        RecordActivity record = recordScreen();
        record(record);
        // the page's title hides when asked to
        record.recordDescriptionFragment.setPageTitleVisible(false);
        assertEquals(View.GONE, record.findViewById(R.id.pageTitle).getVisibility());
        SocialContactsCompletionView description = record.findViewById(R.id.desc_and_tags);
        // Typing "@bobb" one key at a time makes the field fetch suggestions, the first of which
        // must be bobby.
        type(description, "Hi @bobb");
        // the server's suggestions; Robolectric's windows have no focus, so the list is opened here
        assertEquals("bobby", ((SocialTag) description.getAdapter().getItem(0)).displayName);
        description.showDropDown();
        ((ListPopupWindow) ReflectionHelpers.getField(description, "mPopup")).performItemClick(0);
        type(description, "#sunrise");
        // getDisplayString shows the mention by name, while the stored description below carries
        // bobby's Uid after a "|".
        assertEquals("Hi @bobby #sunrise", description.getDisplayString());
        record.findViewById(R.id.rightBtn).performClick();
        driver.settle();

        assertTrue(annsNewestPost().getString("SpkDescriptionAndTags").matches("Hi @bobby\\|" + bobby.getString("Uid") + " #sunrise\\|\\d+"));
        // bobby is told that he was mentioned
        JSONObject told = new JSONArray(query("GetCustomerActivitiesYou", bobby, "lastIndex", "-1")).getJSONObject(0);
        // bobby's newest activity has type 13 and points at ann's newest post.
        assertEquals(13, told.getInt("activityType_ID"));
        assertEquals(annsNewestPost().getString("Spks_ID"), told.getJSONObject("activityValue").getString("spkID"));
    }

    @Test
    public void aTakeThrownAwayAfterAPauseAddsNothingToTheNext() throws Exception {
        grantMicrophone();
        RecordActivity record = recordScreen();
        // the chunk that a paused and resumed take left behind when it was thrown away
        File left = new File(Environment.getExternalStorageDirectory(), "Valrivex/temp/hmo_temp0.mp3");
        left.getParentFile().mkdirs();
        // Fills hmo_temp0.mp3 with 5000 copies of the 12-character "thrown away ", which is 60000
        // bytes of marker text.
        Files.write(left.toPath(), String.join("", java.util.Collections.nCopies(5000, "thrown away ")).getBytes());
        record(record);
        // ISO-8859-1 maps every byte to one char, so any leftover marker would show up in the new
        // recording's text.
        assertFalse(new String(Files.readAllBytes(new File(RecordActivity.RECORDING_PATH).toPath()), "ISO-8859-1").contains("thrown away"));
    }

    @Test
    public void stopRightAwayWithNothingReadableStartsOver() throws Exception {
        grantMicrophone();
        RecordActivity record = recordScreen();
        ShadowMediaMetadataRetriever.reset(); // the take has no readable duration
        record.findViewById(R.id.recordPanel).performClick();
        // Stop follows start before the looper runs. The screen must return to the full 42 s with
        // no post button.
        record.findViewById(R.id.stop).performClick();
        idle();
        assertEquals("00:42", text(record, R.id.txtTime));
        assertEquals(View.INVISIBLE, record.findViewById(R.id.rightBtn).getVisibility());
    }

    @Test
    public void mentionOfNobodyIsTakenBack() throws Exception {
        RecordActivity record = recordScreen();
        EditText description = record.findViewById(R.id.desc_and_tags);
        type(description, "Hi @zzzz");
        // With no account matching "@zzzz", the last letter is taken back and a toast asks the
        // user to choose from the list.
        assertEquals("Hi @zzz", description.getText().toString());
        assertEquals("Please choose from the list", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stockCoverImageGoesWithThePost() throws Exception {
        grantMicrophone();
        RecordActivity record = recordScreen();
        record(record);
        showTab(record, 2);
        RecyclerView images = record.findViewById(R.id.bgImagesList);
        tap(images, 2);
        idle();
        record.findViewById(R.id.rightBtn).performClick();
        driver.settle();
        // the server's second image (the first item takes a photo)
        String second = new JSONArray(query("GetRecordImages", ann)).getJSONObject(1).getString("ImagePath");
        // Item 0 takes a photo, so tapping position 2 picks the server's image at index 1, which
        // the post's ImagePath must equal.
        assertEquals(second, annsNewestPost().getString("ImagePath"));
    }

    @Test
    public void galleryCoverImageIsUploadedWithThePost() throws Exception {
        grantMicrophone();
        RecordActivity record = recordScreen();
        record(record);
        showTab(record, 2);
        tap(record.findViewById(R.id.bgImagesList), 0);
        idle();
        // Item 0 opens a chooser dialog. Its "Choose from gallery" option starts the pick intent
        // that the driver records in external.
        option(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Choose from gallery").performClick();
        driver.settle();
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        Uri chosen = Uri.parse("content://media/external/images/media/7");
        // The content resolver serves these bytes for the chosen URI, so the app reads them as the
        // picked image.
        shadowOf(driver.app.getContentResolver()).registerInputStream(chosen, new ByteArrayInputStream(picture));
        // the gallery answers with the picture chosen
        Intent pick = driver.external.get(driver.external.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The result is delivered to the recorder as if the gallery had returned the URI.
        shadowOf(record).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
        driver.settle();
        record.findViewById(R.id.rightBtn).performClick();
        driver.settle();
        try (InputStream in = new URL(annsNewestPost().getString("ImagePath")).openStream()) {
            // The cover downloaded from the post's ImagePath must match the picked bytes exactly.
            assertArrayEquals(picture, in.readAllBytes());
        }
    }
}
