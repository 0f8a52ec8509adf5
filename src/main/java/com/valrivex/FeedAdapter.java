/*
 * Feeds a RecyclerView with posts held in a Vector of FeedItem, plus a trailing loading footer
 * and, when setFooterConfig picks a non-post type, one extra panel row inserted at a threshold
 * position. getItemCount, getItemViewType and getItem together map adapter positions to list
 * indices, so the vector, setFooterConfig and the RecyclerView notifications must stay in step. A
 * full bind fills a post row and wires each control to the FeedListener. The payload bind
 * refreshes only progress, like, fast-share or comment parts, keyed by the FeedItem.UPD_
 * constants. The static fields hasWhatsApp, cachedMaxWidth and lastBoundHolder are shared by all
 * adapter instances.
 */
package com.valrivex;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrivex.api.CrashReporter;
import com.valrivex.api.FeedCache;
import com.valrivex.api.RequestManager;
import com.valrivex.api.ServerApi;
import com.valrivex.FeedTab.FeedMode;
import com.valrivex.fragments.DialogScreenFragment;
import com.valrivex.storage.CategoryPicker;
import com.valrivex.utils.CircleImageView;
import com.valrivex.utils.ValriVexUtils;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declared abstract, so only subclasses are created. FeedItem below is a non-static inner class,
 * so each item needs an adapter instance to be constructed.
 */
public abstract class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Evaluated once when the class initializes, and only read in this file. It gates both the
     * WhatsApp fade-in in the payload bind and the button's visibility in the full bind.
     */
    static boolean hasWhatsApp = ValriVexUtils.isPackageEnabled("com.whatsapp");
    /**
     * View type of the inserted row. While it equals TYPE_ITEM, the threshold position is just
     * another post and footerCount stays 0. It must be TYPE_ITEM, 2 or 3, because
     * onCreateViewHolder throws for any other type.
     */
    private int loadMoreType = TYPE_ITEM;
    /**
     * Read only when the footer row is bound. setLoading alone does not rebind it, so the caller
     * must notify the footer position for the spinner to change.
     */
    protected boolean loading;
    /**
     * Either 0 or 1: the number of inserted rows among the posts. In getItem it shifts every post
     * index at or past footerThreshold back by this amount.
     */
    private int footerCount = 0;
    /**
     * Adapter position of the inserted row in a long list. It keeps its old value when
     * setFooterConfig switches back to TYPE_ITEM.
     */
    private int footerThreshold = 5;
    protected LayoutInflater inflater;
    protected Context context;
    protected Vector<FeedItem> items;
    FeedMode feedType;
    private static final int TYPE_FOOTER = -1;
    private static final int TYPE_ITEM = 1;
    /**
     * Fallback covers for posts without a coverUrl. The full bind picks one from coverIndex,
     * wrapping modulo the array length of 10.
     */
    public static int[] coverImages = {
            R.drawable.post_cover_1,
            R.drawable.post_cover_2,
            R.drawable.post_cover_3,
            R.drawable.post_cover_4,
            R.drawable.post_cover_5,
            R.drawable.post_cover_6,
            R.drawable.post_cover_7,
            R.drawable.post_cover_8,
            R.drawable.post_cover_9,
            R.drawable.post_cover_10
    };
    /**
     * Receives every click and supplies the player. It is called without a null check in binds and
     * clicks, so it must be set for the adapter to work.
     */
    FeedListener listener;


    /**
     * The vector is kept by reference, not copied. Changes the caller makes to it show up in the
     * next getItemCount, and the caller must notify the adapter after changing it.
     */
    public FeedAdapter(Context context, Vector<FeedItem> items, FeedListener listener, FeedMode feedType, CategoryPicker categoryPicker) {

        RequestManager.getInstance().getImageLoader();

        this.items = items;
        this.context = context;
        this.listener = listener;
        this.feedType = feedType;
        inflater = LayoutInflater.from(this.context);

    }

    /**
     * Only stores the flag. The footer reads it on its next bind, so a notify on the footer
     * position must follow.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    // The last position (except the first) is the loading footer; the threshold position may use another view type.
    @Override
    public int getItemViewType(int position) {
        // With 10 posts, footerCount 1 and threshold 5, the count is 12: position 11 is the
        // footer, 5 returns loadMoreType, and 0–4 and 6–10 are posts. getItemCount is either 0 or
        // at least 2, so the last position is never 0 here.
        if (position != 0 && position == getItemCount() - 1) {
            return TYPE_FOOTER;
        }
        // Short-list case: when the list ends before footerThreshold, the inserted row takes the
        // slot just above the footer. With 3 posts and footerCount 1, the count is 5, so position
        // 3 gets loadMoreType and 4 is the footer. With footerCount 0, this slot is the last post
        // and stays TYPE_ITEM, because loadMoreType is then TYPE_ITEM.
        if (position < footerThreshold && position == getItemCount() - 2) {
            return loadMoreType;
        }
        // In a list that reaches the threshold, the inserted row sits exactly at footerThreshold,
        // and getItem subtracts footerCount for every post after it.
        if (position == footerThreshold) {
            return loadMoreType;
        }
        return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_FOOTER) {
            View view = inflater.inflate(R.layout.loading_footer, parent, false);
            holder = new LoadingViewHolder(view);
        } else if (viewType == TYPE_ITEM) {
            View view;
            if(feedType == FeedMode.POST) {
                view = inflater.inflate(R.layout.posts_layout, parent, false);
            }else {
                view = inflater.inflate(R.layout.feed_adapter, parent, false);
            }
            holder = new PostViewHolder(view);
        } else if (viewType == 2) {
            View view = inflater.inflate(R.layout.peoplemayknow, parent, false);
            holder = new PeopleMayKnowViewHolder(view);
        }else if (viewType == 3) {
            View view = inflater.inflate(R.layout.peoplemayknow, parent, false);
            holder = new PeopleMayKnowViewHolder(view);
        } else {
            // Reached only when setFooterConfig was given a type other than 1, 2 or 3.
            throw new IllegalArgumentException("Invalid ViewType: " + viewType);
        }
        return holder;
    }

    /**
     * Shared by every trending slot's photo and name. The clicked view's tag must be the customer
     * id String set in bindTrendingProfiles, or the cast in onProfileTapped fails.
     */
    View.OnClickListener onProfileClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            onProfileTapped(view);

        }
    };
    /**
     * Expects the view's tag to be the slot's whole JSONObject, which bindTrendingProfiles sets on
     * the follow icon.
     */
    View.OnClickListener onLikersClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            JSONObject item = (JSONObject) view.getTag();
            listener.onLikersClick(item, view);
        }
    };

    private void onProfileTapped(View view) {
        String customerId = (String) view.getTag();
        listener.onProfileClick(customerId);
    }


    /**
     * Fills up to eight profile slots of the panel's first TableRow from the array. Each slot is a
     * LinearLayout: its child 0 is a FrameLayout holding the round photo at 0 and the follow icon
     * at 1, and its child 1 is the nickname TextView. A null array leaves the whole panel as it
     * was.
     */
    private void bindTrendingProfiles(JSONArray items, PeopleMayKnowViewHolder holder) {
        if (items != null) {
            TableRow row = (TableRow) holder.panel.getChildAt(0);
            for (int i = 0; i < 8; i++) {
                // Each slot has its own try. If the array is shorter than eight, optJSONObject
                // returns null, item.optInt throws, and only that slot is skipped, keeping
                // whatever it showed before.
                try {
                    JSONObject item = items.optJSONObject(i);
                    int gender = item.optInt("Gender_ID");
                    LinearLayout layout = (LinearLayout) row.getChildAt(i);
                    FrameLayout frame = (FrameLayout) layout.getChildAt(0);
                    ImageView image = (CircleImageView) frame.getChildAt(0);
                    image.setTag(item.optString("Customers_ID"));
                    image.setOnClickListener(onProfileClick);
                    int defaultImageResId;
                    // A Gender_ID of 1 selects the male icon and 2 the female icon. Anything else,
                    // including a missing field (optInt gives 0), selects the other icon.
                    if (gender == 1) {
                        defaultImageResId = R.drawable.male_large_icon;
                    } else if (gender == 2) {
                        defaultImageResId = R.drawable.female_large_icon;
                    } else {
                        defaultImageResId = R.drawable.other_large_icon;
                    }
                    String url = item.optString("ProfilePicturePath");
                    // optString returns an empty string for a missing key, and Picasso rejects an
                    // empty path but accepts null. So empty becomes null, and the gender
                    // placeholder is shown.
                    if (url == null || url.isEmpty()) {
                        url = null;
                    }
                    com.squareup.picasso.RequestCreator creator = com.squareup.picasso.Picasso.with(context).load(url);
                    creator.error(defaultImageResId);
                    creator.placeholder(defaultImageResId);
                    creator.into(image);
                    TextView text = (TextView) layout.getChildAt(1);
                    text.setTag(item.optString("Customers_ID"));
                    text.setOnClickListener(onProfileClick);
                    text.setText(item.optString("Nickname"));

                    // The follow icon's image comes from AppHelper.getFollowIconRes for this
                    // entry, and its tag is the entry so onLikersClick can pass it on.
                    ImageView fsLikers = (ImageView) frame.getChildAt(1);
                    fsLikers.setTag(item);
                    fsLikers.setOnClickListener(onLikersClick);
                    fsLikers.setImageResource(AppHelper.getFollowIconRes(item));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Caption width limit measured from the first laid-out post row and shared by all instances.
     * Zero or a negative value means it has not been measured yet.
     */
    static int cachedMaxWidth;

    @Override
    public int getItemCount() {
        // A null or empty list yields no rows at all, not even the loading footer. Otherwise the
        // count is posts + footer + footerCount, for example 10 + 1 + 1 = 12.
        if (items == null || items.size() == 0) {
            return 0;
        } else {
            return items.size() + 1 + footerCount;
        }

    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        // Partial rebinds arrive as boxed Integer payloads from notifyItemChanged with a
        // FeedItem.UPD_ value. contains compares them with equals, so several flags delivered
        // together are each applied, in the order below. Payloads must target post rows only:
        // getItem returns null elsewhere, and the PostViewHolder casts fail.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {

            if (payloads.contains(FeedItem.UPD_PROGRESS)) {
                FeedItem item = getItem(position);
                PostViewHolder p = (PostViewHolder) holder;
                p.playButton.setImageResource(item.playIconRes);
                if (item.playState == PlayState.play || item.playState == PlayState.pause) {
                    // Percent played, computed in double: 15000 of 60000 ms gives 25. A durationMs
                    // of 0 yields infinity or NaN, which the int cast turns into Integer.MAX_VALUE
                    // or 0. The player is attached only while the item plays or is paused.
                    p.progressWheel.setProgress((int) (((double) item.playedMs / item.durationMs) * 100));
                    p.playerControls.setPlayer(listener.getPlayer());
                    p.timeBar.setVisibility(View.VISIBLE);
                } else {
                    p.progressWheel.setProgress(0);
                    p.playerControls.setPlayer(null);
                    p.timeBar.setVisibility(View.INVISIBLE);
                }
                // bufferedMs goes to the secondary progress as a raw value, not a percentage.
                // item.position is formatted as the time text.
                p.progressWheel.setSecoderyProgress(item.bufferedMs);
                p.timeText.setText(ValriVexUtils.formatTimePrefix(item.position));
            }

            if (payloads.contains(FeedItem.UPD_LIKED_INFO)) {
                FeedItem item = getItem(position);
                PostViewHolder p = (PostViewHolder) holder;
                p.likeButton.setImageResource(item.liked ? R.drawable.liked_btn : R.drawable.like_btn_selector);
                // The count text is updated even when it will be hidden. A like count of 0 hides
                // it.
                p.likesCountText.setText(String.valueOf(item.likeCount) + " likes");
                if (item.likeCount > 0) {
                    p.likesCountText.setVisibility(View.VISIBLE);
                } else {
                    p.likesCountText.setVisibility(View.GONE);
                }
            }

            fastShare:
            if (payloads.contains(FeedItem.UPD_FASTSHARE_INFO)) {
                FeedItem item = getItem(position);
                // && binds tighter than ||, so the buttons are allowed when the saved customer
                // owns an original post, or owns the repost of a reposted one. On whichever branch
                // runs, customersId or repostOwnerId must be non-null, since equals is called on
                // it.
                boolean isShareVisible = !item.isRepost && item.customersId.equals(AppHelper.getSavedCustomerId(context))
                        || item.isRepost && item.repostOwnerId.equals(AppHelper.getSavedCustomerId(context));
                if (item.postType == 2 && !isShareVisible) {
                    // This leaves only the fast-share block, so a UPD_COMMENTS_INFO payload
                    // delivered together with this one is still applied for such a post.
                    break fastShare;
                }

                PostViewHolder p = (PostViewHolder) holder;
                // lastBoundHolder tracks the single row whose fast-share buttons are faded in.
                // Rebinding that same holder does nothing, so the animation runs only when the
                // selection moves to another row.
                if (lastBoundHolder == null || p != lastBoundHolder) {
                    p.fastShareLayout.setVisibility(View.VISIBLE);
                    // The buttons start transparent and each fades in over 400 ms, staggered:
                    // Facebook at once, Twitter after 200 ms, and WhatsApp after 400 ms when it is
                    // present.
                    p.fastFacebookShare.setAlpha(0);
                    p.fastTwitterShare.setAlpha(0);
                    p.fastWhatsappShare.setAlpha(0);
                    p.fastFacebookShare.animate().alpha(1).setDuration(400).setListener(null);
                    p.fastTwitterShare.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            p.fastTwitterShare.animate().alpha(1).setDuration(400).setListener(null);
                        }
                    }, 200);
                    if (hasWhatsApp) {
                        p.fastWhatsappShare.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                p.fastWhatsappShare.animate().alpha(1).setDuration(400).setListener(null);
                            }

                        }, 400);
                    }

                    // The previous row's buttons fade to alpha 0, but its fastShareLayout is left
                    // visible. The buttons therefore still occupy their place in that row.
                    if (lastBoundHolder != null) {
                        lastBoundHolder.fastFacebookShare.animate().alpha(0).setDuration(400).setListener(null);
                        lastBoundHolder.fastTwitterShare.animate().alpha(0).setDuration(400).setListener(null);
                        if (hasWhatsApp) {
                            lastBoundHolder.fastWhatsappShare.animate().alpha(0).setDuration(400).setListener(null);
                        }
                    }
                    // The field is static, so the newly selected holder is tracked across all
                    // adapter instances.
                    lastBoundHolder = p;
                }
            }

            // Only the counts and the 'View all' link change here. The individual comment rows are
            // rebuilt only by a full bind.
            if (payloads.contains(FeedItem.UPD_COMMENTS_INFO)) {
                FeedItem item = getItem(position);
                PostViewHolder p = (PostViewHolder) holder;
                p.commentsCountText.setText(String.valueOf(item.commentCount) + " comments");
                if (item.commentCount > 3) {
                    p.moreCommentsText.setText("View all " + String.valueOf(item.commentCount) + " comments");
                }


                if (item.commentCount > 3) {

                    p.moreCommentsText.setText("View all " + String.valueOf(item.commentCount) + " comments");
                    p.moreCommentsText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.onCommentsClick(item);
                        }
                    });

                    // moreCommentsText may already be in the panel from the full bind, and adding
                    // a view that already has a parent throws IllegalStateException, hence the
                    // check.
                    if (p.moreCommentsText.getParent() == null) {
                        p.commentsPanel.addView(p.moreCommentsText);
                    }


                } else {

                    // ViewGroup.removeView ignores a view that is not its child, so this works
                    // whether or not the link was present.
                    p.commentsPanel.removeView(p.moreCommentsText);
                }

                if (item.commentCount > 0) {
                    p.commentsCountText.setVisibility(View.VISIBLE);
                } else {
                    p.commentsCountText.setVisibility(View.GONE);
                }

                // A null comments array hides the panel here. A non-null array does not re-show it
                // in this branch.
                if (item.comments == null) {
                    p.commentsPanel.setVisibility(View.GONE);
                }


            }

        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 3) {
            final PeopleMayKnowViewHolder h = (PeopleMayKnowViewHolder) holder;
            FeedCache.loadPeople(new ServerApi.ResultCallback() {
                @Override
                public void onResult(String json) {
                }
            }, false);
        } else if (getItemViewType(position) == 2) {
            final PeopleMayKnowViewHolder h = (PeopleMayKnowViewHolder) holder;



            // The views are filled only inside the FeedCache callback. A JSON parse failure is
            // logged and leaves the array null, so bindTrendingProfiles changes nothing, while the
            // title and the 'more' click are still set.
            FeedCache.loadPopular(new ServerApi.ResultCallback() {
                @Override
                public void onResult(String json) {
                    JSONArray trendingjsonarray = null;
                    // Transform to a JSON array.
                    try {
                        trendingjsonarray = new JSONArray(json);
                    } catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                    bindTrendingProfiles(trendingjsonarray, h);
                    h.titleText.setText("\u2022 Trending Profiles \u2022");
                    h.moreImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onTrendingMoreClick();
                        }
                    });
                }
            }, false);

        } else if (getItemViewType(position) == TYPE_FOOTER) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // The spinner reflects the loading flag as of this bind. Rows are not created when the
            // list is empty, so no spinner shows for an empty feed.
            if (loading) {
                loadingViewHolder.progressBar.setVisibility(View.VISIBLE);
            } else {
                loadingViewHolder.progressBar.setVisibility(View.GONE);
            }

            return;
        } else {
            final FeedItem item = getItem(position);

            // Each listener below captures this item and holder and is replaced on every bind, so
            // a recycled holder acts on its latest item. Calls that pass a position use
            // getAdapterPosition at click time, which is NO_POSITION (-1) when the row is no
            // longer bound to a position.
            final PostViewHolder h = (PostViewHolder) holder;
            h.options = item;

            h.playButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {
                        // Listener errors are logged to CrashReporter instead of escaping the
                        // click handler. This is repeated in most handlers below; the fast-share
                        // and per-comment handlers call the listener directly.
                        listener.onPlayClick(item, h.getAdapterPosition());
                    } catch (Exception ex) {
                        CrashReporter.logException(ex);
                    }
                }

            });

            h.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sign-in method "3" with the email-verified flag false shows the dialog instead of
                    // performing the action. Any other method goes straight to the listener. The
                    // same check guards comment, share, menu and repost. The context must be a
                    // FragmentActivity here. isEmailVerified must not return null, since the
                    // comparison unboxes it.
                    if (AppHelper.getSignInMethod().equals("3")) {
                        Boolean selectflag = AppHelper.isEmailVerified(context);
                        if (selectflag == false) {
                            FragmentActivity activity = (FragmentActivity) context;
                            FragmentManager fm = activity.getSupportFragmentManager();
                            DialogScreenFragment deleteDialogFragment = new DialogScreenFragment();

                            deleteDialogFragment.show(fm, "MyDialogFragment");
                        } else {

                            try {
                                listener.onLikeClick(item, h.getAdapterPosition());
                                // The icon is refreshed right after the listener returns, so it
                                // matches the new state only if onLikeClick updated item.liked
                                // before returning.
                                h.likeButton.setImageResource(item.liked ? R.drawable.liked_btn : R.drawable.like_btn_selector);
                            } catch (Exception ex) {
                                CrashReporter.logException(ex);
                            }
                        }
                    } else {
                        try {
                            listener.onLikeClick(item, h.getAdapterPosition());
                            h.likeButton.setImageResource(item.liked ? R.drawable.liked_btn : R.drawable.like_btn_selector);
                        } catch (Exception ex) {
                            CrashReporter.logException(ex);
                        }
                    }
                }
            });

            h.likesCountText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        listener.onLikesCountClick(item);
                    } catch (Exception ex) {
                        CrashReporter.logException(ex);
                    }
                }
            });

            h.commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppHelper.getSignInMethod().equals("3")) {
                        Boolean selectflag = AppHelper.isEmailVerified(context);
                        if (selectflag == false) {
                            FragmentActivity activity = (FragmentActivity) context;
                            FragmentManager fm = activity.getSupportFragmentManager();
                            DialogScreenFragment deleteDialogFragment = new DialogScreenFragment();

                            deleteDialogFragment.show(fm, "MyDialogFragment");
                        } else {

                            try {
                                listener.onCommentButtonClick(item);
                            } catch (Exception ex) {
                                CrashReporter.logException(ex);
                            }
                        }
                    } else {
                        try {
                            listener.onCommentButtonClick(item);
                        } catch (Exception ex) {
                            CrashReporter.logException(ex);
                        }
                    }
                }
            });

            h.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppHelper.getSignInMethod().equals("3")) {
                        Boolean selectflag = AppHelper.isEmailVerified(context);
                        if (selectflag == false) {
                            FragmentActivity activity = (FragmentActivity) context;
                            FragmentManager fm = activity.getSupportFragmentManager();
                            DialogScreenFragment deleteDialogFragment = new DialogScreenFragment();

                            deleteDialogFragment.show(fm, "MyDialogFragment");
                        } else {

                            try {
                                listener.onShareClick(item, h.getAdapterPosition());
                            } catch (Exception ex) {
                                CrashReporter.logException(ex);
                            }
                        }
                    } else {
                        try {
                            listener.onShareClick(item, h.getAdapterPosition());
                        } catch (Exception ex) {
                            CrashReporter.logException(ex);
                        }
                    }

                }
            });

            h.commentsCountText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        listener.onCommentsClick(item);
                    } catch (Exception ex) {
                        CrashReporter.logException(ex);
                    }
                }
            });

            h.moreIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (AppHelper.getSignInMethod().equals("3")) {
                        Boolean selectflag = AppHelper.isEmailVerified(context);
                        if (selectflag == false) {
                            FragmentActivity activity = (FragmentActivity) context;
                            FragmentManager fm = activity.getSupportFragmentManager();
                            DialogScreenFragment deleteDialogFragment = new DialogScreenFragment();

                            deleteDialogFragment.show(fm, "MyDialogFragment");
                        } else {

                            try {
                                listener.onMenuClick(item, h.getAdapterPosition());
                            } catch (Exception ex) {
                                CrashReporter.logException(ex);
                            }
                        }
                    } else {
                        try {
                            listener.onMenuClick(item, h.getAdapterPosition());
                        } catch (Exception ex) {
                            CrashReporter.logException(ex);
                        }
                    }

                }
            });

            // The author photo and the whole main panel (listener at 560) both open the post
            // author through onUserClick.
            h.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        listener.onUserClick(item);
                    } catch (Exception ex) {
                        CrashReporter.logException(ex);
                    }
                }
            });


            // The name in the description panel has its own callback, separate from the author
            // photo.
            h.descriptionNameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        listener.onDescriptionNameClick(item);
                    } catch (Exception ex) {
                        CrashReporter.logException(ex);
                    }
                }
            });

            h.mainPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        listener.onUserClick(item);
                    } catch (Exception ex) {
                        CrashReporter.logException(ex);
                    }
                }
            });

            h.infoPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        listener.onInfoPanelClick(item);
                    } catch (Exception ex) {
                        CrashReporter.logException(ex);
                    }
                }
            });


            // The repost author's photo and name (listener at 594) both go to onRepostUserClick.
            h.repostPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        listener.onRepostUserClick(item);
                    } catch (Exception ex) {
                        CrashReporter.logException(ex);
                    }
                }
            });

            h.repostNameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        listener.onRepostUserClick(item);
                    } catch (Exception ex) {
                        CrashReporter.logException(ex);
                    }
                }
            });

            h.repostButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppHelper.getSignInMethod().equals("3")) {
                        Boolean selectflag = AppHelper.isEmailVerified(context);
                        if (selectflag == false) {
                            FragmentActivity activity = (FragmentActivity) context;
                            FragmentManager fm = activity.getSupportFragmentManager();
                            DialogScreenFragment deleteDialogFragment = new DialogScreenFragment();

                            deleteDialogFragment.show(fm, "MyDialogFragment");
                        } else {

                            try {
                                listener.onRepostClick(item, h.getAdapterPosition());
                            } catch (Exception ex) {
                                CrashReporter.logException(ex);
                            }
                        }
                    } else {
                        try {
                            listener.onRepostClick(item, h.getAdapterPosition());
                        } catch (Exception ex) {
                            CrashReporter.logException(ex);
                        }
                    }

                }
            });


            // From here, every visible part of the holder is set for this item, with each view set
            // in both branches of each test, because holders are recycled from other posts.
            h.playButton.setImageResource(item.playIconRes);
            h.likeButton.setImageResource(item.liked ? R.drawable.liked_btn : R.drawable.like_btn_selector);

            h.nameText.setText(item.caption);
            // Width left for the caption after the badge, star and menu icons plus dpToPx(context,
            // 35). A 1000 px panel with three 48 px icons and a 105 px dpToPx result gives 1000 −
            // (144 + 105) = 751. Before layout, getWidth returns 0, so the value stays zero or
            // negative and is retried on the next bind. Once positive, it is reused for every row.
            if (cachedMaxWidth <= 0) {
                cachedMaxWidth = h.mainPanel.getWidth() -
                        (h.verifiedIcon.getWidth() + h.starIcon.getWidth() + h.moreIcon.getWidth() + ValriVexUtils.dpToPx(context, 35));
            }
            if (cachedMaxWidth > 0) {
                h.nameText.setMaxWidth(cachedMaxWidth);
            }

            h.timeAgoText.setText(item.repostTitle);
            // A post of type 2 without a location hides the share button. Every other post shows
            // it.
            if (item.postType == 2 && !item.hasLocation) {
                h.shareButton.setVisibility(View.GONE);
            } else {
                h.shareButton.setVisibility(View.VISIBLE);
            }
            h.commentsCountText.setText(String.valueOf(item.commentCount) + " comments");
            h.likesCountText.setText(String.valueOf(item.likeCount) + " likes");
            // positionText gets the total duration, while timeText below shows the formatted
            // item.position.
            h.positionText.setDuration(item.durationMs);

            // Same progress logic as the UPD_PROGRESS payload, so a full bind and a partial bind
            // leave the row in the same state.
            if (item.playState == PlayState.play || item.playState == PlayState.pause) {
                h.progressWheel.setProgress((int) (((double) item.playedMs / item.durationMs) * 100));
                h.playerControls.setPlayer(listener.getPlayer());
                h.timeBar.setVisibility(View.VISIBLE);
            } else {
                h.progressWheel.setProgress(0);
                h.playerControls.setPlayer(null);
                h.timeBar.setVisibility(View.INVISIBLE);
            }

            h.progressWheel.setSecoderyProgress(item.bufferedMs);
            h.timeText.setText(ValriVexUtils.formatTimePrefix(item.position));

            h.verifiedIcon.setVisibility(item.showBadge ? View.VISIBLE : View.GONE);
            h.starIcon.setVisibility(item.hasAudio ? View.VISIBLE : View.GONE);

            int defaultImageResId;
            // Same gender-to-placeholder mapping as the trending slots: 1 is male, 2 is female,
            // and anything else is other.
            if (item.gender == 1) {
                defaultImageResId = R.drawable.male_large_icon;
            } else if (item.gender == 2) {
                defaultImageResId = R.drawable.female_large_icon;
            } else {
                defaultImageResId = R.drawable.other_large_icon;
            }

            String userProfile = item.avatarUrl;
            // Same empty-to-null conversion as in bindTrendingProfiles, so Picasso shows the
            // gender placeholder instead of failing on an empty path.
            if (userProfile == null || userProfile.isEmpty()) {
                userProfile = null;
            }

            com.squareup.picasso.RequestCreator creator = com.squareup.picasso.Picasso.with(context).load(userProfile);
            creator.error(defaultImageResId);
            creator.placeholder(defaultImageResId);
            creator.into(h.photo);

            // The description panel appears only for a non-empty mediaUrl. Its text is shown
            // linkified under the caption, and LinkMovementMethod makes those links clickable.
            if (item.mediaUrl != null && item.mediaUrl.length() > 0) {
                h.descriptionPanel.setVisibility(View.VISIBLE);
                h.descriptionNameText.setText(item.caption);
                h.descriptionText.setText(ValriVexUtils.linkifyAll(item.mediaUrl));
                h.descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                h.descriptionPanel.setVisibility(View.GONE);
            }


            if (item.comments != null) {

                h.commentsPanel.setVisibility(View.VISIBLE);
                // removeAllViews clears rows left from the previous item and also detaches
                // moreCommentsText. That is why it can be added again below without a parent
                // check.
                h.commentsPanel.removeAllViews();

                for (int c = 0; c < item.comments.length(); c++) {

                    // Inflated with no parent, so the row takes the panel's default layout params
                    // when added. The fixed child indexes follow comment_panel: root child 1 holds
                    // the name, the text and the audio row, and the audio row holds the play
                    // button at 0 and the length text at 3.
                    View o = inflater.inflate(R.layout.comment_panel, null, false);
                    h.commentsPanel.addView(o);
                    o.setVisibility(View.VISIBLE);
                    final int index = c;
                    LinearLayout layout = (LinearLayout) ((LinearLayout) o).getChildAt(1);
                    TextView userNameText = (TextView) layout.getChildAt(0);
                    TextView commentText = (TextView) layout.getChildAt(1);
                    LinearLayout linearLayout = (LinearLayout) layout.getChildAt(2);
                    ImageButton commentplaybtn = (ImageButton) linearLayout.getChildAt(0);
                    TextView commentLength = (TextView) linearLayout.getChildAt(3);
                    JSONObject comment = item.comments.optJSONObject(c);
                    userNameText.setText(comment.optString("name"));
                    commentText.setText(ValriVexUtils.linkifyAll(comment.optString("comment")));
                    commentText.setLinkTextColor(context.getResources().getColor(R.color.hmo_blue));
                    commentText.setMovementMethod(LinkMovementMethod.getInstance());

                    // The type field decides what shows, ignoring case: 'text' shows the comment
                    // text, 'audio' shows the audio row, and any other value hides both.
                    if (comment.optString("type").equalsIgnoreCase("text")) {
                        commentText.setVisibility(View.VISIBLE);
                    } else {
                        commentText.setVisibility(View.GONE);
                    }


                    if (comment.optString("type").equalsIgnoreCase("audio")) {

                        linearLayout.setVisibility(View.VISIBLE);
                        // An audio comment must carry a numeric time. optString yields an empty
                        // string for a missing key, which Integer.parseInt rejects with a
                        // NumberFormatException that leaves this bind.
                        commentLength.setText(ValriVexUtils.formatTimePrefix(Integer.parseInt(comment.optString("time"))));
                    } else {
                        linearLayout.setVisibility(View.GONE);
                    }


                    // The play button and the audio row (listener at 749) both open the whole
                    // comment list through onCommentsClick, not a single comment.
                    commentplaybtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.onCommentsClick(item);
                        }
                    });

                    linearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.onCommentsClick(item);
                        }
                    });


                    userNameText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Reads the comment again by its captured index at click time and
                            // passes its id field to onCommentClick.
                            String cus_id = item.comments.optJSONObject(index).optString("id");
                            listener.onCommentClick(item, cus_id);
                        }
                    });


                }


                // More than three comments appends the link after the rows. For example, 7
                // comments shows 'View all 7 comments'.
                if (item.commentCount > 3) {

                    h.moreCommentsText.setText("View all " + String.valueOf(item.commentCount) + " comments");
                    h.moreCommentsText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.onCommentsClick(item);
                        }
                    });

                    h.commentsPanel.addView(h.moreCommentsText);


                }


            } else {

                h.commentsPanel.setVisibility(View.GONE);
            }

            // A repost is drawn as an inset card, with 8 dp side and bottom margins and the repost
            // background. The else branch resets the background and margins to zero, so a recycled
            // holder does not keep them.
            if (item.isRepost) {
                int margin = ValriVexUtils.dpToPx(context, 8);
                h.postPanel.setBackgroundResource(R.drawable.repost_bg);
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) h.postPanel.getLayoutParams();
                p.setMargins(margin, 0, margin, margin);
                h.postPanel.setLayoutParams(p);
                h.repostTopDivider.setVisibility(View.VISIBLE);
                h.repostPanel.setVisibility(View.VISIBLE);
                h.repostNameText.setText(item.repostUser);


                // Null or empty repost text hides the description. Otherwise it is linkified,
                // clickable and shown.
                if (item.repostText != null) {
                    h.repostDescText.setMovementMethod(LinkMovementMethod.getInstance());
                    h.repostDescText.setText(ValriVexUtils.linkifyAll(item.repostText));
                    if (item.repostText.length() >= 1) {
                        h.repostDescText.setVisibility(View.VISIBLE);
                    } else {
                        h.repostDescText.setVisibility(View.GONE);
                    }
                } else {
                    h.repostDescText.setVisibility(View.GONE);
                }

                // The repost icons also come from item.gender, the same field used for the author,
                // so the error and placeholder drawables below resolve to the same resource.
                int defaultImageRepostResId;
                if (item.gender == 1) {
                    defaultImageRepostResId = R.drawable.male_large_icon;
                } else if (item.gender == 2) {
                    defaultImageRepostResId = R.drawable.female_large_icon;
                } else {
                    defaultImageRepostResId = R.drawable.other_large_icon;
                }

                String userRepostProfile = item.repostAvatarUrl;
                if (userRepostProfile == null || userRepostProfile.isEmpty()) {
                    userRepostProfile = null;
                }

                com.squareup.picasso.RequestCreator creatorRepost = com.squareup.picasso.Picasso.with(context).load(userRepostProfile);
                creatorRepost.error(defaultImageRepostResId);
                creatorRepost.placeholder(defaultImageResId);
                creatorRepost.into(h.repostPhoto);

            } else {
                h.repostTopDivider.setVisibility(View.GONE);
                h.repostPanel.setVisibility(View.GONE);
                h.postPanel.setBackgroundResource(0);
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) h.postPanel.getLayoutParams();
                p.setMargins(0, 0, 0, 0);
                h.postPanel.setLayoutParams(p);
            }


            //Feed Images
            if (item.coverUrl != null && !item.coverUrl.isEmpty()) {

                com.squareup.picasso.RequestCreator c = com.squareup.picasso.Picasso.with(context).load(item.coverUrl);
                c.error(R.drawable.mask_edit_picture);
                c.placeholder(R.drawable.mask_edit_picture);
                c.into(h.waveImage);
            } else {
                // Fallback cover for posts without a URL. Unlike the URL path, it sets no
                // placeholder.
                int fallback = coverImages[1];
                try {
                    // coverIndex is 1-based and wraps modulo 10: 3 picks post_cover_3 and 12 picks
                    // post_cover_2. A coverIndex of 0 gives index -1, the array access throws, and
                    // the preset post_cover_2 is kept after logging.
                    fallback = coverImages[(item.coverIndex - 1) % coverImages.length];
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
                com.squareup.picasso.RequestCreator c = com.squareup.picasso.Picasso.with(context).load(fallback);
                c.error(R.drawable.mask_edit_picture);
                c.into(h.waveImage);
            }

            // Each fast-share button passes the item and its current adapter position, without the
            // email-verification gate used on the main share button.
            h.fastFacebookShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onFastFacebookShareClick(item, h.getAdapterPosition());
                }
            });

            h.fastTwitterShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onFastTwitterShareClick(item, h.getAdapterPosition());
                }
            });

            // Without WhatsApp, the button is hidden here, and the payload bind also skips its
            // fade-in.
            if (!hasWhatsApp) {
                h.fastWhatsappShare.setVisibility(View.GONE);
            }

            h.fastWhatsappShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onFastWhatsappShareClick(item, h.getAdapterPosition());
                }
            });


            // Promoted posts show the suggested-title icon.
            h.suggestedTitleIcon.setVisibility(item.promoted ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Passing TYPE_ITEM removes the inserted row, and any other type adds one at threshold. The
     * row count and every post position past threshold then shift by one, so the caller must
     * notify the RecyclerView. For example, setFooterConfig(2, 5) on 10 posts makes position 5 the
     * trending panel and gives 12 rows.
     */
    public void setFooterConfig(int itemType, int threshold) {
        loadMoreType = itemType;
        if (itemType == TYPE_ITEM) {
            footerCount = 0;
        } else {
            footerCount = 1;
            footerThreshold = threshold;
        }
    }

    /**
     * Number of rows in a non-empty list that are not posts: the loading footer plus footerCount.
     * getItemCount minus this value equals items.size().
     */
    public int getPrefixCount() {
        return 1 + footerCount;
    }

    /**
     * Holds the spinner of loading_footer. findViewById returns null if R.id.progressbar is
     * missing from that layout.
     */
    class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressbar);
        }
    }

    /**
     * The row whose fast-share buttons are currently faded in. It is static, so a single holder is
     * tracked across all adapter instances.
     */
    static PostViewHolder lastBoundHolder;

    /**
     * Maps a post position to its list index by subtracting the inserted row once past
     * footerThreshold. With footerCount 1 and threshold 5, position 6 returns items[5]. Non-post
     * positions and any failed lookup, such as an index past a shrunken vector, return null.
     */
    public FeedItem getItem(int position) {
        try {
            if (getItemViewType(position) == TYPE_ITEM) {
                return (position >= footerThreshold) ? items.elementAt(position - footerCount) : items.elementAt(position);
            }
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * play and pause show progress and attach the listener's player, while stop and loading reset
     * the progress and detach it.
     */
    enum PlayState {stop, pause, play, loading;}

    /**
     * Mutable state for one post row. Play state, progress and like fields are changed in place,
     * then redrawn through a UPD_ payload or a full bind.
     */
    public class FeedItem {
        protected String postId;
        int index;
        int remainingTime;
        public String caption;
        public String ownerId;
        public int durationMs;
        public String mediaPath;
        public int mediaType;
        JSONArray comments;
        int commentCount;
        public int likeCount;
        int gender;
        public String customersId;
        public boolean liked = false;
        boolean promoted = false;
        public FeedMode feedType;
        int postType;
        boolean hasAudio;
        boolean showBadge;
        public boolean isRepost;
        public String repostUser;
        public String repostOwnerId;
        public String repostId;
        protected String repostTitle;
        String repostText;
        public String mediaUrl;
        public String avatarUrl;
        String repostAvatarUrl;
        boolean hasLocation;
        public String coverUrl;
        int coverIndex;
        /**
         * Passed to formatTimePrefix for the row's time text on both full and progress binds.
         */
        public int position;
        PlayState playState = PlayState.stop;
        public int playedMs;
        public int bufferedMs;
        /**
         * Drawable on the play button. It starts as play_btn, is swapped by setPlayIconRes or
         * setLoadingIcon, and is applied on the next bind or UPD_PROGRESS payload.
         */
        public int playIconRes;

        /**
         * Copies the given values into fields, then starts the item stopped, with zero progress
         * and the play icon.
         */
        public FeedItem(int index, FeedMode feedType, int authorId, String caption, String ownerId, String mediaUrl, String dateTimeString, int durationMs, String mediaPath, int mediaType, JSONArray comments, JSONArray tags,
                        int commentCount, int likeCount, int gender, String customersId, boolean liked, ProgressBar progressBar, int position, int listenCount,
                        int postType, boolean hasAudio, boolean showBadge, boolean isRepost, String repostUser, String repostText,
                        String repostDateTimeString, String repostOwnerId, String repostId, String repostTitle, int commentLikeCount, int repostCount, String avatarUrl, String repostAvatarUrl, String coverUrl, int coverIndex, boolean hasLocation, boolean promoted) {
            this.index = index;
            // The post's id arrives as mediaPath (FeedTab.createItem passes Spks_ID there).
            this.postId = mediaPath;
            this.caption = caption;
            this.ownerId = ownerId;
            this.durationMs = durationMs;
            this.mediaPath = mediaPath;
            this.mediaType = mediaType;
            this.comments = comments;
            this.commentCount = commentCount;
            this.likeCount = likeCount;
            this.gender = gender;
            this.customersId = customersId;
            this.liked = liked;
            this.feedType = feedType;
            this.postType = postType;
            this.hasAudio = hasAudio;
            this.showBadge = showBadge;
            this.isRepost = isRepost;
            this.repostUser = repostUser;
            this.repostOwnerId = repostOwnerId;
            this.repostId = repostId;
            this.repostTitle = repostTitle;
            ValriVexUtils.relativeTimeString(dateTimeString);
            this.repostText = repostText;
            this.mediaUrl = mediaUrl;
            this.avatarUrl = avatarUrl;
            this.repostAvatarUrl = repostAvatarUrl;
            this.hasLocation = hasLocation;
            this.coverUrl = coverUrl;
            this.promoted = promoted;
            this.coverIndex = coverIndex;
            this.position = position;

            playedMs = 0;
            bufferedMs = 0;
            playIconRes = R.drawable.play_btn;
        }


        /**
         * Distinct payload flags for notifyItemChanged. They are boxed when sent and matched with
         * equals by the payload bind, and one notify can carry several.
         */
        public static final int UPD_PROGRESS = 1;
        public static final int UPD_LIKED_INFO = 2;
        public static final int UPD_FASTSHARE_INFO = 3;
        public static final int UPD_COMMENTS_INFO = 4;

        /**
         * Returns the value just stored, so a caller can set it and use it in one expression.
         */
        public int setPlayIconRes(int playIconRes) {
            this.playIconRes = playIconRes;
            return this.playIconRes;
        }

        public void setLoadingIcon() {
            playIconRes = R.drawable.feed_loading_progress;
        }

        public void setPlayState(PlayState state) {
            this.playState = state;
        }

        public void setLiked(boolean liked) {
            this.liked = liked;
        }

    }

    /**
     * Receives every click from post rows, trending slots and comment rows, and supplies the
     * player attached to the controls of the playing row.
     */
    public interface FeedListener {

        void onTrendingMoreClick();

        void onInfoPanelClick(FeedItem item);
        void onPlayClick(FeedItem item, int itemPosition);
        /**
         * cusID is the id field of the comment whose author name was tapped.
         */
        void onCommentClick(FeedItem item, String cusID);
        void onProfileClick(String customerId);
        void onLikersClick(JSONObject item, View view);
        /**
         * Called on every bind of a playing or paused row, including UPD_PROGRESS payload binds.
         */
        com.google.android.exoplayer2.Player getPlayer();
        void onUserClick(FeedItem item);
        void onShareClick(FeedItem item, int position);
        void onLikesCountClick(FeedItem item);
        void onMenuClick(FeedItem item, int position);
        void onDescriptionNameClick(FeedItem item);
        void onLikeClick(FeedItem item, int position);
        void onCommentButtonClick(FeedItem item);
        void onRepostClick(FeedItem item, int position);
        void onCommentsClick(FeedItem item);
        void onFastWhatsappShareClick(FeedItem item, int position);
        void onRepostUserClick(FeedItem item);
        void onFastFacebookShareClick(FeedItem item, int position);
        void onFastTwitterShareClick(FeedItem item, int position);
    }


}
