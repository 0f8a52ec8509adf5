/*
 * Runs an intro slideshow in which four tutorial images feed a gallery through
 * GalleryImageAdapter, and a row of dot indicators follows the selected slide. onCreate builds the
 * adapter around the id list while the list is still empty, fills the list, creates one dot per
 * id, and only then attaches the adapter. This order means the dots exist before the gallery can
 * report a selection. The skip button opens StartInviteActivity and closes the intro.
 */
package com.valrivex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valrivex.core.BaseActivity;
import com.valrivex.core.SlowGallery;

import java.util.Vector;

public class IntroActivity extends BaseActivity {

	Button skipButton;
	SlowGallery gallery;
	/**
	 * The adapter receives this list before it is filled, and it is attached only after all four
	 * ids have been added.
	 */
	private Vector<Integer> slideImageIds = new Vector<Integer>();
	private LinearLayout dotsContainer;
	LinearLayout.LayoutParams dotParams;
	ImageView[] dotViews;

	// inherited methods from BaseActivity
	@Override
	public int getLayoutXML() {
		return R.layout.intro_screen;
	}

	private GalleryImageAdapter pageAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		skipButton = (Button) mActivity.findViewById(R.id.skipIntro);

		skipButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skipping leaves the intro for good, because finish removes it from the back
				// stack.
				Intent i = new Intent(mActivity, StartInviteActivity.class);
				startActivityForResult(i, 0);
				finish();
			}
		});

		gallery = (SlowGallery) mActivity.findViewById(R.id.screen_shots_gallery);

		pageAdapter = new GalleryImageAdapter(mActivity, this.slideImageIds);
		gallery.setOnItemSelectedListener(new OnItemSelectedListener() {
			@SuppressWarnings("rawtypes")
			@Override
			public void onItemSelected(AdapterView arg0, View arg1, int position, long id) {
				// Every dot is reset to gray, then one is set to white. The modulo keeps the index
				// in range if the gallery reports positions beyond the list size; with 4 slides,
				// position 6 lights dot 6 % 4 = 2.
				if (slideImageIds.size() > 0) {
					for (int i = 0; i < slideImageIds.size(); i++) {
						dotViews[i].setImageResource(R.drawable.dot_gray);
					}

					dotViews[position % slideImageIds.size()].setImageResource(R.drawable.dot_white);
				}
			}

			@SuppressWarnings("rawtypes")
			@Override
			public void onNothingSelected(AdapterView arg0) {
			}

		});

		dotsContainer = (LinearLayout) this.mActivity.findViewById(R.id.screen_shots_image_count);
		dotParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Each dot gets a 10-pixel gap on both sides. setMargins takes raw pixels, not dp.
		dotParams.setMargins(10, 0, 10, 0);

		int resId;
		resId = R.drawable.tutorial_feed;
		// The explicit indices 0 to 3 append in order to the empty Vector, so the order here is
		// the slide order shown.
		slideImageIds.add(0, resId);

		resId = R.drawable.tutorial_discover;
		slideImageIds.add(1, resId);

		resId = R.drawable.tutorial_record;
		slideImageIds.add(2, resId);

		resId = R.drawable.tutorial_share;
		slideImageIds.add(3, resId);

		// The container is cleared first, so it ends up holding exactly one dot per slide.
		dotsContainer.removeAllViews();
		dotViews = new ImageView[slideImageIds.size()];
		for (int i = 0; i < dotViews.length; i++) {
			dotViews[i] = new ImageView(mActivity);
			dotViews[i].setImageResource(R.drawable.dot_gray);

			dotsContainer.addView(dotViews[i], dotParams);
		}
		// The adapter is attached last because attaching it can fire the first selection callback,
		// and that callback indexes dotViews.
		gallery.setAdapter(pageAdapter);
	}
}
