/*
 * Shared options menu: onCreateOptionsMenu adds preferences, feedback and help items, and
 * processOnItemSelected maps a selected item's id back to its action through the same constants,
 * so an activity calls both.
 */
package com.priberel.photoworld.android.app;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.priberel.photoworld.android.R;

public class CommonMenu {
	
	/**
	 * These ids are what processOnItemSelected switches on and must stay distinct from the other
	 * items of the host activity's menu.
	 */
	static final int MENU_FEEDBACK = 1903;
	static final int MENU_PREFERENCES = 1902;
	static final int MENU_HELP = 1901;
	
	public static void onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_PREFERENCES, 0, R.string.preferences).setIcon(
				R.drawable.settings);
		menu.add(0, MENU_FEEDBACK, 0, R.string.feedback).setIcon(
				R.drawable.feedback);
		menu.add(0, MENU_HELP, 0, R.string.help).setIcon(
				R.drawable.help);
	}

	public static boolean processOnItemSelected(Activity ctx, int featureId,
			MenuItem item) {
		switch (item.getItemId()) {
		case MENU_FEEDBACK:
			// Feedback opens a chooser for a send intent with a fixed recipient and subject,
			// started with request code 1.
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("plain/text");
			sendIntent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { "feedback@mail.example" });
			sendIntent.putExtra(Intent.EXTRA_SUBJECT,
					"A World Of Photo");
			ctx
					.startActivityForResult(Intent.createChooser(sendIntent,
							null), 1);
			return true;
		case MENU_PREFERENCES:
			ctx.startActivity(new Intent(ctx, PreferenceActivity.class));
			return true;
		case MENU_HELP:
			Intent i = new Intent(ctx, IntroActivity.class);
			i.putExtra("menu-run", true);
			ctx.startActivity(i);
			return true;
		}
		// Ids not added here return false, so the caller can fall back to its own handling.
		return false;
	}

}
