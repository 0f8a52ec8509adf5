/*
 * Runnable that passes a prepared feed item's caption, linkified media URL, owner id and pending
 * vector to the service's feed-screen update on its own thread.
 */
package com.valrivex.applink;

import com.valrivex.utils.ValriVexUtils;

import java.util.Vector;

class MusicStartTask implements Runnable {
    final PreparedListener preparedListener;
    final Vector pending;
    MusicStartTask(PreparedListener preparedListener, Vector vector) { this.preparedListener = preparedListener; pending = vector;
    }
    @Override
    public void run() {
        preparedListener.service.updateFeedScreen(preparedListener.item.caption, ValriVexUtils.linkify(preparedListener.item.mediaUrl), preparedListener.item.ownerId, pending);
    }
}
