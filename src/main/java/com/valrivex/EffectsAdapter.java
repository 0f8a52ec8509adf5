/*
 * Lists effects in a RecyclerView with an extra padding row at each end, so adapter position p
 * shows items[p - 1]. Padding rows are type 1, inflated from rv_item_padding and left unbound;
 * effect rows are type 2. Only the effect at selectedPosition shows its SeekArc, and effect 0
 * never does. Changes on a visible arc go to the ProgressListener.
 */
package com.valrivex;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valrivex.utils.SeekArc;

import java.util.Vector;

public class EffectsAdapter extends RecyclerView.Adapter<EffectsAdapter.EffectHolder> {
    /**
     * Keeps a reference to the data to be shown on the list
     */
    protected Vector<Effect> items;
    ProgressListener listener;
    /**
     * Index into items, not an adapter position; the default 0 selects the first effect, whose arc
     * stays hidden.
     */
    public int selectedPosition = 0;

    /**
     * constructor
     *
     * @param items    list of data to show
     * @param listener callback
     */
    public EffectsAdapter(Vector<Effect> items, ProgressListener listener) {
        this.listener = listener;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // Example: 3 effects give 5 rows, padding at 0 and 4 and effects at 1 to 3.
        return items.size() + 2;
    }

    public interface ProgressListener {
        void onValueChanged(int value);
    }

    public class Effect {
        protected String label;
        protected int iconRes;
        public int index;

        public Effect(int index, String label, int iconRes) {
            this.index = index;
            this.iconRes = iconRes;
            this.label = label;
        }
    }

    @Override
    public void onBindViewHolder(final EffectHolder holder, final int position) {
        if (getItemViewType(position) != 2)
            return;

        // first row is padding
        final int realPosition = position - 1;

        // With 3 effects, position 3 gives realPosition 2, the last effect.
        Effect item = items.elementAt(realPosition);
        holder.item = item;

        holder.title.setText(item.label);
        holder.icon.setImageResource(item.iconRes);

        // Visibility is set in both branches because holders are recycled.
        if (realPosition != selectedPosition || realPosition == 0)
            holder.seekArc.setVisibility(View.INVISIBLE);
        else
            holder.seekArc.setVisibility(View.VISIBLE);

        // The listener is set again on every bind so a recycled holder reports for its new row.
        // Progress goes out on every change whatever fromUser is, and the final value is sent once
        // more when touch tracking stops.
        holder.seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                // handle progressChanged
                listener.onValueChanged(progress);
            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
                // notify value is changed
                listener.onValueChanged(seekArc.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {

            }
        });

    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0 || position == getItemCount() - 1) {
            return 1;
        }
        return 2;
    }

    @Override
    public EffectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.record_effect_adapter, parent, false);
            return new EffectHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_padding, parent, false);
            return new EffectHolder(view);

        }
    }

    /**
     * retrieves the item for a position
     *
     * @param position index of item
     * @return Item with the given position
     */
    public Effect getItem(int position) {
        // Takes an index into items directly, without the padding offset used in onBindViewHolder.
        return items.elementAt(position);
    }

    public class EffectHolder extends RecyclerView.ViewHolder {
        Effect item;
        TextView title;
        ImageView icon;
        SeekArc seekArc;

        public EffectHolder(View itemView) {
            super(itemView);
            seekArc = (SeekArc) itemView.findViewById(R.id.effectThreshold);
            icon = (ImageView) itemView.findViewById(R.id.effectImage);
            title = (TextView) itemView.findViewById(R.id.effectTitle);

        }
    }
}
