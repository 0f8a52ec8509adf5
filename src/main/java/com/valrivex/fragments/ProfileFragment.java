/*
 * Hosts a profile screen for the customer id passed to newInstance, and hands layout, toolbar and
 * lifecycle work to a ProfileTab presenter. onCreate builds the presenter from the id,
 * onCreateView inflates the layout the presenter names and gives it the root container, and
 * onActivityCreated registers the fragment as the presenter's screen. Through ActionBarHost the
 * presenter receives the header buttons: right as menu, left as back, and title as search.
 */
package com.valrivex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.valrivex.ProfileTab;
import com.valrivex.R;
import com.valrivex.core.ActionBarHost;
import com.valrivex.core.BaseActivity;
import com.valrivex.utils.EventBusProvider;

public class ProfileFragment extends BaseHeaderFragment implements ActionBarHost  {

    String customerId;
    ProfileTab profilePresenter;

    /**
     * Copied into the presenter's isTabVisible in onCreate, so it must be set before onCreate
     * runs.
     */
    public boolean initialPrivacy = false;

    public static ProfileFragment newInstance(String customerId){
        Bundle b = new Bundle();
        b.putString("customerId", customerId);
        ProfileFragment pF = new ProfileFragment();
        pF.setArguments(b);
        return pF;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (EventBusProvider.getEventBus() == null) {
            EventBusProvider.getEventBus().register(this);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments set by newInstance; without them getArguments returns null here.
        customerId = getArguments().getString("customerId");
        profilePresenter = new ProfileTab(customerId);
        profilePresenter.isTabVisible = initialPrivacy;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        profilePresenter.setScreen(this);
    }

    @Override
    public void updateTitle(){

    }

    @Override
    public void setupHeaderButtons(){
        // Header setup is handed entirely to the presenter, and the base class version is not
        // called.
        profilePresenter.setupToolbar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout to inflate is the one the presenter reports for its current state.
        final View mainview = inflater.inflate(profilePresenter.getState(), container, false);
        profilePresenter.container = (RelativeLayout) mainview.findViewById(R.id.profileRoot);

        return mainview;
    }


    @Override
    public ImageButton getMenuButton() {
        return rightButton;
    }

    @Override
    public ImageButton getBackButton() {
        return leftButton;
    }

    @Override
    public void resetToolbar() {
    }

    @Override
    public Button getSearchButton() {
        return titleButton;
    }

    @Override
    public BaseActivity getBaseActivity() {
        return this.activity;
    }

    @Override
    public void onDataLoaded(){
        if (profilePresenter != null) {
            profilePresenter.onBackPressed();
        }

        super.onDataLoaded();
    }

    @Override
    public void onPause(){
        // The presenter is created in onCreate, so it already exists by pause and destroy.
        profilePresenter.resume();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        profilePresenter.onBackPressed();
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        EventBusProvider.getEventBus().unregister(this);
    }
}
