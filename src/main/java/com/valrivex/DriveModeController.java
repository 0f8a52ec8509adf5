/*
 * Runs a full-screen drive mode over a feed container: it inflates and binds the overlay views,
 * plays the host's posts one at a time, and slides the overlay in and out. Each track goes through
 * loadCurrentAudio, a server fetch answered by TrackLoadCallback, ReplacePlayerTask swapping in a
 * new DrivePlayer on the UI thread, and then DrivePlayer's state callbacks, which start the
 * countdown or call playNext. The playing, paused and stopped flags are shared with those classes
 * and decide what the play button and the player callbacks do. A chain of CountdownTask runs on a
 * Timer and rewrites the remaining time about once a second. attachTo must have bound the views
 * before show, hide or playback calls touch them.
 */
package com.valrivex;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrivex.FeedAdapter.FeedItem;
import com.valrivex.api.RequestManager;
import com.valrivex.api.ServerApi;
import com.valrivex.core.BaseActivity;
import com.valrivex.fragments.FeedFragment;
import com.valrivex.fragments.ProfileFragment;
import com.valrivex.utils.AdjustableImageView;
import com.valrivex.utils.AnalyticsEvents;
import com.valrivex.utils.CircleImageView;
import com.valrivex.utils.ValriVexUtils;
import com.valrivex.utils.LoginRequests;
import com.valrivex.utils.ProximityMediaPlayer;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class DriveModeController {
	private ImageButton backButton, forwardButton;
	private Button postButton, playButton;
	private TextView nameText, descriptionText, timeText;
	private LinearLayout modeLayout;
	private RelativeLayout driveLayout;
	/**
	 * Comes from the host's getItems and is replaced by reloadPosts; postIndex indexes into it.
	 */
	private Vector<FeedItem> posts;
	private AdjustableImageView backgroundImage;
	private CircleImageView drivePhoto;
	CircleImageView prePostPhoto, nextPostPhoto;
	BaseActivity activity;
	RelativeLayout backgroundLayout;
	FrameLayout container;
	FeedTab host;
	/**
	 * The current countdown timer; startCountdown replaces it, and that ends the task chain on the
	 * old one.
	 */
	private Timer timer;
	/**
	 * ReplacePlayerTask replaces this for each loaded track, and DrivePlayer compares itself
	 * against it to ignore callbacks from an older player.
	 */
	public ProximityMediaPlayer player;
	protected int trackDuration;
	private int postIndex;
	/**
	 * This is the remaining time shown in timeText. CountdownTask writes it from the timer thread,
	 * and resumePlayer uses it as the restart value.
	 */
	private int secondsLeft;
	/**
	 * Only toggleDrive flips this and detach clears it; hideDrive reads it but never changes it.
	 */
	public boolean active = false;
	protected boolean playing = false;
	private boolean paused = false;
	boolean stopped = false;
	private boolean detached = false;
	/**
	 * One-shot flag: the next CountdownTask run that sees it set clears it and ends its chain
	 * without rescheduling.
	 */
	private boolean suppressTimer;
	/**
	 * showDrive picks one of these at random as the backdrop each time it runs.
	 */
	static int[] backgrounds = new int[] {
		R.drawable.dm_back_1,
		R.drawable.dm_back_2,
		R.drawable.dm_back_3,
		R.drawable.dm_back_4,
		R.drawable.dm_back_5,
		R.drawable.dm_back_6
	};
	static Random random = new Random();
	
	public DriveModeController(FeedTab host, FrameLayout container) {
		new AlphaAnimation(0.0f, 1.0f);
		new AlphaAnimation(1.0f, 0.0f);
		RequestManager.getInstance().getImageLoader();
		this.host = host;
		// The activity comes from FeedTab's static hostActivity; attachTo needs it to post work to
		// the UI thread.
		this.activity = FeedTab.hostActivity;
		// View binding goes through runOnUiThread, so when this is called off the UI thread the
		// views may not be bound yet when the constructor returns.
		this.attachTo(container);
	}
	
	private void openPoster(FeedItem post) {
		if (post != null) {
			// A post by the logged-in customer switches to tab 4 instead of opening a profile; any
			// other post pushes a ProfileFragment for its customer id.
			if (post.customersId.equals(AppHelper.getSavedCustomerId(activity))) {
				AppHelper.getTabActivity().recordStarted = false;
				AppHelper.getTabActivity().switchToTab(4);
			} else  {
				String userId = post.customersId;
				ProfileFragment fragment = ProfileFragment.newInstance(userId);
				((TabActivity)activity).pushFragment(fragment, true, userId);
			}
		}
	}
	
	/**
	 * Posted to the UI thread so that callers on any thread, such as the player callbacks, can use
	 * it.
	 */
	final void setPlayBackground(final int resId) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				playButton.setBackgroundResource(resId);
			}
		});
	}

	/**
	 * Builds the analytics payload from the customer id and the current post's mediaPath. With no
	 * current post, the exception is caught and the JSON holds only uid.
	 */
	private String eventParams() {
		JSONObject json = new JSONObject();
		try {
			json.put("uid", AppHelper.getSavedCustomerId(activity));
			json.put("spk", currentPost().mediaPath);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * The track is loaded but not auto-playing. It is marked paused so the play button resumes it,
	 * and suppressTimer makes any pending CountdownTask stop instead of rescheduling.
	 */
	final void showReadyState() {
		playing = false;
		stopped = false;
		paused = true;
		suppressTimer = true;
		updateCountdownText();
		setPlayBackground(R.drawable.drive_play_btn_selector);
	}
	
	final void playNext() {
		// Wraps after the last post: with 5 posts, index 4 becomes 0.
		postIndex = postIndex < this.posts.size() - 1 ? postIndex + 1 : 0;
		updateUi();
		loadCurrentAudio();
		if (postIndex == this.posts.size() - 1) {
			this.host.loadItemDetails(currentPost());
		}
	}

	/**
	 * Acts only while active, and leaves active unchanged, so toggleDrive and detach set it
	 * themselves.
	 */
	public void hideDrive() {
		if (this.active) {
			((TabActivity) this.activity).setBottomBarVisible(true);
			// The player is stopped and released before the slide-out so audio does not keep
			// running behind the hidden overlay.
			stopPlayback();
			this.host.driveModeButton.setImageResource(R.drawable.drive_btn);
			AnimationSet animationSet = new AnimationSet(true);
			
			// Moves modeLayout from its place to one full height of itself upward.
			Animation downAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.f, 
					Animation.RELATIVE_TO_SELF, 0.f, 
					Animation.RELATIVE_TO_SELF, 0.f, 
					Animation.RELATIVE_TO_SELF, -1);

			downAnimation.setDuration(400);
			downAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					// The overlay is hidden only after the 400 ms slide ends; hiding it at once
					// would cut the animation off.
					backgroundLayout.post(new Runnable() {
						public void run() {
		                    backgroundLayout.setVisibility(View.INVISIBLE);
						}
					});
				}
			});
			animationSet.addAnimation(downAnimation);
			modeLayout.startAnimation(downAnimation);
		}
	}

	/**
	 * Synchronized with the reschedule check in CountdownTask, so a task cannot reschedule onto a
	 * timer that is being replaced. The parameter, not the trackDuration field, seeds secondsLeft,
	 * and suppressTimer is cleared so the new chain runs.
	 */
	protected synchronized void startCountdown(int trackDuration) {
		this.secondsLeft = trackDuration;
		this.suppressTimer = false;
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer(); 
		// The first tick runs after 10 ms; each tick then schedules the next one 1000 ms later.
		timer.schedule(new CountdownTask(), 10);		
	}
	
	public void attachTo(final FrameLayout container) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					DriveModeController.this.container = container;
					// The overlay is inflated only if the container doesn't already hold it, so
					// attaching twice to one container adds no second copy.
					if (DriveModeController.this.container.findViewById(R.id.driveBackgroundLayout) == null ) {
						LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
						driveLayout = (RelativeLayout) layoutInflater.inflate(R.layout.drive_mode, DriveModeController.this.container, false);
						DriveModeController.this.container.addView(driveLayout);
					}     
					// bindViews runs on every attach and calls reloadPosts, so each attach resets
					// the list and index.
					bindViews();
				} catch (Exception e) { e.printStackTrace();	}
			}
		});
	}

	/**
	 * Returns null instead of throwing when posts is null or postIndex is out of range; callers
	 * check for that null.
	 */
	public FeedItem currentPost() {
		try {
			return this.posts.get(postIndex);
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Wraps to the first post after the last, so with one post it returns that same post.
	 */
	public FeedItem nextPost() {
		return postIndex < this.posts.size() - 1 ? this.posts.get(postIndex+1) : this.posts.get(0);
	}
	
	/**
	 * Does not wrap: it gives null at index 0, which updateUi uses to hide the previous-post
	 * photo.
	 */
	public FeedItem previousPost() {
		return postIndex > 0 ? this.posts.get(postIndex-1) : null;
	}
	
	protected void bindViews() {
    		backgroundLayout = (RelativeLayout) container.findViewById(R.id.driveBackgroundLayout);
    		// Consumes every touch on the overlay so taps do not reach the feed views behind it.
    		backgroundLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
    		modeLayout = (LinearLayout) container.findViewById(R.id.driveModeLayout);
    		backgroundImage = (AdjustableImageView) container.findViewById(R.id.drivebg);
    		backButton = (ImageButton) container.findViewById(R.id.driveBack);
    		playButton = (Button) container.findViewById(R.id.drivePlay);
    		forwardButton = (ImageButton) container.findViewById(R.id.driveForward);
    		postButton = (Button) container.findViewById(R.id.drivePost);
    		nameText = (TextView) container.findViewById(R.id.driveTxtName);
    		descriptionText = (TextView) container.findViewById(R.id.driveTxtDescription);
    		timeText = (TextView) container.findViewById(R.id.driveTxtTime);
    		drivePhoto = (CircleImageView) container.findViewById(R.id.drivePhoto);
    		drivePhoto = (CircleImageView) container.findViewById(R.id.drivePhoto);
    		prePostPhoto = (CircleImageView) container.findViewById(R.id.prePostPhoto);
    		nextPostPhoto = (CircleImageView) container.findViewById(R.id.nextPostPhoto);
    		nameText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				openPoster(currentPost());
				
				LoginRequests.trackEvent("DriveMode", "clickUserName", eventParams());
			}
		});
    		drivePhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				openPoster(currentPost());
				
				LoginRequests.trackEvent("DriveMode", "clickPicture", eventParams());
			}
		});
    		backButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// Going back stops at the first post, unlike forward, which wraps.
    				if (postIndex > 0) {
    					postIndex--;
        				updateUi();
        				loadCurrentAudio();

        				LoginRequests.trackEvent("DriveMode", "clickPrevious", eventParams());
    				}
    			}
    		});
    		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// After stopPlayback, neither playing nor paused is set, so a click does nothing.
				// While a track loads, playing is already true, so a click goes to pausePlayer,
				// which acts only once the player is really playing.
				if (playing) {
					pausePlayer();
					LoginRequests.trackEvent("DriveMode", "clickPause", eventParams());
				} else  if (paused) {
					resumePlayer();
					// Analytics failures, such as a missing current post, are swallowed so they
					// cannot affect playback.
					try {
						LoginRequests.trackEvent("DriveMode", "clickPlay", eventParams());
						AnalyticsEvents.logPlay(currentPost().mediaPath);
					} catch (Exception ex) {}
				}
			}
		});
    		forwardButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				playNext();

				LoginRequests.trackEvent("DriveMode", "clickNext", eventParams());
    			}
    		});
    		postButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FeedItem post = currentPost();
				if (post != null) {
					// The intent is not started as an activity. It is handed to
					// FeedFragment.newInstance with TYPE set to SPK_ID_KEY and that key holding
					// the post's mediaPath.
					Intent intent = new Intent(activity, com.valrivex.fragments.FeedFragment.class);
					intent.putExtra("TYPE", com.valrivex.fragments.FeedFragment.SPK_ID_KEY);
					intent.putExtra(com.valrivex.fragments.FeedFragment.SPK_ID_KEY, post.mediaPath);
					FeedFragment feedFragment = FeedFragment.newInstance(intent);
					((TabActivity)activity).pushFragment(feedFragment, true, FeedFragment.class.getSimpleName());
				}
			}
		});
		// Filling the views needs the list, so each bind reloads it and starts at the first post.
		reloadPosts();
	}

	public boolean isActive() {
		return this.active;
	}

	public void toggleDrive() {
		// When showing, the posts reload and the index resets, then the feed's own playback stops
		// so two tracks don't overlap, the overlay slides in, and only then does the first track
		// load.
		if (!this.active) {
			reloadPosts();
			this.host.stopPlayback();
			showDrive();
			loadCurrentAudio();
		} else {
			hideDrive();
		}
		// Flipped last, because hideDrive returns early unless active is still true.
		this.active = !this.active;
	}
	
	public void showDrive() {
		((TabActivity) this.activity).setBottomBarVisible(false);
		// Re-adds the layout that detach removed; the parent check avoids adding a view that
		// already has a parent, which Android rejects.
		if (detached && driveLayout.getParent() == null) {
			container.addView(driveLayout);
			detached = false;
		}
		backgroundLayout.setVisibility(View.VISIBLE);
		this.backgroundImage.setImageResource(backgrounds[random.nextInt(backgrounds.length)]);
		this.host.driveModeButton.setImageResource(R.drawable.drive_btn_on);
		AnimationSet animationSet = new AnimationSet(true);
		// Moves modeLayout down from one own height above into place over 400 ms.
		Animation upAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.f, 
				Animation.RELATIVE_TO_SELF, 0.f, 
				Animation.RELATIVE_TO_SELF, -1, 
				Animation.RELATIVE_TO_SELF, 0);
		
		upAnimation.setDuration(400);
		animationSet.addAnimation(upAnimation);
		modeLayout.startAnimation(upAnimation);
		
		LoginRequests.trackScreen("DriveMode");
	}


	public void pausePlayer() {
		// Acts only on a player that is playing, so a click during loading leaves the flags
		// unchanged.
		if (player != null && player.isPlaying()) {
			player.pause();
			playing = false;
			paused = true;
			setPlayBackground(R.drawable.drive_play_btn_selector);
		}
	}

	/**
	 * The playing flags and the loading drawable are set before the fetch; the button changes to
	 * pause or play when DrivePlayer reports the track ready.
	 */
	public void loadCurrentAudio() {
		playing = true;
		paused = false;
		stopped = false;
		setPlayBackground(R.drawable.drivemode_loading_progress);
		FeedItem post = currentPost();
		if (post != null) {
			// Kept for CountdownTask, which subtracts the player position from it.
			trackDuration = post.durationMs;
			ServerApi.fetchWithIntCallback(post.mediaPath, post.mediaType, new TrackLoadCallback(this, post));
		}
	}
	
	public void reloadPosts() {
		this.posts = this.host.getItems();
		// Resetting to 0 keeps postIndex in range of the new list.
		postIndex = 0;
		updateUi();
	}

	public void detach() {
		hideDrive();
		active = false;
		container.removeView(driveLayout);
		// This flag lets showDrive add the same layout back later.
		detached = true;
	}

	public void resumePlayer() {
		if (player != null) {
			playing = true;
			paused = false;
			stopped = false;
			player.start();
			setPlayBackground(R.drawable.drive_pause_btn_selector);
			// Restarts the countdown from the time left at pause, not from the full track length.
			startCountdown(this.secondsLeft);
		}
	}

	public void updateUi() {
		activity.runOnUiThread(new Runnable() {
    			public void run() {
    				FeedItem post = currentPost();
    				if (post != null) {
	    		    		nameText.setText(post.caption);
	    		    		descriptionText.setText(ValriVexUtils.linkify(post.mediaUrl));
	    		    		timeText.setText(ValriVexUtils.formatTimePrefix(post.durationMs));
	    		    		
	    		    		// The current post's gender picks the placeholder and error icon (1
	    		    		// male, 2 female, anything else other), and the same icon is used for
	    		    		// the neighbour photos too.
	    		    		int achorId = post.gender == 1
	    		    				? R.drawable.male_large_icon
	    		    				: post.gender == 2
	    		    				? R.drawable.female_large_icon
	    		    				: R.drawable.other_large_icon;
	    		    		String imageUrl = post.avatarUrl;
	    		    		imageUrl = imageUrl == null ? null : imageUrl;
	    		    		// Empty URLs become null, which Picasso treats as no image and answers
	    		    		// with the placeholder instead of failing on an empty path.
	    		    		if (imageUrl != null) {
		    		    		imageUrl = imageUrl.isEmpty() ? null : imageUrl; 
	    		    		}
	    		    		com.squareup.picasso.Picasso.with(activity)
	    		    			.load(imageUrl)
	    		    			.error(achorId)
	    		    			.placeholder(achorId)
	    		    			.into(drivePhoto);

	    		    		// On the last post this is the first post, because nextPost wraps.
	    		    		FeedItem nextPost = nextPost();
	    		    		if (nextPost != null) {
		    		    		com.squareup.picasso.Picasso.with(activity)
		    		    			.load(nextPost.avatarUrl == null || nextPost.avatarUrl.isEmpty() ? null : nextPost.avatarUrl)
		    		    			.error(achorId)
		    		    			.placeholder(achorId)
		    		    			.into(nextPostPhoto);
	    		    		}

	    		    		FeedItem prePost = previousPost();
	    		    		if (prePost != null) {
		    		    		prePostPhoto.setVisibility(View.VISIBLE);
    		    		    		com.squareup.picasso.Picasso.with(activity)
	    		    			.load(prePost.avatarUrl == null || prePost.avatarUrl.isEmpty() ? null : prePost.avatarUrl)
		    		    			.error(achorId)
		    		    			.placeholder(achorId)
	    		    			.into(prePostPhoto);
	    		    		} else {
	    		    			prePostPhoto.setVisibility(View.INVISIBLE);
	    		    		}
    				}
    			}
		});
	}

	/**
	 * Posted to the UI thread because CountdownTask calls it from the timer thread.
	 */
	public void updateCountdownText() {
		activity.runOnUiThread(new Runnable() {
    			public void run() {
    				timeText.setText(ValriVexUtils.formatTimePrefix(secondsLeft));
    			}
		});
	}


	public void stopPlayback() {
		// Guarded by stopped so a second call does not release the player again. The player field
		// is kept, and DrivePlayer releases a player that turns ready after a stop.
		if (!stopped) {
			paused = false;
			playing = false;
			stopped = true;
			// Makes the next countdown tick end its chain.
			suppressTimer = true;
			if (player != null) {
				player.release();
			}
			setPlayBackground(R.drawable.drive_play_btn_selector);
		}
	}

    /**
     * One countdown tick. It computes the remaining time from the player position, shows it, and
     * schedules the next tick on the same timer.
     */
    class CountdownTask extends TimerTask {
        // The timer this chain runs on; a chain whose timer startCountdown replaced ends.
        final Timer owner = timer;

        public void run() {
        	// A suppressed, finished or paused countdown ends here without rescheduling; the
        	// suppress flag is consumed so a later chain can run.
        	if (suppressTimer || secondsLeft <= 0 || !playing) {
        		suppressTimer = false;
        		return;
        	}
        	int currentSeconds = 0;
        	try {
        		// The cast applies before the division, so a position of 30500 gives 30; if the
        		// call fails, currentSeconds stays 0.
        		currentSeconds = (int) player.getCurrentPosition() / 1000;
        	} catch (Exception ex) {
        		ex.printStackTrace();
        	}
        	// With trackDuration 90 and currentSeconds 30, secondsLeft becomes 60.
        	secondsLeft = trackDuration - currentSeconds;
            String timerText = String.valueOf(secondsLeft);
            Log.d("TimerTask", timerText + "\n");
        	updateCountdownText();
    		// Locked together with startCountdown so the owner check and the schedule cannot
    		// interleave with a timer swap; scheduling on a cancelled Timer would throw.
    		synchronized (DriveModeController.this) {
    			if (owner == timer) {
    				timer.schedule(new CountdownTask(), 1000);
    			}
    		}
        }
    }
}
