/*
 * Feeds a RecyclerView with a list of activity notifications, each an ActivityItem holding a
 * header and a content JSON object, followed by one loading footer after the last item.
 * getItemViewType reads activityType_ID from each item's header. onCreateViewHolder turns that
 * number into a holder class over one of five layouts, and onBindViewHolder fills in text, profile
 * links, avatars and tap handlers for that number. Names become inline links built as escaped
 * HTML, and avatars load through Picasso with a gender-based placeholder. Every user action leaves
 * through ActivityActionListener, while the item vector and the footer's loading flag belong to
 * the caller and are read again on every bind.
 */
package com.valrivex;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valrivex.api.RequestManager;
import com.valrivex.core.ApplicationBase;
import com.valrivex.utils.CircleImageView;
import com.valrivex.utils.ValriVexUtils;
import com.valrivex.utils.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * View type -1 is reserved for the footer, and every other view type is an activityType_ID taken
 * from the data. A number with no case in onCreateViewHolder gets a hidden EmptyHolder, so an
 * unknown activity takes up no space in the list.
 */
public class ActivitiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives every tap and supplies the divider position. Binding calls getDividerIndex on it
     * for each non-footer row, so it must not be null by the time items are shown.
     */
    ActivityActionListener listener;
    /**
     * Used to inflate layouts, to start Picasso loads, to launch the store intent and to convert
     * the 4 dp divider height to pixels.
     */
    private Context context;
    /**
     * This is the caller's own vector, not a copy, so items the caller adds or removes appear here
     * once the adapter is notified. Index i is row i, and the row after the last index is the
     * footer.
     */
    protected Vector<ActivityItem> activities;
    /**
     * Read only when the footer row is bound. setLoading changes it without notifying, so the
     * footer shows the new state at its next bind.
     */
    protected boolean loadingVisible;

    /**
     * Keeps references to the three arguments. Nothing is bound until RecyclerView asks for
     * holders.
     */
    public ActivitiesAdapter(Context context, Vector<ActivityItem> arts, ActivityActionListener listener) {
        RequestManager.getInstance().getRequestQueue();
        this.activities = arts;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Chooses the possessive word used in the descriptions of types 13, 14, 10 to 12 and 20 to 22.
     * A gender_ID of 1 gives "his", and any other value, such as 2 or 3, gives "her".
     */
    private String pronounFor(int sex) {
        return sex == 1 ? "his" : "her";
    }

    /**
     * Escapes text before it is spliced into the HTML passed to htmlToSpannable. For example, a
     * nickname containing a < or a quote becomes &lt; or &quot; and cannot close the anchor or add
     * tags. Null becomes an empty string, so the concatenation never prints the word null.
     */
    private static String htmlEscape(String value) {
        return value == null ? "" : TextUtils.htmlEncode(value);
    }

    /**
     * Compares dotted versions part by part as whole numbers; a missing part counts as 0.
     */
    private static boolean isNewerVersion(String candidate, String current) {
        // Splits on a literal dot, so 1.10 and 1.9 become the parts [1, 10] and [1, 9].
        String[] a = candidate.split("\\.");
        String[] b = current.split("\\.");
        // Runs up to the longer array's length, and the first unequal part decides the result. For
        // 1.10 against 1.9, index 0 ties at 1 and index 1 gives 10 > 9, so the method returns
        // true.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
            int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
            if (x != y) return x > y;
        }
        // Reached only when every part is equal, as with 1.2 against 1.2.0. An equal version
        // therefore counts as not newer.
        return false;
    }

    /**
     * Adds one row for the loading footer. Five items give six rows: positions 0 to 4 are items
     * and position 5 is the footer. An empty or null vector gives 0 rows, so no footer appears
     * either.
     */
    @Override
    public int getItemCount() {
        if (activities != null && activities.size() != 0) {
            return activities.size() + 1;
        } else {
            return 0;
        }
    }

    /**
     * Only stores the flag. The footer's ProgressBar follows it the next time the last row is
     * bound, so a caller that wants an immediate change must also notify that row.
     */
    public void setLoading(boolean show) {
        loadingVisible = show;
    }

    /**
     * The last row, at getItemCount() - 1, is the footer with type -1, and every other row uses
     * its header's activityType_ID. optInt yields 0 when the key is missing or not numeric, and 0
     * has no case in onCreateViewHolder, so such a row gets an EmptyHolder.
     */
    @Override
    public int getItemViewType(int position) {
        // Position 0 is resolved the same way as any item. It can never be the footer, because a
        // non-empty list has at least two rows.
        if (position == 0) {

            return activities.elementAt(position).header.optInt("activityType_ID");
        } else if (position == getItemCount() - 1) {
            return -1;
        } else {
            return activities.elementAt(position).header.optInt("activityType_ID");
        }
    }

    /**
     * Maps a type number to a holder class and a layout. Several holder classes share one layout
     * and differ only in which child views their constructors show or hide. For example,
     * ActivityHolder, TextActivityHolder, FollowPairHolder and FollowManyHolder all inflate
     * activities_adapter.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        switch (viewType) {
            case -1:
                // attachToRoot is false because RecyclerView attaches the row itself; passing the
                // parent still lets the layout's own layout parameters apply.
                return new LoadingHolder(LayoutInflater.from(context).inflate(R.layout.loading_footer, parent, false));

            // Type 1, a pending follow request, is the only row with accept and decline buttons.
            case 1:
                return new FollowRequestHolder(LayoutInflater.from(context).inflate(R.layout.activities_new_followers_adapter, parent, false));
            case 2:
                return new GroupRequestHolder(LayoutInflater.from(context).inflate(R.layout.activities_group_adapter, parent, false));

            // Type 3 uses ActivityHolder, which keeps the post area hidden because a follow
            // approval has no post.
            case 3:
                return new ActivityHolder(LayoutInflater.from(context).inflate(R.layout.activities_adapter, parent, false));
            case 4:
                // Type 4 uses the list layout that carries a select button, which bind uses as the
                // follow button.
                return new FollowSelectHolder(LayoutInflater.from(context).inflate(R.layout.base_list_adapter, parent, false));
            case 5:
                return new MultiImageHolder(LayoutInflater.from(context).inflate(R.layout.activities_multi_image_adapter, parent, false));

            // The recorded-post type 106 shares the text row with the like type 6. The exact
            // wording is chosen in onBindViewHolder.
            case 6:
            case 106:
                return new TextActivityHolder(LayoutInflater.from(context).inflate(R.layout.activities_adapter, parent, false));
            case 8:
                return new TextActivityHolder(LayoutInflater.from(context).inflate(R.layout.activities_adapter, parent, false));

            // Grouped like and comment notifications show two avatars plus the post area.
            case 7:
            case 9:
            case 18:
                return new MultiImageActionHolder(LayoutInflater.from(context).inflate(R.layout.activities_multi_image_adapter, parent, false));

            case 103://like

            case 13://tagged in post

            case 14://tagged in comment
                return new TextActivityHolder(LayoutInflater.from(context).inflate(R.layout.activities_adapter, parent, false));

            // All six friend-joined notifications use the list row with a follow button. Types 10
            // to 12 and 20 to 22 differ only in the wording picked during bind.
            case 10://facebook friend is sharing his\her voice
            case 11://contact friend is sharing his\her voice
            case 12://twitter friend is sharing his\her voice
            case 20:
            case 21:
            case 22:
                return new SelectableHolder(LayoutInflater.from(context).inflate(R.layout.base_list_adapter, parent, false));
            case 15://user shared your voice
            case 16: //user reposted your voice

            case 17:  //user also commented on another user's voice

            case 19: //your voice was played more than a given number of times

            case 105: //user commented on another user's voice
                return new TextActivityHolder(LayoutInflater.from(context).inflate(R.layout.activities_adapter, parent, false));

            // The app-update (23) and link (24) notices reuse the group layout with its name, time
            // and right picture hidden.
            case 23:
            case 24:
                return new SharedHolder(LayoutInflater.from(context).inflate(R.layout.activities_group_adapter, parent, false));

            // Type 101 needs a second avatar, and FollowPairHolder makes photoRight visible for
            // it.
            case 101:
                return new FollowPairHolder(LayoutInflater.from(context).inflate(R.layout.activities_adapter, parent, false));

            // Type 102 hides photoRight and shows a "more" button in its place.
            case 102:
                return new FollowManyHolder(LayoutInflater.from(context).inflate(R.layout.activities_adapter, parent, false));

        }

        // Any number without a case, including the 0 that a missing activityType_ID produces, gets
        // a bare View that EmptyHolder hides.
        return new EmptyHolder(new View(context));
    }

    /**
     * Fills a holder according to its view type. Each case rebuilds text, images and click
     * listeners from the item, because holders are recycled across positions and anything not set
     * here keeps a previous item's values. After the switch, the divider height is set for every
     * non-footer row.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer is handled before activities.elementAt, because its position equals the
        // vector size and would be out of range.
        if (getItemViewType(position) == -1) {
            LoadingHolder loadingHolder = (LoadingHolder) holder;
            if (loadingVisible) {
                loadingHolder.progressBar.setVisibility(View.VISIBLE);
            } else {
                loadingHolder.progressBar.setVisibility(View.GONE);
            }
            return;
        }
        // Declared final so the click listeners created below can read it. Each listener is
        // replaced on every bind, so a recycled holder always acts on its current item.
        final ActivityItem item = activities.elementAt(position);
        View v = holder.itemView;
        // Switches on the type fixed when the holder was created, which matches getItemViewType
        // for this position.
        switch (holder.getItemViewType()) {
            case -1:
                LoadingHolder loadingHolder = (LoadingHolder) holder;
                loadingHolder.progressBar.setVisibility(loadingVisible ? View.VISIBLE : View.GONE);
                // falls through
            case 1://follow request
                FollowRequestHolder followRequestHolder = (FollowRequestHolder) holder;
                // The name needs a LinkMovementMethod for its anchor to react to taps; without it
                // the link would be styled but inert.
                followRequestHolder.name.setMovementMethod(LinkMovementMethod.getInstance());
                // The nickname becomes a bold anchor to the in-app profile scheme. Both uid and
                // nickname are escaped, so quotes or angle brackets stay as plain text.
                followRequestHolder.name.setText(ValriVexUtils.htmlToSpannable("<b><a href=\"com.valrivex://ProfileFragment-activity?id=" + htmlEscape(item.content.optString("uid")) + "\">" + htmlEscape(item.content.optString("nickname")) + "</a></b>"));
                followRequestHolder.description.setText("has requested to follow you");
                // dateAdded comes from the header, not from the content, and timeAgo turns it into
                // relative text.
                followRequestHolder.time.setText(ValriVexUtils.timeAgo(item.header.optString("dateAdded")));
                // A missing gender_ID counts as 1. A value of 1 picks the male icon, 2 the female
                // icon, and any other value, such as 0 or 3, the third icon.
                int gender = item.content.optInt("gender_ID", 1);
                int placeholder;
                if (gender == 1) {
                    placeholder = R.drawable.male_large_icon;
                } else if (gender == 2) {
                    placeholder = R.drawable.female_large_icon;
                } else {
                    placeholder = R.drawable.other_large_icon;
                }
                // An empty string is turned into null because Picasso rejects an empty path with
                // an exception. A null path, by contrast, is treated as no image and simply shows
                // the placeholder.
                String pic = item.content.optString("pic");
                if (pic == null || pic.isEmpty()) {
                    pic = null;
                }
                // The same gender icon serves as the placeholder while loading and as the error
                // image if the download fails. into() also cancels any earlier load still pending
                // for this ImageView from a previous item.
                RequestCreator creator = Picasso.with(context).load(pic);
                creator.error(placeholder);
                creator.placeholder(placeholder);
                creator.into(followRequestHolder.photo);

                // Tapping the avatar opens the requester's profile by uid, the same uid the name
                // link carries.
                followRequestHolder.photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.openUserProfile(item.content.optString("uid"));
                    }
                });
                // Both the decline and accept buttons hand the whole item back, so the listener
                // gets both header and content.
                followRequestHolder.noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.declineRequest(item);
                    }
                });
                followRequestHolder.yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.acceptRequest(item);
                    }
                });
                break;
            case 2://group request
                GroupRequestHolder groupRequestHolder = (GroupRequestHolder) holder;
                // A group-request row shows fixed text and a fixed icon; only its tap carries the
                // item.
                groupRequestHolder.description.setText("Approve or ignore follow requests");
                groupRequestHolder.photo.setBackgroundResource(R.drawable.activity_user_icon);
                groupRequestHolder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The whole row is the tap target and receives the item, not just a uid.
                        listener.openRequests(item);
                    }
                });
                break;

            case 3://follow accepted
                // A follow-accepted row has no buttons. Its pictureRight and picturePanel stay
                // invisible as ActivityHolder set them, since this case never touches them.
                ActivityHolder activityHolder = (ActivityHolder) holder;
                activityHolder.name.setMovementMethod(LinkMovementMethod.getInstance());
                activityHolder.name.setText(ValriVexUtils.htmlToSpannable("<b><a href=\"com.valrivex://ProfileFragment-activity?id=" + htmlEscape(item.content.optString("uid")) + "\">" + htmlEscape(item.content.optString("nickname")) + "</a></b>"));
                activityHolder.description.setText("has approved your follow requests");
                activityHolder.time.setText(ValriVexUtils.timeAgo(item.header.optString("dateAdded")));
                // Reuses the gender, placeholder, pic and creator variables declared in the first
                // case. Java scopes them to the whole switch block, and each case assigns them
                // before reading.
                gender = item.content.optInt("gender_ID", 1);

                // Uses the same indicator icon as the started-following rows.
                activityHolder.indicator.setImageResource(R.drawable.activities_started_follow_icon);
                if (gender == 1) {
                    placeholder = R.drawable.male_large_icon;
                } else if (gender == 2) {
                    placeholder = R.drawable.female_large_icon;
                } else {
                    placeholder = R.drawable.other_large_icon;
                }
                pic = item.content.optString("pic");
                if (pic == null || pic.isEmpty()) {
                    pic = null;
                }

                creator = Picasso.with(context).load(pic);
                creator.error(placeholder);
                creator.placeholder(placeholder);
                creator.into(activityHolder.photo);
                activityHolder.photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.openUserProfile(item.content.optString("uid"));
                    }
                });
                break;
            case 4://follow activity
                FollowSelectHolder followSelectHolder = (FollowSelectHolder) holder;
                followSelectHolder.name.setMovementMethod(LinkMovementMethod.getInstance());
                followSelectHolder.name.setText(ValriVexUtils.htmlToSpannable("<b><a href=\"com.valrivex://ProfileFragment-activity?id=" + htmlEscape(item.content.optString("uid")) + "\">" + htmlEscape(item.content.optString("nickname")) + "</a></b>"));
                followSelectHolder.description.setText(("started following you"));
                followSelectHolder.time.setText(ValriVexUtils.timeAgo(item.header.optString("dateAdded")));
                followSelectHolder.indicator.setImageResource(R.drawable.activities_started_follow_icon);
                // The follow button is hidden when the header's Customers_ID equals the saved
                // customer id of the signed-in user. Otherwise the button is shown and passed,
                // with the content, to bindFollowButton.
                if (!item.header.optString("Customers_ID").equals(AppHelper.getSavedCustomerId(ApplicationBase.appContext))) {
                    followSelectHolder.selectButton.setVisibility(View.VISIBLE);
                    AppHelper.bindFollowButton(item.content, followSelectHolder.selectButton);

                } else {
                    followSelectHolder.selectButton.setVisibility(View.GONE);
                }
                // The listener is attached even when the button is hidden; a GONE view receives no
                // taps, so it only fires when the button shows.
                followSelectHolder.selectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.followBack(item);
                    }
                });
                gender = item.content.optInt("gender_ID", 1);
                if (gender == 1) {
                    placeholder = R.drawable.male_large_icon;
                } else if (gender == 2) {
                    placeholder = R.drawable.female_large_icon;
                } else {
                    placeholder = R.drawable.other_large_icon;
                }

                pic = item.content.optString("pic");
                if (pic == null || pic.isEmpty()) {
                    pic = null;
                }
                creator = Picasso.with(context).load(pic);
                creator.error(placeholder);
                creator.placeholder(placeholder);
                creator.into(followSelectHolder.photo);
                followSelectHolder.photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.openUserProfile(item.content.optString("uid"));
                    }
                });
                AppHelper.bindFollowButton(item.content, followSelectHolder.selectButton);
                break;
            case 5: //several users started following you
                MultiImageHolder multiImageHolder = (MultiImageHolder) holder;
                // Uses the first two entries of list for the two named users and their avatars.
                // The others count completes the sentence: with others at 3 it reads "A, B and 3
                // others started following you".
                JSONArray jsonArray = item.content.optJSONArray("list");
                JSONObject user1 = jsonArray.optJSONObject(0);
                JSONObject user2 = jsonArray.optJSONObject(1);
                multiImageHolder.description.setText(ValriVexUtils.htmlToSpannable("<b><a href=\"com.valrivex://ProfileFragment-activity?id=" + htmlEscape(user1.optString("uid")) + "\">" + htmlEscape(user1.optString("nickname")) + "</a></b>, <b><a href=\"com.valrivex://ProfileFragment-activity?id=" + htmlEscape(user2.optString("uid")) + "\">" + htmlEscape(user2.optString("nickname")) + "</a></b>  and " + htmlEscape(item.content.optString("others")) + " others started following you"));
                multiImageHolder.description.setMovementMethod(LinkMovementMethod.getInstance());
                gender = user1.optInt("gender_ID", 1);

                // Both avatars open the signed-in user's own profile through openMyProfile, not
                // the followers' profiles.
                multiImageHolder.photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.openMyProfile(AppHelper.getSavedCustomerId(context));
                    }
                });
                if (gender == 1) {
                    placeholder = R.drawable.male_large_icon;
                } else if (gender == 2) {
                    placeholder = R.drawable.female_large_icon;
                } else {
                    placeholder = R.drawable.other_large_icon;
                }
                pic = user1.optString("pic");
                if (pic == null || pic.isEmpty()) {
                    pic = null;
                }
                creator = Picasso.with(context).load(pic);
                creator.error(placeholder);
                creator.placeholder(placeholder);
                creator.into(multiImageHolder.photo);

                // The second avatar picks its own placeholder from the second user's gender_ID, so
                // two users of different gender each get a matching icon.
                gender = user2.optInt("gender_ID", 1);

                if (gender == 1) {
                    placeholder = R.drawable.male_large_icon;
                } else if (gender == 2) {
                    placeholder = R.drawable.female_large_icon;
                } else {
                    placeholder = R.drawable.other_large_icon;
                }
                pic = user2.optString("pic");
                if (pic == null || pic.isEmpty()) {
                    pic = null;
                }
                creator = Picasso.with(context).load(pic);
                creator.error(placeholder);
                creator.placeholder(placeholder);
                creator.into(multiImageHolder.photo2);
                multiImageHolder.photo2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        listener.openMyProfile(AppHelper.getSavedCustomerId(context));
                    }
                });
                break;
            case 6://like
            case 8://commented
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
            case 103://like
            case 105:
            case 106:
                TextActivityHolder textActivityHolder = (TextActivityHolder) holder;
                // gender is read before the text so that pronounFor can use it for types 13 and
                // 14, and again later for the avatar placeholder.
                gender = item.content.optInt("gender_ID", 1);
                // The name and the description both get a LinkMovementMethod, because types 17,
                // 103 and 105 put a second profile link in the description.
                textActivityHolder.name.setMovementMethod(LinkMovementMethod.getInstance());
                textActivityHolder.name.setText(ValriVexUtils.htmlToSpannable("<b><a href=\"com.valrivex://ProfileFragment-activity?id=" + htmlEscape(item.content.optString("uid")) + "\">" + htmlEscape(item.content.optString("nickname")) + "</a></b>"));
                textActivityHolder.description.setMovementMethod(LinkMovementMethod.getInstance());
                // Each type sets its description, the play background on pictureRight and an
                // indicator icon. Types 17, 103 and 105 also link the post owner through
                // postOwnerUid and postOwnerNickname.
                if (holder.getItemViewType() == 6) {
                    textActivityHolder.description.setText("likes your post");
                    textActivityHolder.pictureRight.setBackgroundResource(R.drawable.btn_activities_play);
                    textActivityHolder.indicator.setImageResource(R.drawable.activities_liked_icon);
                } else if (holder.getItemViewType() == 8) {
                    textActivityHolder.description.setText("commented on your post");
                    textActivityHolder.pictureRight.setBackgroundResource(R.drawable.btn_activities_play);
                    textActivityHolder.indicator.setImageResource(R.drawable.activities_commented_icon);
                } else if (holder.getItemViewType() == 13) {
                    textActivityHolder.description.setText("tagged you in " + pronounFor(gender) + " post");
                    textActivityHolder.pictureRight.setBackgroundResource(R.drawable.btn_activities_play);
                    textActivityHolder.indicator.setImageResource(R.drawable.activities_tagged_icon);
                } else if (holder.getItemViewType() == 14) {
                    textActivityHolder.description.setText("tagged you in " + pronounFor(gender) + " comment");
                    textActivityHolder.pictureRight.setBackgroundResource(R.drawable.btn_activities_play);
                    textActivityHolder.indicator.setImageResource(R.drawable.activities_tagged_icon);
                } else if (holder.getItemViewType() == 15) {
                    textActivityHolder.description.setText("shared your post");
                    textActivityHolder.pictureRight.setBackgroundResource(R.drawable.btn_activities_play);
                    textActivityHolder.indicator.setImageResource(R.drawable.activities_shared_icon);
                } else if (holder.getItemViewType() == 16) {
                    textActivityHolder.description.setText("reposted your post");
                    textActivityHolder.pictureRight.setBackgroundResource(R.drawable.btn_activities_play);
                    textActivityHolder.indicator.setImageResource(R.drawable.activities_shared_icon);
                } else if (holder.getItemViewType() == 17) {
                    textActivityHolder.description.setText(ValriVexUtils.htmlToSpannable("also commented on <b><a href=\"com.valrivex://ProfileFragment-activity?id=" + htmlEscape(item.content.optString("postOwnerUid")) + "\">" + htmlEscape(item.content.optString("postOwnerNickname")) + "</a></b> post"));
                    textActivityHolder.pictureRight.setBackgroundResource(R.drawable.btn_activities_play);
                    textActivityHolder.indicator.setImageResource(R.drawable.activities_commented_icon);
                } else if (holder.getItemViewType() == 19) {
                    // This is plain text, not HTML, so totalPlayed is shown exactly as given; a
                    // value of 500 reads "played more than 500 times".
                    textActivityHolder.description.setText("Your post was played more than " + item.content.optString("totalPlayed") + " times");
                    textActivityHolder.pictureRight.setBackgroundResource(R.drawable.btn_activities_play);
                    textActivityHolder.indicator.setImageResource(R.drawable.activities_shared_icon);
                } else if (holder.getItemViewType() == 103) {
                    textActivityHolder.description.setText(ValriVexUtils.htmlToSpannable("has liked <b><a href=\"com.valrivex://ProfileFragment-activity?id=" + htmlEscape(item.content.optString("postOwnerUid")) + "\">" + htmlEscape(item.content.optString("postOwnerNickname")) + "'s</a></b> post"));
                    textActivityHolder.pictureRight.setBackgroundResource(R.drawable.btn_activities_play);
                    textActivityHolder.indicator.setImageResource(R.drawable.activities_liked_icon);
                } else if (holder.getItemViewType() == 105) {
                    textActivityHolder.description.setText(ValriVexUtils.htmlToSpannable("has commented on <b><a href=\"com.valrivex://ProfileFragment-activity?id=" + htmlEscape(item.content.optString("postOwnerUid")) + "\">" + htmlEscape(item.content.optString("postOwnerNickname")) + "'s</a></b> post"));
                    textActivityHolder.pictureRight.setBackgroundResource(R.drawable.btn_activities_play);
                    textActivityHolder.indicator.setImageResource(R.drawable.activities_commented_icon);
                } else if (holder.getItemViewType() == 106) {
                    textActivityHolder.description.setText("recorded a new post");
                    textActivityHolder.pictureRight.setBackgroundResource(R.drawable.btn_activities_play);
                    textActivityHolder.indicator.setImageResource(R.drawable.activities_shared_icon);
                }
                // The time, the panel and the right picture are set after the per-type branch
                // because they are the same for every type in this group.
                textActivityHolder.time.setText(ValriVexUtils.timeAgo(item.header.optString("dateAdded")));
                textActivityHolder.picturePanel.setVisibility(View.VISIBLE);
                textActivityHolder.pictureRight.setVisibility(View.VISIBLE);
                // Tapping the post area opens the post by the content's spkID.
                textActivityHolder.picturePanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.openVoice(item.content.optString("spkID"));
                    }
                });

                if (gender == 1) {
                    placeholder = R.drawable.male_large_icon;
                } else if (gender == 2) {
                    placeholder = R.drawable.female_large_icon;
                } else {
                    placeholder = R.drawable.other_large_icon;
                }

                pic = item.content.optString("pic");
                if (pic == null || pic.isEmpty()) {
                    pic = null;
                }
                creator = Picasso.with(context).load(pic);
                creator.error(placeholder);
                creator.placeholder(placeholder);
                creator.into(textActivityHolder.photo);
                textActivityHolder.photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.openUserProfile(item.content.optString("uid"));
                    }
                });

                break;
            case 101: // user started following another user
                FollowPairHolder followPairHolder = (FollowPairHolder) holder;
                // list holds the follower at index 0 and the followed user at index 1. The first
                // becomes the name and left avatar; the second is linked in the description and
                // shown in photoRight.
                jsonArray = item.content.optJSONArray("list");
                user1 = jsonArray.optJSONObject(0);
                user2 = jsonArray.optJSONObject(1);
                followPairHolder.name.setMovementMethod(LinkMovementMethod.getInstance());
                followPairHolder.name.setText(ValriVexUtils.htmlToSpannable("<b><a href=\"com.valrivex://ProfileFragment-activity?id=" + htmlEscape(user1.optString("uid")) + "\">" + htmlEscape(user1.optString("nickname")) + "</a></b>"));
                followPairHolder.description.setMovementMethod(LinkMovementMethod.getInstance());
                followPairHolder.time.setText(ValriVexUtils.timeAgo(item.header.optString("dateAdded")));
                followPairHolder.description.setText(ValriVexUtils.htmlToSpannable("has started following <b><a href=\"com.valrivex://ProfileFragment-activity?id=" + htmlEscape(user2.optString("uid")) + "\">" + htmlEscape(user2.optString("nickname")) + "</a></b>"));
                followPairHolder.indicator.setImageResource(R.drawable.activities_started_follow_icon);
                gender = user1.optInt("gender_ID", 1);
                if (gender == 1) {
                    placeholder = R.drawable.male_large_icon;
                } else if (gender == 2) {
                    placeholder = R.drawable.female_large_icon;
                } else {
                    placeholder = R.drawable.other_large_icon;
                }

                pic = user1.optString("pic");
                if (pic == null || pic.isEmpty()) {
                    pic = null;
                }
                creator = Picasso.with(context).load(pic);
                creator.error(placeholder);
                creator.placeholder(placeholder);
                creator.into(followPairHolder.photo);
                // user1 and user2 are reassigned in other cases, so they are not effectively
                // final. These final copies let the anonymous listeners capture them.
                final JSONObject u1 = user1;
                followPairHolder.photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.openUserProfile(u1.optString("uid"));
                    }
                });

                gender = user2.optInt("gender_ID", 1);
                if (gender == 1) {
                    placeholder = R.drawable.male_large_icon;
                } else if (gender == 2) {
                    placeholder = R.drawable.female_large_icon;
                } else {
                    placeholder = R.drawable.other_large_icon;
                }
                pic = user2.optString("pic");
                if (pic == null || pic.isEmpty()) {
                    pic = null;
                }
                creator = Picasso.with(context).load(pic);
                creator.error(placeholder);
                creator.placeholder(placeholder);
                // photoRight shows the followed user and carries that user's own placeholder.
                creator.into(followPairHolder.photoRight);
                final JSONObject u2 = user2;
                followPairHolder.photoRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.openUserProfile(u2.optString("uid"));
                    }
                });
                break;
            case 102: //user started following several new users

                FollowManyHolder followManyHolder = (FollowManyHolder) holder;
                followManyHolder.name.setMovementMethod(LinkMovementMethod.getInstance());
                followManyHolder.name.setText(ValriVexUtils.htmlToSpannable("<b><a href=\"com.valrivex://ProfileFragment-activity?id=" + htmlEscape(item.content.optString("uid")) + "\">" + htmlEscape(item.content.optString("nickname")) + "</a></b>"));
                followManyHolder.description.setMovementMethod(LinkMovementMethod.getInstance());
                // The others count is plain text, so a value of 12 reads "has started following 12
                // new users".
                followManyHolder.description.setText("has started following " + item.content.optString("others") + " new users");
                followManyHolder.indicator.setImageResource(R.drawable.activities_started_follow_icon);
                // The more-button panel opens the follow list of the acting user's uid through
                // openFollowers.
                followManyHolder.picturePanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.openFollowers(item.content.optString("uid"));
                    }
                });

                gender = item.content.optInt("gender_ID", 1);
                if (gender == 1) {
                    placeholder = R.drawable.male_large_icon;
                } else if (gender == 2) {
                    placeholder = R.drawable.female_large_icon;
                } else {
                    placeholder = R.drawable.other_large_icon;
                }

                pic = item.content.optString("pic");
                if (pic == null || pic.isEmpty()) {
                    pic = null;
                }
                creator = Picasso.with(context).load(pic);
                creator.error(placeholder);
                creator.placeholder(placeholder);
                creator.into(followManyHolder.photo);
                followManyHolder.photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.openUserProfile(item.content.optString("uid"));
                    }
                });

                break;
            case 7: //users like your voice
            case 9: //users commented on your voice
            case 18: //many users commented on user post
                MultiImageActionHolder multiImageActionHolder = (MultiImageActionHolder) holder;
                jsonArray = item.content.optJSONArray("list");
                user1 = jsonArray.optJSONObject(0);
                user2 = jsonArray.optJSONObject(1);
                // Picks the sentence by type: 7 is likes, 9 is comments, and 18 adds the post
                // owner's linked name after the two users and the count.
                if (holder.getItemViewType() == 7) {
                    multiImageActionHolder.description.setText(ValriVexUtils.htmlToSpannable("<b><a href=\"com.valrivex://ProfileFragment-activity?id=" + htmlEscape(user1.optString("uid")) + "\">" + htmlEscape(user1.optString("nickname")) + "</a></b>, <b><a href=\"com.valrivex://ProfileFragment-activity?id=" + htmlEscape(user2.optString("uid")) + "\">" + htmlEscape(user2.optString("nickname")) + "</a></b>  and " + htmlEscape(item.content.optString("others")) + " others likes your post"));
                } else if (holder.getItemViewType() == 9)
                    multiImageActionHolder.description.setText(ValriVexUtils.htmlToSpannable("<b><a href=\"com.valrivex://ProfileFragment-activity?id=" + htmlEscape(user1.optString("uid")) + "\">" + htmlEscape(user1.optString("nickname")) + "</a></b>, <b><a href=\"com.valrivex://ProfileFragment-activity?id=" + htmlEscape(user2.optString("uid")) + "\">" + htmlEscape(user2.optString("nickname")) + "</a></b>  and " + htmlEscape(item.content.optString("others")) + " others commented on your post"));
                else if (holder.getItemViewType() == 18) {
                    multiImageActionHolder.description.setText(ValriVexUtils.htmlToSpannable("<b><a href=\"com.valrivex://ProfileFragment-activity?id=" + htmlEscape(user1.optString("uid")) + "\">" + htmlEscape(user1.optString("nickname")) + "</a></b>, <b><a href=\"com.valrivex://ProfileFragment-activity?id=" + htmlEscape(user2.optString("uid")) + "\">" + htmlEscape(user2.optString("nickname")) + "</a></b>  and " + htmlEscape(item.content.optString("others")) + " others commented on <b><a href=\"com.valrivex://ProfileFragment-activity?id=" + htmlEscape(item.content.optString("postOwnerUid")) + "\">" + htmlEscape(item.content.optString("postOwnerNickname")) + "'s</a></b>   post"));
                }
                multiImageActionHolder.description.setMovementMethod(LinkMovementMethod.getInstance());
                // The panel and the right picture are made visible here because
                // MultiImageActionHolder does not set their visibility itself.
                multiImageActionHolder.picturePanel.setVisibility(View.VISIBLE);
                multiImageActionHolder.pictureRight.setVisibility(View.VISIBLE);
                if (holder.getItemViewType() == 7) {
                    multiImageActionHolder.pictureRight.setBackgroundResource(R.drawable.btn_activities_play);
                    multiImageActionHolder.indicator.setImageResource(R.drawable.activities_liked_icon);
                } else if (holder.getItemViewType() == 9) {
                    multiImageActionHolder.pictureRight.setBackgroundResource(R.drawable.btn_activities_play);
                    multiImageActionHolder.indicator.setImageResource(R.drawable.activities_commented_icon);
                } else if (holder.getItemViewType() == 18) {
                    multiImageActionHolder.pictureRight.setBackgroundResource(R.drawable.btn_activities_play);
                    multiImageActionHolder.indicator.setImageResource(R.drawable.activities_commented_icon);
                }
                // Tapping the post area opens the post for all three types.
                multiImageActionHolder.picturePanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.openVoice(item.content.optString("spkID"));
                    }
                });

                gender = user1.optInt("gender_ID", 1);

                if (gender == 1) {
                    placeholder = R.drawable.male_large_icon;
                } else if (gender == 2) {
                    placeholder = R.drawable.female_large_icon;
                } else {
                    placeholder = R.drawable.other_large_icon;
                }
                pic = user1.optString("pic");
                if (pic == null || pic.isEmpty()) {
                    pic = null;
                }
                creator = Picasso.with(context).load(pic);
                creator.error(placeholder);
                creator.placeholder(placeholder);
                creator.into(multiImageActionHolder.photo);
                // Both avatars act on the post rather than on the user. Type 7 opens the likes
                // list; type 9 opens the comments with spkID, spkTypeID and the signed-in customer
                // id; type 18 opens the post itself.
                multiImageActionHolder.photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The holder's type is read at tap time. It equals the type used to build
                        // the row, because a holder's view type is fixed when it is created.
                        if (holder.getItemViewType() == 7) {
                            listener.openLikes(item.content.optString("spkID"));
                        } else if (holder.getItemViewType() == 9) {
                            listener.openComments(item.content.optString("spkID"), item.content.optString("spkTypeID"), AppHelper.getSavedCustomerId(context));
                        } else if (holder.getItemViewType() == 18) {
                            listener.openVoice(item.content.optString("spkID"));
                        }
                    }
                });

                gender = user2.optInt("gender_ID", 1);
                if (gender == 1) {
                    placeholder = R.drawable.male_large_icon;
                } else if (gender == 2) {
                    placeholder = R.drawable.female_large_icon;
                } else {
                    placeholder = R.drawable.other_large_icon;
                }
                pic = user2.optString("pic");
                if (pic == null || pic.isEmpty()) {
                    pic = null;
                }
                creator = Picasso.with(context).load(pic);
                creator.error(placeholder);
                creator.placeholder(placeholder);
                creator.into(multiImageActionHolder.photo2);
                multiImageActionHolder.photo2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (holder.getItemViewType() == 7) {
                            listener.openLikes(item.content.optString("spkID"));
                        } else if (holder.getItemViewType() == 9) {
                            listener.openComments(item.content.optString("spkID"), item.content.optString("spkTypeID"), AppHelper.getSavedCustomerId(context));
                        } else if (holder.getItemViewType() == 18) {
                            listener.openVoice(item.content.optString("spkID"));
                        }
                    }
                });
                break;
            case 10:
            case 20://shared from facebook

            case 11:
            case 21://shared from contacts
            case 22://shared from twitter
            case 12:
                SelectableHolder selectableHolder = (SelectableHolder) holder;
                selectableHolder.description.setMovementMethod(LinkMovementMethod.getInstance());
                gender = item.content.optInt("gender_ID", 1);
                // Types 10, 11 and 12 say "is now sharing", while 20, 21 and 22 say "is sharing".
                // The final else serves type 12.
                if (holder.getItemViewType() == 10) {
                    selectableHolder.description.setText(ValriVexUtils.htmlToSpannable("Your Facebook friend <b><a href=\"com.valrivex://ProfileFragment-activity?id=" + htmlEscape(item.content.optString("uid")) + "\">" + htmlEscape(item.content.optString("nickname")) + "</a></b> is now sharing " + pronounFor(gender) + " voice on VoiceFeed"));
                } else if (holder.getItemViewType() == 20) {
                    selectableHolder.description.setText(ValriVexUtils.htmlToSpannable("Your Facebook friend <b><a href=\"com.valrivex://ProfileFragment-activity?id=" + htmlEscape(item.content.optString("uid")) + "\">" + htmlEscape(item.content.optString("nickname")) + "</a></b> is sharing " + pronounFor(gender) + " voice on VoiceFeed"));
                } else if (holder.getItemViewType() == 11) {
                    selectableHolder.description.setText(ValriVexUtils.htmlToSpannable("Your contact friend <b><a href=\"com.valrivex://ProfileFragment-activity?id=" + htmlEscape(item.content.optString("uid")) + "\">" + htmlEscape(item.content.optString("nickname")) + "</a></b> is now sharing " + pronounFor(gender) + " voice on VoiceFeed"));
                } else if (holder.getItemViewType() == 21) {
                    selectableHolder.description.setText(ValriVexUtils.htmlToSpannable("Your contact friend <b><a href=\"com.valrivex://ProfileFragment-activity?id=" + htmlEscape(item.content.optString("uid")) + "\">" + htmlEscape(item.content.optString("nickname")) + "</a></b> is sharing " + pronounFor(gender) + " voice on VoiceFeed"));
                } else if (holder.getItemViewType() == 22) {
                    selectableHolder.description.setText(ValriVexUtils.htmlToSpannable("Your Twitter friend <b><a href=\"com.valrivex://ProfileFragment-activity?id=" + htmlEscape(item.content.optString("uid")) + "\">" + htmlEscape(item.content.optString("nickname")) + "</a></b> is sharing " + pronounFor(gender) + " voice on VoiceFeed"));
                } else {
                    selectableHolder.description.setText(ValriVexUtils.htmlToSpannable("Your Twitter friend <b><a href=\"com.valrivex://ProfileFragment-activity?id=" + htmlEscape(item.content.optString("uid")) + "\">" + htmlEscape(item.content.optString("nickname")) + "</a></b> is now sharing " + pronounFor(gender) + " voice on VoiceFeed"));
                }
                // All six friend-joined variants share the shared-activity indicator icon.
                selectableHolder.indicator.setImageResource(R.drawable.activities_shared_icon);
                // Same rule as the type 4 row: the follow button is hidden when the entry's
                // Customers_ID is the signed-in customer's own id.
                if (!item.header.optString("Customers_ID").equals(AppHelper.getSavedCustomerId(ApplicationBase.appContext))) {
                    selectableHolder.selectButton.setVisibility(View.VISIBLE);
                    AppHelper.bindFollowButton(item.content, selectableHolder.selectButton);

                } else {
                    selectableHolder.selectButton.setVisibility(View.GONE);
                }

                selectableHolder.selectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.followBack(item);
                    }
                });
                if (gender == 1) {
                    placeholder = R.drawable.male_large_icon;
                } else if (gender == 2) {
                    placeholder = R.drawable.female_large_icon;
                } else {
                    placeholder = R.drawable.other_large_icon;
                }
                pic = item.content.optString("pic");
                if (pic == null || pic.isEmpty()) {
                    pic = null;
                }
                creator = Picasso.with(context).load(pic);
                creator.error(placeholder);
                creator.placeholder(placeholder);
                creator.into(selectableHolder.photo);
                selectableHolder.photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.openUserProfile(item.content.optString("uid"));
                    }
                });
                break;

            case 23: //new app version available
            case 24: //link
                SharedHolder sharedHolder = (SharedHolder) holder;
                if (holder.getItemViewType() == 23) {
                    // Versions compare as dotted versions, part by part, so "1.10" is newer
                    // than "1.9" and "1.2.3" is accepted. A part that is not a number, including
                    // a missing key, makes parseInt throw NumberFormatException.
                    String clientVersion = item.content.optString("androidAppVersion");
                    String currentVersion = AppHelper.getAppVersion();
                    boolean newVersionAvailable = isNewerVersion(clientVersion, currentVersion);
                    // An equal or older version hides the whole row, so an outdated update notice
                    // takes no visible space.
                    if (!newVersionAvailable) {
                        sharedHolder.root.setVisibility(View.GONE);
                    } else {
                        sharedHolder.root.setVisibility(View.VISIBLE);
                        // The row text comes from androidText in the content and is shown as plain
                        // text.
                        sharedHolder.description.setText(item.content.optString("androidText"));
                        sharedHolder.root.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
                                try {
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }
                        });
                    }
                } else if (holder.getItemViewType() == 24) {
                    // Made visible explicitly because a recycled SharedHolder may come from a type
                    // 23 row that hid its root.
                    sharedHolder.root.setVisibility(View.VISIBLE);
                    // Both the href and the link text are escaped. A tap goes through
                    // LinkMovementMethod to the anchor's URL span, which opens the link with
                    // ACTION_VIEW.
                    sharedHolder.description.setText(ValriVexUtils.htmlToSpannable("<b><a href=\"" + htmlEscape(item.content.optString("link")) + "\">" + htmlEscape(item.content.optString("linkText")) + "</a></b>"));
                    sharedHolder.description.setMovementMethod(LinkMovementMethod.getInstance());

                }
                // The icon is set for both types 23 and 24.
                sharedHolder.photo.setBackgroundResource(R.drawable.activity_hmo_icon);
                break;
        }
        // Asked on every non-footer bind, so the divider follows whatever index the listener
        // reports when rows are bound again.
        int divIndex = listener.getDividerIndex();
        LinearLayout divSpacing;
        // Only the row at the divider index gets spacing. It is 4 dp converted by screen density
        // and truncated by the cast: 8 px at density 2.0, or 4 px at 1.5, where 6.0 becomes 6.
        if (divIndex == position) {
            divSpacing = (LinearLayout) v.findViewById(R.id.divider);
            // Layouts without a divider view, such as an EmptyHolder's bare View, end binding
            // here.
            if (divSpacing == null) return;
            ViewGroup.LayoutParams params = divSpacing.getLayoutParams();
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
            divSpacing.setLayoutParams(params);
        } else {
            divSpacing = (LinearLayout) v.findViewById(R.id.divider);
            if (divSpacing == null) return;
            ViewGroup.LayoutParams params = divSpacing.getLayoutParams();
            // A zero height resets a recycled row that once sat at the divider index.
            params.height = 0;
            divSpacing.setLayoutParams(params);
        }
    }

    /**
     * Holder for types with no case. Its view is GONE, no switch case matches it, and the divider
     * lookup finds nothing, so binding ends right after the switch.
     */
    class EmptyHolder extends RecyclerView.ViewHolder {
        public EmptyHolder(View v) {
            super(v);
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the follow-request layout's views once per created row. Description and time are
     * forced visible because every bind fills both. root.setTag(this) lets code that holds the
     * root view get back to this holder.
     */
    class FollowRequestHolder extends RecyclerView.ViewHolder {

        CircleImageView photo;
        TextView name;
        TextView description;
        TextView time;
        LinearLayout root;
        ImageButton yesButton, noButton;


        public FollowRequestHolder(View v) {
            super(v);
            root = (LinearLayout) v.findViewById(R.id.llRoot);
            photo = (CircleImageView) v.findViewById(R.id.photo);
            noButton = (ImageButton) v.findViewById(R.id.noBtn);
            yesButton = (ImageButton) v.findViewById(R.id.yesBtn);
            name = (TextView) v.findViewById(R.id.txtName);
            description = (TextView) v.findViewById(R.id.txtDescription);
            time = (TextView) v.findViewById(R.id.txtTime);
            description.setVisibility(View.VISIBLE);
            time.setVisibility(View.VISIBLE);
            root.setTag(this);

        }
    }

    /**
     * Shows only the icon and the description. Name, time and indicator are GONE, while
     * pictureRight is INVISIBLE so it still holds its space and the text keeps its width.
     */
    class GroupRequestHolder extends RecyclerView.ViewHolder {

        RoundedImageView photo;
        TextView name;
        TextView description;
        TextView time;
        LinearLayout root;
        LinearLayout pictureRight;
        ImageView indicator;

        public GroupRequestHolder(View v) {
            super(v);
            root = (LinearLayout) v.findViewById(R.id.llRoot);
            photo = (RoundedImageView) v.findViewById(R.id.photo);
            name = (TextView) v.findViewById(R.id.txtName);
            description = (TextView) v.findViewById(R.id.txtDescription);
            time = (TextView) v.findViewById(R.id.txtTime);
            pictureRight = (LinearLayout) v.findViewById(R.id.pictureRight);
            name.setVisibility(View.GONE);
            time.setVisibility(View.GONE);
            pictureRight.setVisibility(View.INVISIBLE);
            root.setTag(this);
            indicator = (ImageView) v.findViewById(R.id.indicatorIcon);
            indicator.setVisibility(View.GONE);

        }
    }

    /**
     * Same views and defaults as GroupRequestHolder over the same layout. It is created for the
     * update and link types 23 and 24.
     */
    class SharedHolder extends RecyclerView.ViewHolder {

        RoundedImageView photo;
        TextView name;
        TextView description;
        TextView time;
        LinearLayout root;
        LinearLayout pictureRight;
        ImageView indicator;

        public SharedHolder(View v) {
            super(v);
            root = (LinearLayout) v.findViewById(R.id.llRoot);
            photo = (RoundedImageView) v.findViewById(R.id.photo);
            name = (TextView) v.findViewById(R.id.txtName);
            description = (TextView) v.findViewById(R.id.txtDescription);
            time = (TextView) v.findViewById(R.id.txtTime);
            pictureRight = (LinearLayout) v.findViewById(R.id.pictureRight);

            name.setVisibility(View.GONE);
            time.setVisibility(View.GONE);
            pictureRight.setVisibility(View.INVISIBLE);
            root.setTag(this);
            indicator = (ImageView) v.findViewById(R.id.indicatorIcon);
            indicator.setVisibility(View.GONE);

        }
    }

    /**
     * Row for the follow-accepted type 3: the indicator is visible, and the right picture and
     * panel are invisible. Bind never changes these, so they hold on every reuse.
     */
    class ActivityHolder extends RecyclerView.ViewHolder {

        CircleImageView photo;
        TextView name;
        TextView description;
        TextView time;
        LinearLayout root;
        LinearLayout pictureRight;
        FrameLayout picturePanel;
        ImageView indicator;

        public ActivityHolder(View v) {
            super(v);

            root = (LinearLayout) v.findViewById(R.id.llRoot);
            photo = (CircleImageView) v.findViewById(R.id.photo);
            name = (TextView) v.findViewById(R.id.txtName);
            description = (TextView) v.findViewById(R.id.txtDescription);
            time = (TextView) v.findViewById(R.id.txtTime);
            pictureRight = (LinearLayout) v.findViewById(R.id.pictureRight);
            picturePanel = (FrameLayout) v.findViewById(R.id.picturePanel);
            pictureRight.setVisibility(View.INVISIBLE);
            picturePanel.setVisibility(View.INVISIBLE);
            root.setTag(this);
            indicator = (ImageView) v.findViewById(R.id.indicatorIcon);
            indicator.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Single-user row for most like, comment, tag, share and post types. The description may wrap
     * to any number of lines, so long sentences with post-owner links are not cut. Bind makes
     * picturePanel and pictureRight visible.
     */
    class TextActivityHolder extends RecyclerView.ViewHolder {

        CircleImageView photo;
        TextView name;
        TextView description;
        TextView time;
        LinearLayout root;
        LinearLayout pictureRight;
        FrameLayout picturePanel;
        ImageView indicator;

        public TextActivityHolder(View v) {
            super(v);

            root = (LinearLayout) v.findViewById(R.id.llRoot);
            photo = (CircleImageView) v.findViewById(R.id.photo);
            name = (TextView) v.findViewById(R.id.txtName);
            description = (TextView) v.findViewById(R.id.txtDescription);
            time = (TextView) v.findViewById(R.id.txtTime);
            pictureRight = (LinearLayout) v.findViewById(R.id.pictureRight);
            picturePanel = (FrameLayout) v.findViewById(R.id.picturePanel);
            root.setTag(this);
            // Integer.MAX_VALUE removes any line limit the layout sets on the description.
            description.setMaxLines(Integer.MAX_VALUE);
            indicator = (ImageView) v.findViewById(R.id.indicatorIcon);
            indicator.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Row for a single new follower with a follow button. Whether the button shows is decided on
     * each bind from the header's Customers_ID.
     */
    class FollowSelectHolder extends RecyclerView.ViewHolder {

        CircleImageView photo;
        TextView name;
        TextView description;
        TextView time;
        LinearLayout root;
        Button selectButton;
        ImageView indicator;

        public FollowSelectHolder(View v) {
            super(v);

            root = (LinearLayout) v.findViewById(R.id.llRoot);
            photo = (CircleImageView) v.findViewById(R.id.photo);
            name = (TextView) v.findViewById(R.id.txtName);
            description = (TextView) v.findViewById(R.id.txtDescription);
            time = (TextView) v.findViewById(R.id.txtTime);
            description.setVisibility(View.VISIBLE);
            time.setVisibility(View.VISIBLE);
            selectButton = (Button) v.findViewById(R.id.selectBtn);
            root.setTag(this);
            indicator = (ImageView) v.findViewById(R.id.indicatorIcon);
            indicator.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Friend-joined row. The user's name lives inside the description link, so name and time are
     * hidden.
     */
    class SelectableHolder extends RecyclerView.ViewHolder {

        CircleImageView photo;
        TextView name;
        TextView description;
        TextView time;
        LinearLayout root;
        Button selectButton;
        ImageView indicator;

        public SelectableHolder(View v) {
            super(v);

            root = (LinearLayout) v.findViewById(R.id.llRoot);
            photo = (CircleImageView) v.findViewById(R.id.photo);
            name = (TextView) v.findViewById(R.id.txtName);
            description = (TextView) v.findViewById(R.id.txtDescription);
            time = (TextView) v.findViewById(R.id.txtTime);
            description.setVisibility(View.VISIBLE);
            name.setVisibility(View.GONE);
            time.setVisibility(View.GONE);
            selectButton = (Button) v.findViewById(R.id.selectBtn);
            // setLines(3) gives every friend-joined row the same three-line height, whether its
            // sentence is short or long.
            description.setLines(3);
            root.setTag(this);
            indicator = (ImageView) v.findViewById(R.id.indicatorIcon);
            indicator.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Two-avatar row for type 5. It has no name, time or indicator field, and its picturePanel is
     * INVISIBLE so the layout keeps its width without showing a post area.
     */
    class MultiImageHolder extends RecyclerView.ViewHolder {

        CircleImageView photo;
        CircleImageView photo2;
        TextView name;
        TextView description;
        TextView time;
        LinearLayout root;
        FrameLayout picturePanel;

        public MultiImageHolder(View v) {
            super(v);
            root = (LinearLayout) v.findViewById(R.id.llRoot);
            photo = (CircleImageView) v.findViewById(R.id.photo);
            photo2 = (CircleImageView) v.findViewById(R.id.photo2);
            name = (TextView) v.findViewById(R.id.txtName);
            picturePanel = (FrameLayout) v.findViewById(R.id.picturePanel);
            name.setVisibility(View.GONE);
            description = (TextView) v.findViewById(R.id.txtDescription);
            time = (TextView) v.findViewById(R.id.txtTime);
            time.setVisibility(View.GONE);

            picturePanel.setVisibility(View.INVISIBLE);
            root.setTag(this);
        }

    }

    /**
     * Two-avatar row for types 7, 9 and 18. Unlike MultiImageHolder, it shows the indicator, and
     * bind makes picturePanel and pictureRight visible.
     */
    class MultiImageActionHolder extends RecyclerView.ViewHolder {

        CircleImageView photo;
        CircleImageView photo2;
        TextView name;
        TextView description;
        TextView time;
        LinearLayout root;
        LinearLayout pictureRight;
        FrameLayout picturePanel;
        ImageView indicator;

        public MultiImageActionHolder(View v) {
            super(v);
            root = (LinearLayout) v.findViewById(R.id.llRoot);
            photo = (CircleImageView) v.findViewById(R.id.photo);
            photo2 = (CircleImageView) v.findViewById(R.id.photo2);
            name = (TextView) v.findViewById(R.id.txtName);
            picturePanel = (FrameLayout) v.findViewById(R.id.picturePanel);
            pictureRight = (LinearLayout) v.findViewById(R.id.pictureRight);
            name.setVisibility(View.GONE);
            description = (TextView) v.findViewById(R.id.txtDescription);
            time = (TextView) v.findViewById(R.id.txtTime);
            time.setVisibility(View.GONE);
            root.setTag(this);
            indicator = (ImageView) v.findViewById(R.id.indicatorIcon);
            indicator.setVisibility(View.VISIBLE);

        }

    }

    /**
     * One user follows another: photo shows the follower and photoRight the followed user, while
     * pictureRight stays invisible and only holds its space.
     */
    class FollowPairHolder extends RecyclerView.ViewHolder {
        CircleImageView photo;
        CircleImageView photoRight;
        TextView name;
        TextView description;
        TextView time;
        LinearLayout root;
        LinearLayout pictureRight;
        FrameLayout picturePanel;
        ImageView indicator;

        public FollowPairHolder(View v) {
            super(v);
            root = (LinearLayout) v.findViewById(R.id.llRoot);
            photo = (CircleImageView) v.findViewById(R.id.photo);
            photoRight = (CircleImageView) v.findViewById(R.id.photoRight);
            name = (TextView) v.findViewById(R.id.txtName);
            description = (TextView) v.findViewById(R.id.txtDescription);
            time = (TextView) v.findViewById(R.id.txtTime);
            pictureRight = (LinearLayout) v.findViewById(R.id.pictureRight);
            picturePanel = (FrameLayout) v.findViewById(R.id.picturePanel);
            pictureRight.setVisibility(View.INVISIBLE);
            photoRight.setVisibility(View.VISIBLE);
            root.setTag(this);
            indicator = (ImageView) v.findViewById(R.id.indicatorIcon);
            indicator.setVisibility(View.VISIBLE);

        }
    }

    /**
     * One user follows many: photoRight is GONE, and pictureRight becomes the more button, whose
     * surrounding panel opens the follow list on tap.
     */
    class FollowManyHolder extends RecyclerView.ViewHolder {
        CircleImageView photo;
        CircleImageView photoRight;
        TextView name;
        TextView description;
        TextView time;
        LinearLayout root;
        LinearLayout pictureRight;
        FrameLayout picturePanel;
        ImageView indicator;

        public FollowManyHolder(View v) {
            super(v);
            root = (LinearLayout) v.findViewById(R.id.llRoot);
            photo = (CircleImageView) v.findViewById(R.id.photo);
            photoRight = (CircleImageView) v.findViewById(R.id.photoRight);
            name = (TextView) v.findViewById(R.id.txtName);
            description = (TextView) v.findViewById(R.id.txtDescription);
            time = (TextView) v.findViewById(R.id.txtTime);
            pictureRight = (LinearLayout) v.findViewById(R.id.pictureRight);
            picturePanel = (FrameLayout) v.findViewById(R.id.picturePanel);
            pictureRight.setVisibility(View.VISIBLE);
            photoRight.setVisibility(View.GONE);
            // The more button's look is set once here, since bind never changes pictureRight for
            // this holder.
            pictureRight.setBackgroundResource(R.drawable.activity_more_btn);
            root.setTag(this);
            indicator = (ImageView) v.findViewById(R.id.indicatorIcon);
            indicator.setVisibility(View.VISIBLE);

        }
    }

    /**
     * One notification stored as two JSON objects. The header supplies activityType_ID, dateAdded
     * and Customers_ID, and the content supplies the user, list and post fields. The adapter
     * chooses view types from the header's activityType_ID, not from type.
     */
    public class ActivityItem {
        int type;
        JSONObject header;
        JSONObject content;

        public ActivityItem(int type, JSONObject header, JSONObject content) {
            this.type = type;
            this.header = header;
            this.content = content;
        }
    }

    /**
     * Footer row. Bind switches the bar between VISIBLE and GONE according to loadingVisible.
     */
    class LoadingHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressbar);
        }
    }

    /**
     * Callbacks for every tap in the list, plus the divider position. Each method is called from
     * click listeners or from binding, which run on the UI thread.
     */
    public interface ActivityActionListener {

        /**
         * Called by the yes button of a type 1 row with that row's item.
         */
        void acceptRequest(ActivityItem activityItem);

        /**
         * Called by the no button of a type 1 row with that row's item.
         */
        void declineRequest(ActivityItem activityItem);

        /**
         * Called by the follow button of types 4, 10 to 12 and 20 to 22, with the whole item.
         */
        void followBack(ActivityItem activityItem);

        /**
         * Called when a type 2 row is tapped anywhere on its root.
         */
        void openRequests(ActivityItem activityItem);

        /**
         * Receives the uid of the type 102 user whose many new follows were grouped together.
         */
        void openFollowers(String uid);

        /**
         * Receives the post's spkID when either avatar of a type 7 row is tapped.
         */
        void openLikes(String spkID);

        /**
         * Called from the type 9 avatars. The third argument is the saved customer id of the
         * signed-in user, not the id of a commenter.
         */
        void openComments(String spkID, String spkTypeID, String spkUID);

        /**
         * Receives spkID from the picture panel of post rows and from the avatars of type 18.
         */
        void openVoice(String spkID);

        /**
         * Receives the uid of the user whose avatar was tapped in a single-user or follow-pair
         * row.
         */
        void openUserProfile(String uid);

        /**
         * Called from both avatars of type 5 with the saved customer id of the signed-in user.
         */
        void openMyProfile(String uid);

        /**
         * Position whose divider is set to 4 dp; every other non-footer row gets a height of 0. It
         * is called once per non-footer bind.
         */
        int getDividerIndex();
    }
}
