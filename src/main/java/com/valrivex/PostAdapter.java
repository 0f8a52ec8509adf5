/*
 * Feeds a RecyclerView from a Vector of PostItem entries and adds one trailing footer row whose
 * progress bar follows the loading flag. getItemCount and getItemViewType decide the kind of each
 * row. onCreateViewHolder inflates the footer itself and leaves post rows to a subclass's
 * createPostViewHolder. onBindViewHolder fills a post row in two steps: bindItem sets the shared
 * user header and its clicks, then the subclass's bindPostContent adds the rest. Taps go to the
 * OnPostActionListener given at construction, each with the row's PostItem. The Vector is held
 * rather than copied, so callers that change it, or call setLoading, must notify the adapter
 * themselves.
 */
package com.valrivex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.valrivex.api.RequestManager;
import com.valrivex.utils.ValriVexUtils;

import java.util.Vector;

import org.json.JSONObject;

/**
 * Subclasses supply the post row holder and its content binding; the holder they create must be a
 * UserViewHolder, because bindItem casts to it.
 */
public abstract class PostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Every row except the footer maps position i to posts.elementAt(i).
     */
    protected Vector<PostItem> posts;
    /**
     * Read only when the footer row is bound, so a change appears after that row is bound again.
     */
    protected boolean loading;
    protected Context context;
    OnPostActionListener listener;
    public PostAdapter(Context context, Vector<PostItem> posts, OnPostActionListener listener) {
        super();
        RequestManager.getInstance().getImageLoader();
        this.posts = posts;
        this.context = context;
        this.listener = listener;
    }
    /**
     * Per-row state kept next to the server JSON; as a non-static inner class, it needs an adapter
     * instance to be created.
     */
    public class PostItem {
        public JSONObject data;
        public int id;
        public DisplayMode displayMode;
        public int progress = 0;
        public int retryCount = 0;
        public int index;
        PlayState playState;
        public int iconRes = R.drawable.play_white;
        /**
         * A new item starts visible (show), stopped, and with the white play icon.
         */
        public PostItem(int id, JSONObject data) {
            this.displayMode = DisplayMode.show;
            this.playState = PlayState.stop;
            this.id = id;
            this.data = data;
        }
        /**
         * Returns the value it just stored, so a caller can set and use it in one expression.
         */
        public int setIconRes(int iconRes) {
            this.iconRes = iconRes;
            return this.iconRes;
        }

        public void showLoadingIcon() {
            this.iconRes = R.drawable.feed_loading_progress_white_new;
        }

        public void setPlayState(PlayState playState) {
            this.playState = playState;
        }
    }
    enum PlayState {
        stop, pause, play, loading
    }
    enum DisplayMode {
        padding_delete, show
    }
    // One extra row for the loading footer when there are posts
    @Override
    public int getItemCount() {
        // Example: 5 posts give 6 rows, positions 0-4 for posts and 5 for the footer; a null or
        // empty list gives 0 rows, so the footer never appears on its own.
        return (posts == null || posts.size() == 0) ? 0 : posts.size()+1;
    }
    public abstract RecyclerView.ViewHolder createPostViewHolder(final ViewGroup parent);
    /**
     * Binds the header that every post row shares: nickname, profile photo and the three click
     * forwards. The listeners capture this item, so each rebind replaces them with listeners for
     * the row's current item.
     */
    public void bindItem(final RecyclerView.ViewHolder h, int position, final PostItem item) {
        final UserViewHolder holder = (UserViewHolder)h;
        holder.nameText.setText(item.data.optString("Nickname"));
        holder.nameText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                listener.onNameClick(item);
            }
        });
        holder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                listener.onPhotoClick(item);
            }
        });
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item);
            }
        });
        // Rows marked padding_delete stay in the list but collapse to GONE with a 1-pixel height,
        // so the positions of the other rows do not shift.
        if(item.displayMode == DisplayMode.padding_delete) {
            holder.itemView.setVisibility(View.GONE);
            holder.itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
        } else {
            holder.itemView.setVisibility(View.VISIBLE);
            holder.itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        }
        // Gender_ID 1 picks the male default picture and 2 the female one; any other value,
        // including a missing key (optInt gives 0), picks the other picture.
        int g = item.data.optInt("Gender_ID");
        int defPicResId;
        if(g == 1) {
            defPicResId = R.drawable.male_large_icon;
        } else if(g == 2) {
            defPicResId = R.drawable.female_large_icon;
        } else {
            defPicResId = R.drawable.other_large_icon;
        }
        String fn = ValriVexUtils.optStringOrNull(item.data, "ProfilePicturePath");
        // An empty path is treated like a missing one, so both fall back to the default picture.
        if(fn == null || fn.isEmpty()) {
            fn = null;
        }
        com.squareup.picasso.Picasso imageLoader = com.squareup.picasso.Picasso.with(context);
        com.squareup.picasso.RequestCreator r = imageLoader.load(fn);
        // The same default picture is the placeholder while loading and the image shown on
        // failure.
        r.error(defPicResId);
        r.placeholder(defPicResId);
        r.into(holder.photo);
    }
    public void setLoading(boolean b) {
        this.loading = b;
    }
    // The last row (never the first) is the loading footer
    @Override
    public int getItemViewType(int position) {
        // Example: with 3 posts (4 rows), positions 0-2 return 1 and position 3 returns -1.
        if(position == 0 || position != (getItemCount()-1)) {
            return 1;
        } else {
            return -1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // -1 and 1 are the only types getItemViewType returns, so the exception is reached only if
        // that method changes.
        if(viewType == -1) {
            View v = LayoutInflater.from(context).inflate(R.layout.loading_footer, parent, false);
            return new LoadingViewHolder(v);
        } else if(viewType == 1) {
            return createPostViewHolder(parent);
        } else {
            throw new IllegalArgumentException("Invalid ViewType: " + viewType);
        }
    }

    public abstract void bindPostContent(RecyclerView.ViewHolder holder, int position, PostItem item);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        // Post rows index posts directly, which lines up because the footer always comes after the
        // last post.
        if(getItemViewType(position) == -1) {
            LoadingViewHolder holder = (LoadingViewHolder) h;
            holder.progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        } else {
            PostItem item = posts.elementAt(position);
            bindItem(h, position, item);
            bindPostContent(h, position, item);
        }
    }

    class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;
        public LoadingViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressbar);
        }
    }
    /**
     * Gets the PostItem of the tapped row; bindItem calls onNameClick, onPhotoClick and
     * onItemClick.
     */
    public interface OnPostActionListener {
        void onItemClick(PostItem item);
        void onNameClick(PostItem item);
        void onPhotoClick(PostItem item);
        com.google.android.exoplayer2.Player getImageRequest();
        void onItemMoved(PostItem item, int position);
    }
}
