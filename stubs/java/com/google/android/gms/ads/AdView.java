/*
 * Stand-in for Google Play services' banner AdView, which no ad service can serve here: a plain
 * grey strip of the ad size. A load reports to its listener, on the main thread: loaded, or
 * failed with ERROR_CODE_INVALID_REQUEST when no ad unit id is set. Lifecycle calls are logged.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	private String adUnitId;
	private AdListener listener = new AdListener() {
	};

	public AdView(Context context) {
		super(context);
		setBackgroundColor(Color.GRAY);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize size) {
		setMinimumHeight((int) (size.heightDp * getResources().getDisplayMetrics().density));
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		Log.i("AdView", "loadAd " + adUnitId);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (adUnitId == null || adUnitId.isEmpty()) {
					listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
				} else {
					listener.onAdLoaded();
				}
			}
		});
	}

	public void pause() {
		Log.i("AdView", "pause " + adUnitId);
	}

	public void resume() {
		Log.i("AdView", "resume " + adUnitId);
	}

	public void destroy() {
		Log.i("AdView", "destroy " + adUnitId);
	}
}
