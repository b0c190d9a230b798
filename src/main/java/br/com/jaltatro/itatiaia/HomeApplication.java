/*
 * Supplies an app-wide device identifier, read once from the secure Android ID and then cached,
 * plus a device label taken from string resources.
 */
package br.com.jaltatro.itatiaia;

import android.provider.Settings;

import br.com.jaltatro.sdk.JaltaTroApplication;

public class HomeApplication extends JaltaTroApplication {
	
	private String uuid = "";
	
	@Override
	public void onCreate() {
		super.onCreate();
		getResources();
	}
	
	public final String getUUID() {
		// An empty cache means not read yet; a null Android ID is replaced by a fixed string so
		// that later calls skip the lookup.
		if(uuid.length()<=0) {
			uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			if (uuid == null) { uuid = "27071976"; }
		}
		return uuid;
	}
	
	public final String getDevice() {
		return getString(R.string.device);
	}

}
