/*
 * Shows the comments of one post and lets the user post text comments, record and upload audio
 * comments, play audio comments, and delete their own comments with a short undo window. The post
 * comes in as JSON under DATA_KEY, and its postId keys every fetch, upload, delete and count
 * event. One shared ProximityMediaPlayer plays a single audio comment at a time: playingComment
 * names the row it serves, and each row's playState and icon drive how the adapter draws it.
 * Recording is started and stopped by RecordEvents.RecordedEvent messages from the event bus, so
 * the fragment must be registered in onCreate and unregistered in onDestroy. Deleting is deferred:
 * a row is marked padding_delete and DeleteCommentTask sends the request three seconds later
 * unless the undo banner has reset the mark.
 */
package com.valrivex;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.valrivex.api.ApiMethods;
import com.valrivex.api.CrashReporter;
import com.valrivex.api.ServerApi;
import com.valrivex.api.network.ApiClient;
import com.valrivex.core.EventCenter;
import com.valrivex.core.ProgressWheel;
import com.valrivex.fragments.BaseSearchListFragment;
import com.valrivex.fragments.DialogScreenFragment;
import com.valrivex.recordview.RecordButton;
import com.valrivex.utils.AnalyticsEvents;
import com.valrivex.utils.CircleImageView;
import com.valrivex.utils.CountDownTextView;
import com.valrivex.utils.EventBusProvider;
import com.valrivex.utils.ValriVexUtils;
import com.valrivex.utils.LoginRequests;
import com.valrivex.utils.PermissionUtils;
import com.valrivex.utils.ProximityMediaPlayer;
import com.valrivex.utils.socialTokenizeTextView.SocialContactsCompletionView;
import com.valrivex.utils.socialTokenizeTextView.SocialTag;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import retrofit2.Call;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsFragment extends BaseSearchListFragment {

    /**
     * constants
     */
    public static String DATA_KEY = "DATA";

    /**
     * implementation objects
     */
    Intent args;
    LinearLayout commentsRoot;
    /**
     * Holds the most recent row whose delete is waiting; the undo banner restores only this row,
     * while each DeleteCommentTask keeps its own reference.
     */
    private PostAdapter.PostItem pendingDeleteComment;
    private SocialContactsCompletionView commentEditor;
    private ImageButton addButton;
    private TextView undoDeleteText;
    /**
     * Read from the "showKeyboard" extra in onCreate; onCreateView uses it to either hide the soft
     * keyboard or focus the editor and show it.
     */
    boolean showKeyboard;
    /**
     * The parsed DATA_KEY extra; its categoryId and customerId fields go with every text or audio
     * comment sent for this post.
     */
    JSONObject postData;
    /**
     * Stays empty if the DATA_KEY extra fails to parse, since onCreate assigns it only after
     * parsing succeeds.
     */
    private String postId = "";
    LinearLayout addCommentLayout;
    LinearLayout recordingBioLayout;
    private RecordButton recordButton;
    private CircleImageView photo;
    TextView counterText;
    /**
     * Length in whole seconds of the last recording, set either when the 30 second countdown ends
     * or when the user releases the record button early.
     */
    private int durationSec;
    /**
     * Set to true whenever playback is paused or stopped and back to false when a comment starts
     * or resumes playing.
     */
    private boolean playbackStopped;
    /**
     * The row the shared player serves; onItemMoved compares taps against it to choose between
     * resume and a fresh start.
     */
    private PostAdapter.PostItem playingComment;

    /**
     * Copies the intent's extras into the fragment arguments; onCreate rebuilds an Intent from
     * them to read the same keys back.
     */
    public static CommentsFragment newInstance(Intent args) {
        CommentsFragment fragment = new CommentsFragment();
        fragment.setArguments(args.getExtras());
        return fragment;
    }

    /**
     * Records which row is playing and keeps the screen awake while audio plays; the flag is set
     * on the UI thread because it changes a view.
     */
    protected void setCommentPlaying(final PostAdapter.PostItem item, final int position) {
        playingComment = item;
        playbackStopped = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recyclerView.setKeepScreenOn(true);
            }
        });
    }

    /**
     * Replaced with a new instance each time a different comment starts playing; the adapter's
     * time bar is bound to its inner player through getImageRequest.
     */
    public ProximityMediaPlayer player;

    /**
     * Row holder for one comment; a long press slides the row's data panel left to reveal its
     * delete and reply actions.
     */
    public class CommentViewHolder extends UserViewHolder {
        TextView descriptionText;
        TextView timeText;
        TextView counterText;
        ImageButton playButton;
        ImageButton deleteButton;
        TextView replayButton;
        LinearLayout playContainerLayout;
        private final DefaultTimeBar progressBar;
        PlayerControlView playerControls;
        CountDownTextView positionText;
        ProgressWheel progressWheel;

        public CommentViewHolder(View convertView) {
            super(convertView);
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Closes whatever row was open before, so at most one row shows its actions
                    // panel.
                    hideActionsPanel();
                    currentCommentView = view;
                    currentCommentView.findViewById(R.id.commentActionsPanel).setVisibility(View.VISIBLE);
                    // Posted so the actions panel has been laid out after becoming visible and
                    // getWidth returns its real width, which is the distance the data panel
                    // slides.
                    currentCommentView.post(new Runnable() {
                        @Override
                        public void run() {
                            currentCommentView.findViewById(R.id.commentDataPanel).animate()
                                    .translationX(-currentCommentView.findViewById(R.id.commentActionsPanel).getWidth())
                                    .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                        }
                    });
                    return true;
                }
            });
            descriptionText = (TextView) convertView.findViewById(R.id.txtDescription);
            timeText = (TextView) convertView.findViewById(R.id.txtTime);
            counterText = (TextView) convertView.findViewById(R.id.txtCounter);
            playButton = (ImageButton) convertView.findViewById(R.id.play_btn);
            deleteButton = (ImageButton) convertView.findViewById(R.id.deleteComment);
            replayButton = (TextView) convertView.findViewById(R.id.replayComment);
            RelativeLayout playContainer = (RelativeLayout) convertView.findViewById(R.id.playContainer);
            playContainerLayout = (LinearLayout) convertView.findViewById(R.id.playContainerLayout);
            playerControls = (PlayerControlView) convertView.findViewById(R.id.playbackControlView);
            // The time bar and position label are looked up inside the PlayerControlView, since
            // they are children of that control rather than of the row.
            progressBar = (DefaultTimeBar) playerControls.findViewById(R.id.exo_progress);
            positionText = (CountDownTextView) playerControls.findViewById(R.id.exo_position);
            progressWheel = convertView.findViewById(R.id.progressBarTwo);
        }
    }

    /**
     * Only acts on a row that is playing; it pauses the shared player, releases the screen-on flag
     * and redraws the row.
     */
    protected void pauseComment(PostAdapter.PostItem item, int position) {
        if (item.playState == PostAdapter.PlayState.play) {
            playbackStopped = true;
            if (player != null) {
                player.pause();
            }
            recyclerView.setKeepScreenOn(false);
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Called only from onItemMoved when the tapped row is the paused playingComment, so a player
     * already exists for it.
     */
    protected void resumeComment(PostAdapter.PostItem item, int position) {
        player.start();
        adapter.notifyItemChanged(position);
    }

    /**
     * Does nothing for a null row or one already stopped; otherwise it stops the player and resets
     * the row's progress, retry count and remaining time to the full CommentTime.
     */
    protected void stopComment(PostAdapter.PostItem item, int position) {
        if (item == null || item.playState == PostAdapter.PlayState.stop)
            return;
        playbackStopped = true;
        player.stopPlayback();
        item.progress = 0;
        item.retryCount = 0;
        item.index = item.data.optInt("CommentTime");
        item.setIconRes(R.drawable.play_white);
        item.setPlayState(PostAdapter.PlayState.stop);
        recyclerView.setKeepScreenOn(false);
        adapter.notifyItemChanged(position);
    }

    @Override
    public String getTitle() {
        return "COMMENTS";
    }

    @Override
    public int getLogoResource() {
        return R.color.transparent;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.comments_activity;
    }

    @Override
    public PostAdapter createAdapter(final Context context, Vector<PostAdapter.PostItem> items, PostAdapter.OnPostActionListener listener) {
        return new PostAdapter(context, items, listener) {
            @Override
            public UserViewHolder createPostViewHolder(ViewGroup parent) {
                View view = LayoutInflater.from(context).inflate(R.layout.comments_adapter_new, parent, false);
                return new CommentViewHolder(view);
            }

            @Override
            public void bindPostContent(RecyclerView.ViewHolder holder, int position, PostItem item) {
                final CommentViewHolder commentHolder = (CommentViewHolder) holder;
                // Only a CommentType of "Text" (in any case) shows text; every other type is drawn
                // as audio.
                if (item.data.optString("CommentType").equalsIgnoreCase("Text")) {
                    commentHolder.playContainerLayout.setVisibility(View.GONE);
                    commentHolder.descriptionText.setVisibility(View.VISIBLE);
                    commentHolder.descriptionText.setText(ValriVexUtils.linkifyAll(item.data.optString("Comment")));
                    commentHolder.descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    commentHolder.playContainerLayout.setVisibility(View.VISIBLE);
                    commentHolder.descriptionText.setVisibility(View.GONE);
                    commentHolder.positionText.setDuration(item.data.optInt("CommentTime"));
                    commentHolder.positionText.setTextColor(getResources().getColor(R.color.hmo_black));
                }
                commentHolder.playButton.setImageResource(item.iconRes);
                if (item.playState == PlayState.play || item.playState == PlayState.pause) {
                    // Progress as a whole percent of CommentTime, e.g. progress 1500 of
                    // CommentTime 6000 gives 0.25 × 100 = 25.
                    int percent = (int) (((double) item.progress / (double) item.data.optInt("CommentTime")) * 100);
                    commentHolder.progressWheel.setProgress(percent);
                    // Only a playing or paused row is bound to the shared player; other rows get
                    // null so that only the active row's time bar moves.
                    commentHolder.playerControls.setPlayer(listener.getImageRequest());
                    commentHolder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    commentHolder.progressWheel.setProgress(0);
                    commentHolder.playerControls.setPlayer(null);
                    commentHolder.progressBar.setVisibility(View.INVISIBLE);
                }
                commentHolder.progressWheel.setSecoderyProgress(item.retryCount);
                commentHolder.counterText.setText(ValriVexUtils.formatTimePrefix(item.data.optInt("CommentTime")));
                commentHolder.timeText.setText(ValriVexUtils.relativeTimeString(item.data.optString("DateAdded")));
                // The delete button appears only on comments whose author id equals the saved
                // customer id.
                if (item.data.optString("Customers_ID").equals(AppHelper.getSavedCustomerId(context))) {
                    commentHolder.deleteButton.setVisibility(View.VISIBLE);
                } else {
                    commentHolder.deleteButton.setVisibility(View.GONE);
                }
                commentHolder.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The adapter position is read at click time rather than captured at
                            // bind time, so it stays right after rows are inserted or removed;
                            // errors go to CrashReporter instead of crashing.
                            listener.onItemMoved(item, commentHolder.getAdapterPosition());
                        } catch (Exception e) {
                            CrashReporter.logException(e);
                        }
                    }
                });
                commentHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The delete runs after a 3000 ms delay on the handler of the thread that
                        // handles the click, leaving that long for the undo banner to cancel it.
                        pendingDeleteComment = item;
                        new Handler().postDelayed(new DeleteCommentTask(pendingDeleteComment), 3000);
                        // Marking the row padding_delete is what DeleteCommentTask checks before
                        // sending; the undo banner sets it back to show.
                        pendingDeleteComment.displayMode = PostAdapter.DisplayMode.padding_delete;
                        undoDeleteText.setVisibility(View.VISIBLE);
                        undoDeleteText.animate().translationY(0).alpha(1.0f)
                                .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
                        hideActionsPanel();
                        adapter.notifyDataSetChanged();
                    }
                });
                commentHolder.replayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Builds a mention tag of this comment's author from the comment JSON and
                        // inserts it into the editor as a reply.
                        SocialTag tag = new SocialTag(0, null, item.data.optString("Nickname"), item.data.optString("UniqueName"), item.data.optString("Customers_ID"), item.data.optString("Gender_ID"), 1, null, item.data.optBoolean("Stared"), item.data.optBoolean("Verified"));
                        commentEditor.addTag(tag);
                        hideActionsPanel();
                    }
                });
            }
        };
    }

    @Override
    public JSONArray fetchItems(String position) {
        return ServerApi.fetchArrayByIdentity(postId, "-1");
    }

    /**
     * It holds the one row of this fragment whose actions panel is open.
     */
    private View currentCommentView; // keep track of the comment we are on to hide action panel

    /**
     * Closes the open row, if any: hides its actions panel, slides its data panel back to 0 and
     * drops focus so the panel's buttons stop taking focus.
     */
    private void hideActionsPanel() {
        if (currentCommentView != null) {
            currentCommentView.findViewById(R.id.commentActionsPanel).setVisibility(View.GONE);
            currentCommentView.findViewById(R.id.commentDataPanel).animate()
                    .translationX(0)
                    .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
            currentCommentView.findViewById(R.id.commentActionsPanel).setFocusable(false);
            currentCommentView.findViewById(R.id.commentActionsPanel).setFocusableInTouchMode(false);
            currentCommentView = null;
        }
    }

    @Override
    public void onItemClick(PostAdapter.PostItem item) {
        hideActionsPanel();
    }

    @Override
    public void onItemMoved(PostAdapter.PostItem item, int position) {
        if (item.playState == PostAdapter.PlayState.play) {
            pauseComment(item, position);
        } else {
            if (playingComment != null && playingComment.equals(item) && playingComment.playState == PostAdapter.PlayState.pause) {
                setCommentPlaying(item, position);
                resumeComment(item, position);
            } else {
                // The loading icon and state are drawn before the player is built so the tap shows
                // feedback at once.
                item.showLoadingIcon();
                item.playState = PostAdapter.PlayState.loading;
                adapter.notifyItemChanged(position);
                if (playingComment != null) {
                    stopComment(playingComment, playingComment.id);
                }
                startCommentPlayback(item, position);
            }
        }
    }

    @Override
    public void onNameClick(PostAdapter.PostItem item) {
        LoginRequests.trackEvent("Comment", "clickMainUserName", LoginRequests.buildUidPayloadWithSpk(postId));
        super.onNameClick(item);
    }

    @Override
    public void onPhotoClick(PostAdapter.PostItem item) {
        LoginRequests.trackEvent("Comment", "clickPicture", LoginRequests.buildUidPayloadWithSpk(postId));
        super.onPhotoClick(item);
    }

    @Override
    public JSONArray fetchItemsFor(PostAdapter.PostItem item) {
        return ServerApi.fetchArrayByIdentity(postId, item.data.optString("SpkComments_ID"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Rebuilds an Intent from the fragment arguments so the same getXxxExtra calls used by
            // activities can read them.
            args = new Intent();
            args.putExtras(getArguments());
            args.getStringExtra("SOURCE");
            args.getBooleanExtra(IntentExtras.isMyPostKey, false);
            showKeyboard = args.getBooleanExtra("showKeyboard", false);
            // If DATA_KEY is not valid JSON, the JSONException skips the rest of this block, so
            // the event bus is not registered and postId stays empty.
            postData = new JSONObject(args.getStringExtra(DATA_KEY));
            postId = postData.optString("postId");
            // Needed for getRecordedEvent to receive recording events; onDestroy unregisters it.
            EventBusProvider.getEventBus().register(this);
            LoginRequests.trackScreen("Comment");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deferred delete for one comment; run three seconds after the delete tap and only sends if
     * the row is still marked padding_delete.
     */
    public class DeleteCommentTask implements Runnable {
        private PostAdapter.PostItem comment;

        public DeleteCommentTask(PostAdapter.PostItem comment) {
            this.comment = comment;
        }

        @Override
        public void run() {
            try {
                if (comment.displayMode == PostAdapter.DisplayMode.padding_delete) {
                    // Type 1 when the saved customer is the comment's author and 2 otherwise; both
                    // are sent with the post and comment ids.
                    int type = 1;
                    if (AppHelper.getSavedCustomerId(activity).equals(comment.data.optString("Customers_ID"))) {
                        type = 1;
                    } else {
                        type = 2;
                    }
                    ServerApi.sendRequestWithMixedArgs(postId, comment.data.optString("SpkComments_ID"), type, comment.data.optString("Customers_ID"));
                    // Tells listeners the post's comment count dropped by one; the last argument
                    // is whether the row's id is below 3.
                    EventCenter.getInstance().dispatchEvent(EventCenter.COMMENT_COUNT_CHANGED, postId, -1, comment.id < 3);
                    // Removes the first item whose SpkComments_ID matches the deleted comment,
                    // then stops scanning.
                    for (int i = 0; i < items.size(); i++) {
                        if (((PostAdapter.PostItem) items.get(i)).data.optString("SpkComments_ID") == null) {
                            continue;
                        }
                        if (((PostAdapter.PostItem) items.get(i)).data.optString("SpkComments_ID").equals(comment.data.optString("SpkComments_ID"))) {
                            items.remove(i);
                            break;
                        }
                    }
                    // Slides the undo banner up by its own height and fades it out, the same way
                    // the banner's own click does.
                    undoDeleteText.animate().translationY(-undoDeleteText.getHeight()).alpha(0.0f)
                            .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds a new player for the comment's audio, whose URL is stored in its Comment field, and
     * wires its state changes to the row's icon and play state.
     */
    private void startCommentPlayback(final PostAdapter.PostItem item, final int position) {

        playbackStopped = false;
        try {
            final Uri uri = Uri.parse(item.data.optString("Comment"));
            if (!playbackStopped) {
                // Built on the UI thread, and setCommentPlaying runs only once the player exists.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        player = new ProximityMediaPlayer(activity, uri) {
                            @Override
                            public void onPlaybackStateChanged(boolean playWhenReady, int playbackState) {
                                // Ignores callbacks from a player that has since been replaced by
                                // a newer one, so an old comment cannot change the new row.
                                if (!equals(CommentsFragment.this.player))
                                    return;
                                switch (playbackState) {
                                    case 3: // ready
                                        // When ready, playWhenReady chooses between playing (pause
                                        // icon) and paused (play icon).
                                        item.setIconRes(playWhenReady ? R.drawable.pause_white : R.drawable.play_white);
                                        item.setPlayState(playWhenReady ? PostAdapter.PlayState.play : PostAdapter.PlayState.pause);
                                        adapter.notifyItemRangeChanged(position, 1);
                                        break;
                                    case 4: // ended
                                        item.setIconRes(R.drawable.play_white);
                                        // An ended comment is left paused and rewound to 0, so a
                                        // later tap takes the resume branch of onItemMoved and
                                        // replays from the start.
                                        item.setPlayState(PostAdapter.PlayState.pause);
                                        CommentsFragment.this.player.pause();
                                        CommentsFragment.this.player.seekTo(0);
                                        adapter.notifyItemRangeChanged(position, 1);
                                        // The second call marks the row and the two rows after it
                                        // as changed.
                                        adapter.notifyItemRangeChanged(position, 3);
                                        break;
                                }
                            }
                        };
                        setCommentPlaying(item, position);
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // If parsing the URL or posting the work fails, the current playingComment is reset to
            // stopped.
            stopComment(playingComment, position);
        }
    }

    @Override
    public com.google.android.exoplayer2.Player getImageRequest() {
        if (player != null) {
            return player.player;
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        photo = (CircleImageView) view.findViewById(R.id.photo);

        try {
            // Loads the user's profile picture into the avatar next to the editor; a failure only
            // prints its stack trace.
            com.squareup.picasso.Picasso.with(getContext())
                    .load(AppHelper.getProfilePicturePath(getContext()))
                    .into(photo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setTitle("No Comments Yet");
        commentEditor = (SocialContactsCompletionView) view.findViewById(R.id.editComment);
        commentEditor.maxWidth = ValriVexUtils.dpToPx(activity, 80.0F);
        addCommentLayout = view.findViewById(R.id.addCommentLayout);
        recordingBioLayout = view.findViewById(R.id.recordingBioLayout);
        counterText = view.findViewById(R.id.counter_tv);
        recordButton = (RecordButton) view.findViewById(R.id.recordBio);
        // The "comment" name is what getRecordedEvent matches to tell this screen's record events
        // apart.
        recordButton.setCalledActivity("comment");
        commentEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commentEditor.requestFocus();
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).
                        showSoftInput(commentEditor, InputMethodManager.SHOW_FORCED);
            }
        });
        // Without the showKeyboard extra the soft keyboard starts hidden; with it the editor takes
        // focus and the keyboard is toggled on.
        if (!showKeyboard) {
            activity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } else {
            commentEditor.requestFocus();
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).
                    toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
        commentsRoot = (LinearLayout) view.findViewById(R.id.comments_root);
        // Consumes every touch that reaches the root so it is not passed on to views below this
        // screen.
        commentsRoot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        addButton = (ImageButton) view.findViewById(R.id.addComment);
        undoDeleteText = (TextView) view.findViewById(R.id.undoDeleteComment);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sign-in method "3" without the email-verified flag opens the dialog instead of
                // posting.
                if (AppHelper.getSignInMethod().equals("3") && !AppHelper.isEmailVerified(getActivity())) {
                    DialogScreenFragment newFragment = new DialogScreenFragment();
                    newFragment.show(getActivity().getSupportFragmentManager(), "MyDialogFragment");
                } else {
                    // The text is captured before the editor is cleared below, since the thread
                    // sends it later.
                    final String text = commentEditor.getFinalString().trim();
                    // Sending, the count event and tracking run off the UI thread; only the reload
                    // comes back to it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ServerApi.sendRequestWithFourStrings(
                                    text, postId,
                                    postData.optString("categoryId"),
                                    postData.optString("customerId"));
                            // Announces one more comment on this post as soon as the send call
                            // returns, without reading its result.
                            EventCenter.getInstance().dispatchEvent(EventCenter.COMMENT_COUNT_CHANGED, postId, 1, false);
                            AnalyticsEvents.logComment(postId);
                            LoginRequests.trackEvent("Comment", "clickComment", LoginRequests.buildUidPayloadWithSpk(postId));
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    reload();
                                }
                            });
                        }
                    }).start();
                    // The editor is reset right away, without waiting for the background send to
                    // finish.
                    commentEditor.setHint("Add a comment...");
                    commentEditor.setText("");
                    commentEditor.clearFocus();
                }
            }
        });
        commentEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).
                            showSoftInput(commentEditor, InputMethodManager.SHOW_FORCED);
                }
            }
        });
        commentEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Non-empty text shows the send controls and hides the recorder; clearing the text
                // brings the recorder back.
                if (commentEditor.getText().toString().trim().length() > 0) {
                    addCommentLayout.setVisibility(View.VISIBLE);
                    recordingBioLayout.setVisibility(View.GONE);
                    addButton.setEnabled(commentEditor.getText()
                            .toString().trim().length() > 0 ? true : false);
                } else {
                    addCommentLayout.setVisibility(View.GONE);
                    recordingBioLayout.setVisibility(View.VISIBLE);

                }
            }
        });
        // Runs once, after the first layout gives the banner a height: it hides the banner above
        // its place so later animations to translationY 0 slide it in.
        undoDeleteText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                undoDeleteText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                undoDeleteText.setAlpha(0);
                undoDeleteText.setY(-undoDeleteText.getHeight());
            }
        });
        undoDeleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting the row back to show makes its pending DeleteCommentTask skip the server
                // call when it fires.
                pendingDeleteComment.displayMode = PostAdapter.DisplayMode.show;
                view.animate().translationY(-view.getHeight()).alpha(0.0f)
                        .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
                adapter.notifyDataSetChanged();
            }
        });
        // Without the comment intro flag, FullscreenActivity is opened on top of this screen.
        if(!AppHelper.isCommentIntroShown(getActivity())) {
            Intent newIntent=new Intent(getActivity(),FullscreenActivity.class);
            newIntent.putExtra("from","commentactivity");
            getActivity().startActivity(newIntent);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusProvider.getEventBus().unregister(this);
        // Stops any recording in progress when the screen is destroyed; done on the UI thread like
        // the other recorder calls.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (recorder != null) {
                    recorder.stopRecording();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops audio when the screen leaves the foreground; onStop then resets the row as well.
        if (player != null)
            player.stopPlayback();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the permission result to PermissionUtils; the result and error callbacks are
        // empty.
        PermissionUtils.requestPermissions(activity, requestCode, permissions, grantResults)
                .subscribe(() -> {

                }, error -> {

                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // If a draft remains, refocuses the editor, shows the keyboard and reopens the suggestion
        // list when the editor reports enough text to filter.
        if (commentEditor.getText().toString().trim().length() > 0) {
            commentEditor.requestFocus();
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).
                    toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            if (commentEditor.enoughToFilter()) {
                commentEditor.showDropDown();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the player and resets the playing row whenever the screen is no longer visible.
        stopPlayback();

    }

    /**
     * Stops the comment that is playing and resets its row.
     */
    private void stopPlayback() {
        // Only acts when a comment is active; the player is stopped and released at once, and the
        // row is reset on the UI thread.
        if (playingComment != null && playingComment.playState != PostAdapter.PlayState.stop) {
            if (player != null) {
                player.stopPlayback();
                player.release();
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playingComment.progress = 0;
                    playingComment.index = playingComment.data.optInt("CommentTime");
                    playingComment.setIconRes(R.drawable.play_white);
                    playingComment.setPlayState(PostAdapter.PlayState.stop);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Formats seconds as a countdown label, padding single digits, e.g. 7 gives "00:07" and 25
     * gives "00:25".
     */
    private String formatTime(int time) {
        String timeString = String.valueOf(time);
        timeString = timeString.length() == 1 ? "0" + timeString : timeString;
        return "00:" + timeString;
    }

    private CountDownTimer counterTimer;

    /**
     * Runs a 30 second countdown ticking each second; when it ends it stops the recorder and
     * measures the file's length.
     */
    private void startCountdown() {
        counterText.setVisibility(View.VISIBLE);
        counterTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long l) {
                // Posts the remaining milliseconds on the event bus as a Long, then shows whole
                // seconds, e.g. 29500 ms shows "00:29".
                EventBusProvider.getEventBus().post(l);
                counterText.setText(formatTime((int) (l / 1000)));
            }

            @Override
            public void onFinish() {
                counterTimer.cancel();
                recorder.stopRecording();
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(audioPath);
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Metadata duration in milliseconds, taken modulo one minute and rounded up to
                // whole seconds, e.g. 12345 ms gives 12.345 and then 13.
                durationSec = (int) Math.ceil(Double.parseDouble(time) % 60000.0 / 1000.0);
            }
        };
        counterTimer.start();
    }

    /**
     * Created on the first recording and reused afterwards, always writing to the same audioPath.
     */
    private Mp3Recorder recorder;
    /**
     * Empty until a recording has started; the stop branch returns early while it is empty.
     */
    private String audioPath = "";


    @Subscribe
    public void getRecordedEvent(RecordEvents.RecordedEvent event) {
        try {
            if (event.calledActivity.equalsIgnoreCase("comment")) {
                if (event.started) {
                    // Recording starts only if the microphone permission is already granted;
                    // otherwise the permission is requested and nothing is recorded.
                    if (PermissionUtils.checkOrRequestPermissions(getActivity(),
                            PermissionUtils.MICROPHONE_PERMISSIONS)) {
                        // Audio is written to a fixed file in a folder on external storage,
                        // overwriting the previous recording.
                        File folder = new File(Environment.getExternalStorageDirectory() + "/Valrivex");
                        if (!folder.exists()) {
                            folder.mkdir();
                        }
                        audioPath = Environment.getExternalStorageDirectory() + "/Valrivex/audiocomment.mp3";
                        if (recorder == null)
                            recorder = new Mp3Recorder(audioPath, sampleRate);
                        startCountdown();
                        recorder.startRecordingToFile();

                    }
                } else {
                    if (audioPath.isEmpty())
                        return;
                    // The counter stays visible from startCountdown until an upload or a cancel
                    // hides it, so visibility here means the recording is to be measured and
                    // uploaded.
                    if (counterText.getVisibility() == View.VISIBLE) {
                        recorder.stopRecording();
                        counterTimer.cancel();
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(audioPath);
                        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        retriever.release();
                        // Same rounding as the countdown's end: milliseconds modulo one minute,
                        // rounded up to whole seconds.
                        durationSec = (int) Math.ceil(Double.parseDouble(time) % 60000.0 / 1000.0);
                        uploadAudioComment(durationSec);
                    } else {
                        recorder.stopRecording();
                        counterText.setVisibility(View.INVISIBLE);
                        counterTimer.cancel();
                    }


                }
            } else {
                // Any exception in these branches is printed and dropped.
                recorder.stopRecording();
                counterText.setVisibility(View.INVISIBLE);
                counterTimer.cancel();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Sample rate handed to the recorder; it is set when the fragment is built, before any record
     * event can arrive.
     */
    int sampleRate = 44100;


    /**
     * Uploads the recorded file as a multipart request together with post, author, device and
     * account fields, then reloads the list if the server reports success.
     */
    private void uploadAudioComment(int time) {
        counterText.setVisibility(View.INVISIBLE);
        HashMap<String, okhttp3.RequestBody> params = new HashMap<>();
        // Every field is sent as a form-typed part; the keys used by the server are those in the
        // map below.
        okhttp3.RequestBody func = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, ApiMethods.InsertCommentSpk_v2);
        okhttp3.RequestBody spicID = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, postId);
        okhttp3.RequestBody category = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, postData.optString("categoryId"));
        okhttp3.RequestBody customerId = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, postData.optString("customerId"));
        okhttp3.RequestBody commentType = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, "Audio");
        okhttp3.RequestBody speakerSecret = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getSecret(activity));
        okhttp3.RequestBody customerIdSelf = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getSavedCustomerId(activity));
        okhttp3.RequestBody deviceModel = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getDeviceModelFull(activity));
        okhttp3.RequestBody deviceOS = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getOsRelease(activity));
        okhttp3.RequestBody deviceAppVersion = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getAppVersion());
        okhttp3.RequestBody speakerSource = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, AppHelper.getOsId());
        okhttp3.RequestBody timeSec = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, String.valueOf(time));
        params.put("func", func);
        params.put("secret", speakerSecret);
        params.put("uid", customerIdSelf);
        params.put("deviceType", deviceModel);
        params.put("osVersion", deviceOS);
        params.put("valriVexAppVersion", deviceAppVersion);
        params.put("os_ID", speakerSource);
        params.put("spk_ID", spicID);
        params.put("spkType_ID", category);
        params.put("customer_ID", customerId);
        params.put("commentType", commentType);
        params.put("timeInSec", timeSec);
        ApiClient client = ApiClient.Companion.create();
        Call<okhttp3.ResponseBody> call = null;
        // The file part, named "Audiofile" with a media type derived from the file's extension, is
        // attached only when a recording path is set.
        if (!audioPath.isEmpty()) {
            File file = new File(audioPath);
            okhttp3.RequestBody requestBody =
                    okhttp3.RequestBody.create(okhttp3.MediaType.parse(ValriVexUtils.getFileExtension(file)), file);
            okhttp3.MultipartBody.Part body = okhttp3.MultipartBody.Part.createFormData("Audiofile", file.getName(), requestBody);
            call = client.insertAudioComment(params, body);
        }
        call.enqueue(new retrofit2.Callback<okhttp3.ResponseBody>() {
            @Override
            public void onResponse(Call<okhttp3.ResponseBody> call, retrofit2.Response<okhttp3.ResponseBody> response) {
                // Only an HTTP 200 whose JSON has "Success" equal to "1" counts as posted; other
                // responses are ignored.
                if (response.code() == 200) {
                    try {
                        String jsonResponse = new String(response.body().bytes());
                        JSONObject object = new JSONObject(jsonResponse);
                        String status = object.optString("Success");
                        if (status.equalsIgnoreCase("1")) {
                            EventCenter.getInstance().dispatchEvent(EventCenter.COMMENT_COUNT_CHANGED, postId, 1, false);
                            reload();
                        }
                    } catch (Exception ex) {
                        // A body that cannot be read or parsed shows a generic error toast.
                        Toast.makeText(activity, "Oops, something went wrong.", Toast.LENGTH_LONG).show();
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<okhttp3.ResponseBody> call, Throwable t) {

            }
        });
    }


    @Override
    public void onReloadFinished() {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.smoothScrollToPosition(recyclerView.getAdapter()
                        .getItemCount() - 1);
            }
        });

    }
}
