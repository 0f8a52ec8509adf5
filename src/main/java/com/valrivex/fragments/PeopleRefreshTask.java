/*
 * Runs on the main thread after a people follow result and redraws the adapter row at position
 * item.id.
 */
package com.valrivex.fragments;

class PeopleRefreshTask implements Runnable {
    final PeopleFollowCallback callback;

    PeopleRefreshTask(PeopleFollowCallback callback){
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.fragment.adapter.notifyItemChanged(callback.item.id);
    }
}
