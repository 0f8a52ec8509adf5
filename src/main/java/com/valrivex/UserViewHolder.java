/*
 * Holds the views of a user header row, looked up by id once when the holder is created: the root
 * layout, the round photo and the name text. PostAdapter.bindItem casts post holders to this type
 * and fills those fields.
 */
package com.valrivex;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valrivex.utils.CircleImageView;

public class UserViewHolder extends RecyclerView.ViewHolder {
    LinearLayout root;
    public CircleImageView photo;
    TextView nameText;
    public Button button;
    public UserViewHolder(View v) {
        super(v);
        root = (LinearLayout) v.findViewById(R.id.llRoot);
        photo = (CircleImageView) v.findViewById(R.id.photo);
        nameText = (TextView) v.findViewById(R.id.txtName);
    }
}
