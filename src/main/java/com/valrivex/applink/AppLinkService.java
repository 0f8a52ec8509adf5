package com.valrivex.applink;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.valrivex.AppHelper;
import com.valrivex.FeedAdapter;
import com.valrivex.FeedEvents;
import com.valrivex.FeedTab;
import com.valrivex.R;
import com.valrivex.api.ServerApi;
import com.valrivex.utils.EventBusProvider;
import com.velrario.managers.SdlManager;
import com.velrario.managers.file.filetypes.SdlArtwork;
import com.velrario.managers.screen.ScreenManager;
import com.velrario.managers.screen.SoftButtonObject;
import com.velrario.managers.screen.SoftButtonState;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import events.PostRecordedEvent;

/**
 * Car head-unit mode. Started in the foreground by AppLinkReceiver once a head unit connects, it
 * plays the posts of the phone's feed screen on the car, shows each post's owner, description
 * and artwork on the head unit's screen, and offers the soft buttons sbLike, sbPlay and sbNext.
 * A post just recorded on the phone is played back at once (play_after_record).
 */
public class AppLinkService extends Service {
    enum PlayMode { feed, play_after_record }

    private static final String CHANNEL_ID = "applink";
    private static AppLinkService instance;
    /** Set while no signed-in main screen exists; TabActivity then calls onTabsCreated. */
    public static boolean loginRequired;

    PlayMode playMode = PlayMode.feed;
    /** Feed posts are played only once the feed has started, i.e. with a user signed in. */
    boolean feedPlaybackEnabled;
    SdlManager manager;
    List<SoftButtonObject> softButtons;
    /** The play/pause and next buttons, sent again with each feed screen update. */
    SoftButtonObject pendingA, pendingB;
    MediaPlayer mediaPlayer;
    String durationSeconds;
    private FeedAdapter.FeedItem item;
    private int position;

    /** The running service, or null when no head unit is connected. */
    public static AppLinkService feedUnsubCorrelationId() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground promptly.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Car mode", NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(1, new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.drive_btn)
                .setContentTitle(getString(R.string.app_name)).setContentText("Connected to your car").build());
        manager = new SdlManager();
        pendingA = new SoftButtonObject("sbPlay", new SoftButtonState("Play"), b -> togglePlay());
        pendingB = new SoftButtonObject("sbNext", new SoftButtonState("Next"), b -> playPost(feedItems().indexOf(item) + 1));
        manager.getScreenManager().setSoftButtonObjects(Arrays.asList(
                new SoftButtonObject("sbLike", new SoftButtonState("Like"), this::toggleLike), pendingA, pendingB));
        softButtons = manager.getScreenManager().getSoftButtonObjects();
        EventBusProvider.getEventBus().register(this);
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        loginRequired = AppHelper.getTabActivity() == null;
        if (loginRequired) {
            updateFeedScreen("Sign in on your phone", null, null, new Vector());
        } else {
            onTabsCreated();
        }
        return START_STICKY;
    }

    /**
     * The phone has reached its signed-in main screen, or its feed has loaded: the feed starts
     * with its first post unless something has played already.
     */
    public void onTabsCreated() {
        loginRequired = false;
        feedPlaybackEnabled = true;
        if (mediaPlayer == null) {
            updateFeedScreen(getString(R.string.app_name), null, null, new Vector());
            playPost(0);
        }
    }

    /** The posts of the phone's feed screen, which FeedTab fetched and built. */
    private Vector<FeedAdapter.FeedItem> feedItems() {
        FeedTab feed = AppHelper.getActiveFeedTab();
        return feed != null ? feed.getItems() : new Vector<FeedAdapter.FeedItem>();
    }

    private void playPost(final int index) {
        Vector<FeedAdapter.FeedItem> items = feedItems();
        if (index < items.size()) {
            final FeedAdapter.FeedItem post = items.get(index);
            ServerApi.fetchWithIntCallback(post.mediaPath, post.mediaType,
                    result -> playFeedItem(post, urlToPlay(result), index));
        }
    }

    private static Uri urlToPlay(String result) {
        try {
            return Uri.parse(new JSONObject(result).optString(FeedTab.spkUrlToPlayKey));
        } catch (Exception e) {
            return null;
        }
    }

    /** Plays a feed post on the car; FeedTab hands over the posts tapped on the phone here. */
    public void playFeedItem(FeedAdapter.FeedItem item, Uri uri, int position) {
        play(uri, PlayMode.feed, item, position);
    }

    /** Stops the current post (its row on the phone is reset) and prepares uri in a new player. */
    private void play(Uri uri, PlayMode mode, FeedAdapter.FeedItem post, int index) {
        stop();
        playMode = mode;
        item = post;
        position = index;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new PreparedListener(this, post));
        mediaPlayer.setOnCompletionListener(player -> {
            if (playMode == PlayMode.feed) {
                playPost(feedItems().indexOf(item) + 1);
            }
        });
        try {
            mediaPlayer.setDataSource(this, uri);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e("AppLinkService", "cannot play " + uri, e);
            if (playMode == PlayMode.feed) {
                playPost(feedItems().indexOf(item) + 1);
            }
        }
    }

    private void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (item != null) {
            EventBusProvider.getEventBus().post(new FeedEvents.StopPlaybackEvent(item, position));
            item = null;
        }
    }

    private void togglePlay() {
        if (mediaPlayer == null) {
            playPost(0);
        } else if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        } else {
            mediaPlayer.start();
        }
    }

    /** sbLike likes the playing post, or unlikes it when liked, as the feed's like button does. */
    private void toggleLike(SoftButtonObject button) {
        if (item == null) {
            return;
        }
        // "1" is the main feed as the source of the like, as FeedTab sends it.
        if (item.liked) {
            ServerApi.unlikePost(item.mediaPath, item.mediaType, item.customersId, "1");
            item.likeCount--;
        } else {
            ServerApi.likePost(item.mediaPath, item.mediaType, item.customersId, "1");
            item.likeCount++;
        }
        item.setLiked(!item.liked);
        button.getCurrentStateSoftButton().setIsHighlighted(item.liked);
    }

    /** Plays back the post the user has just published: the newest of their own posts. */
    @Subscribe
    public void onPostRecorded(PostRecordedEvent event) {
        ServerApi.fetchArrayAsync(posts -> {
            final JSONObject post = posts != null ? posts.optJSONObject(0) : null;
            if (post != null) {
                ServerApi.fetchWithIntCallback(post.optString(FeedTab.spksIdKey), post.optInt(FeedTab.spkTypeIdKey),
                        result -> play(urlToPlay(result), PlayMode.play_after_record, null, 0));
            }
        }, AppHelper.getSavedCustomerId(this), "-1");
    }

    /** Shows the post's owner, description and category, and the soft buttons with their states. */
    void updateFeedScreen(String name, String description, String category, Vector pending) {
        ScreenManager screen = manager.getScreenManager();
        screen.setTextField1(name);
        screen.setTextField2(description);
        screen.setTextField3(category);
        if (!pending.isEmpty()) {
            screen.setSoftButtonObjects(softButtons);
        }
    }

    /** Shows the just-recorded post with its length. */
    void updatePlaybackDisplay() {
        updateFeedScreen("Your new post", durationSeconds + " sec", null, new Vector());
    }

    /** Shows the owner's picture as the screen's artwork, named by tag and owner. */
    void showArtwork(String customerId, String avatarUrl, String tag) {
        manager.getScreenManager().setPrimaryGraphic(avatarUrl == null || avatarUrl.isEmpty() ? null
                : new SdlArtwork(tag + "_" + customerId, Uri.parse(avatarUrl)));
    }

    @Override
    public void onDestroy() {
        instance = null;
        EventBusProvider.getEventBus().unregister(this);
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
