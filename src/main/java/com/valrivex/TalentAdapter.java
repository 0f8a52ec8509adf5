/*
 * Shows rows of title, subtitle, call-to-action text, photo and an icon button built from each
 * ListItem's JSON. createItemViewHolder inflates the row and wraps it in a TalentViewHolder.
 * bindItemViewHolder fills it, loads the image through Picasso and wires the taps: the photo goes
 * to the listener's onPhotoClicked and the icon button to onItemClicked. The class is abstract, so
 * a subclass must supply onTalentSelected.
 */
package com.valrivex;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.valrivex.utils.ValriVexUtils;

import java.util.Vector;

public abstract class TalentAdapter extends SettingsBaseAdapter {
    public TalentAdapter(Context context,
                                    Vector<ListItem> model,
                                    OnRowActionListener listener) {

        super(context, model, listener);
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder (ViewGroup parent){
        View view =
                LayoutInflater.from(context)
                        .inflate(R.layout.got_talent_adapter, parent, false);
        TalentViewHolder holder = new TalentViewHolder(view);
        return holder;
    }
    /**
     * Left empty; all binding for these rows happens in bindItemViewHolder.
     */
    @Override
    public void bindItem(RecyclerView.ViewHolder h, int index, ListItem item) {
    }

    public abstract void onTalentSelected(final String id);

    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position, final ListItem item) {

        int selectBtnIcon = 0;
        TalentViewHolder h = (TalentViewHolder) viewHolder;
        h.titleText.setText(item.json.optString("Title"));
        h.subtitleText.setText(item.json.optString("SubTitle"));
        h.actionText.setText(item.json.optString("CallToAction"));

        // Vertical gradient running from y = 0 down to one text size. With a 48 px text size, the
        // highlight blue at the top runs into the dark blue at 48 px, and CLAMP keeps the dark
        // color below that.
        Shader textShader = new LinearGradient(0, 0, 0, h.actionText.getTextSize(),
                ContextCompat.getColor(context, R.color.hmo_blue_hightlight_2018),
                ContextCompat.getColor(context, R.color.hmo_blue_dark_2018),
                Shader.TileMode.CLAMP);
        h.actionText.getPaint().setShader(textShader);

        String imageFilePath = null;

        // A non-empty ImgPath is passed to Picasso, and an empty one becomes a null path.
        String path = ValriVexUtils.optStringOrNull(item.json, "ImgPath");
        if (path != null && !path.isEmpty()) {
            imageFilePath = path;
        }

        com.squareup.picasso.Picasso.with(context).load(imageFilePath).into(h.photo);

        // ListPagesTypes_ID 2 gets the mic icon; any other value, including a missing key read as
        // 0, gets the play icon.
        if (item.json.optInt("ListPagesTypes_ID") == 2) {
            selectBtnIcon = R.drawable.icon_mic;
            h.iconButton.setBackgroundResource(selectBtnIcon);
        } else {
            selectBtnIcon = R.drawable.icon_play;
            h.iconButton.setBackgroundResource(selectBtnIcon);
        }

        h.photo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                 listener.onPhotoClicked(item);


            }
        });

        h.iconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClicked(item);
            }
        });
    }

    /**
     * Holds the row's views, each found once by id when the holder is created.
     */
    public class TalentViewHolder extends RecyclerView.ViewHolder {
        TextView subtitleText;
        TextView titleText;
        Button iconButton;
        ImageView photo;
        TextView actionText;

        public TalentViewHolder(View convertView) {
            super(convertView);

            subtitleText = (TextView) convertView.findViewById(R.id.mTxtSubTitle);
            titleText = (TextView) convertView.findViewById(R.id.txtTitle);
            iconButton = (Button) convertView.findViewById(R.id.selectBtn);
            photo = (ImageView) convertView.findViewById(R.id.photo);
            actionText = (TextView) convertView.findViewById(R.id.mTxtAction);

        }
    }
}
