/*
 * Lets the user edit the video folder. The field starts from Utils.folder_path, and a new path is
 * accepted only if it already is a directory or can be created as one.
 */
package com.bravedex.instasaver;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

// The save folder for videos (folderSave)
public class SettingsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		final EditText folder = findViewById(R.id.folder);
		folder.setText(Utils.folder_path);
		findViewById(R.id.saveFolder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				File f = new File(folder.getText().toString());
				// mkdirs fails when, for example, part of the path is a regular file; then nothing
				// is stored and the error toast is shown.
				if (f.isDirectory() || f.mkdirs()) {
					// Both the static field and the preference are updated, so the running process
					// and later launches use the same folder.
					Utils.folder_path = f.getAbsolutePath();
					getSharedPreferences("com.bravedex.instasaver", MODE_PRIVATE).edit().putString("folderSave", Utils.folder_path).commit();
					finish();
				} else {
					Toast.makeText(getApplicationContext(), R.string.folderError, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
