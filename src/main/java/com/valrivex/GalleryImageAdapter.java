/*
 * Shows a fixed list of drawable resource ids in a Gallery, one ImageView per position, each sized
 * to fill its gallery cell with the drawable set as its background.
 */
package com.valrivex;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.Vector;

public class GalleryImageAdapter extends BaseAdapter {

    protected Vector<Integer> resourceIds;
    private Context context;

    public GalleryImageAdapter(Context appContext, Vector<Integer> resourceIds) {
        context = appContext;
        this.resourceIds = resourceIds;

    }

    @Override
    public int getCount() {
        return resourceIds.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the resource id stored at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new ImageView is built on every call, and convertView is not reused.
        ImageView imageView = new ImageView(context);

        Gallery.LayoutParams lp = new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(lp);
        imageView.setBackgroundResource(resourceIds.get(position));
        return imageView;
    }

}
