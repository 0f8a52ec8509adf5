// Stand-in for ExoPlayer 2's ui.PlayerControlView: inflates the controller layout named by the
// app:controller_layout_id attribute and, while a Player is set, shows its position in the layout's
// exo_position TextView and its progress in the exo_progress DefaultTimeBar.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;

import java.util.Locale;

/**
 * This view drives only the position text and the time bar. Buttons in the layout, such as
 * exo_play or exo_pause, get no click handling, and the view never hides itself, whereas
 * ExoPlayer's view wires them and hides after its show timeout.
 */
public class PlayerControlView extends FrameLayout implements Player.EventListener, Runnable {
    private static final String APP_NS = "http://schemas.android.com/apk/res-auto";
    private final TextView positionView;
    private final DefaultTimeBar timeBar;
    private Player player;

    public PlayerControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int layout = attrs == null ? 0 : attrs.getAttributeResourceValue(APP_NS, "controller_layout_id", 0);
        if (layout != 0) LayoutInflater.from(context).inflate(layout, this);
        positionView = findViewById(id("exo_position"));
        timeBar = findViewById(id("exo_progress"));
    }

    private int id(String name) {
        return getResources().getIdentifier(name, "id", getContext().getPackageName());
    }

    public void setPlayer(Player player) {
        if (this.player == player) return;
        if (this.player != null) this.player.removeListener(this);
        this.player = player;
        if (player != null) player.addListener(this);
        run();
    }

    /** Shows the player's position and progress, again every 200 ms while it plays. */
    @Override
    public void run() {
        removeCallbacks(this);
        if (player == null) return;
        long duration = Math.max(0, player.getDuration()), position = player.getCurrentPosition();
        long seconds = position / 1000;
        if (positionView != null) positionView.setText(seconds >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
        if (timeBar != null) timeBar.setProgress(position, duration * player.getBufferedPercentage() / 100, duration);
        if (player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY) postDelayed(this, 200);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        run();
    }

    @Override
    public void onSeekProcessed() {
        run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        run();
    }
}
