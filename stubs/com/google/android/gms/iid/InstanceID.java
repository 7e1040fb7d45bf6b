// Stand-in for Google's instance ID service: no push service here, so the token is one random id per install, kept.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private final SharedPreferences prefs;

	private InstanceID(Context context) {
		prefs = context.getSharedPreferences("instance_id", 0);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public String getToken(String senderId, String scope) throws IOException {
		if (!prefs.contains("token")) {
			prefs.edit().putString("token", UUID.randomUUID().toString()).commit();
		}
		return prefs.getString("token", null);
	}
}
