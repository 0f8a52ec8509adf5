/*
 * Lists the users the server returns for the id in the intent's idExtraKey extra, and a tap on a
 * row follows or unfollows that user. fetchItems asks with a start value of -1, and fetchItemsFor
 * passes a row's SpkLikes_ID instead. onItemClicked either shows DialogScreenFragment or hands the
 * item to updateFollowStatus with a LikesFollowCallback. That callback writes the new JSON back to
 * the item and redraws its row.
 */
package com.valrivex.fragments;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.valrivex.AppHelper;
import com.valrivex.R;
import com.valrivex.SelectListAdapter;
import com.valrivex.SettingsBaseAdapter;
import com.valrivex.api.ServerApi;
import com.valrivex.utils.LoginRequests;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class LikesFragment extends BaseUserListFragment {
    /**
     * Stays empty until onCreate reads the idExtraKey extra into it, and it is sent with the name
     * and photo analytics events.
     */
    String mainUserName="";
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
        return new SelectListAdapter(context, nearUsers, listener) ;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The same extra is read again in fetchItemsFor, so both use the id the host activity was
        // started with.
        mainUserName=getActivity().getIntent().getStringExtra(idExtraKey);
        LoginRequests.trackScreen("Likes");
    }

    @Override
    public JSONArray fetchItemsFor(SettingsBaseAdapter.ListItem listItem) {
        return ServerApi.fetchArrayByJoin(getActivity().getIntent().getStringExtra(idExtraKey), listItem.json.optString("SpkLikes_ID"));
    }

    @Override
    public JSONArray fetchItems(String handle) {
        return ServerApi.fetchArrayByJoin(handle, "-1");
    }

    @Override
    public String getEmptyMessage() {
        return "No likes yet";
    }

    @Override
    public void onItemClicked(final SettingsBaseAdapter.ListItem item) {

        try {
            // The follow is blocked, and the dialog shown instead, only for sign-in method "3"
            // with an unverified email and a user not yet followed. Unfollows and all other
            // accounts go on to the server. Because && stops early, AlreadyFollowing is read only
            // when the first two checks hold. A missing key throws JSONException only then, and
            // the catch leaves the tap with no effect.
            if(AppHelper.getSignInMethod().equals("3") && !AppHelper.isEmailVerified(activity) && item.json.getString("AlreadyFollowing").equalsIgnoreCase("no")){

                FragmentManager fm = activity.getSupportFragmentManager();
                DialogScreenFragment dialogScreenFragment = new DialogScreenFragment();
                dialogScreenFragment.show(fm, "MyDialogFragment");

            }else{

                // The callback keeps this fragment and the item, so the server's reply can be
                // written back and the row redrawn.
                activity.updateFollowStatus(item.json, activity, new LikesFollowCallback(this, item));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    @Override
    public void onNameClicked(SettingsBaseAdapter.ListItem item) {
        LoginRequests.trackEvent("Likes", "clickMainUserName", LoginRequests.buildUidPayloadWithSpk(mainUserName));
        super.onNameClicked(item);
    }

    @Override
    public void onPhotoClicked(SettingsBaseAdapter.ListItem item) {
        LoginRequests.trackEvent("Likes", "clickPicture", LoginRequests.buildUidPayloadWithSpk(mainUserName));
        super.onPhotoClicked(item);
    }

    @Override
    public void onItemSecondaryAction(SettingsBaseAdapter.ListItem item) {
    }

    @Override
    public String getTitle() {
        return "LIKES";
    }

}
