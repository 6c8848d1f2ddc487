/*
 * Stand-in for the Apptentive SDK's message center. The served SDK is a later generation that
 * needs AndroidX, Material and a registered app key, and its message center needs Apptentive's
 * server: this one shows a plain dialog over the activity instead.
 */
package com.apptentive.android.sdk;

import android.app.Activity;
import android.app.AlertDialog;

public class Apptentive {

	public static void showMessageCenter(Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Message Center");
		builder.setMessage("Messages to the team can't be sent from this build.");
		builder.setPositiveButton("Close", null);
		builder.show();
	}
}
