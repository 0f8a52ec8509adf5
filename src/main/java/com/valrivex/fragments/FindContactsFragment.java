/*
 * Hosts two tabs, INVITE and FIND, in a ViewPager fed by FragmentTabAdapter, with a
 * SlidingTabLayout as the tab strip. Tabs are added only once contact permissions are held.
 * onCreateView adds them at once if checkOrRequestPermissions reports the permissions as held;
 * otherwise onRequestPermissionsResult posts SetupTabsRunnable to the UI thread on success. On
 * destroy, restorePagerFragments passes each page through destroyItem, whose override also removes
 * the page fragment in a transaction.
 */
package com.valrivex.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.valrivex.FragmentTabAdapter;
import com.valrivex.R;
import com.valrivex.utils.PermissionUtils;
import com.valrivex.utils.SlidingTabLayout;

public class FindContactsFragment extends BaseHeaderFragment {

	/**
	 * Built in onCreateView on the child fragment manager, so the pages are child fragments of
	 * this one.
	 */
	private FragmentTabAdapter pagerAdapter;
	SlidingTabLayout tabLayout;
	ViewPager viewPager;

	/**
	 * Tabs are added and notifyDataSetChanged is called before setViewPager, so the strip is built
	 * from the filled adapter.
	 */
	void setupTabs (ViewPager pager)
	{
		// add the tabs
		pagerAdapter.addTextTab(new InviteContactsFragment2(), "INVITE");
		pagerAdapter.addTextTab(new InviteContactsFragment(), "FIND");
		pagerAdapter.notifyDataSetChanged();

		// customize slidingTabLayout
		tabLayout.setSelectedIndicatorColors (getResources().getColor(R.color.hmo_blue_2018));
		tabLayout.setBackgroundColor(getResources().getColor(R.color.hmo_white));
		tabLayout.setDistributeEvenly(true);

		// associate the tab strip with the view pager
		tabLayout.setViewPager (viewPager);
	}

	public
	void restorePagerFragments()
	{
		// Null if onCreateView never ran, in which case there is nothing to tear down.
		if (pagerAdapter != null) {
			for(int i=0; i< pagerAdapter.getCount(); i++){
				try {
					// Each page is instantiated and passed to destroyItem. A page that throws is logged and
					// skipped, so the loop continues.
					Object obj = pagerAdapter.instantiateItem(viewPager, i);
					if(obj != null){
						pagerAdapter.destroyItem (viewPager, i, obj);
					}
				}catch(Exception ex){
					Log.i("FindContactsTabsFragmen", "no more Fragment in FragmentPagerAdapter");
				}
			}
		}
	}

	@Override
    public
	void onCreate (Bundle savedInstanceState) { super.onCreate (savedInstanceState); }

	@Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	View view = inflater.inflate (R.layout.find_contacts_activity, container, false);
    	pagerAdapter = new FragmentTabAdapter (getChildFragmentManager());
    	tabLayout = (SlidingTabLayout) view.findViewById (R.id.findContactsTabs);
    	viewPager = (ViewPager) view.findViewById (R.id.findContactsViewPager);
    	// After the base handling, the override removes the page fragment in its own transaction.
    	pagerAdapter = new FragmentTabAdapter (getChildFragmentManager())
    	{
    		@Override
    		public
    		void destroyItem (ViewGroup container, int position, Object object)
    		{
    			super.destroyItem (container, position, object);
    			if (position <= getCount()) {
    				Fragment f = (Fragment) object;
    				FragmentTransaction trans = f.getFragmentManager().beginTransaction();
    				trans.remove(f);
    				trans.commit();
    			}
    		}
    	};
    	viewPager.setAdapter (pagerAdapter);

		// Uses request code 0. When permissions have to be requested, the tabs wait for
		// onRequestPermissionsResult.
		if (PermissionUtils.checkOrRequestPermissions(this, PermissionUtils.CONTACTS_PERMISSIONS, 0))
			setupTabs(viewPager);

    	return view;
    }

    @Override
    public void onDestroy ()
    {
    	restorePagerFragments();
    	super.onDestroy();
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The error handler does nothing, so a refused request leaves the pager with no tabs.
		PermissionUtils.requestPermissions (activity, requestCode, permissions, grantResults)
				.subscribe (() -> activity.runOnUiThread (new SetupTabsRunnable (this)), error -> {});
	}
}
