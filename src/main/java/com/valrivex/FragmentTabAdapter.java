/*
 * Pager adapter that keeps fragments and their tab titles in two parallel lists. Each add call
 * appends one entry to each list, so the same position in getItem and getPageTitle refers to the
 * same tab. Tabs appear in the order they were added. A title is either plain text or a
 * one-character span that draws a drawable.
 */
package com.valrivex;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentTabAdapter extends FragmentPagerAdapter {
  /**
   * Must stay the same length as titles; only the two add methods append to either list.
   */
  private final List<Fragment> fragments = new ArrayList<>();
  protected final List<CharSequence> titles = new ArrayList<>();

  public FragmentTabAdapter(FragmentManager fm) {
    super(fm);
  }

  @Override
  public int getCount() {
    return fragments.size();
  }

  @Override
  public Fragment getItem(int position) {
    return fragments.get(position);
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return titles.get(position);
  }

  public void addDrawableTab(Fragment fragment, Drawable drawable) {
    fragments.add(fragment);
    // ImageSpan draws the drawable within its bounds, so they are set to its intrinsic size;
    // without this the icon would keep empty bounds.
    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    // The tab title is a single space replaced by the drawable
    SpannableString spannableString = new SpannableString(" ");
    ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
    spannableString.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    titles.add(spannableString);
  }

  public void addTextTab(Fragment fragment, CharSequence title) {
    fragments.add(fragment);
    titles.add(title);
  }
}
