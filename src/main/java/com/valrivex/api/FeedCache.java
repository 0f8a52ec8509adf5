/*
 * Keeps two in-memory caches of server results, one for popular content and one for people, each
 * with its own fetch time in seconds. A load call hands back the cached string when it is still
 * fresh, and otherwise fetches, stores the result and time, then calls the callback. The refresh
 * intervals are read from config once, when the class loads, and default to 300 seconds.
 */
package com.valrivex.api;

import com.valrivex.core.ApplicationBase;
import com.valrivex.AppHelper;

public class FeedCache {
	/**
	 * Seconds since the epoch at which popularCache was last filled.
	 */
	static long popularFetchTime;

	static int popularRefreshInterval = AppHelper.loadConfig(ApplicationBase.appContext).settings.optInt("PopularRefreshInterval", 300);

	public static String popularCache = null;;

	public static void loadPopular(final ServerApi.ResultCallback resultCallback, boolean forceFetch){
		// Fresh means within the interval inclusive: fetched at 1000 with interval 300, a call at
		// 1300 uses the cache and one at 1301 fetches. Calls made before the first result arrives
		// each start their own fetch, because the cache is still null.
		if (!forceFetch && popularCache != null && (System.currentTimeMillis() / 1000 - popularFetchTime <= popularRefreshInterval)){
			resultCallback.onResult(popularCache);
		} else {
			ServerApi.fetchPopular(new ServerApi.ResultCallback() {
				@Override
				public void onResult(String result) {
					popularCache = result;
					popularFetchTime = System.currentTimeMillis() / 1000;
					resultCallback.onResult(result);
				}
			});
		}
    }

    static long peopleFetchTime;

	static int peopleRefreshInterval = AppHelper.loadConfig(ApplicationBase.appContext).settings.optInt("PeopleRefreshInterval", 300);

	public static String peopleCache = null;

	public static void loadPeople(final ServerApi.ResultCallback resultCallback, boolean forceFetch){
		if (!forceFetch && peopleCache != null && (System.currentTimeMillis() / 1000 - peopleFetchTime <= peopleRefreshInterval)){
			resultCallback.onResult(peopleCache);
		} else {
			// The people cache is filled through fetchWithDefaultCallback rather than a dedicated
			// people fetch.
			ServerApi.fetchWithDefaultCallback(new ServerApi.ResultCallback() {
				@Override
				public void onResult(String result) {
					peopleCache = result;
					peopleFetchTime = System.currentTimeMillis() / 1000;
					resultCallback.onResult(result);
				}
			});
		}
    }
}
