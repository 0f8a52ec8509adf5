/*
 * Runs on the main thread after a likes follow result and redraws the adapter row at position
 * item.id.
 */
package com.valrivex.fragments;

class LikesRefreshTask implements Runnable {
    final LikesFollowCallback callback;

    LikesRefreshTask(LikesFollowCallback callback){
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.fragment.adapter.notifyItemChanged(callback.item.id);
    }
}
