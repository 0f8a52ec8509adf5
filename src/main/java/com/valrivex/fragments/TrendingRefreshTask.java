/*
 * Runs on the main thread after a trending follow result and redraws the adapter row at position
 * item.id.
 */
package com.valrivex.fragments;

class TrendingRefreshTask implements Runnable {
    final TrendingFollowCallback callback;

    TrendingRefreshTask(TrendingFollowCallback callback){
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.fragment.adapter.notifyItemChanged(callback.item.id);
    }
}
