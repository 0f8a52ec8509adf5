/*
 * Shows a full-screen overlay chosen by the launching intent and records that the matching intro
 * has been seen. A tap on the close icon, the record button or the outer container closes the
 * overlay.
 */
package com.valrivex;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.valrivex.recordview.RecordButton;

public class FullscreenActivity extends AppCompatActivity {

	ImageView closeButton;
	FrameLayout mainContainer;
	RecordButton recordButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Expects a "from" string extra. Only "commentactivity" (any case) picks the comment
		// layout and comment intro flag. Every other value gets the audio bio layout and profile intro flag.
		if(getIntent().getExtras().getString("from").equalsIgnoreCase("commentactivity")) {
		 setContentView(R.layout.activity_fullscreen);
		 AppHelper.setCommentIntroShown(this,true);
		} else {
			setContentView(R.layout.activity_fullscreen_audiobio_new);
			AppHelper.setProfileIntroShown(this,true);
		}

		// Both layouts must contain close, maincontainer and iconlayout views, because these
		// lookups run after either setContentView call and their results are used directly.
		closeButton = (ImageView) findViewById(R.id.close);
		mainContainer = (FrameLayout) findViewById(R.id.maincontainer);

		recordButton=(RecordButton) findViewById(R.id.iconlayout);

		// This listener only calls finish, so tapping the record button dismisses the overlay just
		// as the other two views do.
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		// A tap on the container itself closes the screen. Child views that consume their own
		// clicks do not pass the tap up to it.
		mainContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
	}

}
