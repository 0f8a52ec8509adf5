/*
 * Caches the title text, rounded "more" image and table panel of one list row, looked up once by
 * id in the constructor so binding code need not search the view again.
 */
package com.valrivex;

import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valrivex.utils.RoundedImageView;

public class PeopleMayKnowViewHolder extends RecyclerView.ViewHolder {
    public TextView titleText;
    public RoundedImageView moreImage;
    public TableLayout panel;

    public PeopleMayKnowViewHolder(View convertView) {
        super(convertView);

        panel = (TableLayout) convertView.findViewById(R.id.pepoleMayKnowPanel);
        titleText = (TextView) convertView.findViewById(R.id.listTitle);
        moreImage = (RoundedImageView) convertView.findViewById(R.id.peopMayKnow_more);
    }
}
