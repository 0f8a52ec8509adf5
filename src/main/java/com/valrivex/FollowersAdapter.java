/*
 * Backs a list of pending followers, where each row shows a nickname, an avatar and accept/decline
 * buttons. Every row shares the two click listeners and carries its Follower as the button tag, so
 * a click passes that row's entry to the FollowActionListener. The follower Vector is held by
 * reference, so after changing it or calling setFollowers the caller must refresh the list for
 * rows to change.
 */
package com.valrivex;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrivex.api.CrashReporter;
import com.valrivex.utils.RoundedImageView;

import java.util.Vector;

import org.json.JSONObject;

public class FollowersAdapter extends BaseAdapter {
    protected Vector<Follower> followers;
    protected LayoutInflater inflater;
    FollowActionListener listener;

    /**
     * Kept in an overridable method, so a subclass can use another layout as long as it has the
     * same view ids.
     */
    public int getLayoutId() {
        return R.layout.new_followers_adapter;
    }

    public FollowersAdapter(final Context context, final Vector<Follower> followers, final FollowActionListener listener) {
        this.followers = followers;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * Only swaps the reference and does not notify the list; the caller has to trigger a redraw.
     */
    public void setFollowers(final Vector<Follower> notifications) {
        followers = notifications;
    }

    public int getCount() {
        return followers.size();
    }

    public Object getItem(final int position) {
        return followers.elementAt(position);
    }

    public long getItemId(final int position) {
        // The id is the row position, so ids shift whenever entries are added or removed.
        return position;
    }

    public View getView(final int position, View convertView, final ViewGroup parent) {
        FollowerViewHolder holder;
        // When convertView is not null, we can reuse it directly, there is
        // no need to reinflate it. We only inflate a new View when
        // the convertView is null.
        if (convertView == null) {
            convertView = inflater.inflate(getLayoutId(), null);
            holder = new FollowerViewHolder();
        } else {
            // Get the ViewHolder back to get fast access to the TextView
            // and the ImageView.
            holder = (FollowerViewHolder) convertView.getTag();
        }
        // Bind the data efficiently with the holder.
        convertView.setTag(holder);
        // Views are looked up and listeners and tags set on every bind. A recycled row therefore
        // always points at the follower for its new position.
        bindView(holder, position, convertView);
        convertView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {

            }
        });
        return convertView;
    }

    private void bindView(final FollowerViewHolder holder, final int position, final View convertView) {
        holder.follower = followers.elementAt(position);
        holder.root = (LinearLayout) convertView.findViewById(R.id.llRoot);
        holder.photo = (RoundedImageView) convertView.findViewById(R.id.photo);
        holder.noButton = (ImageButton) convertView.findViewById(R.id.noBtn);
        holder.yesButton = (ImageButton) convertView.findViewById(R.id.yesBtn);
        holder.nameText = (TextView) convertView.findViewById(R.id.txtName);

        holder.noButton.setOnClickListener(noClickListener);
        holder.yesButton.setOnClickListener(yesClickListener);
        final Follower follower = holder.follower;
        // The tag is how the shared listeners learn which follower's button was pressed.
        holder.yesButton.setTag(follower);
        holder.noButton.setTag(follower);

        holder.nameText.setText(follower.data.optString("Nickname"));
        final Bitmap photo = follower.avatar;
        if (photo != null) {
            holder.photo.setImageBitmap(photo);
        } else {
            // Gender_ID 1 shows the male placeholder. Any other value, including the 0 that optInt
            // gives for a missing key, shows the female one.
            final int genderId = follower.data.optInt("Gender_ID");
            holder.photo.setImageResource(genderId == 1 ? R.drawable.male_icon : R.drawable.female_icon);
        }
    }

    class FollowerViewHolder {
        LinearLayout root;
        Follower follower;
        TextView nameText;
        RoundedImageView photo;
        ImageButton noButton;
        ImageButton yesButton;

    }

    /**
     * Exceptions thrown by the listener are reported and swallowed, so a failing accept leaves the
     * row as it was.
     */
    protected View.OnClickListener yesClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            try {
                listener.onAccept((Follower) v.getTag());
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        }
    };

    protected View.OnClickListener noClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            try {
                listener.onDecline((Follower) v.getTag());
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        }
    };

    /**
     * This is an inner, non-static class, so creating a Follower needs an adapter instance, as in
     * adapter.new Follower(id, data).
     */
    public class Follower {
        public int followerId;
        public JSONObject data;
        Bitmap avatar;

        public Follower(final int id, final JSONObject data) {
            followerId = id;
            this.data = data;
            this.avatar = avatar;
        }

        /**
         * Stores the bitmap for later binds only; the visible row changes on its next redraw.
         */
        public void setAvatar(final Bitmap avatar) {
            this.avatar = avatar;
        }

    }

    /**
     * Implemented by the screen hosting the list. Both callbacks receive the Follower taken from
     * the pressed button's tag.
     */
    public interface FollowActionListener {
        void onDecline(FollowersAdapter.Follower follower);

        void onAccept(FollowersAdapter.Follower follower);
    }
}
