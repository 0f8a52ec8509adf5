/*
 * Checks, requests and reports runtime permissions for activities and fragments. Callers first use
 * checkOrRequestPermissions, which asks the system only for the permissions not yet granted and
 * returns true when nothing is left to ask. The grant results are then passed to
 * requestPermissions, which completes when all of them are granted. Otherwise it joins the display
 * names from PERMISSION_MESSAGES for the denied permissions that have no rationale to show, and
 * offers a dialog that opens the app's settings page. The predefined arrays group the permissions
 * each feature asks for together.
 */
package com.valrivex.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.valrivex.api.CrashReporter;

import io.reactivex.Completable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionUtils
{
	/**
	 * Gives the name shown in the settings dialog for each permission; both storage permissions
	 * share "Storage" and both location permissions share "Location", so the dialog names each
	 * feature once.
	 */
	public static final Map<String, String> PERMISSION_MESSAGES = new HashMap<String, String>()
	{{
		put(Manifest.permission.READ_EXTERNAL_STORAGE, "Storage");
		put(Manifest.permission.WRITE_EXTERNAL_STORAGE, "Storage");
		put(Manifest.permission.RECORD_AUDIO, "Microphone");
		put(Manifest.permission.CAMERA, "Camera");
		put(Manifest.permission.READ_CONTACTS, "Read Contacts");
		put(Manifest.permission.ACCESS_FINE_LOCATION, "Location");
		put(Manifest.permission.ACCESS_COARSE_LOCATION, "Location");
	}};

	public static String[] MICROPHONE_PERMISSIONS = new String[] {android.Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	public static String[] LOCATION_PERMISSIONS = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	public static String[] CAMERA_PERMISSIONS = new String[] {android.Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	public static String[] CONTACTS_PERMISSIONS = new String[] {Manifest.permission.READ_CONTACTS};
	public static String[] STORAGE_PERMISSIONS = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/**
	 * The Completable completes only when every result is granted; when any is denied it neither
	 * completes nor errors, and at most a settings dialog is shown. grantResults must be at least
	 * as long as permissions, with index i belonging to permission i.
	 */
	public static Completable requestPermissions(Activity activity, int requestCode, String[] permissions, int[] grantResults)
	{
		return Completable.create(emitter ->
		{
			boolean permissionGranted = true;
			String permissionsDisplay = "";

			for (int i = 0; i < permissions.length; i++)
			{
				if (grantResults[i] == PackageManager.PERMISSION_DENIED)
				{
					permissionGranted = false;
					// A denied permission with no rationale to show can only be turned on from
					// settings, so only such permissions are named in the dialog.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]))
					{
						String permissionMsg = PERMISSION_MESSAGES.get(permissions[i]);
						// A permission missing from the map is reported and contributes an empty
						// name.
						if (permissionMsg == null)
						{
							Exception exception = new Exception(activity.getClass().getName() + ": Error in onRequestPermissionsResult, permissionsDisplay i null for permission id: " + permissions[i]);
							CrashReporter.logException(exception);
							permissionMsg = "";
						}
						// Skips names already present, so denied read storage, write storage and
						// camera give "Storage and Camera"; an empty name is never appended,
						// because every string contains "".
						if (!permissionsDisplay.contains(permissionMsg))
						{
							// Puts " and " only between names, never before the first one.
							permissionsDisplay = permissionsDisplay.equals("") ? "" : permissionsDisplay + " and ";
							permissionsDisplay += permissionMsg;
						}
					}
				}
			}
			if (permissionGranted)
			{
				emitter.onComplete();
			}
			else if (requestCode != 2 && !permissionsDisplay.isEmpty())
			{
				// Request code 2 shows no dialog, and no dialog appears either when every denied
				// permission can still show a rationale, because the joined names are then empty.
				showSettingsDialog(activity, "Open Settings, Then enter Permission and turn on " + permissionsDisplay);
			}
			else if (requestCode != 2 && requestCode != 3 && !permissionsDisplay.isEmpty())
			{
				showSettingsDialog(activity, "Open Settings, Then enter Permission and turn on " + permissionsDisplay);
			}
		});
	}

	public static void openAppSettings(final Activity activity) {
		if (activity == null) return;
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The data URI points the settings screen at this app's own package details page.
		intent.setData(Uri.parse("package:" + activity.getPackageName()));
		// The settings screen opens in its own task, is not kept in history once left, and is left
		// out of the recents list.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		activity.startActivity(intent);
	}

	public static void showSettingsDialog(final Activity activity, String message) {
		AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
		builder.setMessage(message).setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				openAppSettings(activity);
			}
		}).setNegativeButton("Cancel",null);
		Dialog dialog = builder.create();
		dialog.show();
	}

	public static boolean checkOrRequestPermissions(Activity activity, String[] permissions)
	{
		// Uses request code 1 when the caller gives none.
		return checkOrRequestPermissions(activity, permissions, 1);
	}

	/**
	 * Returns true only if every permission is already granted; otherwise it requests just the
	 * missing ones under requestCode and returns false, leaving the outcome to the result
	 * callback. An empty array returns true without any request.
	 */
	public static boolean checkOrRequestPermissions(Activity activity, String[] permissions, int requestCode)
	{
		List<String> permissionsToRequest = new ArrayList();

		for (String permission : permissions)
		{
			int status = ContextCompat.checkSelfPermission(activity, permission);
			if (status != PackageManager.PERMISSION_GRANTED)
			{
				permissionsToRequest.add(permission);
			}
		}

		if (!permissionsToRequest.isEmpty())
		{
			ActivityCompat.requestPermissions(activity, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), requestCode);
			return false;
		}
		else
		{
			return true;
		}
	}

	public static boolean checkOrRequestPermissions(Fragment fragment, String[] permissions)
	{
		return checkOrRequestPermissions(fragment, permissions, 1);
	}

	/**
	 * Checks against the host activity but sends the request through the fragment, so the result
	 * arrives at the fragment's callback.
	 */
	public static boolean checkOrRequestPermissions(Fragment fragment, String[] permissions, int requestCode)
	{
		List<String> permissionsToRequest = new ArrayList();
		for (String permission : permissions)
		{
			int status = ContextCompat.checkSelfPermission(fragment.getActivity(), permission);
			if (status != PackageManager.PERMISSION_GRANTED)
			{
				permissionsToRequest.add(permission);
			}
		}

		if (!permissionsToRequest.isEmpty())
		{
			fragment.requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), requestCode);
			return false;
		}
		else
		{
			return true;
		}
	}
}
