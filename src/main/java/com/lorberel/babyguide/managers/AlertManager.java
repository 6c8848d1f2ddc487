package com.lorberel.babyguide.managers;

import android.app.AlertDialog;

import com.lorberel.babyguide.MainActivity;

/**
 * Shows the app's numbered help alerts over the main activity.
 */
public class AlertManager {

	private static AlertManager INSTANCE = new AlertManager();

	private AlertManager() {}

	public static AlertManager getInstance() {
		return INSTANCE;
	}

	/**
	 * 2: a My Clips chapter's clips have opened; 3: a purchase has succeeded.
	 */
	public void display(int alert) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getActivity());
		switch (alert) {
		case 2:
			builder.setTitle("Your clips");
			builder.setMessage("Tap Download to save a clip to your device. Once it is downloaded, tap Play to watch it.");
			break;
		case 3:
			builder.setTitle("Thank you for your purchase");
			builder.setMessage("Your clips are now in My Clips, ready to download.");
			break;
		default:
			return;
		}
		builder.setPositiveButton("OK", null);
		builder.show();
	}
}
