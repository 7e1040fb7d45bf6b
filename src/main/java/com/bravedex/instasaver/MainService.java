/*
 * Listens to the clipboard for as long as the service exists. Each copied post link starts a
 * getPost task, which fetches the page in the background, caches its preview image in a private
 * file and fills an intent with the extras type, fname, vlink and bmpF. That intent is then either
 * passed straight to Utils.save or started as SaveActivity, which reads the same extras.
 */
package com.bravedex.instasaver;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;

import java.io.FileOutputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

// Automatic mode: reads each post link copied to the clipboard, and opens the save screen or saves it at once
public class MainService extends Service {
	/**
	 * Assigned in onCreate; the listener reads it, so it stays null until the service is created.
	 */
	ClipboardManager clipboard;

	ClipboardManager.OnPrimaryClipChangedListener listener = new ClipboardManager.OnPrimaryClipChangedListener() {
		@Override
		public void onPrimaryClipChanged() {
			ClipData clip = clipboard.getPrimaryClip();
			// Only the first clip item is read. A null clip gives an empty string, which matches
			// neither prefix, and text that is null becomes the string "null".
			String text = clip == null ? "" : String.valueOf(clip.getItemAt(0).getText());
			// Only https links to /p/ on either host form are handled; an http link or a profile
			// link is ignored.
			if (text.startsWith("https://instagram.com/p/") || text.startsWith("https://www.instagram.com/p/")) {
				new getPost().execute(text);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboard.addPrimaryClipChangedListener(listener);
	}

	@Override
	public void onDestroy() {
		// Removes the listener added in onCreate, so the clipboard stops calling into a destroyed
		// service.
		clipboard.removePrimaryClipChangedListener(listener);
		super.onDestroy();
	}

	private class getPost extends AsyncTask<String, Void, String> {
		/**
		 * Each task has its own intent: doInBackground fills its extras and onPostExecute starts
		 * it, so one task serves exactly one link.
		 */
		Intent saveIntent = new Intent(getApplicationContext(), SaveActivity.class);

		private String getMetaContent(Document doc, String prop) {
			// Throws if the page has no such meta tag; doInBackground's catch turns that into the
			// download error message.
			return doc.getElementsByAttributeValue("property", prop).first().attr("content");
		}

		// Returns the message to show, or null to open the save screen
		@Override
		protected String doInBackground(String... params) {
			try {
				Document doc = Jsoup.connect(params[0]).userAgent("Mozilla").get();
				String type = getMetaContent(doc, "og:type");
				// Any other og:type, for example photo, is stored as picture, and only videos get
				// a vlink extra.
				if (type.equals("video")) {
					saveIntent.putExtra("vlink", getMetaContent(doc, "og:video"));
				} else {
					type = "picture";
				}
				saveIntent.putExtra("type", type);
				saveIntent.putExtra("fname", params[0].split("instagram.com/")[1].replace("/", ""));
				// Every link writes its preview to the same private file, overwriting whatever the
				// previous link stored there.
				FileOutputStream fo = openFileOutput("is8545Cache", MODE_PRIVATE);
				try {
					// getBitmapFromURL returns null on failure; compress then throws, which also
					// ends in the download error.
					Utils.getBitmapFromURL(getMetaContent(doc, "og:image")).compress(Bitmap.CompressFormat.PNG, 100, fo);
				} finally {
					fo.close();
				}
				saveIntent.putExtra("bmpF", "is8545Cache");
				// With switchInstant set, the post is saved here on the worker thread and only the
				// resulting message reaches onPostExecute.
				if (getSharedPreferences("com.bravedex.instasaver", MODE_PRIVATE).getBoolean("switchInstant", false)) {
					return Utils.save(MainService.this, saveIntent);
				}
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return getString(R.string.downloadError);
			}
		}

		@Override
		protected void onPostExecute(String message) {
			if (message == null) {
				// A service context has no task of its own, so the activity must be started in a
				// new task.
				saveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(saveIntent);
			} else {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		}
	}
}
