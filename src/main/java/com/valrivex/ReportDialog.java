/*
 * Shows a four-choice report prompt for the post whose id arrives in the launching intent. Tapping
 * a choice highlights it and stores its reason code. Yes sends the post id and that code to the
 * server, logs an analytics event and closes the screen. No only closes it. The first choice is
 * preselected in onCreate, so a code is already set before Yes can be tapped.
 */
package com.valrivex;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valrivex.api.ServerApi;
import com.valrivex.core.BaseActivity;

public class ReportDialog extends BaseActivity {
    private TextView noButton, yesButton, selectedView;
    private TextView option1View, option2View, option3View, option4View;
    /**
     * reasonCode holds "1" to "4" for the highlighted option and is written only by selectOption;
     * postId comes from the intent extras.
     */
    private String reasonCode, postId;

    @Override
    public int getLayoutXML() {
        return R.layout.report_dlg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        postId = getIntent().getStringExtra(IntentExtras.postIdKey);

        option1View = (TextView) findViewById(R.id.txt1);
        option2View = (TextView) findViewById(R.id.txt2);
        option3View = (TextView) findViewById(R.id.txt3);
        option4View = (TextView) findViewById(R.id.txt4);

        yesButton = (TextView) findViewById(R.id.yesBtn);
        noButton = (TextView) findViewById(R.id.noBtn);

        // Preselecting option 1 sets reasonCode to "1", so tapping Yes straight away still sends a
        // reason instead of null.
        selectOption(option1View, "1");

        yesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No result is read here; the screen closes right after the request and analytics
                // calls.
                ServerApi.sendRequestPair(postId, reasonCode);
                sendGoogleAnalyticsEvent("Share", "Report", null);

                finish();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        option1View.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectOption(option1View, "1");
            }
        });

        option2View.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectOption(option2View, "2");
            }
        });

        option3View.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectOption(option3View, "3");
            }
        });

        option4View.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectOption(option4View, "4");
            }
        });
    }

    /**
     * Moves the highlight: it colours the tapped view, sets the previously selected view back to
     * black, then remembers the tapped view and its code for the Yes handler.
     */
    protected void selectOption(TextView view, String reasonCode) {
        view.setTextColor(mContext.getResources().getColor(R.color.hmo_blue));

        if (selectedView != null)
            selectedView.setTextColor(Color.BLACK);

        selectedView = view;
        this.reasonCode = reasonCode;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
