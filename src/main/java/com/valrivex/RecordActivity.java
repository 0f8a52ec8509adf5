/*
 * Records microphone audio into chunk files, merges them into one file, plays it back through a
 * native player with selectable effects, then exports, encodes to MP3 and uploads it as a post
 * with a description, effect index, location and cover image. Taps on the record panel drive the
 * RecordState machine. startTimer samples volume and schedules the automatic stop. stopRecord
 * merges the temp chunks and starts the native player. The post button exports and encodes the
 * audio and calls insertNewPost, whose response reaches afterUpdatePost to open the share screen.
 * state, bRecorded, recordingLength, the static path strings and mHandler are shared by all of
 * these paths.
 */
package com.valrivex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.valrivex.api.ApiMethods;
import com.valrivex.api.CrashReporter;
import com.valrivex.api.network.ApiClient;
import com.valrivex.core.BaseActivity;
import com.valrivex.core.ProgressWheel;
import com.valrivex.fragments.BackgroundImageFragment;
import com.valrivex.fragments.BaseUserListFragment;
import com.valrivex.fragments.EffectsFragment;
import com.valrivex.utils.AnalyticsEvents;
import com.valrivex.utils.EventBusProvider;
import com.valrivex.utils.ValriVexUtils;
import com.valrivex.utils.LocationTracker;
import com.valrivex.utils.LoginRequests;
import com.valrivex.utils.PermissionUtils;
import com.valrivex.utils.SlidingTabLayout;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.uraroji.garage.android.lame.SimpleLame;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import events.PostRecordedEvent;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity that hosts the description, effects and cover tabs; it implements the fragment listener
 * interfaces so those tabs can report effect changes, image choices and dialogs back to it.
 */
public class RecordActivity extends BaseActivity implements BaseUserListFragment.ProfileListener, BackgroundImageFragment.ImageSelectListener, EffectsFragment.EffectsInterface{
	
	
	/*
	 * Constant
	 * */
	private static String TAG = "Record";
	private final static int REQUEST_RECORD_AUDIO = 13;
    /*
     * 	Views
     * */
	private SlidingTabLayout recordTabs;
	protected Vector<RecordingSample> playVec;
	String defaultImagePath = null;
	
	private float padding;
	private float allPixels;
	private float itemWidth;
	private float firstItemWidth;

	private LinearLayout baseLayout;
	private Button logoutBtn;
	
	/**
	 * Reset to -100 by init and raised by 2 on every SamplingTask tick.
	 */
	public int pos = -100;
	int timerCount;
	/**
	 * Milliseconds between sampling ticks; each tick adds interval/1000 = 0.2 s to
	 * recordingLength.
	 */
	public int interval = 200;
	/**
	 * One RecordingSample is appended per sampling tick; cleared when a take starts or resumes.
	 */
	public Vector<RecordingSample> recordVec = new Vector<RecordingSample>();
	/**
	 * Sum of sampled amplitudes divided by elapsed seconds, recomputed on every tick.
	 */
	public int avgVolume = 0;
	private int sumVolume = 0;
	
	
	private TextView txtTime;
	private ProgressWheel pw_progress;
	private ImageView recordBil;
	private ImageView recordPanel;
	private ImageView timeCircle;
	private LinearLayout stop;
	private LinearLayout retake;
	private TextView skipBtn;

    LinearLayout recordSection, effectsContainer;
    LinearLayoutManager effectsItemslayoutManager;
    private ViewPager viewPager;
    private static final int NUM_ITEMS = 10;

	protected boolean bTimer = true;
	protected boolean bStartRecord = false;
	
	private ImageButton leftBtn;
	private TextView rightBtn;
	
	/**
	 * Created on the first record tap and reused for every later take and resume.
	 */
	private Mp3Recorder mRecMicToMp3;

	Animation rightBtnAnimation;

    private static final int SLID_EFFECT_SELECT_DELAY = 200;

    com.valrivex.fragments.RecordDescriptionFragment recordDescriptionFragment;
    com.valrivex.fragments.EffectsFragment recordEffectsFragment;
	public ImageView imageViewFrameBg;

	LocationTracker locationProvider;
	double latitude = 0.0;
	double longitude = 0.0;

	/**
	 * Transitions: REC goes to REC_PAUSE on the first tap, REC_PAUSE and REC_RES swap on pause and
	 * resume, stop goes through REC_STOP to PLAY, PLAY and PLAY_STOP swap on play and pause, and
	 * init returns to REC.
	 */
	public enum RecordState {
		REC, /* nothing recorded yet */
		REC_STOP, /* recording stopped */
		PLAY, /* recorded, not playing */
		PLAY_STOP, /* playing */
		REC_PAUSE, /* recording in progress; pressing the record button pauses it */
		REC_RES /* recording paused; pressing the record button resumes it */
	}
	
	/**
	 * Read by every click handler and by the playback polling runnable; maxRecordRunnable and
	 * stopRecord also write it.
	 */
	RecordState state = RecordState.REC;
	/**
	 * Loaded from the app config in init; the countdown shown while recording is maxRecording
	 * minus recordingLength.
	 */
	double maxRecording;
	double recordingLength = 0; // record length in seconds.
    /**
     * Copy of recordingLength taken when a take is stopped, used for the time shown afterwards.
     */
    public double recordingPLayback;
			
	/*
	 * Flag
	 * */
	public boolean bRecorded;
	/**
	 * Set when the activity was opened with FROM_INVITE_PARAM; adds an onboarding tracking event
	 * to the first record tap.
	 */
	boolean isFromInvite = false;

    /**
     * Last effect picked in the effects tab; sent as effectType_ID with the post.
     */
    int selectedFXIndex = 0;

    /**
     * Requested playback state; the polling runnable compares it with lastPlaying to decide when
     * the button icon needs swapping.
     */
    boolean playing = false;
    boolean lastPlaying = false;
    /**
     * Gate for the native player calls; set only after SuperpoweredExample succeeds in stopRecord
     * and cleared by init.
     */
    boolean isSuperpoweredExampleInit = false;

    static{
        // Runs when the class is initialized, before any native method below can be called; a
        // missing library throws UnsatisfiedLinkError there.
        System.loadLibrary("SuperpoweredExample");
    }

	/**
	 * recording file locations
	 * */
	public static String RECORDING_PATH = "";
	/**
	 * Path of the temp chunk directory; it and the other paths are reassigned on every record tap.
	 */
	public static String RECORDING_TEMP_PATH = "";
	/**
	 * Target of Export and input of the MP3 encoder in the post handler.
	 */
	public static String RECORDING_EFFECTS_PATH = "";
	/**
	 * Output of the MP3 encoder; this is the audio file uploaded by insertNewPost.
	 */
	public static String RECORDING_EFFECTS_ENCODED_PATH = "";

	/**
	 * superpowered config
	 * */
    private native void SuperpoweredExample(int samplerate, int buffersize, String apkPath,
                                            int fileOffset, int fileLength);
    private native void onPlayPause(boolean play);
    private native void Cleanup();
    /**
     * Called on every polling tick just before the duration, position and progress fields are
     * read.
     */
    private native void UpdateStatus();
    private native void onForeground();
    private native void onBackground();
    private native void Export(String pathToSave);

    /**
     * starts playback of the recorded file and polls the player status
     * */
    protected void PlayRecordedFile(){
        // Set before the native call so the polling runnable sees the new value and swaps the
        // icon.
        playing = true;
        // Before the native player is initialized only the flag changes.
        if(isSuperpoweredExampleInit) onPlayPause(playing);

        // A new polling runnable is built on each call; it reposts itself every 50 ms until
        // removeCallbacks is called with it.
        PlayerUpdateRunnable =
                new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            // Each tick reads the status fields right after this call, so they
                            // reflect the state at this point.
                            UpdateStatus();

                            // Durations at or above this bound are treated as unknown and set to
                            // -1, which keeps the time text from updating.
                            if (durationSeconds >= 4294967295L) {
                                durationSeconds = -1;
                            }

                            // The text changes only when the duration changes; durationSeconds 75
                            // shows as "01:15".
                            if (lastDurationSeconds != durationSeconds) {
                                lastDurationSeconds = durationSeconds;

                                if (durationSeconds > 0) {
                                    txtTime.setText(
                                            String.format(Locale.US, "%02d:%02d", durationSeconds / 60, durationSeconds % 60));
                                    pw_progress.setVisibility(
                                            View.VISIBLE);
                                }
                            }

                            // Position is shown only once a duration is known; positionSeconds 9
                            // shows as "00:09".
                            if ((durationSeconds > 0) && (lastPositionSeconds != positionSeconds)) {
                                lastPositionSeconds = positionSeconds;

                                txtTime.setText(
                                        String.format(Locale.US,"%02d:%02d", positionSeconds / 60, positionSeconds % 60));
                            }

                            // updating progressbar
                            int newSecondaryProgress = (int)(bufferEndPercent * 100);
                            // Fractions are scaled to whole percent; positionPercent 0.37 gives
                            // 37.
                            int newSeekProgress = (int)(positionPercent * 100);

                            // setProgress runs only when either percent changed, so unchanged
                            // ticks do no UI work.
                            if ((lastSecondaryProgress != newSecondaryProgress) || (lastSeekProgress != newSeekProgress)) {
                                lastSecondaryProgress = newSecondaryProgress;
                                lastSeekProgress = newSeekProgress;
                                pw_progress.setProgress(newSeekProgress);
                            }

                            // updating play/pause button
                            if (state == RecordState.PLAY || state == RecordState.PLAY_STOP) {
                                // The icon is touched only when playing differs from the value
                                // last applied.
                                if (lastPlaying != playing) {
                                    lastPlaying = playing;

                                    if (lastPlaying) recordBil.setImageResource(R.drawable.record_big_stop_btn);
                                    else {
                                        recordBil.setImageResource(R.drawable.record_big_play_btn);
                                    }
                                }
                            }

                            // Reposting sits inside the try, so an exception ends the loop after
                            // its stack trace is printed.
                            mHandler.postDelayed(this, 50); // 50ms delay = 20 Hz
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                        }
                    }
                };
        // A fresh Handler on the calling thread; later removeCallbacks calls for the runnable go
        // through this handler.
        mHandler = new Handler();
        mHandler.postDelayed(PlayerUpdateRunnable, 50);
        // PLAY_STOP marks playback as running, so the next panel tap pauses it.
        state = RecordState.PLAY_STOP;
        recordBil.setImageResource(R.drawable.record_big_stop_btn);
        LoginRequests.trackEvent("Record", "clickPlay", LoginRequests.buildUidPayload());
    }

    public native void onFxSelect(int index);
	public native void onFxOff();
    public native void onFxValue(int value);
    public static String FROM_FEED_PARAM = "FromFeed";
    public static String FROM_FEED_DESC = "FromFeedDesc";
    public static String AUTO_START_PARAM = "AutoStart";
    public static String FROM_INVITE_PARAM = "FromInvite";

	@Override
	public int getLayoutXML() {
		return R.layout.recorder_tab;
	}

	public BaseActivity getBaseActivity() { 
		return this;
	}
	@Override
	public void onBackPressed() {
		// Any state past REC holds or is building a take, so leaving needs confirmation; the
		// dialog's "Yes" resets the screen.
		if(state != RecordState.REC){
			warningDialog(null, "Are you sure you want to delete this post?");
			LoginRequests.trackEvent("Record", "clickDeleteBack", LoginRequests.buildUidPayload());
			
		}else{
			finish();
			getBaseActivity().sendGoogleAnalyticsEvent(TAG, "Back", null);		
			Bundle params = new Bundle();
			params.putString("fb_content_id", "Record cancelled");
		}

		// This runs only when no confirmation dialog was shown. The dialog's "Yes" button stops
		// the recorder itself.
		if(state == RecordState.REC && mRecMicToMp3 != null)
		    mRecMicToMp3.stopRecording();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

    int sampleRate=44100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is locked only below API level 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if(EventBusProvider.getEventBus() == null) {
			EventBusProvider.getEventBus().register(this);
		}

        getIntent().getIntExtra("TAB_INDEX", 0);
        // Registers this instance so afterUpdatePost can later finish it through
        // AppHelper.getRecordActivity.
        AppHelper.setRecordActivity(this);
        baseLayout = (LinearLayout)((Activity)mActivity).findViewById(R.id.baseLayout);

        LayoutInflater vi = (LayoutInflater) getSystemService(
        		Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching and then added at index 0, so the bar sits above the rest of
        // baseLayout.
        FrameLayout l2 = (FrameLayout) vi.inflate(R.layout.bar_tv, baseLayout, false);
        baseLayout.addView(l2, 0);



        imageViewFrameBg = (ImageView) ((Activity)mActivity).findViewById(R.id.imageViewFrameBg);


        Button title = (Button)((Activity)mActivity).findViewById(R.id.logoBtn);
        title.setBackgroundResource(R.color.transparent);
        title.setText("RECORD");
        viewPager = (ViewPager) ((Activity)mActivity).findViewById(R.id.viewPager);
        // Tabs are added to the adapter by setupViewPager.
        FragmentTabAdapter adapter = new FragmentTabAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        recordTabs = (SlidingTabLayout) ((Activity)mActivity).findViewById(R.id.recordTabs);
        setupViewPager(viewPager, adapter, recordTabs);

        rightBtn = (TextView)((Activity)mActivity).findViewById(R.id.rightBtn);
        Drawable img = getResources().getDrawable(R.drawable.record_post_btn);
        rightBtnAnimation = (Animation) AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.scale_up_down);
        img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
        // The span covers index 5 to 6 of "POST >", which is the ">" character, so it is drawn as
        // the button image.
        SpannableString sb = new SpannableString("POST >");
        ImageSpan span = new ImageSpan(img, ImageSpan.ALIGN_BASELINE);
        sb.setSpan(span, 5, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        rightBtn.setText(sb);
        // INVISIBLE keeps the button's space in the layout; it is shown once a take exists.
        rightBtn.setVisibility(View.INVISIBLE);

        rightBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Post flow: stop polling, pause, export effects, read location, encode to MP3,
				// read duration, then upload.
				if(bRecorded){
					if((new File(Environment.getExternalStorageDirectory()+"/Valrivex/temp").exists()))
						(new File(Environment.getExternalStorageDirectory()+"/Valrivex/temp")).delete();

					// Polling stops before export so it does not repost while the file is being
					// written.
					mHandler.removeCallbacks(PlayerUpdateRunnable);

                    state = RecordState.PLAY;
					recordPanel.setBackgroundResource(R.drawable.record_big_play_btn);

                    playing = false;
                    if(isSuperpoweredExampleInit) onPlayPause(playing);

					try{

                        // Catching Error as well covers failures raised from the native side; on
                        // failure the screen is reset to REC.
                        Export(RECORDING_EFFECTS_PATH);
					}catch(Error | Exception e){
						ShowSimpleDialog(null, "failed to process record, please try again.");
						init();
						return;
					}
					
					
					AnalyticsEvents.logRecord();

					// Puts the native player in its background mode before the upload starts.
					onBackground();

					//use the latest known location if none is set yet
					if(latitude == 0 && longitude == 0 && locationProvider.getFreshLocation() != null){
						// Falls back to the latest known fix only while both coordinates are still
						// 0.
						latitude =  locationProvider.getFreshLocation().getLatitude();
						longitude =  locationProvider.getFreshLocation().getLongitude();
					}
					// Location updates stop here because the coordinates are now fixed for this
					// post.
					locationProvider.stopLocationUpdates();

					// The wait indicator and the disabled button stay until the upload answers;
					// every failure path enables the button again.
					showWait();

					rightBtn.setEnabled(false);
					//upload post
					String tags = recordDescriptionFragment.getTags();
					try{
						//convert post to MP3
                        Log.v("ShareActivity", "go SimpleLame.init");
                        // Configures the encoder before encodefile, which reads the WAV from the
                        // effects path and writes the MP3 to the encoded path.
                        SimpleLame.init(44100, 1 , 44100, 32);
                        Log.v("ShareActivity", "go encodefile");
                        SimpleLame.encodefile(RECORDING_EFFECTS_PATH, RECORDING_EFFECTS_ENCODED_PATH);
                        Log.v("ShareActivity", "back? encodefile");

                        // Throwing sends control to the catch below, which reports the error and
                        // resets the screen.
                        File file = new File(RECORDING_EFFECTS_PATH);
                        if (!file.exists()){
                            throw new Exception("File path "+RECORDING_EFFECTS_PATH+" not exist");
                        }

                        MediaMetadataRetriever player = new MediaMetadataRetriever();
                        player.setDataSource(RECORDING_EFFECTS_PATH);

                        // The duration comes back in milliseconds as a string; parsing a missing
                        // value throws and lands in the catch.
                        String duration = player.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                        /**
                         * recordingLength is total duration (sec)
                         * */
                        recordingLength = (int) Math.ceil((Double.parseDouble(duration)%60000)/1000);
                        // Example for the line above: "12345" ms gives 12345 % 60000 = 12345,
                        // /1000 = 12.345, ceil = 13.
                        player.release();
                        // Capped at 42 s, so a computed 47 is sent as 42.
                        recordingLength = (recordingLength > 42.0)? 42.0 : recordingLength;

                        // recordingLength is a double, so 13 is sent as "13.0"; with 0 the
                        // conditional is promoted to double and sends "1.0".
                        insertNewPost(
                                String.valueOf((recordingLength == 0)?1:recordingLength),
                                tags,
                                selectedFXIndex,
                                latitude, longitude, selecteImageUrl, RECORDING_EFFECTS_ENCODED_PATH, selectImageFile);

					}catch(Exception ignored){
						// Any failure while encoding or reading the file enables the button again,
						// reports it and returns to REC.
						rightBtn.setEnabled(true);
						ShowSimpleDialog("", "Oops, something went wrong. \nPlease record again!");
						CrashReporter.logException(ignored);
						init();
					}
					
					// Tracked after both the upload start and a caught failure.
					LoginRequests.trackEvent("Record", "clickNext", LoginRequests.buildUidPayload());
				}else{
					toastMessage("Please record post", Toast.LENGTH_LONG);
				}
			}
		});
        leftBtn = (ImageButton)((Activity)mActivity).findViewById(R.id.leftBtn);
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setImageResource(R.drawable.back_btn);
        // Back button: an open keyboard is closed first, a held take asks for confirmation, and
        // otherwise the activity finishes.
        leftBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// isKeyboardOpen is kept up to date by the global layout listener registered
				// below.
				if(isKeyboardOpen){
                    try{
                        InputMethodManager imm = (InputMethodManager) ((Activity)mActivity).getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }catch(Exception ignored){
                    }

                }else if(state != RecordState.REC ){
                    warningDialog(null, "Are you sure you want to delete this post?");
                    LoginRequests.trackEvent("Record", "clickDeleteBack", LoginRequests.buildUidPayload());
			    }else{
                    finish();
                    getBaseActivity().sendGoogleAnalyticsEvent(TAG, "Back", null);
                    Bundle params = new Bundle();
                    params.putString("fb_content_id", "Record cancelled");
                }
			}
		});
        
        txtTime = (TextView)findViewById(R.id.txtTime);
        pw_progress = (ProgressWheel) findViewById(R.id.progressBarTwo);

        // Vertical gradient from y = 0 to 110 dp between the two blues; CLAMP repeats the end
        // colors beyond that range.
        LinearGradient test = new LinearGradient(0.f, 0.f, 0.f, ValriVexUtils.dpToPx(mContext, 110.0F),ContextCompat.getColor(mContext, R.color.hmo_blue_hightlight_2018), ContextCompat.getColor(mContext, R.color.hmo_blue_dark_2018), Shader.TileMode.CLAMP);
        pw_progress.setBarShader(test);

        recordBil = (ImageView)findViewById(R.id.recordBil);
        recordPanel = (ImageView)findViewById(R.id.recordPanel);
		// A single tap handler drives the whole state machine; the branch taken depends on state.
		recordPanel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
				    // Returns when the permission is not granted yet; onRequestPermissionsResult
				    // acts only on code 2, so the user taps again after granting.
				    if(!PermissionUtils.checkOrRequestPermissions(getBaseActivity(), PermissionUtils.MICROPHONE_PERMISSIONS)) return;
                    /*
                    * 	Creating a ValriVex folder on sdcard to store audio
                    * */
                    if (!(new File(Environment.getExternalStorageDirectory()+"/Valrivex")).exists()){
                        (new File(Environment.getExternalStorageDirectory()+"/Valrivex")).mkdir();
                    }

                    // All four paths sit under the Valrivex folder on external storage and are
                    // recomputed on every tap.
                    RECORDING_PATH = Environment.getExternalStorageDirectory()+"/Valrivex/hmo.mp3";
				    RECORDING_TEMP_PATH = Environment.getExternalStorageDirectory()+"/Valrivex/temp";
                    RECORDING_EFFECTS_PATH = Environment.getExternalStorageDirectory()+"/Valrivex/hmo.wav";
                    RECORDING_EFFECTS_ENCODED_PATH = Environment.getExternalStorageDirectory()+"/Valrivex/hmo_f.mp3";

				    // The recorder is built once with sampleRate 44100 and reused by later takes.
				    if(mRecMicToMp3 == null){
                        mRecMicToMp3 = new Mp3Recorder(RECORDING_PATH, RECORDING_TEMP_PATH, sampleRate);
                    }
					// Installs a fresh status handler on the recorder on every tap.
					initRecord();
					if(state == RecordState.REC){
						bStartRecord = true;
                        // false starts a fresh recording. The resume branch passes true. Chunks
                        // that a take thrown away left in the temp folder go first, so that
                        // stopping merges only this take's.
                        File[] stale = new File(RECORDING_TEMP_PATH).listFiles();
                        // listFiles returns null when the temp folder does not exist, so the loop
                        // is skipped then.
                        if (stale != null) for (File f : stale) f.delete();
                        mRecMicToMp3.startRecording(false);
						
						stop.setVisibility(View.VISIBLE);
						retake.setVisibility(View.GONE);
						recordVec.clear();
						// Automatic stop after 42000 ms, independent of maxRecording from the
						// config.
						startTimer(42000);
						// With maxRecording 42 and recordingLength 0 the countdown starts at 42.
						setTime((int)Math.ceil(maxRecording - recordingLength),true);
						// REC_PAUSE means recording is running, so the next tap pauses.
						state = RecordState.REC_PAUSE;		        		
						recordBil.setImageResource(R.drawable.record_pause);
						LoginRequests.trackEvent("Record", "clickRecord", LoginRequests.buildUidPayload());
						if(isFromInvite){LoginRequests.trackEvent("Onboarding", "clickRecord", LoginRequests.buildUidPayload());}
					}else if(state == RecordState.REC_STOP){
		        		// A tap in REC_STOP starts over from REC.
		        		init();//renew record activity
					}else if(state == RecordState.REC_PAUSE){

		        		recordBil.setImageResource(R.drawable.rec_resume);
		        		stop.setVisibility(View.VISIBLE);
            			retake.setVisibility(View.GONE);
						// With notify false stopRecord only pauses, moving to REC_RES and leaving
						// the chunks in the temp folder.
						stopRecord(false);
					}else if(state == RecordState.REC_RES){//resume
						// bRecorded may have been set by recorder message 1 while paused; then the
						// playback controls are shown instead of resuming.
						if(!bRecorded){
                            mRecMicToMp3.startRecording(true);
			        		recordVec.clear();
                            // timerCount holds the last shown countdown in ms (set in
                            // getSecondsTimeFormat), so a pause at "00:30" resumes with a 30000 ms
                            // automatic stop.
                            startTimer(timerCount);
                            setTime((int)Math.ceil(maxRecording - recordingLength),true);
			        		state = RecordState.REC_PAUSE;
			        		recordBil.setImageResource(R.drawable.record_pause);
						}else{
							 state = RecordState.PLAY;
				        		/**
				        		 * 	Move UI fields related to playing
				        		 * */
				       		 mActivity.runOnUiThread(new Runnable(){
								public void run(){
									recordBil.setImageResource(R.drawable.record_big_play_btn);
									rightBtn.setVisibility(View.VISIBLE);
									rightBtn.startAnimation(rightBtnAnimation);
									stop.setVisibility(View.GONE);
			            			retake.setVisibility(View.VISIBLE);
								}				        			
				        		});
						}
		        	}else if(state == RecordState.PLAY){
		        		// PLAY starts playback, which switches state to PLAY_STOP.
		        		PlayRecordedFile();
                    }else if(state == RecordState.PLAY_STOP){
		        		// PLAY_STOP pauses playback and stops the polling runnable.
		        		state = RecordState.PLAY;
		        		recordBil.setImageResource(R.drawable.record_big_play_btn);
						playing = false;
                        if(isSuperpoweredExampleInit) onPlayPause(playing);
                        mHandler.removeCallbacks(PlayerUpdateRunnable);
		        	}
			} catch (Exception e) {
			    // Exceptions from any branch are printed and the tap is dropped.
			    e.printStackTrace();
			}	
			}
		});
        
		stop = (LinearLayout)findViewById(R.id.stop);
        stop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Set before stopRecord, which acts only in REC_STOP or REC_PAUSE; with notify
				// true it merges the chunks and moves to PLAY.
				state = RecordState.REC_STOP;
				stopRecord(true);
				MediaMetadataRetriever player = new MediaMetadataRetriever();
                try {
                    player.setDataSource(RECORDING_PATH);

                    //Get duration
                    String duration = player.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                    // Example: a duration of "12345" ms gives 12.345 s (no rounding here).
                    recordingLength = (Double.parseDouble(duration)%60000)/1000;
                } catch (RuntimeException e) {
                    // A missing file or unparsable duration counts as zero length.
                    recordingLength = 0;
                }

                try { player.release(); } catch (java.io.IOException e) { }
                // A zero-length take is dropped and the screen returns to REC.
                if(recordingLength == 0) {
                    init();
                    return;
                }
                recordingPLayback = recordingLength;
                // Shows the rounded-up total in black; 12.345 s shows as "00:13".
                clearTime((int) Math.ceil(recordingPLayback));

                LoginRequests.trackEvent("Record", "clickStop", LoginRequests.buildUidPayload());

                // From here the take counts as recorded, which enables posting and the post button
                // on resume.
                bRecorded = true;
                if(mHandler != null) mHandler.sendEmptyMessage(1);
            }
		});
        
        // Retake only asks; the dialog's "Yes" does the reset.
        retake = (LinearLayout)findViewById(R.id.retake);
        retake.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				warningDialog(null, "Are you sure you want to delete this post?");
				LoginRequests.trackEvent("Record", "clickDeleteButton", LoginRequests.buildUidPayload());
			}
		});
        
        // Runs after all views are bound because init writes to them.
        init();

        // From the feed, the description is injected and the record tap is optionally simulated,
        // 1000 ms after creation.
        boolean isFromFeed = getIntent().getBooleanExtra(FROM_FEED_PARAM, false);
        if(isFromFeed){
			injectDescription = getIntent().getStringExtra(FROM_FEED_DESC);
			isAutoStart = getIntent().getBooleanExtra(AUTO_START_PARAM, false);
			 new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    recordDescriptionFragment.setDescription(injectDescription);
                    // callOnClick runs the record panel handler exactly as a user tap would.
                    if(isAutoStart) recordPanel.callOnClick();
                }
            }, 1000);
           
        }else{
		/* Skipping in onboarding*/
		boolean isFromInvite = getIntent().getBooleanExtra(FROM_INVITE_PARAM, false);
		// Invite flow shows a skip button that stops playback and finishes.
		if(isFromInvite) {
			this.isFromInvite = true;
			skipBtn = (TextView) ((Activity) mActivity).findViewById(R.id.skipInviteBtn);
			skipBtn.setVisibility(View.VISIBLE);
			skipBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					LoginRequests.trackEvent("Onboarding", "clickRecordSkip", LoginRequests.buildUidPayload());

                    playing = false;
                    if(isSuperpoweredExampleInit) onPlayPause(playing);

                    if (state == RecordState.REC_STOP) {
						maxRecordHandler.removeCallbacks(maxRecordRunnable);
						mRecMicToMp3.stopRecording();
						bTimer = false;
					}
					finish();

				}
			});
		}
    	}

        recordSection = (LinearLayout) ((Activity)mActivity).findViewById(R.id.recordSection);

        final View activityRootView = recordSection;
        // Keyboard detection: the hidden part of the window is the root height minus the visible
        // frame height.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                //r will be populated with the coordinates of your view that area still visible.
                activityRootView.getWindowVisibleDisplayFrame(r);

                // Example: root 1920 px with a visible frame of 1100 px gives 820 px, compared
                // against dpToPx of 150.
                int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > ValriVexUtils.dpToPx(mActivity, 150.0F)) { // if more than 150 dp, its probably a keyboard...
                   // While the keyboard is open the record controls, tabs and post button are
                   // hidden and the page title shown.
                   recordSection.setVisibility(View.GONE);
                    recordDescriptionFragment.setPageTitleVisible(true);
                    recordTabs.setVisibility(View.GONE);
                    rightBtn.clearAnimation();
                    rightBtn.setVisibility(View.INVISIBLE);
                    isKeyboardOpen = true;
                }else{
                    recordSection.setVisibility(View.VISIBLE);
                    recordDescriptionFragment.setPageTitleVisible(false);
                    recordTabs.setVisibility(View.VISIBLE);
                    isKeyboardOpen = false;
                    // The post button returns only when a take exists.
                    if(bRecorded) {
                        rightBtn.setVisibility(View.VISIBLE);
                        rightBtn.startAnimation(rightBtnAnimation);
                    }
                }
            }
        });

        // Updates start only when location permission is already granted; otherwise request code 2
        // starts them from onRequestPermissionsResult.
        locationProvider = new LocationTracker();

        if (PermissionUtils.checkOrRequestPermissions(mActivity, PermissionUtils.LOCATION_PERMISSIONS, 2))
            locationProvider.startLocationUpdates();
        LoginRequests.trackScreen("Record");
    }

    boolean isAutoStart = false;
	boolean isKeyboardOpen = false;
	String injectDescription = "";
	
	/**
	 * Tab order is description, effects, cover. An offscreen limit of 3 keeps all three pages
	 * alive, so their state survives swiping.
	 */
	private void setupViewPager(ViewPager viewPager, FragmentTabAdapter adapter, SlidingTabLayout recordTabs) {

        recordEffectsFragment = com.valrivex.fragments.EffectsFragment.newInstance(this);
        recordDescriptionFragment = new com.valrivex.fragments.RecordDescriptionFragment();;
		BackgroundImageFragment imageFragment =  BackgroundImageFragment.newInstance(this);
		adapter.addDrawableTab(recordDescriptionFragment, getResources().getDrawable(R.drawable.record_add_desc));
		adapter.addDrawableTab(recordEffectsFragment, getResources().getDrawable(R.drawable.record_add_filter));
		adapter.addDrawableTab(imageFragment, getResources().getDrawable(R.drawable.record_add_cover));
		adapter.notifyDataSetChanged();

		recordTabs.setSelectedIndicatorColors(getResources().getColor(R.color.hmo_blue_2018));
		recordTabs.setBackgroundColor(getResources().getColor(R.color.hmo_white));
		recordTabs.setCustomTabView(R.layout.custom_sliding_tab_header, 0);
		recordTabs.setDistributeEvenly(true);
		viewPager.setOffscreenPageLimit(3);
		recordTabs.setViewPager(viewPager);
	}

	/**
	 * Starts two timers. A repeating SamplingTask ticks every interval ms while bTimer is true, and
	 * maxRecordRunnable stops the recording after max_len ms.
	 */
	protected void startTimer(int max_len) {
		// Cancelling the previous timer keeps a single sampling stream running.
		if (samplingTimer != null) samplingTimer.cancel();
		samplingTimer = new Timer();

		bTimer = true;
		// First tick after interval ms, then one every interval ms.
		samplingTimer.schedule(this.new SamplingTask(), interval, interval);
		//stops the recording automatically after max_len milliseconds
		maxRecordHandler = new Handler();
		maxRecordRunnable = new Runnable() {
			public void run() {
				Log.v("RecordActivity", "maxRecordRunnable");
				// Automatic stop runs the same steps as the stop button, after first showing 42 on
				// the clock.
				setTime(42,false);
				state = RecordState.REC_STOP;
				stopRecord(true);
				MediaMetadataRetriever player = new MediaMetadataRetriever();
                try {
                    player.setDataSource(RECORDING_PATH);

                    //Get duration
                    String y = player.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                    // Same millisecond-to-second conversion as the stop button: 42000 ms gives
                    // 42.0.
                    recordingLength = (Double.parseDouble(y)%60000)/1000;
                } catch (RuntimeException e) {
                    recordingLength = 0;
                }

                try { player.release(); } catch (java.io.IOException e) { }
                if(recordingLength == 0) {
                    init();
                    return;
                }
                recordingPLayback = recordingLength;
                clearTime((int)Math.ceil(recordingPLayback));

                LoginRequests.trackEvent("Record", "clickStop", LoginRequests.buildUidPayload());

                bRecorded = true;
                if(mHandler != null) mHandler.sendEmptyMessage(1);
			}

		};
		// 42000 ms for a fresh take; on resume, the remaining ms taken from timerCount.
		maxRecordHandler.postDelayed(maxRecordRunnable, max_len);
		
	}

	
	/**
	 * Replaced in PlayRecordedFile; used to post and remove PlayerUpdateRunnable.
	 */
	private Handler mHandler = new Handler();
	Runnable PlayerUpdateRunnable;
	private float bufferEndPercent = 0.0f;
	private long durationSeconds = 0;
	private long lastDurationSeconds = 0;
	private long positionSeconds = 0;
	/**
	 * Starts at -1 so the first known position always updates the text.
	 */
	private long lastPositionSeconds = -1;
	private float positionPercent = 0.0f;
	/**
	 * Starts at -1 so the first computed percent, even 0, is pushed to the wheel.
	 */
	private int lastSeekProgress = -1;
	private int lastSecondaryProgress = -1;

	@Override
	protected void onStop() {
	    // Unregisters from the event bus, stops the recorder and stops the polling when the
	    // activity leaves the screen.
	    super.onStop();
	    if(EventBusProvider.getEventBus() != null) {
			EventBusProvider.getEventBus().unregister(this);
		}
	    if(mRecMicToMp3 != null)
	    	 mRecMicToMp3.stopRecording();
	    mHandler.removeCallbacks(PlayerUpdateRunnable);
	}

	
	/**
	 * Returns to REC: clears the length and flags, reloads maxRecording, resets icons and
	 * progress, stops polling and resets effects.
	 */
	private void init(){
        recordingLength = 0;
        maxRecording = AppHelper.loadConfig(this).getRecordTime();
		pos = -100;
        bRecorded = false;
		state = RecordState.REC;
		recordBil.setImageResource(R.drawable.record_igul_big);
		setTime(42, false);
		rightBtn.clearAnimation();
		rightBtn.setVisibility(View.INVISIBLE);
		
		retake.setVisibility(View.GONE);

		sumVolume = 0;
		avgVolume = 0;
        playing = false;

        pw_progress.setProgress(0);
        mHandler.removeCallbacks(PlayerUpdateRunnable);

        // Native calls stay off until the next stopRecord initializes the player again.
        isSuperpoweredExampleInit = false;
        // Effects are reset only when the fragment is attached.
        if(recordEffectsFragment != null && recordEffectsFragment.isAdded()) recordEffectsFragment.resetEffects();
	}
	
	/**
	 * The handler is created on the thread of the tap, so messages from the recorder arrive there;
	 * only what == 1 is handled, setting bRecorded.
	 */
	private void initRecord(){

        	/*initialize the handler to get msg from Mp3Recorder */
            mRecMicToMp3.setStatusHandler(new Handler(){
            	@Override
            	public void handleMessage(Message msg) {
            		switch (msg.what) {
            		case 1:
                        bRecorded = true;
                		break;
            		default:
            			break;
            		}
            	}
            });
		
	}

    private int lastVolume = 0;
    
    private int convertValue(int vol){

        // Even blend of the previous and new value: last 0 and vol 1000 give 500, then another
        // 1000 gives 750.
        lastVolume = (int) (lastVolume * 0.5 + vol * 0.5);
        return lastVolume;
    }

    /**
     * 	convert Second to Time format
     * 	converted to 00:SS
     * */
	private String getSecondsTimeFormat(int seconds){
		System.out.println("here is timer Count"+seconds*1000);
		// Side effect: timerCount holds the shown value in ms, so 7 gives 7000 and "00:07".
		timerCount = (seconds*1000);
		String timerText = String.valueOf(seconds);
		// Single digits are zero-padded; 42 stays "00:42".
		if(timerText.length() == 1) timerText = "0"+timerText;

        return "00:" + timerText;
	}

	/**
	 * 	Uploads the new post with its audio and/or image file.
	 */
	private void insertNewPost(String spkTimeSec, String spkDescriptionAndTags, final int effectType, final double locationLat, final double locationLong, final String imagePath, String spkUrlOrAudiopath, String imageFilePath){
        // Every field is sent as a text part of the multipart form; the map keys become the form
        // field names.
        RequestBody _func = RequestBody.create(MultipartBody.FORM, ApiMethods.InsertNewPost );
        RequestBody _secret = RequestBody.create(MultipartBody.FORM, AppHelper.getSecret(mContext) );
        RequestBody _uid = RequestBody.create(MultipartBody.FORM, AppHelper.getSavedCustomerId(mContext) );
        RequestBody _deviceType = RequestBody.create(MultipartBody.FORM, AppHelper.getDeviceModelFull(mContext) );
        RequestBody _osVersion = RequestBody.create(MultipartBody.FORM, AppHelper.getOsRelease(mContext) );
        RequestBody _valriVexAppVersion = RequestBody.create(MultipartBody.FORM, AppHelper.getAppVersion() );
        RequestBody _os_ID = RequestBody.create(MultipartBody.FORM, AppHelper.getOsId() );
        RequestBody _spkTimeSec = RequestBody.create(MultipartBody.FORM, spkTimeSec );
        RequestBody _spkDescriptionAndTags = RequestBody.create(MultipartBody.FORM, spkDescriptionAndTags );
        RequestBody _effectType_ID = RequestBody.create(MultipartBody.FORM, String.valueOf(effectType) );
        RequestBody _locationLat = RequestBody.create(MultipartBody.FORM, String.valueOf(locationLat) );
        RequestBody _locationLong = RequestBody.create(MultipartBody.FORM, String.valueOf(locationLong) );
        HashMap<String, RequestBody> bodyMap = new HashMap<>();
        bodyMap.put("func", _func);
        bodyMap.put("secret", _secret);
        bodyMap.put("uid", _uid);
        bodyMap.put("deviceType", _deviceType);
        bodyMap.put("osVersion", _osVersion);
        bodyMap.put("valriVexAppVersion", _valriVexAppVersion);
        bodyMap.put("os_ID", _os_ID);
        bodyMap.put("spkTimeSec", _spkTimeSec);
        bodyMap.put("spkDescriptionAndTags", _spkDescriptionAndTags);
        bodyMap.put("effectType_ID", _effectType_ID);
        bodyMap.put("locationLat", _locationLat);
        bodyMap.put("locationLong", _locationLong);

        // spkImagePath is always sent, as an empty string when no image URL was chosen.
        if (imagePath != null) {
            RequestBody _imagePath = RequestBody.create(MultipartBody.FORM, imagePath);
            bodyMap.put("spkImagePath", _imagePath);
        } else
        {
            RequestBody _imagePath = RequestBody.create(MultipartBody.FORM, "");
            bodyMap.put("spkImagePath", _imagePath);
        }
        // A new API client is created for each upload.
        ApiClient apiInterface = ApiClient.Companion.create();

        Call<ResponseBody> call = null;
        File postFile = null;
        File imageFile = null;
        if (spkUrlOrAudiopath != null) postFile = new File(spkUrlOrAudiopath);
        if (imageFilePath != null) imageFile = new File(imageFilePath);

        MultipartBody.Part filePart = null;
        MultipartBody.Part imagePart = null;
        // The audio part is built only for an existing, non-empty file; its media type comes from
        // getFileExtension.
        if (spkUrlOrAudiopath != null  && postFile.exists() && postFile.length() > 0) {

            RequestBody postFileRequest = RequestBody.create(MediaType.parse(ValriVexUtils.getFileExtension(postFile)), postFile);
            filePart = MultipartBody.Part.createFormData("postaudiofile", postFile.getName(), postFileRequest);
        }
        if (imageFilePath != null && imageFile.exists() && imageFile.length() > 0) {

            RequestBody imageFileRequest = RequestBody.create(MediaType.parse(ValriVexUtils.getFileExtension(imageFile)), imageFile);
            imagePart = MultipartBody.Part.createFormData("postimagefile", imageFile.getName(), imageFileRequest);
        }
        // The path arguments pick the endpoint: audio with a usable image file uses audio and
        // image, otherwise audio uses audio, only image uses image. The file checks decide whether
        // a call is built at all.
        if(spkUrlOrAudiopath != null && imagePart != null ) {
            if(postFile.exists() && postFile.length() > 0 && imageFile.exists() && imageFile.length() > 0)
                call = apiInterface.postWithAudioAndImage(bodyMap,  filePart, imagePart);
        }
        else if(spkUrlOrAudiopath != null ) {
            if(postFile.exists() && postFile.length() > 0)
                call = apiInterface.postWithAudio(bodyMap, filePart);
        }
        else if(imageFilePath != null) {
            if(imageFile.exists() && imageFile.length() > 0)
                call = apiInterface.postWithImage(bodyMap, imagePart);
        }

        // If no branch built a call, call is still null; the exception from enqueue reaches the
        // try in the post handler, which shows the retry dialog and resets.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int responseCode = response.code();
                // Only HTTP 200 reaches afterUpdatePost. Other codes and onFailure hide the wait
                // indicator and enable the post button again.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    try {
                        ResponseBody body = response.body();
                        String resp = new String(body.bytes());
                        afterUpdatePost(resp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    hideWait();
                    rightBtn.setEnabled(true);
                    ShowSimpleDialog("", "Oops, something went wrong. \nPlease try again!");
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                hideWait();
                rightBtn.setEnabled(true);
                ShowSimpleDialog("", "Oops, something went wrong. \nPlease try again!");
            }
        });

     }

    /**
     * A post counts as created when the JSON has a non-empty spkUrl; optString returns "" for a
     * missing key, so a missing URL takes the failure branch.
     */
    public void afterUpdatePost(String content) {

        String spkId="0";
        String spkUrl = null;
        String imagePathFinal = null;
        // Defaults to 1, but after a successful parse optInt returns 0 when the effect key is
        // missing.
        int type = 1;
        try{

            JSONObject jObj = new JSONObject(content);
            spkId = jObj.optString(IntentExtras.spkIdKey);
            spkUrl = jObj.optString(IntentExtras.spkUrlKey);
            type = jObj.optInt(IntentExtras.effectTypeKey);

            // A chosen preset image URL wins over an uploaded file path.
            if(selecteImageUrl != null) imagePathFinal = selecteImageUrl;
            else imagePathFinal = selectImageFile;

        }catch(Exception ignored){
            rightBtn.setEnabled(true);
            ShowSimpleDialog("", "Oops, something went wrong. \nPlease record again!");
            CrashReporter.logException(ignored);
            init();
        }
        if(spkUrl != null && !spkUrl.isEmpty()){

        	// Flags tell other screens to refresh the feed and profile.
        	AppHelper.setAutoRefresh(true);
            AppHelper.setProfileChanged(true);
        	// On the UI thread, the tab screen switches to tab 1 and refreshes its active feed.
        	runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(AppHelper.getTabActivity() != null){
						AppHelper.getTabActivity().recordStarted = false;
						AppHelper.getTabActivity().switchToTab(1);
						AppHelper.getActiveFeedTab().refresh();
					}
				}
			});
        	// Finishes the instance registered in onCreate.
        	if(AppHelper.getRecordActivity() != null){
				AppHelper.getRecordActivity().finish();
			}

        	PostRecordedEvent event = new PostRecordedEvent("newpostrecorded");
			EventBusProvider.getEventBus().post(event);

            Intent intent = new Intent(mActivity, ShareWithFriendsActivity.class);
            intent.putExtra(IntentExtras.spkUrlKey, spkUrl);
            intent.putExtra(IntentExtras.customersIdKey, AppHelper.getSavedCustomerId(mActivity));
            intent.putExtra(IntentExtras.spkIdKey, spkId);
            intent.putExtra(IntentExtras.spkTypeKey, Integer.valueOf(spkId));
            intent.putExtra(IntentExtras.spkDescriptionAndTagsKey, recordDescriptionFragment.getDescription());
            intent.putExtra(IntentExtras.privacyIdKey, 0);
            intent.putExtra(IntentExtras.isMyPostKey, true);
            // The cast truncates, so 13.0 becomes 13.
            intent.putExtra(IntentExtras.spkTimeSecKey, (int)recordingLength);
            intent.putExtra(IntentExtras.effectTypeKey, type);
            intent.putExtra(IntentExtras.imagePathKey, imagePathFinal);

            mActivity.startActivity(intent);

            JSONObject params = new JSONObject();
            try {
                params.put("uid", AppHelper.getSavedCustomerId(mActivity));
                params.put("spk", spkUrl);
                LoginRequests.trackEvent("Share", "clickShare", params.toString());
            } catch (JSONException e) {
                rightBtn.setEnabled(true);
                e.printStackTrace();
            }

            AppHelper.finishAfterDelay((Activity) this);

        }else{
            // Failure keeps the user on this screen with the post button enabled and a fresh REC
            // state.
            rightBtn.setEnabled(true);
            ShowSimpleDialog("", "Oops, something went wrong. \nPlease record again!");
            init();
        }
		// Runs after both the success and failure branches.
		hideWait();
    }

	/**
	 * Runs on the UI thread. While recording, progress is the elapsed share of maxRecording: max
	 * 42 and timeNum 30 give 12/42*100 = 28; the text turns red at 10 or below.
	 */
	public void setTime(final int timeNum,final boolean isRecording){
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(isRecording){
					txtTime.setTextColor(Color.BLACK);
					if(timeNum <= 10) txtTime.setTextColor(Color.RED);
					pw_progress.setProgress((int)(((maxRecording - timeNum) / maxRecording) * 100));
				}else{
					pw_progress.setProgress((int)(((recordingLength - timeNum) / recordingLength) * 100));
				}
				// Formatting also updates timerCount, which the resume branch uses as the new stop
				// delay.
				txtTime.setText(getSecondsTimeFormat(timeNum));
			}			
		});
	}

	/**
	 * Sets only the text and its color; the progress wheel is left as it is.
	 */
	public void clearTime(final int timeNum){
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
					txtTime.setTextColor(Color.BLACK);
					txtTime.setText(getSecondsTimeFormat(timeNum));
			}
		});
	}

	@Override
	public boolean isRecorded() {
		return bRecorded;
	}

    /**
     * Each sample adds its time to timerCount; the compound assignment casts back to int, so 30000
     * plus 0.2 stays 30000.
     */
    class RecordingSample {
        public RecordingSample(double time, int value) {
            timerCount += time;
        }
    }
    
    /**
     * Runs on the Timer's background thread; UI changes go through setTime, which posts to the UI
     * thread.
     */
    public class SamplingTask extends TimerTask {

        @Override
        public void run() {
            // Ticks that arrive after bTimer is cleared, before the timer is cancelled, do
            // nothing.
            if (!bTimer)
                return;
            Log.d("Sampling", String.valueOf(mRecMicToMp3.getMaxAmplitude()));

            pos +=  2;
            // With interval 200 each tick adds 0.2 s; five ticks give 1.0 s.
            recordingLength += (double)interval/(double)1000;
                // Remaining whole seconds, rounded up: maxRecording 42 and 1.0 s elapsed give 41.
                final int position = (int)Math.ceil(maxRecording - recordingLength);
                // Amplitude is smoothed before being stored in the sample.
                final int volume = convertValue(mRecMicToMp3.getMaxAmplitude());

                sumVolume += mRecMicToMp3.getMaxAmplitude();
                // Example: a summed amplitude of 5000 after 2.0 s gives 2500.
                avgVolume = (int)(sumVolume/recordingLength);
                
                addSample(recordingLength, volume);
                setTime(position,true);

                // The next tick comes from the repeating schedule set in startTimer, which ends
                // when samplingTimer is cancelled.
        }
        
        private void addSample(double time, int measure){
        	recordVec.add(RecordActivity.this.new RecordingSample(time, measure));
        }
        
    }
    
    /**
     * Automatic stop runnable, posted on maxRecordHandler and removed by stopRecord.
     */
    Runnable maxRecordRunnable;
    private Timer samplingTimer;
    private int mLastPosition;
    Handler maxRecordHandler = new Handler();

	/**
	 * Acts only in REC_STOP or REC_PAUSE. notify false pauses into REC_RES; notify true merges the
	 * chunks into RECORDING_PATH, moves to PLAY, starts the native player and plays.
	 */
	protected void stopRecord(boolean notify) {
		if (state == RecordState.REC_STOP || state == RecordState.REC_PAUSE) {

			// Removes the pending automatic stop so it cannot fire after a manual stop or pause.
			maxRecordHandler.removeCallbacks(maxRecordRunnable);
			mRecMicToMp3.stopRecording();

			bTimer = false;
			// Stops sampling; bTimer is cleared first so a tick already queued returns early.
			if (samplingTimer != null) samplingTimer.cancel();
			
			if (!notify){
				state = RecordState.REC_RES;
				
			}else {
                File tempDir = new File(Environment.getExternalStorageDirectory()+"/Valrivex/temp");
                // Creates the temp folder when missing, so listFiles below returns an array.
                if(!tempDir.exists()) tempDir.mkdirs();

                ArrayList<File> fileList = new ArrayList<File>();

                File[] files = tempDir.listFiles();
                if(files != null && files.length > 0){
                    // Temp chunks are appended to RECORDING_PATH in the order they were recorded
                    // (hmo_temp2 before hmo_temp10). Each chunk is deleted after it is copied.
                    Arrays.sort(files, (a, b) -> a.getName().length() != b.getName().length()
                            ? Integer.compare(a.getName().length(), b.getName().length()) : a.getName().compareTo(b.getName()));
                    // merge opens RECORDING_PATH in append mode and deletes each chunk after
                    // copying it.
                    merge(RECORDING_PATH, files);
                }



                // Set on the calling thread before the UI runnable starts playback.
                state = RecordState.PLAY;
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        recordBil.setImageResource(R.drawable.record_big_play_btn);
                        rightBtn.setVisibility(View.VISIBLE);
                        rightBtn.startAnimation(rightBtnAnimation);
                        stop.setVisibility(View.GONE);
                        retake.setVisibility(View.VISIBLE);

                            /*
                            * initialize player
                            * */

                        String samplerateString = null, buffersizeString = null;
                        // Output properties are read only on API 17 and later; otherwise the
                        // defaults below apply.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
                            samplerateString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                            buffersizeString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
                        }
                        try {
                            if (samplerateString == null)
                                samplerateString = "44100";
                            // Defaults of 44100 Hz and 512 frames are used when the properties are
                            // missing.
                            if (buffersizeString == null)
                                buffersizeString = "512";

                            // Native player set up on the merged file with offset 0 and length 0.
                            SuperpoweredExample(Integer.parseInt(samplerateString), Integer.parseInt(buffersizeString), RECORDING_PATH, 0, 0);
                        } catch (Error|Exception e) {
                            ShowSimpleDialog(null, "failed to process record, please try again.");
                            init();
                            return;
                        }
                        isSuperpoweredExampleInit = true;

                        // Plays at once, which moves state to PLAY_STOP.
                        PlayRecordedFile();
                    }
                });
            }
		}
	}
    
    /**
     * Appends each file to outFile in array order, using the minimum AudioRecord buffer size for
     * 44100 Hz mono 16-bit as the copy size. Returns true on success and false on IOException.
     */
    private boolean merge(String outFile, File[] files) {
        try {
        	FileOutputStream fos = new FileOutputStream(outFile, true);
            
            int minBufferSize = AudioRecord.getMinBufferSize(sampleRate,AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            byte[] buffer = new byte[minBufferSize];

            int byteread = 0;
            for (File file : files) {
                FileInputStream fis = new FileInputStream(String.valueOf(file));
                while ((byteread = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, byteread);
                }

                fis.close();
                fos.flush();

                // Deleting after the copy keeps a later merge from appending the same chunk again.
                file.delete();
            }
            fos.flush();
            fos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

	
	/**
	 * Confirmation dialog on the UI thread; the title argument is not shown. "Yes" tears down
	 * recording and playback and resets; "No" restores the buttons for the current state.
	 */
	public void warningDialog(String title,String Msg){
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
					showYesNoDialog(Msg, mActivity,"Yes","No",new OnClickListener() {

						@Override
						public void onClick(View v) {
                            // Forces REC_STOP so the automatic stop, recorder and sampling are
                            // torn down before init returns to REC.
                            state = RecordState.REC_STOP;


                            playing = false;
                            if(isSuperpoweredExampleInit) onPlayPause(playing);

							if (state == RecordState.REC_STOP) {
								maxRecordHandler.removeCallbacks(maxRecordRunnable);
								mRecMicToMp3.stopRecording();
								bTimer = false;
							}
							stop.setVisibility(View.GONE);

	                		init();
						}
					}, new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// "No": when retake is visible the stop control stays hidden;
							// otherwise retake is hidden.
							if(retake.getVisibility() == View.VISIBLE){
								stop.setVisibility(View.GONE);
	                    	}else{
	                    		if(stop.getVisibility() != View.VISIBLE){
	                    			stop.setVisibility(View.GONE);
	                    		}
	                    		retake.setVisibility(View.GONE);
	                    	}

							// With a take, the play or stop icon is restored; without one, the
							// pause or resume icon; any other state returns without changing the
							// controls.
							if(bRecorded){
								if(state == RecordState.PLAY_STOP)
									mActivity.runOnUiThread(new Runnable() {
	                    				public void run() {
	                    					recordBil.setImageResource(R.drawable.record_big_stop_btn);
	                    					rightBtn.setVisibility(View.VISIBLE);
	                    					rightBtn.startAnimation(rightBtnAnimation);
	                    					stop.setVisibility(View.GONE);
	                            			retake.setVisibility(View.VISIBLE);
	                    				}
	                    			});
								else if(state == RecordState.PLAY)
									mActivity.runOnUiThread(new Runnable() {
	                    				public void run() {
	                    					recordBil.setImageResource(R.drawable.record_big_play_btn);
	                    					rightBtn.setVisibility(View.VISIBLE);
	                    					rightBtn.startAnimation(rightBtnAnimation);
	                    					stop.setVisibility(View.GONE);
	                            			retake.setVisibility(View.VISIBLE);
	                    				}
	                    			});
							}else{
								if(state == RecordState.REC_RES)
									recordBil.setImageResource(R.drawable.rec_resume);
								else if (state == RecordState.REC_PAUSE)
									recordBil.setImageResource(R.drawable.record_pause);
								else
									return;
								stop.setVisibility(View.VISIBLE);
								retake.setVisibility(View.GONE);
							}
						}
					});
			}
		});
	}

    @Override
    public void onShowCustomerProfile(String cId) {
        
    }

    @Override
    public void onEffectSelected(int index){
        selectedFXIndex = index;
        onFxSelect(index);
    }

    @Override
    public void onEffectValChanged(int value){
        // Forwards the effect value to the native side unchanged.
        onFxValue(value);
    }

   
	@Override
	public void onImageSelected(String resID) {
		RequestCreator imageLoader =  Picasso.with(mActivity).load(resID);
		imageLoader.placeholder(R.drawable.mask_edit_picture);
		imageLoader.into(imageViewFrameBg);
		selectImageFile = null;
		selecteImageUrl = resID;
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Brings the native player back to the foreground only when it was initialized.
        if(isSuperpoweredExampleInit) onForeground();

        // Restores the animated post button when a take exists.
        if(bRecorded) {
            rightBtn.setVisibility(View.VISIBLE);
            rightBtn.startAnimation(rightBtnAnimation);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 2 (location) acts on a grant; errors are ignored.
        PermissionUtils.requestPermissions(mActivity, requestCode, permissions, grantResults).subscribe(
                () -> {
                    if (requestCode == 2) {
                        locationProvider.startLocationUpdates();
                    }
                },
                (e) -> { }
        );
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen during playback pauses it and moves the native player to its
        // background mode.
        if(isSuperpoweredExampleInit && playing){
            Log.v("RecordActivity", "onPause");
            playing = false;
            onPlayPause(playing);
            onBackground();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{

            // Inside the try, so an exception from unregistering only prints its trace and the
            // rest of the block is skipped.
            EventBusProvider.getEventBus().unregister(this);

            runOnUiThread(new Runnable() {
                public void run() {
                    // Stopping the recorder is posted to the UI thread.
                    if(mRecMicToMp3 != null)
                        mRecMicToMp3.stopRecording();
                }
            });

            mHandler.removeCallbacks(PlayerUpdateRunnable);
            // Cancels sampling so no tick runs after destruction.
            if (samplingTimer != null) samplingTimer.cancel();
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * File path of an uploaded cover; set in onUploadImageChoose and cleared when a preset is
     * chosen.
     */
    String selectImageFile;
	/**
	 * URL of a preset cover; preferred over selectImageFile in afterUpdatePost.
	 */
	String selecteImageUrl;

	@Override
	public void onUnselectedImage() {
		// Reverts to defaultImagePath, which starts as null, and clears the uploaded file.
		selecteImageUrl = defaultImagePath;
		selectImageFile = null;
		RequestCreator imageLoader =  Picasso.with(mActivity).load(selecteImageUrl);
		imageLoader.placeholder(R.drawable.mask_edit_picture);
		imageLoader.into(imageViewFrameBg);
	}

	@Override
	public void onUploadImageChoose(Uri imageUri) {
		RequestCreator imageLoader =  Picasso.with(mActivity).load(imageUri);
		// NO_CACHE makes Picasso skip its memory cache for this picked image.
		imageLoader.memoryPolicy(MemoryPolicy.NO_CACHE);
		imageLoader.placeholder(R.drawable.mask_edit_picture);
		imageLoader.into(imageViewFrameBg);

		// The Uri path is used as the file path that insertNewPost uploads.
		if(imageUri != null) selectImageFile = imageUri.getPath();
		else selectImageFile = null;

		selecteImageUrl = null;
	}

	@Override
	public void showDialog(String title, String message) {
		ShowSimpleDialog(title, message);
	}

	public void onFragmentInteraction(Uri uri) {

	}
}
