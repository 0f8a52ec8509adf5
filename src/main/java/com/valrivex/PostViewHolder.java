/*
 * Caches the child views of one feed post row for a RecyclerView: author and repost details, like,
 * comment, share and repost buttons, counts, description, the comments panel, fast-share icons, a
 * wave image and audio playback controls. Every lookup happens once in the constructor, so binding
 * code elsewhere in the package reaches the views through the package-private fields without
 * repeated searches. The options field holds the FeedAdapter.FeedItem bound to the row and is not
 * set here.
 */
package com.valrivex;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.valrivex.core.ProgressWheel;
import com.valrivex.utils.AdjustableImageView;
import com.valrivex.utils.CircleImageView;
import com.valrivex.utils.CountDownTextView;

public class PostViewHolder extends RecyclerView.ViewHolder {
    TextView nameText;
    TextView timeText;
    RelativeLayout mainPanel;
    LinearLayout descriptionPanel;
    LinearLayout infoPanel;
    RelativeLayout repostPanel;
    CircleImageView photo;
    CircleImageView repostPhoto;
    ImageButton likeButton;
    ImageButton commentButton;
    ImageButton shareButton;
    ImageView moreIcon;
    ImageButton playButton;
    TextView timeAgoText;
    TextView commentsCountText;
    TextView likesCountText;
    TextView descriptionText;
    TextView descriptionNameText;
    LinearLayout commentsPanel;
    TextView moreCommentsText;
    ImageView verifiedIcon;
    ImageView starIcon;
    ProgressWheel progressWheel;
    TextView repostNameText;
    TextView repostDescText;
    View repostTopDivider;
    AdjustableImageView waveImage;
    LinearLayout fastShareLayout;
    ImageView fastFacebookShare;
    ImageView fastTwitterShare;
    ImageView fastWhatsappShare;
    ImageView suggestedTitleIcon;
    /**
     * The constructor leaves this null; binding code in the package assigns the feed item the row
     * is showing.
     */
    FeedAdapter.FeedItem options;
    LinearLayout postPanel;
    /**
     * The playback control view; timeBar and positionText below are found inside it rather than in
     * the whole row.
     */
    PlayerControlView playerControls;
    DefaultTimeBar timeBar;
    CountDownTextView positionText;
    ImageButton repostButton;

    /**
     * Each cast assumes the layout declares that exact view type at the id. A mismatch throws
     * ClassCastException when the holder is built, while an id missing from the layout leaves the
     * field null.
     */
    public PostViewHolder(View convertView) {
        super(convertView);
        LinearLayout root = (LinearLayout) convertView.findViewById(R.id.llRoot);

        mainPanel = (RelativeLayout) convertView.findViewById(R.id.main_panel);
        descriptionPanel = (LinearLayout) convertView.findViewById(R.id.description_panel);
        infoPanel = (LinearLayout) convertView.findViewById(R.id.info_panel);
        LinearLayout morePanel = (LinearLayout) convertView.findViewById(R.id.more_color_panel);
        nameText = (TextView) convertView.findViewById(R.id.txtName);
        timeText = (TextView) convertView.findViewById(R.id.txtTime);
        photo = (CircleImageView) convertView.findViewById(R.id.photo);
        repostPhoto = (CircleImageView) convertView.findViewById(R.id.imgRepostPhoto);
        likeButton = (ImageButton) convertView.findViewById(R.id.like_btn);
        commentButton = (ImageButton) convertView.findViewById(R.id.comment_btn);
        shareButton = (ImageButton) convertView.findViewById(R.id.share_btn);
        moreIcon = (ImageView) convertView.findViewById(R.id.more_icon);
        playButton = (ImageButton) convertView.findViewById(R.id.play_btn);
        timeAgoText = (TextView) convertView.findViewById(R.id.timeAgonew);
        commentsCountText = (TextView) convertView.findViewById(R.id.totalComments);
        likesCountText = (TextView) convertView.findViewById(R.id.totalLikes);
        descriptionNameText = (TextView) convertView.findViewById(R.id.txtDescName);
        descriptionText = (TextView) convertView.findViewById(R.id.txtDesc1);
        commentsPanel = (LinearLayout) convertView.findViewById(R.id.comments_panel);
        moreCommentsText = (TextView) convertView.findViewById(R.id.txtMoreComments);
        verifiedIcon = (ImageView) convertView.findViewById(R.id.post_ver);
        starIcon = (ImageView) convertView.findViewById(R.id.post_star);
        progressWheel = (ProgressWheel) convertView.findViewById(R.id.progressBarTwo);
        RelativeLayout playContainer = (RelativeLayout) convertView.findViewById(R.id.playContainer);
        repostNameText = (TextView) convertView.findViewById(R.id.txtRepostName);
        repostDescText = (TextView) convertView.findViewById(R.id.txtRepostDescAndTags);
        repostPanel = (RelativeLayout) convertView.findViewById(R.id.repost_panel);
        repostTopDivider = (View) convertView.findViewById(R.id.repostTopDivider);
        waveImage = (AdjustableImageView) convertView.findViewById(R.id.waveImageView);
        fastShareLayout = (LinearLayout) convertView.findViewById(R.id.fastShare);
        fastFacebookShare = (ImageView) convertView.findViewById(R.id.fastFacebookShare);
        fastTwitterShare = (ImageView) convertView.findViewById(R.id.fastTwitterShare);
        fastWhatsappShare = (ImageView) convertView.findViewById(R.id.fastWhatsappShare);
        LinearLayout infoSection = (LinearLayout) convertView.findViewById(R.id.info_section);
        suggestedTitleIcon = (ImageView) convertView.findViewById(R.id.suggestedPostTitle);
        postPanel = (LinearLayout) convertView.findViewById(R.id.post_panel);
        repostButton = (ImageButton) convertView.findViewById(R.id.doRepost);

        playerControls = (PlayerControlView) convertView.findViewById(R.id.playbackControlView);
        // exo_progress and exo_position are ExoPlayer's standard ids for the seek bar and
        // current-position text inside a PlayerControlView. A layout without playbackControlView
        // would make this call throw NullPointerException.
        timeBar = (DefaultTimeBar) playerControls.findViewById(R.id.exo_progress);
        // findViewById's generic return means no cast is written here, but the view at this id
        // must still be a CountDownTextView.
        positionText  = playerControls.findViewById(R.id.exo_position);

    }
}
