/*
 * Feeds a RecyclerView of discover tiles built from JSON items, with one fixed leading row ahead
 * of them. Adapter position 0 is view type 0 and binds nothing. Every later position p is view
 * type 1, is cast to PhotoViewHolder and shows items[p-1], which is why getItemCount adds one.
 * Each bind picks a small or large picture from the item's place in a repeating cycle of seven. It
 * also wires a tap that dispatches on DiscoverType_ID to one of five abstract callbacks that
 * subclasses implement.
 */
package com.valrivex.utils;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import com.valrivex.R;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Random;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DiscoverAdapter extends RecyclerView.Adapter<ViewHolder> {
    public static class PhotoViewHolder extends ViewHolder {
        public final ImageView photo;

        public PhotoViewHolder(View view) {
            super(view);
            // Setting even an empty listener makes the row clickable, so the row takes taps; the
            // real action is attached to the photo in onBindViewHolder.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            photo = (ImageView) view.findViewById(R.id.photo);
        }
    }

    public static class PlaceholderViewHolder extends ViewHolder {
        public PlaceholderViewHolder(View root) {
            super(root);
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
    }

    public class DiscoverItem {
        public JSONObject data;
        ArrayList<String> largePics = new ArrayList<>();
        ArrayList<String> smallPics = new ArrayList<>();

        public DiscoverItem(int type, JSONObject data) {
            this.data = data;

            // Reads the keys PicSmall1 to PicSmall3 and PicLarge1 to PicLarge3 and skips missing
            // or empty ones, so each list holds zero to three URLs in key order.
            for (int i = 1; i < 4; i++) {
                String smallPic = ValriVexUtils.optStringOrNull(data, "PicSmall" + i);
                if (smallPic != null && !smallPic.isEmpty()) {
                    smallPics.add(smallPic);
                }
                String largePic = ValriVexUtils.optStringOrNull(data, "PicLarge" + i);
                if (largePic != null && !largePic.isEmpty()) {
                    largePics.add(largePic);
                }
            }
        }
    }

    /**
     * The caller's Vector itself is kept, not a copy, so later changes to it are what the adapter
     * shows.
     */
    private Vector<DiscoverItem> items;
    Context context;

    public DiscoverAdapter(Context context, Vector<DiscoverItem> items) {
        this.items = items;
        this.context = context;
    }

    public abstract void onHashtagClick(String HashTag, String HashTag_ID);

    public abstract void onCustomerClick(String Customer_ID);

    public abstract void onExternalLink(String URL);

    public abstract void onListPageClick(String ListPage_ID, String Name);

    public abstract void onHashtagsClick(String Hashtags);

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getItemCount() {
        // The extra one is the leading row at position 0.
        return items.size() + 1;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        if (position == 0) {
            return;
        }

        final DiscoverItem item;

        PhotoViewHolder holder = (PhotoViewHolder) viewHolder;

        // Shifts to an item index; from here on, position counts items, not adapter rows.
        position = position - 1;
        boolean large = true;
        // Within each run of seven items, indices 3 and 6 use large pictures and the rest use
        // small ones. For example, adapter position 11 is item 10, and 10 % 7 = 3, so it is large.
        switch (position % 7) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
                large = false;
                break;
        }

        Random random = new Random();
        item = items.get(position);
        ArrayList<String> pics = large ? item.largePics : item.smallPics;
        if (pics.isEmpty()) {
            pics = large ? item.smallPics : item.largePics;
        }
        // A picture is chosen at random on every bind, so a rebound row may show a different one.
        // An empty list falls back to the other size; with both empty no picture is loaded.
        String pic = pics.isEmpty() ? null : pics.get(random.nextInt(pics.size()));
        if (pic != null && pic.isEmpty()) {
            pic = null;
        }

        Picasso.with(context)
                .load(pic)
                .into(holder.photo);

        holder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // DiscoverType_ID picks the callback and the JSON keys it reads, and any other
                    // type does nothing. A missing key or a non-integer type throws JSONException,
                    // which is only printed, so the tap is ignored.
                    switch (item.data.getInt("DiscoverType_ID")) {
                        case 5: // External Link
                            onExternalLink(item.data.getString("ExternalLink"));
                            break;

                        case 4: // List Page
                            onListPageClick(item.data.getString("ListPage_ID"), item.data.getString("ListPageHeader"));
                            break;

                        case 2: // Hashtag
                            onHashtagClick(item.data.getString("HashtagName"), item.data.getString("Hashtag_ID"));
                            break;

                        case 1: // Customer
                            onCustomerClick(item.data.getString("Customer_ID"));
                            break;
                        case 3: // Hashtags
                            onHashtagsClick(item.data.getString("Hashtags"));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
