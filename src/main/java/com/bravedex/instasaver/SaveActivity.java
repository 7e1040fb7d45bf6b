/*
 * Shows the cached preview file named by the intent's bmpF extra. The save button passes this same
 * intent to Utils.save on a background task and then shows the returned message as a toast.
 */
package com.bravedex.instasaver;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

public class SaveActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.save);
		// A missing or unreadable cache file only leaves the preview empty; the save button still
		// works.
		try {
			((ImageView) findViewById(R.id.preview))
					.setImageBitmap(BitmapFactory.decodeStream(openFileInput(getIntent().getStringExtra("bmpF"))));
		} catch (Exception e) {
			e.printStackTrace();
		}
		findViewById(R.id.saveBut).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						// Runs off the main thread because saving a video downloads it first.
						return Utils.save(SaveActivity.this, getIntent());
					}

					@Override
					protected void onPostExecute(String message) {
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
					}
				}.execute();
			}
		});
	}
}
