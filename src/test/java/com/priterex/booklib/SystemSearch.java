/*
 * Replaces SearchManager. startSearch records the query and app data in statics and shows nothing.
 * deliver then builds the ACTION_SEARCH intent for SearchActivity, carrying a query and the last
 * recorded app data, as the system would hand it over.
 */
package com.priterex.booklib;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

/**
 * Stand-in for the system search: it keeps the request an activity makes, and the test, as the
 * system, delivers it to SearchActivity with the query the user typed.
 */
@Implements(SearchManager.class)
public class SystemSearch extends ShadowSearchManager {
	/**
	 * These hold the values from the last startSearch call. Before any call, AppData is null and
	 * deliver sends a null app data extra.
	 */
	static String InitialQuery;
	static Bundle AppData;

	@Implementation
	protected void startSearch(String initialQuery, boolean selectInitialQuery, ComponentName launchActivity, Bundle appSearchData, boolean globalSearch) {
		InitialQuery = initialQuery;
		AppData = appSearchData;
	}

	static Intent deliver(String Query) {
		return new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), SearchActivity.class)
				.putExtra(SearchManager.QUERY, Query).putExtra(SearchManager.APP_DATA, AppData);
	}
}
