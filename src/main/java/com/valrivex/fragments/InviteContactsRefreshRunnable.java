/*
 * Runs on the main thread to redraw the contacts row whose follow status changed, passing the
 * item's id to notifyItemChanged as the adapter position.
 */
package com.valrivex.fragments;

class InviteContactsRefreshRunnable implements Runnable {
    final InviteContactsFollowCallback callback;

    InviteContactsRefreshRunnable(InviteContactsFollowCallback inviteContactsFollowCallback) {
        this.callback = inviteContactsFollowCallback;
    }

    @Override
    public void run() {
        InviteContactsFollowCallback inviteContactsFollowCallback = this.callback;
        inviteContactsFollowCallback.fragment.adapter.notifyItemChanged(inviteContactsFollowCallback.item.id);
    }
}
