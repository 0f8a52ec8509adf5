/*
 * Posted through runOnUiThread once contact permissions are granted, so the tabs are set up on the
 * UI thread with the fragment's viewPager.
 */
package com.valrivex.fragments;

class SetupTabsRunnable implements Runnable {
    final FindContactsFragment fragment;

    SetupTabsRunnable(FindContactsFragment findContactsFragment) {
        this.fragment = findContactsFragment;
    }

    @Override
    public void run() {
        FindContactsFragment findContactsFragment = this.fragment;
        findContactsFragment.setupTabs(findContactsFragment.viewPager);
    }
}
