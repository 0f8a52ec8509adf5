/*
 * Background task for CancelRequestClickListener: it reads Customers_ID from the listener's
 * profile and passes it to ServerApi.sendRequestByPath, away from the UI thread.
 */
package com.valrivex;

import com.valrivex.api.ServerApi;

class CancelRequestRunnable implements Runnable {

    final CancelRequestClickListener cancelRequestClickListener;

    CancelRequestRunnable(CancelRequestClickListener request) {
        cancelRequestClickListener = request;
    }
    public void run() {
        ServerApi.sendRequestByPath(cancelRequestClickListener.profile.optString("Customers_ID"));

    }
}
