/*
 * Shows the invite step of onboarding. Two share buttons send a fixed invite message through a
 * chosen messaging app, an address-book button opens a contacts fragment over the screen, and a
 * skip button leaves. The inflated invite bar stays hidden except while the contacts fragment is
 * open, and each back press hides it before the usual back handling. Opening contacts needs the
 * contacts permission, so the address-book click either opens it at once or leaves that to
 * onRequestPermissionsResult after the grant. Each action is logged through LoginRequests.
 */
package com.valrivex;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valrivex.core.ApplicationBase;
import com.valrivex.core.BaseActivity;
import com.valrivex.fragments.BaseUserListFragment;
import com.valrivex.fragments.InviteContactsFragment2;
import com.valrivex.utils.ValriVexUtils;
import com.valrivex.utils.LoginRequests;
import com.valrivex.utils.PermissionUtils;

public class StartInviteActivity extends BaseActivity implements BaseUserListFragment.ProfileListener {
    private ImageButton whatsappButton, messengerButton, addressbookButton;
    private TextView skipButton;
    public String errorMessage;
    private LinearLayout registerLayout;
    /**
     * This bar is inserted at the top of registerLayout and shown only while the contacts fragment
     * is open.
     */
    FrameLayout inviteBar;

    @Override
    public int getLayoutXML() {
        return R.layout.start_invite_screen;
    }

    @Override
    public void onBackPressed() {
        // Hidden on every back press, since back pops the contacts fragment that the bar goes
        // with.
        inviteBar.setVisibility(View.GONE);
        super.onBackPressed();
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


        registerLayout = (LinearLayout) mActivity.findViewById(R.id.registerLayout);

        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false so registerLayout supplies its layout parameters, then
        // added explicitly at index 0 to sit above the other children.
        inviteBar = (FrameLayout)inflater.inflate(R.layout.bar, registerLayout,false);

        registerLayout.addView(inviteBar,0);
        inviteBar.setVisibility(View.GONE);

        whatsappButton = (ImageButton) mActivity.findViewById(R.id.inviteWhatsapp);
        whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The app's package is checked first and a dialog shown if it is missing, instead
                // of relying on startActivity to fail.
                boolean isWhatsappInstalled = ValriVexUtils.isPackageEnabled("com.whatsapp");
                if (isWhatsappInstalled){
                    LoginRequests.trackEvent("Onboarding", "clickInviteWhatsapp", LoginRequests.buildUidPayload());
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "Hi there! Join your friend, "+ AppHelper.getNickname()+" on Voxly. " +
                            "Come listen to their voice posts! \n\nJoin now: http://invite.example/join");
                    sendIntent.setType("text/plain");
                    // setPackage sends the share straight to that app instead of offering a
                    // chooser.
                    sendIntent.setPackage("com.whatsapp");
                    startActivity(sendIntent);
                }else {
                    ShowSimpleDialog("","WhatsApp is not installed on your device");
                }
            }
        });

        messengerButton = (ImageButton) mActivity.findViewById(R.id.inviteMessenger);
        messengerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Hi there! Join your friend, "+ AppHelper.getNickname()+" on Voxly. " +
                        "Come listen to their voice posts! \n\nJoin now: http://invite.example/join");
                sendIntent.setType("text/plain");
                // Here a missing app is caught as ActivityNotFoundException from startActivity
                // instead of checked beforehand. The click is logged before the attempt, so it is
                // logged either way.
                sendIntent.setPackage("com.facebook.orca");
                LoginRequests.trackEvent("Onboarding", "clickInviteMessenger", LoginRequests.buildUidPayload());
                try {
                    startActivity(sendIntent);
                } catch(ActivityNotFoundException ex) {
                    ShowSimpleDialog("","Messenger is not installed on your device");
                }
            }
        });

        addressbookButton = (ImageButton) mActivity.findViewById(R.id.inviteAddressbook);
        addressbookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When this returns false the click ends here; onRequestPermissionsResult then
                // logs the same event and opens the contacts once the permission is granted.
                if (!PermissionUtils
                        .checkOrRequestPermissions(mActivity, PermissionUtils.CONTACTS_PERMISSIONS, 0)) {
                    return;
                }

                LoginRequests.trackEvent("Onboarding", "clickInviteContacts", LoginRequests.buildUidPayload());
                openContacts();
            }
        });

        skipButton = (TextView) mActivity.findViewById(R.id.skipInviteBtn);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The saved customer id is parsed as a number. An even id such as 42 first opens
                // the record screen flagged as coming from invite; an odd id such as 43 just
                // closes this screen.
                int customerId = Integer.valueOf(AppHelper.getSavedCustomerId(ApplicationBase.appContext));

                if (customerId % 2 == 0 ) {
                    Intent intent = new Intent(mActivity, RecordActivity.class);
                    intent.putExtra(RecordActivity.FROM_INVITE_PARAM, true);
                    startActivity(intent);
                }

                LoginRequests.trackEvent("Onboarding", "clickInviteSkip", LoginRequests.buildUidPayload());
                finish();
            }
        });

        if (errorMessage != null && !errorMessage.isEmpty()) {
            ShowSimpleDialog("Error", errorMessage);
        }

        LoginRequests.trackScreen("Register");
	}



	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if ((event.getRepeatCount() == 0)) {
            }
        }
        return super.onKeyDown(keyCode, event);
    }


	@Override
	public void onShowCustomerProfile(String customerId) {}

    /**
     * Shows the bar, then adds the contacts fragment into the overlay container on the back stack,
     * so back removes it and returns to this screen.
     */
    private void openContacts() {
        inviteBar.setVisibility(View.VISIBLE);
        InviteContactsFragment2 fragment = new InviteContactsFragment2();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.overlay_fragment_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The grant path repeats the address-book click's logging and opening; a denial is
        // ignored.
        PermissionUtils.requestPermissions(mActivity, requestCode, permissions, grantResults)
                .subscribe(
                        () -> {
                            LoginRequests.trackEvent("Onboarding", "clickInviteContacts", LoginRequests.buildUidPayload());
                            openContacts();
                        }, (e) -> {
                        });
    }
}
