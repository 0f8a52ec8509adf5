/*
 * Shows a single-choice list of named push options, each row with a radio image set from the
 * item's selected flag. Tapping a row passes its PushItem to the PushSelectListener. The adapter
 * never changes selected itself, so the listener must update the flags and then refresh the list.
 * Rows are recycled through a holder stored in the view tag.
 */
package com.valrivex;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrivex.api.CrashReporter;

import java.util.Vector;

public class PushAdapter extends BaseAdapter {
    protected Vector<PushItem> items;
    protected LayoutInflater inflater;
    PushSelectListener selectListener;

    public PushAdapter(final Context context, final Vector<PushItem> items, final PushSelectListener listener) {
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.selectListener = listener;
    }

    /**
     * Only swaps the reference and does not notify the list; the caller has to trigger a redraw.
     */
    public void setItems(final Vector<PushItem> notifications) {
        this.items = notifications;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(final int position) {
        return items.elementAt(position);
    }

    /**
     * The id is the row position, so ids shift whenever the Vector changes.
     */
    public long getItemId(final int position) {
        return position;
    }

    public View getView(final int position, View convertView, final ViewGroup parent) {
        PushViewHolder holder;
        // When convertView is not null, we can reuse it directly, there is
        // no need to reinflate it. We only inflate a new View when
        // the convertView is null.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.push_adapter, null);
            holder = new PushViewHolder();
        } else {
            // Get the ViewHolder back to get fast access to the TextView
            // and the ImageView.
            holder = (PushViewHolder) convertView.getTag();
        }
        // Bind the data efficiently with the holder.
        convertView.setTag(holder);
        bindView(holder, position, convertView);
        convertView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {

            }
        });
        return convertView;
    }

    private void bindView(final PushViewHolder holder, final int position, final View convertView) {
        holder.item = items.elementAt(position);
        holder.root = (LinearLayout) convertView.findViewById(R.id.llRoot);
        holder.radioImage = (ImageView) convertView.findViewById(R.id.photo);
        holder.nameText = (TextView) convertView.findViewById(R.id.txtName);

        // The whole row is the click target, not just the radio image.
        holder.root.setOnClickListener(itemClickListener);

        final PushItem item = holder.item;
        holder.nameText.setText(item.name);
        // The tag carries the item, so the one shared listener knows which row was tapped.
        holder.root.setTag(item);
        final boolean selected = item.selected;
        // The radio state is drawn as the background, so it only changes when this row is bound
        // again.
        holder.radioImage.setBackgroundResource(selected ? R.drawable.radio_on : R.drawable.radio_off);
    }

    class PushViewHolder {
        LinearLayout root;
        PushItem item;
        TextView nameText;
        ImageView radioImage;
    }

    public interface PushSelectListener {
        public void onItemSelected(PushItem cityItem);
    }

    protected View.OnClickListener itemClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            try {
                // Exceptions thrown by the listener are reported and swallowed, so a failed
                // selection leaves every item's flag unchanged.
                selectListener.onItemSelected((PushItem) v.getTag());
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        }
    };

    /**
     * This is an inner, non-static class, so creating one needs an adapter instance. selected is
     * public and is meant to be changed by the code handling the selection.
     */
    public class PushItem {
        public int id;
        String name;
        public boolean selected;

        public PushItem(int id, String name,boolean selected) {
            this.id = id;
            this.name = name;
            this.selected = selected;
        }

    }
}
