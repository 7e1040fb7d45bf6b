/*
 * Runs on IntentService's worker thread. It asks the instance-ID service for a token for the
 * configured sender and stores it under token in the app's preferences.
 */
package com.bravedex.instasaver;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

// Gets this device's push token and keeps it
public class RegistrationIntent extends IntentService {
	public RegistrationIntent() {
		super("RegistrationIntent");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			String token = InstanceID.getInstance(this)
					.getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
			getSharedPreferences("com.bravedex.instasaver", MODE_PRIVATE).edit().putString("token", token).commit();
		} catch (Exception e) {
			// A failure is only logged, so any token stored earlier stays in place.
			e.printStackTrace();
		}
	}
}
