/*
 * Lists the phone's contacts that have a phone number and lets the user text each one an invite.
 * fetchItems reads the contacts provider into JSON rows. The adapter from createAdapter draws each
 * row with an initials image and an invite button. A button press runs onItemClicked, which
 * records the number in invitedNumbers and opens an SMS screen. invitedNumbers is the shared state
 * that picks the button's plain or pressed background, both when a row is bound and right after a
 * click.
 */
package com.valrivex.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.valrivex.AppHelper;
import com.valrivex.R;
import com.valrivex.SettingsBaseAdapter;
import com.valrivex.UserViewHolder;
import com.valrivex.utils.InitialsDrawable;
import com.valrivex.utils.LoginRequests;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteContactsFragment2 extends BaseUserListFragment {

    /**
     * Maps a row's item id to the phone number stored on its first invite. Entries are only added
     * here and never replaced or removed, so once an id is present its button keeps the pressed
     * look.
     */
    HashMap<Integer,String> invitedNumbers= new HashMap<Integer,String>();

    @Override
    public int getLayoutRes() {
        return R.layout.invite_contacts_list_activity;
    }

    @Override
    protected boolean isRefreshEnabled() {
        return false;
    }

    @Override
    public int getLogoResource() {
        return R.color.transparent;
    }

    @Override
    public SettingsBaseAdapter createAdapter(Context context, Vector<SettingsBaseAdapter.ListItem> nearUsers, SettingsBaseAdapter.OnRowActionListener listener) {
        return new SettingsBaseAdapter(context, nearUsers, listener) {
            @Override
            public UserViewHolder createItemViewHolder(ViewGroup parent) {
                View v = LayoutInflater.from(context).inflate(R.layout.base_list_adapter, parent, false);
                UserViewHolder holder = new UserViewHolder(v);
                holder.button = (Button) v.findViewById(R.id.selectBtn);
                return holder;
            }

            @Override
            public void bindItemViewHolder(final RecyclerView.ViewHolder viewHolder, int position, final ListItem item) {
                final UserViewHolder vh = (UserViewHolder) viewHolder;
                vh.button.setTag(viewHolder);
                vh.button.setVisibility(View.VISIBLE);
                // The row image is an initials drawable built from the row's Nickname, because
                // fetchItems reads no contact photo.
                InitialsDrawable d = new InitialsDrawable();
                d.setInitials(item.id, item.json.optString("Nickname"), null);
                vh.photo.setImageDrawable(d);

                vh.button.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v){
                        // onItemClicked runs first so the map check below already sees this row's
                        // new entry, and the button switches to the pressed background on the
                        // first tap.
                        InviteContactsFragment2.this.onItemClicked(item);
                        if(invitedNumbers.get(item.id)==null)
                            vh.button.setBackgroundResource(R.drawable.hmo_invite_contacts_invite_btn);
                        else
                            vh.button.setBackgroundResource(R.drawable.hmo_invite_contacts_invite_btn_pressed);

                    }
                });

                // The background is set on every bind because holders are recycled, and a reused
                // button could otherwise keep another row's pressed background.
                if(invitedNumbers.get(item.id)==null)
                    vh.button.setBackgroundResource(R.drawable.hmo_invite_contacts_invite_btn);
                else
                    vh.button.setBackgroundResource(R.drawable.hmo_invite_contacts_invite_btn_pressed);

            }
        };
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public JSONArray fetchItemsFor(SettingsBaseAdapter.ListItem listItem) {
        return null;
    }

    @Override
    public JSONArray fetchItems(String handle) {

        JSONArray contactList = new JSONArray();

        ContentResolver cr = activity.getContentResolver();
        // A null projection loads every column, and sorting by display_name ascending puts the
        // rows in alphabetical order.
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null,"display_name ASC");
        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                try {
                    // HAS_PHONE_NUMBER is read as text and parsed, and contacts where it is 0
                    // never reach the list.
                    if (Integer.parseInt(cur.getString(cur.getColumnIndex( ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                        String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                        JSONObject currentContact = new JSONObject();

                        // The contact id and display name go under Customer_ID and Nickname, and
                        // bindItemViewHolder reads Nickname for the initials.
                        currentContact.put("Customer_ID", id);
                        currentContact.put("Nickname", name);
                        // A second query per contact finds its phone rows, matched to the contact
                        // id through the bound ? argument.
                        Cursor pCur = cr.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{id}, null);
                        // Only the first phone number is used
                        if (pCur.moveToNext()) {
                            String phoneNo = pCur.getString(pCur.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Phone.NUMBER));
                            currentContact.put("PhoneNumber", phoneNo);
                        }
                        pCur.close();
                        contactList.put(currentContact);
                    }
                } catch (JSONException e) {
                    // A JSON failure drops only the current contact, and the loop goes on to the
                    // next one.
                    e.printStackTrace();
                }

            }

        }
        cur.close();
        return contactList;
    }

    @Override
    public void onItemClicked(SettingsBaseAdapter.ListItem item) {

        // Only the first click on a row stores its number. Later clicks keep that entry but still
        // open a new SMS screen.
        if(invitedNumbers.get(item.id)==null)
            invitedNumbers.put(item.id,item.json.optString("PhoneNumber"));
        // When the contact had no phone row, PhoneNumber is absent and optString gives an empty
        // string, so the URI is just smsto: with no recipient.
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+item.json.optString("PhoneNumber")));

        smsIntent.putExtra("sms_body","Hi there! Join your friend, "+AppHelper.getNickname()+" on ValriVex. Come listen to their voice posts! \n\nJoin now: http://invite.example/join");
        startActivity(smsIntent);

        // The analytics event is sent after the SMS screen is started, on every click including
        // repeats.
        LoginRequests.trackEvent("Onboarding", "clickContactsInviteNow", LoginRequests.buildUidPayload());
    }

    @Override
    public void onNameClicked(SettingsBaseAdapter.ListItem item) {}

    @Override
    public void onPhotoClicked(SettingsBaseAdapter.ListItem item) {}

    @Override
    public String getTitle() {
        return "Invite contacts";
    }
}
