/*
 * Shows the help string resource as the screen's only content, in a plain TextView built in code.
 */
package com.bravedex.instasaver;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class HelpActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView help = new TextView(this);
		help.setText(R.string.helpText);
		setContentView(help);
	}
}
