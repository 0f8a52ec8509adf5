/*
 * Switches between two tab screens, marking the chosen one by showing either the half1 or the
 * half2 view, and swaps that tab's inflated layout into the ac_tabViewer container. setScreen must
 * be called first: it captures the host and activity, relabels the host's search button, builds
 * both tabs, picks the starting tab (a pending page from AppHelper wins and is then reset to -1)
 * and selects it. Each selection runs on the UI thread in a fixed order: toggle the half views,
 * record the new and previous tab in updateTabStates, then remove the old layout and add the new
 * one in switchTabView. pause and destroy are passed on to the active tab's owner.
 */
package com.valrivex;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrivex.core.BaseActivity;
import com.valrivex.core.ProgressTextHolder;
import com.valrivex.core.ScreenController;
import com.valrivex.core.ActionBarHost;
import com.valrivex.utils.LoginRequests;

import java.util.Vector;

public class ActivitiesTab implements ActionBarHost, ScreenController {

    /**
     * Static, so one flag covers every instance: selectHalf sets it before posting its switch and
     * clears it when that switch ends, and any selectHalf call made in between is dropped.
     */
    public static Boolean isSwitching = false;
    LinearLayout tabContainer;

    Vector<ProgressTextHolder> tabs = new Vector<ProgressTextHolder>();
    int selectedTab; // tab chosen by the user
    int activeTab; // currently shown tab
    int previousTab; // previous open tab

    private ActionBarHost host;
    private BaseActivity activity;
    private View firstHalf;
    private View secondHalf;
    private boolean attached = false;

    /**
     * Wraps one tab in a ProgressTextHolder, makes its text view select this tab through
     * selectHalf(index), and inflates the layout whose id owner.getState() returns; the layout
     * stays detached until switchTabView adds it.
     */
    private void addTab(final int index, int textColor1Res, int textColor2Res,
                        int progressColorRes, int backgroundRes, int progressRes,
                        TextView textView, ScreenController owner, String altName) {

        ProgressTextHolder tabHolder = new ProgressTextHolder(index, altName,
                altName, progressColorRes, backgroundRes, progressRes,
                textView, owner, null, R.id.fragmentContainerTab4);
        tabHolder.textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                selectHalf(index);

            }
        });
        tabHolder.owner = owner;
        LayoutInflater inflater = (LayoutInflater)
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The cast requires each owner's root layout to be a RelativeLayout; tabContainer with
        // attachToRoot false only supplies layout parameters.
        tabHolder.layout = (RelativeLayout) inflater.inflate(
                owner.getState(), tabContainer, false);
        tabs.add(tabHolder);

    }

    private void createTabs() {
        TextView tmp = (TextView) activity.findViewById(R.id.ac_first_part);
        addTab(0, -1, -1, -1, -1,
                R.drawable.logo, tmp, new UserFeedTab(),
                "You");


        tmp = (TextView) activity.findViewById(R.id.ac_second_part);
        addTab(1, -1, -1, -1, -1,
                R.drawable.logo, tmp, new ActivityFeedTab(),
                "Circles");
    }

    private void setActiveTab(int selectedTabIndex) {
        // Called from updateTabStates just before switchTabView; previousTab stays -1 until a tab
        // view is shown, and after that reselecting the active tab makes previousTab equal activeTab.
        if (tabs.elementAt(activeTab).layout.getParent() != null) {
            previousTab = activeTab;
        }
        activeTab = selectedTabIndex;
    }

    /**
     * Both runnables are posted from selectHalf's UI-thread runnable, where runOnUiThread runs
     * them at once, so the old layout is removed before the new one is added; when previousTab
     * equals activeTab the same layout is taken out and put back rather than added while it still
     * has a parent.
     */
    private void switchTabView() {
        if (previousTab != -1) {
            tabs.elementAt(previousTab).owner.onBackPressed();
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // previous tab view is removed
                    tabContainer.removeView(tabs.elementAt(previousTab).layout);
                }
            });

        }
        // new tab view is shown
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                tabContainer.addView(tabs.elementAt(activeTab).layout);
                // A tab shown for the first time is attached with this object as its
                // ActionBarHost; one whose owner already reports isCreated gets destroy instead.
                if (!getActiveTab().owner.isCreated()) {
                    getActiveTab().owner.setScreen(ActivitiesTab.this);
                } else {
                    getActiveTab().owner.destroy();
                }

            }
        });

    }

    /**
     * The tab whose id equals selectedTab becomes active and gets setLoading(true); every other
     * tab gets setLoading(false). If no id matches, activeTab and previousTab keep their values.
     */
    private void updateTabStates() {
        for (ProgressTextHolder tab : tabs) {
            boolean isSelect = false;

            if (tab.getId() == selectedTab) {
                setActiveTab(selectedTab);
                isSelect = true;
            }
            tab.setLoading(isSelect);
        }
    }

    public ProgressTextHolder getActiveTab() {
        return tabs.get(activeTab);
    }

    public void selectHalf(final int i) {
        if (!isSwitching) {
            isSwitching = true;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    firstHalf = activity.findViewById(R.id.half1);
                    secondHalf = activity.findViewById(R.id.half2);
                    if (i == 0) {
                        firstHalf.setVisibility(View.VISIBLE);
                        secondHalf.setVisibility(View.INVISIBLE);
                    } else {
                        firstHalf.setVisibility(View.INVISIBLE);
                        secondHalf.setVisibility(View.VISIBLE);
                    }
                    selectedTab = i;
                    updateTabStates();
                    switchTabView();
                    isSwitching = false;
                }
            });

        }
    }

    /**
     * activity and host must be assigned before createTabs and selectHalf, which both use them.
     * Example: a pending page of 1 sets activeTab and selectedTab to 1, resets the pending page to
     * -1 so the next attach starts on tab 0, and selectHalf(1) shows half2 with the Circles tab.
     */
    @Override
    public void setScreen(ActionBarHost b) {
        attached = true;
        activity = b.getBaseActivity();
        this.host = b;
        b.getSearchButton().setBackgroundResource(R.color.transparent);
        b.getSearchButton().setText("ACTIVITIES");
        b.getSearchButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActiveTab().owner.pause();
            }
        });
        tabContainer = (LinearLayout) activity
                .findViewById(R.id.ac_tabViewer);
        LayoutInflater.from(activity);

        createTabs();
        activeTab = 0;
        selectedTab = 0;
        if (AppHelper.getPendingActivitiesPage() != -1) {
            activeTab = AppHelper.getPendingActivitiesPage();
            selectedTab = AppHelper.getPendingActivitiesPage();
            AppHelper.setPendingActivitiesPage(-1);
        }
        // -1 tells switchTabView there is no earlier layout to remove on this first selection.
        previousTab = -1;
        selectHalf(selectedTab);
        // track screen name
        LoginRequests.trackScreen("Activities");
    }

    @Override
    public boolean handleBack() {
        return true;
    }

    @Override
    public int getState() {
        return R.layout.activities_tabs_continer;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean isCreated() {
        return attached;
    }

    @Override
    public void pause() {
        getActiveTab().owner.pause();
    }

    @Override
    public void resume() {
    }

    @Override
    public void stop() {
    }

    /**
     * After tearing down the active tab, puts the host's search button back to the transparent
     * ACTIVITIES label and pause handler that setScreen installed.
     */
    @Override
    public void destroy() {
        getActiveTab().owner.destroy();
        host.getSearchButton().setBackgroundResource(R.color.transparent);
        host.getSearchButton().setText("ACTIVITIES");
        host.getSearchButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActiveTab().owner.pause();

            }
        });
    }

    @Override
    public void resetToolbar() {
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public ImageButton getBackButton() {
        return host.getBackButton();
    }

    @Override
    public BaseActivity getBaseActivity() {
        return activity;
    }

    @Override
    public void start2() {
    }

    @Override
    public ImageButton getMenuButton() {
        return null;
    }

    @Override
    public Button getSearchButton() {
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void updateTitle() {

    }
}
