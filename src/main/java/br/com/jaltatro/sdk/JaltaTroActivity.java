/*
 * Base activity that reads ad unit IDs from a JSON string and shows a delayed interstitial, with a
 * banner as the fallback. setJSONData must run before createBanner or createInterstitial, because
 * both read their unit ID from jsonData. The layout must hold views with the ids banner and
 * ad_progressbar_container. Once the interstitial loads, a progress view is shown and the ad
 * appears 5 s later. If the interstitial fails or is closed, createBanner is called. The lifecycle
 * methods pause and resume the banner, and the destroyed flag stops the delayed show after
 * onDestroy.
 */
package br.com.jaltatro.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import br.com.jaltatro.itatiaia.R;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class JaltaTroActivity extends Activity {

	/**
	 * Container found in the layout by createBanner. It is null until then, which is why
	 * destroyBanner and BannerListener check it.
	 */
	RelativeLayout banner;
	/**
	 * Single-use timer that delays the interstitial. A new one is made each time an interstitial
	 * loads.
	 */
	protected Timer timer;
	protected TimerTask timerTask;
	/**
	 * Progress container shown during the 5 s wait before the interstitial appears.
	 */
	protected LinearLayout warning;
	private InterstitialAd mInterstitial;
	protected WebView webView;

	/**
	 * Null until createBanner and again after destroyBanner, so onResume and onPause touch it only
	 * while a banner exists.
	 */
	private AdView mAdView = null;
	/**
	 * Null until setJSONData is called. Every getter below reads from it and throws JSONException
	 * when its key is missing.
	 */
	private JSONObject jsonData;
	/**
	 * Read by the delayed interstitial task, which runs after the 5 s wait and may come after the
	 * activity has finished.
	 */
	protected boolean destroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("JaltaTroActivity", "onCreate");
	}

	@Override
	protected void onStart() {
		Log.i("JaltaTroActivity", "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.i("JaltaTroActivity", "onResume");
		if (mAdView != null) {
			mAdView.resume();
		}
		super.onResume();
	}

	@Override
	protected void onRestart() {
		Log.i("JaltaTroActivity", "onRestart");
		super.onRestart();
	}

	@Override
	protected void onStop() {
		Log.i("JaltaTroActivity", "onStop");
		super.onStop();
	}

	@Override
	protected void onPause() {
		Log.i("JaltaTroActivity", "onPause");
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.i("JaltaTroActivity", "onDestroy");
		super.onDestroy();
		// Set after super, so a timer task that fires after this point skips the interstitial.
		destroyed = true;
	}

	/**
	 * Calls getBannerId first, so a missing key or unset JSON throws before any view is added. The
	 * container becomes visible only when BannerListener.onAdLoaded runs.
	 */
	protected final void createBanner() throws Exception {
		banner = (RelativeLayout) findViewById(R.id.banner);

		mAdView = new AdView(this);
		mAdView.setAdUnitId(getBannerId());
		mAdView.setAdSize(AdSize.SMART_BANNER);
		mAdView.setAdListener(new BannerListener(this));

		// Full width and natural height inside the banner container.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		banner.addView(mAdView, params);

		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

	/**
	 * Hides the container even if no ad exists. The ad is destroyed before its view is removed,
	 * and the field is nulled so that the lifecycle methods skip it.
	 */
	protected final void destroyBanner() {
		if (banner!=null) {
			banner.setVisibility(View.GONE);
			if (mAdView != null) {
				mAdView.destroy();
				banner.removeAllViews();
				mAdView = null;
			}
		}
	}

	/**
	 * The listener shows the ad once it loads, or falls back to a banner if loading fails.
	 */
	protected final void createInterstitial() throws Exception {
		mInterstitial = new InterstitialAd(this);
		mInterstitial.setAdUnitId(getInterstitialId());
		mInterstitial.setAdListener(new InterstitialListener(this));
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitial.loadAd(adRequest);
	}

	/**
	 * Replaces any earlier data. Malformed text throws JSONException and leaves the old object in
	 * place.
	 */
	protected final void setJSONData(String data) throws Exception {
		jsonData = new JSONObject(data);
	}
	
	protected final String getBannerId() throws Exception {
		return jsonData.getString("admob_banner_android");
	}
	
	protected final String getInterstitialId() throws Exception {
		return jsonData.getString("admob_interstitial_android");
	}
	
	protected final String getAnalyticsId() throws Exception {
		return jsonData.getString("google_analytics_tracking_id");
	}
	
	protected final String getKey() throws Exception {
		return jsonData.getString("key");
	}
	
	/**
	 * Generic lookup for keys without a dedicated getter, such as getJSONData("key") matching
	 * getKey().
	 */
	protected final String getJSONData(String tag) throws Exception {
		return jsonData.getString(tag);
	}

	// ================================================================================
	// Ad listeners

	private class InterstitialListener extends AdListener {

		private Context mContext;
		/**
		 * Debug switch; while it is false, no toast is shown.
		 */
		private boolean showToast = false;

		public InterstitialListener(Context ctx) {
			mContext = ctx;
		}

		@Override
		public void onAdLoaded() {
			String message = "Interstitial->onAdLoaded()";
			if (showToast) {
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			}
			// The progress container is looked up here, so it must exist in the layout by the time
			// the ad loads.
			if (mInterstitial.isLoaded()) {
				warning = (LinearLayout) findViewById(R.id.ad_progressbar_container);
				warning.setVisibility(View.VISIBLE);
				// show a loading warning, then the interstitial after a delay
				timer = new Timer();
				timerTask = new TimerTask() {
					public void run() {
						// Its one task has run, so the timer's thread can end.
						timer.cancel();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The activity may have been destroyed during the wait, and then
								// neither the view nor the ad is touched.
								if (!destroyed) {
									warning.setVisibility(View.GONE);
									mInterstitial.show();
								}
							}
						});
					}
				};
				// One run after 5000 ms, on the timer's own thread. That is why the UI work above
				// goes through runOnUiThread.
				timer.schedule(timerTask, 5000);
			}
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			String message = "";
			// Codes not listed leave the message empty; it is used only in the toast.
			switch (errorCode) {
			case AdRequest.ERROR_CODE_INTERNAL_ERROR:
				message = "Internal error";
				break;

			case AdRequest.ERROR_CODE_INVALID_REQUEST:
				message = "Invalid request";
				break;

			case AdRequest.ERROR_CODE_NETWORK_ERROR:
				message = "Network Error";
				break;

			case AdRequest.ERROR_CODE_NO_FILL:
				message = "No fill";
				break;
			}

			if (showToast) {
				message = String.format("Interstitial->onAdFailedToLoad(%s)",
						message);
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			}
			try {
				// A failed interstitial falls back to a banner. An error from a missing banner ID
				// is only printed.
				createBanner();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onAdOpened() {
			if (showToast) {
				Toast.makeText(mContext, "onAdOpened()", Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		public void onAdClosed() {
			String message = "Interstitial->onAdClosed()";
			if (showToast) {
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			}
			try {
				// After the interstitial is dismissed, a banner replaces it.
				createBanner();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onAdLeftApplication() {
			String message = "Interstitial->onAdLeftApplication()";
			if (showToast) {
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class BannerListener extends AdListener {

		private Context mContext;
		private boolean showToast = false;

		public BannerListener(Context ctx) {
			mContext = ctx;
		}

		@Override
		public void onAdLoaded() {
			// The container is shown only after an ad has loaded, and hidden again on failure
			// below.
			if (banner != null) {
				banner.setVisibility(View.VISIBLE);
			}
			if (showToast) {
				Toast.makeText(mContext, "onAdLoaded()", Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			// Hides the empty container so that it takes up no room when no ad fills it.
			if (banner != null) {
				banner.setVisibility(View.GONE);
			}
			String message = "";
			switch (errorCode) {
			case AdRequest.ERROR_CODE_INTERNAL_ERROR:
				message = "Internal error";
				break;

			case AdRequest.ERROR_CODE_INVALID_REQUEST:
				message = "Invalid request";
				break;

			case AdRequest.ERROR_CODE_NETWORK_ERROR:
				message = "Network Error";
				break;

			case AdRequest.ERROR_CODE_NO_FILL:
				message = "No fill";
				break;
			}
			if (showToast) {
				message = String.format("onAdFailedToLoad(%s)", message);
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onAdOpened() {
			if (showToast) {
				Toast.makeText(mContext, "onAdOpened()", Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		public void onAdClosed() {
			if (showToast) {
				Toast.makeText(mContext, "onAdClosed()", Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		public void onAdLeftApplication() {
			if (showToast) {
				Toast.makeText(mContext, "onAdLeftApplication()",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
