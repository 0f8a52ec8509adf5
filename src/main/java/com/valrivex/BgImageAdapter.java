/*
 * Shows each ImageItem as a circular image in a RecyclerView. The image is loaded with Picasso
 * from the item's url when that is set, and otherwise from its int value as a resource. The row at
 * selectedIndex gets a 2dp border. The items vector is kept by reference, so the caller's changes
 * appear once the adapter is notified.
 */
package com.valrivex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.valrivex.core.ApplicationBase;
import com.valrivex.utils.CircleImageView;
import com.valrivex.utils.ValriVexUtils;

import java.util.Vector;

public class BgImageAdapter extends RecyclerView.Adapter<BgImageAdapter.ImageHolder> {
    Context context;
    /**
     * -1 matches no position, so no row has a border; after changing it the caller must notify the
     * adapter for rows to redraw.
     */
    public int selectedIndex = -1;

    /**
     * Keeps a reference to the data to be shown on the list
     */
    protected Vector<ImageItem> items;

    /**
     * constructor
     *
     * @param items list of data to show
     */
    public BgImageAdapter(Context context, Vector<ImageItem> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Each constructor fills only one field; binding checks url first, so value is used only when
     * url is null.
     */
    public class ImageItem {
        public int value;
        public String url;

        public ImageItem(int type, int value) {
            this.value = value;
        }

        public ImageItem(int type, String url) {
            this.url = url;
        }

    }

    @Override
    public void onBindViewHolder(ImageHolder holder, int position) {
        ImageItem item = items.elementAt(position);
        holder.item = item;
        if (item.url != null) {
            com.squareup.picasso.Picasso.with(context).load(item.url).into(holder.image);
        } else {
            com.squareup.picasso.Picasso.with(context).load(item.value).into(holder.image);
        }

        // border width
        int borderWidth = 0;
        // Non-selected rows are set back to 0 because holders are recycled; without that a reused
        // holder would keep an earlier row's border.
        if (position == selectedIndex)
            borderWidth = ValriVexUtils.dpToPx(ApplicationBase.appContext, 2.0F);
        holder.image.setBorderWidth(borderWidth);

    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.record_bgimage_adapter, parent, false);
        return new ImageHolder(view);
    }

    /**
     * retrieves the item for a position
     *
     * @param position index of item
     * @return Item with the given position
     */
    public ImageItem getItem(int position) {
        return items.elementAt(position);
    }

    public class ImageHolder extends RecyclerView.ViewHolder {
        CircleImageView image;
        ImageItem item;

        public ImageHolder(View itemView) {
            super(itemView);
            image = (CircleImageView) itemView.findViewById(R.id.effectImage);
        }
    }
}
