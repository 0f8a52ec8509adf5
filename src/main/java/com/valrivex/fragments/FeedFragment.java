/*
 * Hosts a feed screen for either a hashtag or a single post, and hands content, state and
 * lifecycle work to a FeedTab presenter. The launch arguments pick the mode: onCreate reads TYPE,
 * SpkID and SharedSpk, and a SharedSpk value forces post mode. onCreateView builds and configures
 * the presenter by mode and inflates the layout it names; onActivityCreated then registers the
 * fragment as the presenter's screen. setupHeaderButtons turns the tag into the title button's
 * label. In hashtag mode a tap on that button opens RecordActivity with the hashtag; otherwise the
 * tap scrolls the feed to the top.
 */
package com.valrivex.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.valrivex.FeedTab;
import com.valrivex.R;
import com.valrivex.RecordActivity;
import com.valrivex.api.CrashReporter;
import com.valrivex.core.ActionBarHost;
import com.valrivex.core.ApplicationBase;
import com.valrivex.core.BaseActivity;
import com.valrivex.utils.EventBusProvider;
import com.valrivex.utils.LoginRequests;

import java.util.Vector;
import java.util.regex.Pattern;

public class FeedFragment extends BaseHeaderFragment implements ActionBarHost {

    private Intent intent;
    private FeedTab feedPresenter;
    private String tag;
    private String mode;
    String hashtagText;
    /**
     * Argument keys; SPK_ID_KEY and HASHTAG_KEY also serve as the two values of mode.
     */
    public static String SPK_ID_KEY = "SpkID";
    public static String HASHTAG_KEY = "hashtag";
    public static String SHARED_SPK_KEY = "SharedSpk";
    /**
     * Copied into the presenter's refreshPending in onCreateView, so it must be set before the
     * view is created.
     */
    public boolean shareEnabled;

    public static FeedFragment newInstance(Intent intent) {
        FeedFragment fragment = new FeedFragment();
        fragment.setArguments(intent.getExtras());
        return fragment;
    }

    public FeedFragment() {
        new Vector();
        // Mode defaults to hashtag unless a TYPE argument overrides it in onCreate.
        this.mode = HASHTAG_KEY;
        this.shareEnabled = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (EventBusProvider.getEventBus() == null) {
            EventBusProvider.getEventBus().register(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Wraps the arguments in a fresh Intent so the getStringExtra accessors can read them.
        this.intent = new Intent();
        this.intent.putExtras(getArguments());
        if (this.intent.getStringExtra("TYPE") != null) {
            this.mode = this.intent.getStringExtra("TYPE");
        }

        // SharedSpk wins over SpkID and switches to post mode: SpkID "a" with SharedSpk "b" gives
        // tag "b" and mode SpkID.
        this.tag = this.intent.getStringExtra(SPK_ID_KEY);
        if (this.intent.getStringExtra(SHARED_SPK_KEY) != null) {
            this.tag = this.intent.getStringExtra(SHARED_SPK_KEY);
            this.mode = SPK_ID_KEY;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // feedPresenter was created in onCreateView, which runs before onActivityCreated.
        feedPresenter.setScreen(this);
    }

    @Override
    public void setupHeaderButtons() {
        super.setupHeaderButtons();
        // Without a tag the header keeps only the base class setup.
        if (this.tag == null) {
            return;
        }

        String tagString;
        CharSequence buttonText;
        if (this.mode.equals(SPK_ID_KEY)) {
            buttonText = "POST";
            this.titleButton.setBackgroundResource(R.color.transparent);
        } else {
            // the tag may hold two parts separated by "|"
            if (this.tag.contains("|")) {
                // Pattern.quote is needed because split takes a regex, where a bare "|" means
                // alternation. "travel|Travel Diaries" gives tagString "travel" and buttonText
                // "Travel Diaries".
                String[] split = this.tag.split(Pattern.quote("|"));
                tagString = split[0];
                buttonText = split[1];
            } else {
                tagString = this.tag;
                buttonText = "";
            }

            this.titleButton.setBackgroundResource(R.color.transparent);
            // When both parts match, the label is "HASHTAG" and hashtagText stays unset, so a tap
            // scrolls instead of opening the recorder. A tag without "|" has an empty buttonText,
            // so it takes the else branch.
            if (tagString.equals(buttonText)) {
                buttonText = "HASHTAG";
            } else {
                // Guarantees the leading "#" that the click handler checks before opening
                // RecordActivity.
                if (!tagString.startsWith("#")) {
                    tagString = "#" + tagString;
                }
                this.hashtagText = tagString;
                this.titleButton.setBackgroundResource(R.drawable.tag_bg);
                Drawable imageSpan = ApplicationBase.appContext.getResources().getDrawable(R.drawable.microphone_icon);
                imageSpan.setBounds(0, 0, imageSpan.getIntrinsicWidth(), imageSpan.getIntrinsicHeight());
                // The label ends in " +", and the span covers the "+" at index length + 1 so the
                // microphone icon is drawn in its place. For "#travel" (length 7) the text is
                // "#TRAVEL +" and the span covers 8 to 9; the 1 passed to ImageSpan is baseline
                // alignment.
                SpannableString ss = new SpannableString(tagString.toUpperCase() + " +");
                ss.setSpan(new ImageSpan(imageSpan, 1), tagString.length() + 1, tagString.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                buttonText = ss;
            }
        }

        this.titleButton.setText(buttonText);
        this.titleButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        // Only hashtag mode with a "#"-prefixed hashtagText opens the recorder;
                        // every other case scrolls the feed to the top, and any failure is logged.
                        if (FeedFragment.this.mode.equals(HASHTAG_KEY) && FeedFragment.this.hashtagText != null && FeedFragment.this.hashtagText.startsWith("#")) {
                            Intent intent = new Intent(FeedFragment.this.activity, RecordActivity.class);
                            intent.putExtra(RecordActivity.FROM_FEED_PARAM, true);
                            intent.putExtra(RecordActivity.FROM_FEED_DESC, FeedFragment.this.hashtagText);
                            activity.startActivity(intent);
                            LoginRequests.trackEvent("Hashtag", "clickRecord", LoginRequests.buildUidPayload());
                            return;
                        }
                        feedPresenter.feedList.smoothScrollToPosition(0);

                    } catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                }
            });
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setImageResource(R.drawable.drive_btn);

        // The header can be set up before onCreateView has created the presenter, hence the null
        // check.
        if (feedPresenter != null) {
            feedPresenter.updateHeaderButtons();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        feedPresenter = new FeedTab(getActivity());

        // Post mode loads the one post by tag; otherwise the tag is used as the hashtag.
        if (this.mode.equals(SPK_ID_KEY)) {
            feedPresenter.setPostId(this.tag);
            feedPresenter.setPostMode();
        } else {
            feedPresenter.setHashtag(this.tag);
        }

        feedPresenter.refreshPending = shareEnabled;

        // The layout to inflate is the one the presenter reports for its current state.
        final View mainview = inflater.inflate(feedPresenter.getState(), container, false);
        feedPresenter.contentView = (RelativeLayout) mainview.findViewById(R.id.feedRoot);

        return mainview;
    }

    @Override
    public ImageButton getMenuButton() {
        return this.rightButton;
    }

    @Override
    public ImageButton getBackButton() {
        return null;
    }

    @Override
    public void updateTitle() {}

    @Override
    public void resetToolbar() {}

    @Override
    public Button getSearchButton() {
        return null;
    }

    @Override
    public BaseActivity getBaseActivity() {
        return this.activity;
    }

    @Override
    public void onDataLoaded() {

        if (feedPresenter != null) {
            feedPresenter.onBackPressed();
        }

        super.onDataLoaded();
    }

    @Override
    public void onPause() {
        if (feedPresenter != null) {
            feedPresenter.resume();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (feedPresenter != null) {
            feedPresenter.onBackPressed();
            feedPresenter.start2();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        EventBusProvider.getEventBus().unregister(this);
    }
}
