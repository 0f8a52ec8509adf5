/*
 * Shows one toggle per notification type and keeps each toggle in step with the stored user
 * profile, the server and analytics. loadItems builds the items off the UI thread from the
 * configured type names and the profile's flags, then swaps them into the shared items vector on
 * the UI thread. onItemSelected flips an item, saves the flag to the profile, refreshes the list,
 * and then sends the change and the tracking events on a background thread.
 */
package com.valrivex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valrivex.AppHelper;
import com.valrivex.PushAdapter;
import com.valrivex.R;
import com.valrivex.api.CrashReporter;
import com.valrivex.api.ServerApi;
import com.valrivex.core.ApplicationBase;
import com.valrivex.logging.Logger;
import com.valrivex.storage.PrefsHelper;
import com.valrivex.utils.LoginRequests;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationsFragment extends BaseHeaderFragment implements PushAdapter.PushSelectListener {

	private PushAdapter adapter;
	private ListView listView;
	/**
	 * Backing list for the adapter, replaced only on the UI thread.
	 */
	private Vector<PushAdapter.PushItem> items = new Vector();

    /**
     * Builds the analytics payload as a JSON string with the saved customer id under uid and the
     * type name under push.
     */
    public static String buildPushPayload(String push) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("uid", AppHelper.getSavedCustomerId(ApplicationBase.getInstance().getApplicationContext()));
            jsonObject.put("push", push);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

	@Override
	public int getLogoResource() {
		return R.color.transparent;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		LoginRequests.trackScreen("PushNotifications");
		View mainview = inflater.inflate(R.layout.push_activity, container, false);
		listView = (ListView) mainview.findViewById(R.id.listView);

		adapter = new PushAdapter(activity, items, this);

		listView.setAdapter(adapter);
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadItems();
			}
		}).start();

		return mainview;
	}

	public void loadItems() {
		final Vector<PushAdapter.PushItem> loaded = new Vector();
		Vector<String> titles = AppHelper.loadConfig(activity).getNotificationTypeNames();
		JSONObject json = AppHelper.getUserJson(activity);
		for (int i = 0; i < titles.size(); i++) {
			// Type ids start at 1, so list position i uses key NotificationType_ID_(i+1). Three
			// names give ids 1 to 3, and a missing key reads as false.
			String tag = "NotificationType_ID_" + String.valueOf((i + 1));
			loaded.add(adapter.new PushItem(i + 1, titles.elementAt(i), json.optBoolean(tag)));
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The list is swapped on the UI thread so the adapter never sees it half filled.
				items.clear();
				items.addAll(loaded);
				refresh();
			}
		});
	}

	@Override
	public void onItemSelected(final PushAdapter.PushItem pushItem) {
		// The new value is copied into a final local so the background thread sends the value from
		// this tap.
		pushItem.selected = !pushItem.selected;
		final boolean selected = pushItem.selected;
		JSONObject profile = AppHelper.getUserJson(activity);
		String tag = "NotificationType_ID_" + String.valueOf(pushItem.id);
		try {
			// Uses the same key scheme as loadItems, so a reload shows the saved value.
			profile.put(tag, selected);
			PrefsHelper.setString(PrefsHelper.LOG_INFO_KEY, profile.toString(), activity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		refresh();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// set push (type, value)
				ServerApi.setPushNotification(AppHelper.loadConfig(activity).getNotificationTypeId(pushItem.id), selected);

                // Ids start at 1, so id - 1 is the name's position: id 2 reads elementAt(1).
                LoginRequests.trackEvent("PushNotifications", "click", buildPushPayload(AppHelper.loadConfig(activity).getNotificationTypeNames().elementAt(pushItem.id-1)));
				// The analytics event records the type name and the new state as "true" or
				// "false".
				activity.sendGoogleAnalyticsEvent("PushNotification", AppHelper.loadConfig(activity).getNotificationTypeNames().elementAt(pushItem.id-1), selected ? "true" : "false");
			}
		}).start();
	}

	@Override
	public String getTitle() {
		return "PUSH NOTIFICATIONS";
	}

	public void refresh() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					adapter.setItems(items);
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					Logger.getInstance().log("IVRList::refresh " + e.getMessage());
					CrashReporter.logException(e);
				}
			}
		});
	}
}
