/*
 * Builds the contacts JSON by querying phone rows and then email rows from the contacts provider,
 * merging both into one object per contact id. getContactsJson owns the map and calls addData once
 * per data kind; addData creates an entry the first time an id appears and appends each row's
 * value to the named array.
 */
package com.valrivex.core;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device's contacts as the JSON text that the find-contacts request sends:
 * [{"Name": "...", "Phones": ["..."], "Emails": ["..."]}, ...], one object per contact with a
 * phone number or an email address.
 */
public class ContactsJson {

	public static String getContactsJson(Context context) {
		// Keyed by contact id so a contact found by both queries gets one object; insertion order
		// puts contacts with phones first.
		Map<String, JSONObject> contacts = new LinkedHashMap<>();
		ContentResolver resolver = context.getContentResolver();
		try {
			addData(resolver, contacts, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Phone.NUMBER, "Phones");
			addData(resolver, contacts, ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Email.ADDRESS, "Emails");
		} catch (SecurityException | JSONException e) {
			// Without the contacts permission the list stays empty.
			e.printStackTrace();
		}
		// Entries added before an exception are still returned; with no permission this is "[]".
		return new JSONArray(contacts.values()).toString();
	}

	private static void addData(ContentResolver resolver, Map<String, JSONObject> contacts, android.net.Uri uri,
								String idColumn, String nameColumn, String valueColumn, String key) throws JSONException {
		Cursor cursor = resolver.query(uri, new String[]{idColumn, nameColumn, valueColumn}, null, null, null);
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				// Column indexes follow the projection: 0 id, 1 name, 2 value.
				String id = cursor.getString(0);
				JSONObject contact = contacts.get(id);
				if (contact == null) {
					contact = new JSONObject();
					contact.put("Name", cursor.getString(1) == null ? "" : cursor.getString(1));
					contact.put("Phones", new JSONArray());
					contact.put("Emails", new JSONArray());
					contacts.put(id, contact);
				}
				// key must be "Phones" or "Emails", the arrays created above; any other key makes
				// getJSONArray throw.
				contact.getJSONArray(key).put(cursor.getString(2));
			}
		} finally {
			// Runs even when put throws, so the cursor is never left open.
			cursor.close();
		}
	}
}
