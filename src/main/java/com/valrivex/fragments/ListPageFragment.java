/*
 * Shows a list page whose id and header arrive through newInstance's arguments. Rows whose
 * ListPagesTypes_ID is 2 stand for hashtags. A tap on such a row opens RecordActivity with the
 * row's Hashtags as the preset description and auto start. A tap on its photo pushes a
 * FeedFragment for that hashtag. Any other row opens the profile for its Customer_ID. Both paths
 * cast the host activity to TabActivity.
 */
package com.valrivex.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valrivex.R;
import com.valrivex.RecordActivity;
import com.valrivex.SettingsBaseAdapter;
import com.valrivex.TabActivity;
import com.valrivex.TalentAdapter;
import com.valrivex.api.ServerApi;
import com.valrivex.utils.LoginRequests;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class ListPageFragment extends BaseUserListFragment {
    private static String pageIdKey = "ListPage_ID";
    private static String pageHeaderKey = "ListPageHeader";

    /**
     * The values go into the Bundle arguments, which survive fragment recreation, and onCreate
     * reads them from there.
     */
    public static ListPageFragment newInstance(String pageId, String pageHeader) {

        Bundle args = new Bundle();
        args.putString(pageIdKey, pageId);
        args.putString(pageHeaderKey, pageHeader);

        ListPageFragment fragment = new ListPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    String pageId = "";
    String pageHeader = "";

    @Override
    public int getLayoutRes() {
        return R.layout.base_list_activity;
    }

    @Override
    public int getLogoResource() {
        return R.color.transparent;
    }

    @Override
    public SettingsBaseAdapter createAdapter(Context context, Vector<SettingsBaseAdapter.ListItem> nearUsers, SettingsBaseAdapter.OnRowActionListener listener) {
        return new TalentAdapter(context, nearUsers, listener) {
            @Override
            public void onTalentSelected(String talem) {
                // The recording screen is started from the host activity. Hashtag rows reach this
                // override through onItemClicked.
                Intent intent = new Intent(ListPageFragment.this.activity, RecordActivity.class);
                intent.putExtra(RecordActivity.FROM_FEED_PARAM, true);
                intent.putExtra(RecordActivity.AUTO_START_PARAM, true);
                intent.putExtra(RecordActivity.FROM_FEED_DESC, talem);
                ListPageFragment.this.activity.startActivity(intent);              }
        };
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Overwrites the empty defaults with what newInstance stored, and getTitle then returns
        // the header.
        pageId = getArguments().getString(pageIdKey);
        pageHeader = getArguments().getString(pageHeaderKey);

        // The screen is tracked as "GotTalent" whatever page id was passed.
        LoginRequests.trackScreen("GotTalent");
    }

    @Override
    public JSONArray fetchItemsFor(SettingsBaseAdapter.ListItem listItem) {
        return null;
    }

    @Override
    public JSONArray fetchItems(String handle) {
        // The handle is ignored, and the list always comes from pageId.
        return ServerApi.fetchArrayByHandle(pageId);
    }

    @Override
    public void onItemClicked(SettingsBaseAdapter.ListItem item) {
        try {
            if(item.json.getInt("ListPagesTypes_ID") == 2 ) {
                // The cast works because createAdapter in this class returns a TalentAdapter, so
                // the override above handles the call.
                TalentAdapter talentAdapter = (TalentAdapter) adapter;
                talentAdapter.onTalentSelected(item.json.getString("Hashtags"));
            } else {
                ((TabActivity) activity).openProfile(item.json.getString("Customer_ID"));
            }
        } catch (JSONException e) {
            // A missing key, or a ListPagesTypes_ID that is not a number, leaves the tap with
            // nothing but a printed trace.
            e.printStackTrace();
        }
    }

    @Override
    public void onPhotoClicked(SettingsBaseAdapter.ListItem item) {
        try {
            if(item.json.getInt("ListPagesTypes_ID") == 2 ) {
                Intent intent = new Intent(activity, FeedFragment.class);
                // The feed key joins the name and id with a leading # and a bar. For example,
                // HashtagName music with Hashtag_ID 12 gives #music|12.
                intent.putExtra(FeedFragment.SPK_ID_KEY, "#"+item.json.getString("HashtagName") + "|" + item.json.getString("Hashtag_ID"));
                FeedFragment feedFragment = FeedFragment.newInstance(intent);
                ((TabActivity) activity).pushFragment(feedFragment , true, FeedFragment.class.getSimpleName());

            } else {
                ((TabActivity) activity).openProfile(item.json.getString("Customer_ID"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public String getTitle() {
        return pageHeader;
    }
}
