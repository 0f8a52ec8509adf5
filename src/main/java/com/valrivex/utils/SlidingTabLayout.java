package com.valrivex.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The tab bar over a ViewPager: one tab per page showing the page title (text, or a drawable set
 * as an ImageSpan), a tap on a tab shows its page, and SlidingTabStrip draws the indicator under
 * the selected tab, following the pager as it scrolls. The bar scrolls sideways to keep the
 * selected tab in view.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** Gives the indicator's colour for the tab at a position. */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final SlidingTabStrip tabStrip;
    private int tabViewLayoutId, tabViewTextViewId;
    private boolean distributeEvenly;
    private ViewPager viewPager;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (position < 0 || position >= tabStrip.getChildCount()) return;
            tabStrip.setSelectedPosition(position, positionOffset);
            View tab = tabStrip.getChildAt(position);
            scrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2, 0);
        }

        @Override
        public void onPageSelected(int position) {
            for (int i = 0; i < tabStrip.getChildCount(); i++) tabStrip.getChildAt(i).setSelected(i == position);
        }
    };

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * Tabs are inflated from layoutResId; the title goes into its view textViewId, or into the
     * layout's root when that id is 0 and the root is a TextView.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setViewPager(ViewPager pager) {
        if (viewPager != null) viewPager.removeOnPageChangeListener(pageListener);
        tabStrip.removeAllViews();
        viewPager = pager;
        if (pager == null || pager.getAdapter() == null) return;
        pager.addOnPageChangeListener(pageListener);
        PagerAdapter adapter = pager.getAdapter();
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab;
            TextView title = null;
            if (tabViewLayoutId != 0) {
                tab = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                if (tabViewTextViewId != 0) title = tab.findViewById(tabViewTextViewId);
                if (title == null && tab instanceof TextView) title = (TextView) tab;
            } else {
                title = new TextView(getContext());
                title.setGravity(Gravity.CENTER);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                int pad = (int) (16 * density);
                title.setPadding(pad, pad, pad, pad);
                tab = title;
            }
            if (title != null) title.setText(adapter.getPageTitle(i));
            LinearLayout.LayoutParams lp = tab.getLayoutParams() instanceof LinearLayout.LayoutParams
                    ? (LinearLayout.LayoutParams) tab.getLayoutParams()
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            if (distributeEvenly) {
                lp.width = 0;
                lp.weight = 1;
            }
            final int page = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(page);
                }
            });
            tab.setSelected(i == pager.getCurrentItem());
            tabStrip.addView(tab, lp);
        }
        tabStrip.setSelectedPosition(pager.getCurrentItem(), 0);
    }
}
