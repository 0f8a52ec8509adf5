/*
 * Shows a horizontal carousel of nine audio effects and keeps the effect nearest the screen centre
 * selected. onScrolled adds up the horizontal scroll in scrollOffset. When scrolling goes idle,
 * snapToNearestEffect turns that offset into an effect number and scrollToEffectWithDelay scrolls
 * it to the centre, and a tap does the same after 200 ms. selectEffect updates the adapter's
 * selectedPosition, resets that item's SeekArc to 50 and reports the effect index and the value 50
 * to the host activity, which must implement EffectsInterface. Selection happens only once the
 * host reports isRecorded.
 */
package com.valrivex.fragments;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.FacebookSdk;
import com.valrivex.EffectsAdapter;
import com.valrivex.EffectsAdapter.Effect;
import com.valrivex.R;
import com.valrivex.api.CrashReporter;
import com.valrivex.utils.RecyclerClickListener;
import com.valrivex.utils.SeekArc;

import java.util.Vector;

public class EffectsFragment extends Fragment implements EffectsAdapter.ProgressListener{

    /**
     * Horizontal list of effects; it must be bound in onCreateView before setupEffects uses it.
     */
    private RecyclerView effectsList;

    /**
     * index field of the Effect last reported through onEffectSelected; 0 is the no-filter entry.
     */
    int selectedEffect = 0;

    /**
     * Vector handed to EffectsAdapter. Its order sets the effect numbers used by the scroll math
     * and selectEffect.
     */
    private Vector<Effect> effects = new Vector<>();

    EffectsAdapter effectsAdapter;

    EffectsInterface listener;

    LinearLayoutManager layoutManager;

    /**
     * Pixel geometry: effectWidth is one item's width, centerOffset the gap from the screen's left
     * edge to a centred item, and paddingWidth the leading padding item's width.
     */
    private float effectWidth;
    private float centerOffset;
    private float paddingWidth;
    /**
     * Running total of dx from onScrolled, meaning how far the list has scrolled from its start.
     */
    private float scrollOffset;

    /**
     * Callbacks reach the activity cast in onAttach.
     */
    public static EffectsFragment newInstance(EffectsInterface listener) {
        EffectsFragment fragment = new EffectsFragment();

        return fragment;
    }

    /**
     * Example: scrollOffset 260, centerOffset 490, paddingWidth 490 and effectWidth 100 give 260 /
     * 100 = 2.6, which rounds to effect 3.
     */
    private void snapToNearestEffect(final RecyclerView recyclerView) {
        final float initialOffset = scrollOffset + centerOffset - paddingWidth;
        int effectNumber = Math.round(initialOffset / effectWidth);
        // A result of -1 comes from pulling more than half a width left of the first effect, so it
        // is clamped to 0. A result at or past getItemCount() - 2 is pulled back by one.
        if (effectNumber == -1) {
            effectNumber = 0;
        } else if (effectNumber >= (recyclerView.getAdapter().getItemCount() - 2)){
            effectNumber--;
        }

        scrollToEffect(recyclerView, effectNumber);
    }

    private void scrollToEffect(RecyclerView recyclerView, int effectNumber) {
        scrollToEffectWithDelay(recyclerView, effectNumber, 0);
    }

    private void scrollToEffectWithDelay(final RecyclerView recyclerView, final int effectNumber, int delay) {
        // Distance from the current scroll to the spot where effect effectNumber is centred. With
        // the numbers above, 3*100 + 490 - 490 - 260 = 40, so the list scrolls 40 px right; the
        // int cast drops any fraction.
        final float offset = (effectWidth * effectNumber) + paddingWidth - centerOffset - scrollOffset;
        // A zero offset means the effect is already centred, so nothing is posted. If that came
        // from a tap (delay 200) before recording, the unlock dialog is shown instead.
        if(offset != 0f) {
            // new Handler() binds to the calling thread's looper, here the UI thread of the touch
            // and scroll callbacks.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.smoothScrollBy((int) offset, 0);
                }
            }, delay);
        } else if(!listener.isRecorded() && delay == 200){
            listener.showDialog(null, "Record a post to unlock the filters!");
        }
        // Selection happens before the scroll ends. When the smooth scroll later goes idle, the
        // snap selects the same index again, and selectEffect ignores that.
        if (listener.isRecorded()){
            selectEffect(effectNumber);
        }
    }

    private void setupEffects(){
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        effectWidth = getResources().getDimension(R.dimen.effect_width);
        // Example: a 1080 px screen with a 200 px effect gives centerOffset (1080 - 200) / 2 =
        // 440.
        centerOffset = (size.x - effectWidth) / 2f;
        paddingWidth = getResources().getDimension(R.dimen.padding_item_width);

        // A freshly attached list starts unscrolled, so the running total must restart at zero.
        scrollOffset = 0f;

        layoutManager = new LinearLayoutManager(FacebookSdk.getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        effectsList.setLayoutManager(layoutManager);
        effectsList.addOnItemTouchListener(new RecyclerClickListener(getActivity(), effectsList, new RecyclerClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Adapter positions are one ahead of effect numbers, so a tap at position 4
                // targets effect 3. A tap on the already selected effect is ignored.
                if((position-1) != effectsAdapter.selectedPosition) {
                    scrollToEffectWithDelay(effectsList, position - 1, 200);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        effectsList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                synchronized (this) {
                    // Snaps only on idle, so neither a drag nor a fling is interrupted mid-motion.
                    if(newState == RecyclerView.SCROLL_STATE_IDLE){
                        snapToNearestEffect(recyclerView);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // dx is signed, so scrolling left lowers the total. Every offset calculation
                // depends on this matching the list's real position.
                scrollOffset += dx;
            }
        });

        // Effects are appended to the vector the adapter was given, before setAdapter. Their index
        // values 0 to 8 follow the insertion order.
        effectsAdapter = new EffectsAdapter(effects, this);

        Effect na = effectsAdapter.new Effect(0, getString(R.string.effect_nofilter), R.drawable.record_effect_nofilter);
        effects.add(na);

        Effect refl = effectsAdapter.new Effect(1, getString(R.string.effect_small_room_reverb), R.drawable.record_effect_small_room_reverb);
        effects.add(refl);

        Effect ref2 = effectsAdapter.new Effect(2, getString(R.string.effect_grand_hall_reverb), R.drawable.record_effect_grand_hall_reverb);
        effects.add(ref2);

        Effect ref3 = effectsAdapter.new Effect(3, getString(R.string.effect_grand_canyon), R.drawable.record_effect_grand_canyon);
        effects.add(ref3);

        Effect ref4 = effectsAdapter.new Effect(4, getString(R.string.effect_fast), R.drawable.record_effect_fast);
        effects.add(ref4);

        Effect ref5 = effectsAdapter.new Effect(5, getString(R.string.effect_slow), R.drawable.record_effect_slow);
        effects.add(ref5);

        Effect ref6 = effectsAdapter.new Effect(6, getString(R.string.effect_helium), R.drawable.record_effect_helium);
        effects.add(ref6);

        Effect ref7 = effectsAdapter.new Effect(7, getString(R.string.effect_morning_bass), R.drawable.record_effect_morning_bass);
        effects.add(ref7);

        Effect ref8 = effectsAdapter.new Effect(8, getString(R.string.effect_70s), R.drawable.record_effect_70s);
        effects.add(ref8);

        effectsList.setAdapter(effectsAdapter);
    }

    /**
     * Centres and selects the no-filter effect. selectEffect is called directly so that selection
     * does not wait on isRecorded.
     */
    public void resetEffects(){
        scrollToEffect(effectsList, 0);
        selectEffect(0);
    }

    @Override
    public void onValueChanged(int progress) {
         listener.onEffectValChanged(progress);
    }

    /**
     * Ignores indices outside effects, a missing adapter and the already selected index, so
     * repeated snaps cause no extra callbacks.
     */
    protected void selectEffect(int posIndex){
        if (posIndex >= 0 && posIndex < effects.size() && (effectsAdapter != null)) {
            if (posIndex != effectsAdapter.selectedPosition) {
                // posIndex + 1 matches the shifted adapter positions. The view is null when the
                // item is off screen, and then only the listener is told the value is 50.
                View v = effectsList.getLayoutManager().findViewByPosition(posIndex + 1);
                if (v != null) {
                    SeekArc arc = (SeekArc)v.findViewById(R.id.effectThreshold);
                    if (arc != null) {
                        arc.setProgress(50);
                    }
                }
                effectsAdapter.selectedPosition = posIndex;
                // Redraws every row so the old and new selection both update.
                effectsList.getAdapter().notifyDataSetChanged();
                int effectIndex = ((EffectsAdapter) effectsList.getAdapter()).getItem(posIndex).index;
                selectedEffect = effectIndex;
                listener.onEffectSelected(effectIndex);
                listener.onEffectValChanged(50);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // If the activity does not implement EffectsInterface, the ClassCastException is sent to
        // CrashReporter rather than thrown.
        try {
            listener = (EffectsInterface) activity;
        } catch (ClassCastException e) {
            CrashReporter.logException(new ClassCastException(activity.toString() + " must implement EffectsInterface"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.record_effects_tab, container, false);

        effectsList = (RecyclerView) view.findViewById(R.id.effects_list);

        LinearLayout container2 = (LinearLayout) view.findViewById(R.id.effectsContainer);

        // Needs effectsList set on the previous line and the activity attached, because
        // setupEffects reads the display from getActivity().
        setupEffects();

        return view;
    }

    /**
     * Contract the host activity implements. It receives the selected effect index and the 0–100
     * style value, says whether a post has been recorded, and shows messages.
     */
    public interface EffectsInterface{
        public void onEffectSelected(int index);

        public void onEffectValChanged(int val);

        public boolean isRecorded();

        public void showDialog(String title, String message);
    }

}
