/*
 * Base Application that logs its lifecycle, low-memory and configuration callbacks to Logcat
 * before handing each one to the platform implementation.
 */
package br.com.jaltatro.sdk;

import android.app.Application;
import android.content.res.Configuration;
import android.util.Log;

public class JaltaTroApplication extends Application {
	
	@Override
	public void onCreate() {
		Log.i("JaltaTroApplication", "onCreate");
		// HomeApplication's onCreate calls this first, so this log line comes before its own
		// setup.
		super.onCreate();
	}
	
	@Override
	public void onLowMemory() {
		Log.i("JaltaTroApplication", "onLowMemory");
		super.onLowMemory();
	}
	
	@Override
	public void onTerminate() {
		Log.i("JaltaTroApplication", "onTerminate");
		super.onTerminate();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i("JaltaTroApplication", "onConfigurationChanged: "+newConfig.toString());
		super.onConfigurationChanged(newConfig);
	}
}
