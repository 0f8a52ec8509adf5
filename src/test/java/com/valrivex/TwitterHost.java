package com.valrivex;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import twitter4j.DirectMessage;
import twitter4j.Status;

/** Twitter's host, which these machines lack: what the app posts there through twitter4j is kept here. */
@Implements(className = "twitter4j.TwitterImpl")
public class TwitterHost {
    static final List<String> posted = new ArrayList<>();

    @Implementation
    protected DirectMessage sendDirectMessage(String screenName, String text) {
        posted.add("@" + screenName + " " + text);
        return null;
    }

    @Implementation
    protected Status updateStatus(String text) {
        posted.add(text);
        return null;
    }
}
