// Replacement for the RateThisApp library (no registry here serves it): counts launches from the install time and,
// after 7 days and 10 launches, asks to rate the app in the store until the user rates or declines.
package com.kskkbys.rate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateThisApp {
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("rate_this_app", 0);
	}

	public static void onStart(Context context) {
		SharedPreferences p = prefs(context);
		p.edit().putInt("launches", p.getInt("launches", 0) + 1)
				.putLong("installed", p.getLong("installed", System.currentTimeMillis())).commit();
	}

	public static void showRateDialogIfNeeded(final Context context) {
		final SharedPreferences p = prefs(context);
		if (p.getBoolean("done", false) || p.getInt("launches", 0) < 10
				|| System.currentTimeMillis() - p.getLong("installed", 0) < 7 * 24 * 3600_000L) {
			return;
		}
		new AlertDialog.Builder(context).setMessage("Enjoying the app? Please rate it.")
				.setPositiveButton("Rate now", (d, w) -> {
					p.edit().putBoolean("done", true).commit();
					context.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
				})
				.setNeutralButton("Later", (d, w) -> p.edit().clear().commit())
				.setNegativeButton("No, thanks", (d, w) -> p.edit().putBoolean("done", true).commit())
				.show();
	}
}
