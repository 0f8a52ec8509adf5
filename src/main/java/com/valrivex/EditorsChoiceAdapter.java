/*
 * Feeds an endlessly scrolling Gallery of featured entries, each backed by a JSONObject and an
 * optional cached Bitmap. getView inflates a fresh layout, attaches a new EditorsChoiceHolder and
 * passes it to bindView. bindView maps the position onto the item vector by modulo, then sets the
 * title text and color, the picture and the follow button state. A tap on the follow button goes
 * through the shared clickListener, which reads the item back from the button's tag and passes it
 * to the ItemClickListener given to the constructor.
 */
package com.valrivex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrivex.api.CrashReporter;
import com.valrivex.api.RequestManager;
import com.valrivex.core.ApplicationBase;

import java.util.Vector;

import org.json.JSONObject;

public class EditorsChoiceAdapter extends BaseAdapter {

    protected LayoutInflater inflater;
    protected Vector<EditorsChoiceItem> items;
    ItemClickListener listener;
    /**
     * One listener is shared by every follow button and relies on bindView having stored the
     * EditorsChoiceItem as the button's tag; any exception from the cast or the callback goes to
     * CrashReporter rather than into the click dispatch.
     */
    protected View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                listener.onItemClick2((EditorsChoiceItem) v.getTag());
            } catch (Exception e) {
                CrashReporter.logException(e);

            }
        }

    };

    private Context context;

    /**
     * Pairs one entry's JSON with a bitmap that, once set through setBitmap, is shown directly
     * instead of loading the image from the entry's "Value" path.
     */
    public class EditorsChoiceItem {

        JSONObject data;
        Bitmap bitmap;

        public EditorsChoiceItem(int index, JSONObject data) {
            this.data = data;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    public EditorsChoiceAdapter(Context appContext, Vector<EditorsChoiceItem> items, ItemClickListener listener) {
        RequestManager.getInstance().getImageLoader();
        this.items = items;
        inflater = LayoutInflater.from(appContext);
        this.context = appContext;
        this.listener = listener;
    }

    @Override
    public int getCount() {

        // Reports an effectively unbounded count so the Gallery never reaches an end; bindView
        // wraps each position back into the item vector with a modulo.
        return Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        parent.clearAnimation();
        // The convertView passed in is replaced by a new inflation on every call, so no text
        // color, visibility or listener from an earlier position carries over to this one.
        convertView = inflater.inflate(R.layout.editors_choice_gallary_adapter, null);

        EditorsChoiceAdapter.EditorsChoiceHolder holder = new EditorsChoiceAdapter.EditorsChoiceHolder();
        convertView.setTag(holder);
        bindView(holder, position, convertView);
        return convertView;

    }

    public class EditorsChoiceHolder {
        EditorsChoiceItem item;
        LinearLayout root;
        ImageView image;
        ImageView titleImage;
        TextView titleText;
        Button followButton;

    }

    private void bindView(EditorsChoiceAdapter.EditorsChoiceHolder h, int index, View view) {

        // With an empty vector nothing is bound and the inflated layout keeps its defaults; this
        // check also keeps the modulo below from dividing by zero.
        if (items.size() > 0) {
            // Position wraps around the vector: with 5 items, position 7 binds item 7 % 5 = 2.
            h.item = items.elementAt(index % items.size());

            h.root = (LinearLayout) view.findViewById(R.id.llRoot);
            h.root.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
            h.image = view.findViewById(R.id.image);
            h.titleText = view.findViewById(R.id.title);
            h.followButton = view.findViewById(R.id.editorsChoicePlus);
            h.titleImage = view.findViewById(R.id.editorsTitle);

            EditorsChoiceItem item = h.item;
            String imageFilePath = null;
            // PicType_ID 1 picks black title text; any other value, including a missing key that
            // optInt reads as 0, picks white.
            boolean textColorPrimary = item.data.optInt("PicType_ID") == 1;

            if (textColorPrimary) {
                h.titleText.setTextColor(Color.BLACK);
            } else {
                h.titleText.setTextColor(Color.WHITE);
            }

            if (item.data.optInt("Type") == 2) {
                h.titleText.setText(item.data.optString("Hashtag"));
                h.titleText.setVisibility(View.GONE);
            } else {
                h.titleText.setText(item.data.optString("Nickname"));
            }

            // A cached bitmap is used when present; otherwise Picasso loads the "Value" string,
            // and an empty string becomes a null path.
            if (item.bitmap != null) {
                h.image.setImageBitmap(item.bitmap);
            } else {
                String path = item.data.optString("Value");

                if (path != null && !path.isEmpty()) {
                    imageFilePath = path;
                }

                com.squareup.picasso.Picasso.with(context).load(imageFilePath).into(h.image);
            }

            h.image.setTag(item.data);

            // The follow button is shown only for entries that are not Type 2 and whose "ID"
            // differs from the saved customer id. The checks below are tried in order, and if none
            // matches (for example Privacy_ID "2" with AlreadyApproved "1"), the button keeps the
            // layout's default text and icon but still gets the click listener.
            if (item.data.optInt("Type") != 2 && !AppHelper.getSavedCustomerId(context).equals(item.data.optString("ID"))) {

                if (item.data.optString("AlreadyFollowing").equals("yes")) {
                    h.followButton.setText("LISTEN NOW");
                    Drawable top = ApplicationBase.appContext.getResources().getDrawable(R.drawable.ec_play_icon);
                    h.followButton.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
                } else if (item.data.optString("Privacy_ID").equals("1") || item.data.optString("Privacy_ID").isEmpty()) {
                    h.followButton.setText("FOLLOW");
                    Drawable top = ApplicationBase.appContext.getResources().getDrawable(R.drawable.ec_follow_icon);
                    h.followButton.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
                } else if (item.data.optString("Privacy_ID").equals("2") && item.data.optString("AlreadyApproved").equals("-1")) {
                    h.followButton.setText("FOLLOW");
                    Drawable top = ApplicationBase.appContext.getResources().getDrawable(R.drawable.ec_follow_icon);
                    h.followButton.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
                } else if (item.data.optString("Privacy_ID").equals("2") && item.data.optString("AlreadyApproved").equals("0")) {
                    h.followButton.setText("REQUESTED");
                    Drawable top = ApplicationBase.appContext.getResources().getDrawable(R.drawable.profile_req);
                    h.followButton.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
                }

                h.followButton.setOnClickListener(clickListener);
                // clickListener casts this tag back to an EditorsChoiceItem when the button is
                // tapped.
                h.followButton.setTag(item);
            } else {
                h.followButton.setVisibility(View.GONE);
            }

        }
    }

    public interface ItemClickListener {
        void onItemClick2(EditorsChoiceItem item);
    }
}
