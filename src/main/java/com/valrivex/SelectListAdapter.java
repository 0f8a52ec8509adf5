/*
 * Binds list rows that each carry a select button, using SettingsBaseAdapter's model and listener.
 * Each button forwards a tap on its row to the listener's onItemClicked. The button gets
 * follow-state styling from AppHelper.bindFollowButtonV2 only when the row's Customers_ID differs
 * from the saved customer id, and it is hidden on the current user's own row.
 */
package com.valrivex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Vector;

public class SelectListAdapter extends SettingsBaseAdapter {

    Context context2;
    public SelectListAdapter(Context context,
            Vector<ListItem> model,
            OnRowActionListener listener) {
        super(context, model, listener);
        context2 = context;
    }

    @Override
    public UserViewHolder createItemViewHolder(ViewGroup parent) {

        View view =
                LayoutInflater.from(context)
                        .inflate(R.layout.base_list_adapter, parent, false);

        // The select button is looked up here and kept on the holder so binding does not search
        // for it again.
        UserViewHolder h = new UserViewHolder(view);
        h.button = (Button) view.findViewById(R.id.selectBtn);
        return h;
    }

    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position, final ListItem item) {

        UserViewHolder userViewHolder = (UserViewHolder)viewHolder;
        userViewHolder.button.setTag(item);
        userViewHolder.button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onItemClicked(item);

            }
        });
        if (!item.json.optString("Customers_ID").equals(AppHelper.getSavedCustomerId(context2))) {
            userViewHolder.button.setVisibility(View.VISIBLE);
            AppHelper.bindFollowButtonV2(item.json, userViewHolder.button);
        } else {
            userViewHolder.button.setVisibility(View.GONE);
        }
    }
}
