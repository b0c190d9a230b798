/*
 * Hosts a WebView-based radio player. A local HTML page talks to this activity through the
 * "JaltaTro" JavaScript bridge, hands over its JSON configuration, and asks for play, stop,
 * volume, sharing and data fetches. When setJSON delivers the first configuration, appHandler
 * wires the native buttons, starts the Analytics, Update and Ping workers and calls play. Playing
 * asks the broker for a stream address when none is cached, then starts PlayerService or
 * NativePlayerService, which report back through UiHandler. isPlaying, streamAddress, old_key and
 * the progressBars token list are the shared state these paths read and write, while
 * ActivityWebViewClient routes page links to external apps behind a delayed loading overlay.
 */
package br.com.jaltatro.itatiaia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.Toast;

import br.com.jaltatro.sdk.JaltaTroActivity;
import br.com.jaltatro.sdk.NativePlayerService;
import br.com.jaltatro.sdk.PlayerService;
import br.com.jaltatro.sdk.WatchDog;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class HomeActivity extends JaltaTroActivity {

	/**
	 * Repeating workers created in appHandler; they stay null until the first configuration has
	 * arrived.
	 */
	private Analytics analytics;
	private Update update;
	private Ping ping;


	private ImageButton playStop = null;

	private ImageButton b;

	/**
	 * Set true by the first onPageFinished and checked before every javascript: call, so nothing
	 * is injected before the page exists; cleared when the user confirms closing.
	 */
	private boolean loaded = false;

	/**
	 * Separates the first setJSON call, which boots the app, from later calls, which can only
	 * switch station.
	 */
	private boolean json_loaded = false;
	/**
	 * Empty means no address is cached, which makes playStream ask the broker first; stopStream
	 * empties it again, so every fresh start fetches the address anew.
	 */
	private String streamAddress = "";
	/**
	 * Set from service status messages through setPlaying and cleared at once by stopStream.
	 */
	public boolean isPlaying = false;

	private LinearLayout progressBar;

	private AudioManager am;
	/**
	 * Holds the raw stream volume and then the 0..15 gauge index inside updateVolumeState.
	 */
	private static int volumeState;
	private TableLayout bottomArea;

	String[] dados;

	/**
	 * Per-id tracker cache, only touched inside the synchronized getTracker.
	 */
	private HashMap<String, Tracker> mTrackers = new HashMap<String, Tracker>();

	/**
	 * Records, at the latest ringing or off-hook event, whether audio was playing; read when the
	 * call state returns to idle.
	 */
	protected Boolean was_playing = false;
	private MusicServicePhoneStateListener mPhoneListener;

	public static final String PREFS_NAME = "AppJaltaTroPrefs";

	/**
	 * Token names pushed onto progressBars; the overlay stays visible while any token remains.
	 */
	public static String PROGRESS_BAR_PLAYSTREAM = "PlayStream";
	public static  String PROGRESS_BAR_LOADING_APP = "Loading App";
	public static  String PROGRESS_BAR_LOADING_EXTERNAL_APP = "Loading External App";
    
	public static  Boolean show_bottom_area = true;

	/**
	 * A list, not a set: showing the same name twice adds two entries and needs two hides before
	 * the overlay can disappear.
	 */
	protected List<String> progressBars = new ArrayList<String>();

	protected final boolean addProgressBar(String object) {
		return progressBars.add(object);
	}

	/**
	 * Removes only the first matching entry and reports whether one was found, which
	 * hideProgressBar relies on.
	 */
	protected final boolean removeProgressBar(String object) {
		return progressBars.remove(object);
	}

	/**
	 * Restarts playback only when getKey() differs from old_key, the key recorded by the last
	 * successful playStream; an unchanged key makes the call a no-op. A running stream is stopped
	 * first so its service and address are dropped, and playStream is posted to the UI thread
	 * because play is reachable from setJSON on the bridge thread.
	 */
	public final void play() {
		Log.d("HomeActivity", "Play");
		try {
			String s = getKey();
			if (!old_key.equals(s)) {
				if (isPlaying) {
					stopStream();
				}
				runOnUiThread(new Runnable() {
					public void run() {
						playStream();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Toggles on the current isPlaying value; both branches post to the UI thread since playStream
     * and stopStream touch views.
     */
    @JavascriptInterface
    public final void playStopClick(){
        if (!isPlaying) {
            runOnUiThread(new Runnable() {
                public void run() {
                    playStream();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    stopStream();
                }
            });
        }

    }

    /**
     * Maps the page's 0..100 scale to the music stream: integer division keeps the tens, which are
     * then scaled by max/10. For "70" with a max of 15, 7 * 1.5 = 10.5 is set as 10. A value of
     * "0" leaves the volume unchanged.
     */
    @JavascriptInterface
    public final void setVolume(String v){
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        double volume_rate_to_native = 1;
        if (am != null) {
            volume_rate_to_native = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 10.0;
        }
        if (am != null && !v.equals("0")) {
            double aux = Integer.parseInt(v) / 10 * volume_rate_to_native;
            am.setStreamVolume(AudioManager.STREAM_MUSIC, (int) aux, 0);
        }
    }

	/**
	 * The first call stores the data and posts the startup message, and json_loaded is set only
	 * after both, so a throw leaves the next call treated as the first. Later calls parse the JSON
	 * and store it, then re-run play, only when its "key" differs from getKey(); a missing "key"
	 * throws and is logged.
	 */
	@JavascriptInterface
	public final void setJSON(String data) {
		Log.d("HomeActivity", "setJSON");

		try {
			if (json_loaded == false) {
	            setJSONData(data);
	            startApp();
				json_loaded = true;
			} else {
				JSONObject json = new JSONObject(data);
				if (!json.getString("key").equals(getKey())) {
		            setJSONData(data);
					play();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches url off the UI thread, then calls the page function named by callback with the body
	 * as a quoted string.
	 */
	@JavascriptInterface
	public final void requestDataFromUrl(String url, String callback) {
		(new requestDataFromUrl(this,url,callback)).execute();
	}

	/**
	 * appHandler was created during construction on the UI thread, so this message moves startup
	 * work onto that thread even when called from the bridge.
	 */
	public final void startApp() {
		appHandler.sendEmptyMessage(0);
	}

    @JavascriptInterface
    public final void sleep() {
        stopStream();
        finish();
    }

	/**
	 * Any exception from getAnalyticsId yields an empty string, which getTracker turns into a null
	 * tracker.
	 */
	public final String getTrackingID() {
		String s = "";
		try {
			s = getAnalyticsId();
		} catch (Exception e) {}
		return s;
	}

	/**
	 * Reference to the activity itself for anonymous classes, where this would mean the inner
	 * object.
	 */
	public final HomeActivity _ma = this;

	/**
	 * Key of the station last started; empty until playStream succeeds, so the first play() starts
	 * playback unless getKey() is also empty.
	 */
	private String old_key = new String("");

	protected Handler appHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// getKey() runs first so that, if it throws, none of the workers or listeners
				// below are set up.
				try {
					getKey();
					
					// Analytics and Ping are built with a 60000 ms delay and Update with 250 ms,
					// all three with the loop flag set.
					analytics = new Analytics(_ma, true, 60000);
					analytics.start();
					
					update = new Update(_ma, true, 250);
					update.start();
					
					// Start Server Ping
					ping = new Ping(_ma, true, 60000);
					ping.start();

					
					// Play Stop Button
					playStop = (ImageButton) findViewById(R.id.btn_play);
					// Same toggle as playStopClick, but called directly because click listeners
					// already run on the UI thread.
					playStop.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							if (isPlaying != true) {
								playStream();
							} else {
								stopStream();
							}
						}
					});

					b = (ImageButton) findViewById(R.id.btn_share);
		            b.setOnClickListener(new View.OnClickListener() {

		              public void onClick(View v) {
		                  showShareDialog();
		              }
		            });

		            try {
					    // One-shot timer: the task cancels its own Timer before working, so the
					    // timer thread ends after the single firing at 3000 ms; createInterstitial
					    // is then posted to the UI thread.
					    final Timer t = new Timer();
					    TimerTask tt = new TimerTask() {
					      public void run() {
					        t.cancel();
					        runOnUiThread(new Runnable() {
					          public void run() {
					            try {
                                  createInterstitial();
					            } catch (Exception e) {
					              e.printStackTrace();
					            }
					          }
					        });
					      }
					    };
					    
					    t.schedule(tt, 3000);	            	
		            } catch (Exception e) {
		              e.printStackTrace();
		            }
		            
					// old_key is still empty at this point, so any non-empty key starts playback.
					play();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		// Allocate Interface Views
		setContentView(R.layout.home);
		// Registering asks the system to report the current call state at once; was_playing is
		// false then, so an initial idle report does nothing.
		mPhoneListener = new MusicServicePhoneStateListener();
		TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		tm.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);

		// Hidden until update() sees a non-empty key.
		bottomArea = (TableLayout) findViewById(R.id.BottomArea);
		bottomArea.setVisibility(View.GONE);
		
		progressBar = (LinearLayout) findViewById(R.id.browser_progressbar_container);
		progressBar.setEnabled(false);
		// This token is removed by onPageFinished the first time the page loads.
		showProgressBar(PROGRESS_BAR_LOADING_APP);
        
		// Load WebView
		webView = (WebView) findViewById(R.id.webview);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		webView.getSettings().setAllowFileAccess(true);
		// Exposes this activity's @JavascriptInterface methods to the page as window.JaltaTro.
		webView.addJavascriptInterface(this, "JaltaTro");

		// Block WebView Links and Load Contents
		webView.setWebViewClient(new ActivityWebViewClient());
		// Load Page
		if (savedInstanceState == null) {
			// Fresh start loads the bundled page; on recreation the WebView state comes back
			// through onRestoreInstanceState instead.
			Log.d("HomeActivity", "savedInstanceState==null");
			webView.loadUrl("file:///android_asset/www/index.html");
		} else {
			Log.d("HomeActivity", "savedInstanceState OK");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Unregisters the call listener so a later call cannot restart playback, then stops
		// whichever player service is running.
		super.onDestroy();
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
		stopStream();
		destroyBanner();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onRestoreInstanceState so the page survives recreation
		// without reloading.
		webView.saveState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		webView.restoreState(savedInstanceState);
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // The banner is torn down on every configuration change and rebuilt only for landscape or
      // portrait; other orientation values leave none.
      destroyBanner();

      if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
          || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        try {
          createBanner();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

	protected HomeApplication getJaltaTroApplication() {
		return (HomeApplication) getApplication();
	}

	/**
	 * Picks one of the 16 gauge images by scaling the current music volume to 0..15. For example,
	 * volume 10 of max 20 gives r = 0.5 and index 7, and full volume gives 15. A max of 0 keeps r
	 * at 1, which shows the last image. The level is then mirrored to the page.
	 */
	protected void updateVolumeState() {
		am = (AudioManager) getSystemService(AUDIO_SERVICE);
        volumeState = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        ImageView gaugeBar = (ImageView)findViewById(R.id.gaugeBar);
        float r = 1;
        if(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) > 0) {
          r = ((float)volumeState / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        }

        volumeState = (int)(15.0f * r);
        gaugeBar.setBackgroundResource(volumeImages[volumeState]);
        updateWebViewVolumeState();
	}

    /**
     * Sends the page 100 * volume / max, truncated: volume 10 of max 15 gives 10 * 10 / 1.5 ≈
     * 66.7, sent as 66, and zero stays 0. Nothing is sent before the page has loaded.
     */
    protected void updateWebViewVolumeState() {
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        double v = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        double volume_rate_to_web = 0;
        if (am != null && v != 0) {
        	volume_rate_to_web = 10.0 * v / (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 10.0);
        }
        if (webView != null && isLoaded()){
        	webView.loadUrl("javascript:setVolume('"+(int)volume_rate_to_web +"')");
        }
    }

	/**
	 * 0 lowers and 1 raises the stream the system picks by one step; other values do nothing. The
	 * gauge catches up on the next update() pass.
	 */
	protected void changeVolumeState(int op) {
		am = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (op == 0) {
			am.adjustVolume(AudioManager.ADJUST_LOWER, 0);
		} else if (op == 1) {
			am.adjustVolume(AudioManager.ADJUST_RAISE, 0);
		}
	}

	/**
	 * Volume keys are consumed after adjusting, so the default handling does not change the volume
	 * a second time.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			changeVolumeState(0);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			changeVolumeState(1);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back asks for confirmation and skips super, so the activity closes only through the
			// positive button, which stops the stream and clears loaded before finishing.
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setIcon(android.R.drawable.ic_dialog_alert);
			adb.setTitle(getString(R.string.app_name));
			adb.setMessage(getString(R.string.deseja_fechar_o_aplicativo));
			adb.setPositiveButton(getString(R.string.sim), new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					stopStream();
					setLoaded(false);
					finish();
				}
			});
			adb.setNegativeButton(getString(R.string.nao), null);
			adb.show();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	boolean first_time = true;
	String aux = "";

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus){
			if (first_time == true) {
		        first_time = false;
			}
		}
	}

    /**
     * Builds a plain-text share whose body is the share_string resource filled with "o App " plus
     * the app name and the package name, offered through a chooser.
     */
    @JavascriptInterface
	public final void showShareDialog(){
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");

		String s = new String();
		String txt_share = "o App ";

		share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		s = String.format(getString(R.string.share_string, txt_share+getString(R.string.app_name), getApplicationContext().getPackageName()));
		share.putExtra(Intent.EXTRA_TEXT, s);
		startActivity(Intent.createChooser(share, getString(R.string.share)));
	}

	/**
	 * Sixteen entries indexed 0..15 by updateVolumeState; the index cannot pass 15 because r is at
	 * most 1.
	 */
	static int[] volumeImages = {
       R.drawable.rightslide, 
	   R.drawable.v1, 
	   R.drawable.v2, 
	   R.drawable.v3, 
	   R.drawable.v4, 
	   R.drawable.v5, 
	   R.drawable.v6, 
	   R.drawable.v7, 
	   R.drawable.v8, 
	   R.drawable.v9, 
	   R.drawable.v10, 
	   R.drawable.v11, 
	   R.drawable.v12, 
	   R.drawable.v13, 
	   R.drawable.v14, 
	   R.drawable.leftslide };

	/**
	 * Periodic refresh run by the Update worker. It refreshes the volume gauge, sets button
	 * visibility from the key, and mirrors the play/stop state to both the native button and the
	 * page. An empty key, or a throw from getKey, hides the play button and the bottom area.
	 */
	private void update() {
		updateVolumeState();

		// Show Play/Stop Button
		try {
			if (getKey().isEmpty()) {
     			playStop.setVisibility(View.INVISIBLE);
				bottomArea.setVisibility(View.GONE);
			} else {
    			playStop.setVisibility(View.VISIBLE);
				if (show_bottom_area) {
					bottomArea.setVisibility(View.VISIBLE);
				} else {
					bottomArea.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			playStop.setVisibility(View.INVISIBLE);
			bottomArea.setVisibility(View.GONE);
		}

		// Set Play/Stop Status
		if (isPlaying) {
			playStop.setBackgroundResource(R.drawable.btn_stop);

    		// Hide Loading ProgressBar
        	if (progressBar.getVisibility() == View.VISIBLE) {
        		// Drops the PlayStream token shown while the address was fetched; once it is gone,
        		// later calls remove nothing and the overlay follows the remaining tokens.
        		hideProgressBar(PROGRESS_BAR_PLAYSTREAM);
            }
        	
			if (webView != null && isLoaded()){
				webView.loadUrl("javascript:setPlayStopButton('STOP')");
			}
		} else {
			playStop.setBackgroundResource(R.drawable.btn_play);
			if (webView != null && isLoaded()){
				webView.loadUrl("javascript:setPlayStopButton('PLAY')");
			}
		}
	}

	/**
	 * Removes one occurrence of name and hides the overlay only if that name was present and no
	 * tokens remain, so hiding an absent name never hides it. With tokens [Loading App,
	 * PlayStream], hiding PlayStream keeps the overlay up until Loading App goes too.
	 */
	public final void hideProgressBar(String name) {
		Log.d("ProgressBar", "Hide " + name);
		if (removeProgressBar(name) && progressBars.size() <= 0) {
			// A zero-length alpha animation without fill-after drops the 0.7 alpha held by
			// showProgressBar.
			AlphaAnimation alpha = new AlphaAnimation(0.0f, 0.0f);
			alpha.setDuration(0);
			alpha.setFillAfter(false);

	        progressBar.startAnimation(alpha);
	        progressBar.setVisibility(View.GONE);
		}
        
	}

	/**
	 * Always records the token; only the change from hidden applies the 0.7 alpha and an empty
	 * click listener, which makes the overlay clickable so taps on it are absorbed instead of
	 * reaching the views below.
	 */
	public final void showProgressBar(String name) {
		Log.d("ProgressBar", "Show " + name);
		addProgressBar(name);
		
		if (progressBar.getVisibility() != View.VISIBLE) {
			progressBar.setVisibility(View.VISIBLE);
            
			AlphaAnimation alpha = new AlphaAnimation(0.7f, 0.7f);
			alpha.setDuration(0);
			alpha.setFillAfter(true);
	        progressBar.startAnimation(alpha);
			progressBar.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {

				}
			});
		}
	}

	/**
	 * Pings the broker for the current key; a throw from getKey is logged and the ping skipped.
	 */
	public void pingServer() {
		try {
			(new pingServer(this, buildCommand("ping/" + getKey()))).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the broker lookup for the current key; on success the task itself stores the address
	 * and calls playStream again.
	 */
	public void requestStreamAddress() {
		try {
			(new requestRadioStreamAddress(this, buildCommand("getStreamAddress/" + getKey()))).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a per-install id: the first call generates it and commits it under "UUID", so every
	 * later broker URL carries the same value. "NOTFOUND" marks its absence.
	 */
	private final String getUUID() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String uuid = settings.getString("UUID", "NOTFOUND");
		if (uuid.equals("NOTFOUND")) {
			uuid = randomUUID();
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("UUID", uuid);

			editor.commit();
		}

		return uuid;
	}
	
	/**
	 * Draws 32 characters uniformly from the 16 hex digits.
	 */
	protected final String randomUUID() {
		Random generator = new Random();
		StringBuilder randomStringBuilder = new StringBuilder();
		int randomLength = 32;
		char tempChar;
		char[] chars = "0123456789ABCDEF".toCharArray();

		int n = chars.length;
		for (int i = 0; i < randomLength; i++){
			tempChar = chars[generator.nextInt(n)];
			randomStringBuilder.append(tempChar);
		}

		return randomStringBuilder.toString();
	}

	
	/**
	 * Example: command "ping/K" yields the app_broker_url resource + "/ping/K/" + the install id +
	 * "/Android".
	 */
	private final String buildCommand(String command) {
		return getString(R.string.app_broker_url)+"/"+command+"/"+getUUID()+"/Android";
	}
    
	public void showAlert(Activity activity, String message) {
		AlertDialog alerta = new AlertDialog.Builder(activity).create();

		alerta.setMessage(message);

		// The neutral Ok button only dismisses the dialog.
		alerta.setButton(DialogInterface.BUTTON_NEUTRAL, "Ok",
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		alerta.show();
	}

	public final boolean isLoaded() {
		return loaded;
	}

	public final void setLoaded(boolean value) {
		loaded = value;
	}

	public final String getStreamAddress() {
		return streamAddress;
	}

	public final void setStreamAddress(String value) {
		streamAddress = value;
	}

	/**
	 * With no cached address it only starts the broker lookup, which calls back here once one is
	 * set. Addresses starting with rtsp or ending in m3u8 go to NativePlayerService and all others
	 * to PlayerService. using_native records which one, so stopStream stops the same service, and
	 * the Messenger lets that service report to UiHandler. old_key is updated after starting so
	 * play() skips the same key.
	 */
	public void playStream() {
		Log.d("JaltaTroStream", "playStream:"+getStreamAddress());
		if (getStreamAddress().length() > 0) {
			if (bottomArea.getVisibility() == View.GONE && show_bottom_area) {
				bottomArea.setVisibility(View.VISIBLE);
			}
			
			if (getStreamAddress().startsWith("rtsp") || getStreamAddress().endsWith("m3u8")) {
				using_native = true;
		        Intent i = new Intent(this, NativePlayerService.class);
		        i.putExtra(NativePlayerService.EXTRA_URL, getStreamAddress());
		        i.putExtra(NativePlayerService.EXTRA_MESSENGER, new Messenger(handler));
		        startService(i);
			} else {
				using_native = false;
		        
				Intent i = new Intent(this, PlayerService.class);
				i.putExtra(PlayerService.EXTRA_URL, getStreamAddress());
				i.putExtra(PlayerService.EXTRA_MESSENGER, new Messenger(handler));
				startService(i);
			}
			try {
				old_key = getKey();
			} catch (Exception e) {
				e.printStackTrace();
				old_key = "";
			}
		} else {
			requestStreamAddress();
		}
	} 

    /**
     * Which player service the last playStream started; stopStream stops only that one.
     */
    private boolean using_native = false;
	/**
	 * isPlaying is cleared here rather than waiting for a stopped status, and the address is
	 * emptied so the next playStream fetches a fresh one.
	 */
	public void stopStream() {
		Log.d("JaltaTroStream", "stopStream:"+getStreamAddress());
        if (!using_native) {
			stopService(new Intent(this, PlayerService.class));
        } else {
			stopService(new Intent(this, NativePlayerService.class));
            
        }
		setStreamAddress("");
		setPlaying(false);
        
	}

	public void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
    
	public void setPlaying(boolean value) {
		isPlaying = value;
	}
	
	/**
	 * While playing, sends an app-view hit named "Audiencia" to the tracker for the configured id;
	 * an empty id gives no tracker and no hit.
	 */
	private class Analytics extends WatchDog {
		public Analytics(HomeActivity activity, boolean loop, long delay) {super(activity, loop, delay);}
		protected void onAction() {
			HomeActivity ma = getActivity();
			Tracker t = null;
			if (ma.isPlaying){
				t = ma.getTracker(ma.getTrackingID());
				
				if (t!=null){
				  t.enableAdvertisingIdCollection(true);
					t.setScreenName("Audiencia");
					t.send(new HitBuilders.AppViewBuilder().build());
				}
			}
		}
	}
	
	/**
	 * Each firing runs the activity's update() refresh.
	 */
	private class Update extends WatchDog {
		public Update(HomeActivity activity, boolean loop, long delay) {super(activity, loop, delay);}
		protected void onAction() {
			HomeActivity.this.update();
		}
	}
	
	/**
	 * Pings only while a stream is playing.
	 */
	private class Ping extends WatchDog {
		public Ping(HomeActivity activity, boolean loop, long delay) {super(activity, loop, delay);}
		protected void onAction() {
			if (isPlaying) { pingServer(); }
		}
	}

	/**
	 * Adds one raw contact with a null account type and name, then name and mobile rows that point
	 * at it through back reference 0, the first operation's index, all in one batch. A null name
	 * or number skips that row. This runs on AddContact's background thread, so on failure the
	 * toast is posted to the UI thread and false is returned.
	 */
	public boolean addNewContact(String DisplayName, String MobileNumber) {
		boolean result = false;
		Log.d("HomeActivity", "addNewContact("+DisplayName+", "+MobileNumber+")");
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.build());
		if (DisplayName != null){
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,DisplayName).build());
		}
		if (MobileNumber != null){
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID, 0)
							.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, MobileNumber)
							.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
							.build());}
		try {
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			result = true;
		} catch (Exception e) { 
			e.printStackTrace();
			result = false;
			final String message = "Exception: " + e.getMessage();
			runOnUiThread(new Runnable() {
				public void run() { Toast.makeText(HomeActivity.this, message, Toast.LENGTH_SHORT).show(); }
			});
		}
		
		return result;
	}

	/**
	 * True when PackageManager knows the package; NameNotFoundException means false.
	 */
	public boolean isAppInstalled(String packageName) {
	    PackageManager pm = getPackageManager();
	    boolean installed = false;
	    try {
	       pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	       installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	       installed = false;
	    }
	    
	    return installed;
	}

	/**
	 * True when any data row's number column equals contact exactly, so a number stored in another
	 * format does not match.
	 */
	public boolean isContactAvaliable(String contact) {
		boolean result = false;
	    Cursor c = getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data._ID }, 
	    		  ContactsContract.CommonDataKinds.Phone.NUMBER + "=?",
	    		  new String[] {contact}, null);
	    c.moveToFirst();
	    if (c.getCount() > 0){ result = true; }
	    c.close();
	    
	    return result;
	}

	/**
	 * Makes sure the contact exists before launching a messaging app. The background step adds it
	 * and waits, then onPostExecute, on the UI thread, starts the app chosen by call. If adding
	 * fails the app is still started, and a call value other than the three constants starts
	 * nothing.
	 */
	public static final class AddContact extends AsyncTask<String, Integer, String> {
		private HomeActivity activity = null;
		private Boolean error = false;
		private String contact = "";
		private int call = 0;

		final static public int CALL_WHATSAPP = 1;
		final static public int CALL_VIBER = 2;
		final static public int CALL_SKYPE = 3;

		public AddContact(HomeActivity activity, String contact, int call) {
	    	this.activity = activity;
	    	this.contact = contact;
	    	this.call = call;
		}

		@Override
		protected final String doInBackground(String... params) {
			// Wait until the new contact shows up in the provider, unless it could not be added
			if (activity.addNewContact(activity.getString(R.string.app_name), contact)) {
				while (activity.isContactAvaliable(contact) != true) {}
			}
			return null;
		}

		@Override
		protected final void onCancelled() { 
			super.onCancelled(); 
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected final void onPostExecute(String result) { 
			super.onPostExecute(result); 

			switch (call) {
				case CALL_WHATSAPP:
					activity.startWhatsApp();
					break;
		        case CALL_VIBER:
		          	activity.startViber();
		            break;
		        case CALL_SKYPE:
		            activity.startSkype();
		            break;
			}
		}
	}

	/**
	 * Stores the number in whatsapp_contact for startWhatsApp's delayed action and shows the
	 * external-app overlay. A missing contact is added first through AddContact. Without WhatsApp
	 * a toast is shown and the token removed at once; otherwise startWhatsApp removes it after
	 * 6000 ms.
	 */
	public void sendWhatsAppMessageTo(String whatsappid) {
		//This method is use for send sms via WhatsApp
		whatsapp_contact = whatsappid;
    	showProgressBar(PROGRESS_BAR_LOADING_EXTERNAL_APP);

    	if (isAppInstalled("com.whatsapp")){
    		if (isContactAvaliable(whatsappid) != true) {
        		new AddContact(this, whatsappid, AddContact.CALL_WHATSAPP).execute();
    		} else {
    			startWhatsApp();
    		}
    	} else {
				Toast.makeText(getJaltaTroApplication(), getString(R.string.voce_nao_tem_o_aplicativo_whatsapp), Toast.LENGTH_LONG).show();
    			hideProgressBar(PROGRESS_BAR_LOADING_EXTERNAL_APP);
    	}
	}

	/**
	 * Same flow as the WhatsApp path, using the Viber package and viber_contact.
	 */
	public void sendViberMessageTo(String viber) {
    	viber_contact = viber;
		showProgressBar(PROGRESS_BAR_LOADING_EXTERNAL_APP);
		
	    if (isAppInstalled("com.viber.voip")){
	    	if (isContactAvaliable(viber) != true) {
	    		new AddContact(this, viber, AddContact.CALL_VIBER).execute();
	    	} else {
	    		startViber();
	    	}
    	} else {
				Toast.makeText(getJaltaTroApplication(), getString(R.string.voce_nao_tem_o_aplicativo_viber), Toast.LENGTH_LONG).show();
				hideProgressBar(PROGRESS_BAR_LOADING_EXTERNAL_APP);
	    }
    }

	/**
	 * Same flow as the WhatsApp path, using the Skype package and skype_contact.
	 */
	public void sendSkypeMessageTo(String skype) {
		skype_contact = skype;
		showProgressBar(PROGRESS_BAR_LOADING_EXTERNAL_APP);

		if (isAppInstalled("com.skype.raider")){
			if (isContactAvaliable(skype) != true) {
				new AddContact(this, skype, AddContact.CALL_SKYPE).execute();
			} else {
				startSkype();
			}
		} else {
				Toast.makeText(getJaltaTroApplication(), getString(R.string.voce_nao_tem_o_aplicativo_skype), Toast.LENGTH_LONG).show();
				hideProgressBar(PROGRESS_BAR_LOADING_EXTERNAL_APP);
		}
	}
	public String whatsapp_contact;
	public String viber_contact;
	public String skype_contact;

	/**
	 * When the Facebook app is installed and enabled, the url opens inside it through its
	 * facewebmodal link; otherwise the plain url is left for any handler, such as a browser.
	 */
	public static Intent newFacebookIntent(PackageManager pm, String url) {
	    Uri uri = Uri.parse(url);
	    try {
	        ApplicationInfo applicationInfo = pm.getApplicationInfo("com.facebook.katana", 0);
	        if (applicationInfo.enabled) {
	            uri = Uri.parse("fb://facewebmodal/f?href=" + url);
	        }
	    } catch (PackageManager.NameNotFoundException ignored) {}
	    return new Intent(Intent.ACTION_VIEW, uri);
	}

	public String fb_url;

	/**
	 * Two one-shot workers. After 3000 ms the app is launched, or a toast shown and the token
	 * removed; after 6000 ms the token is removed again, a no-op unless another launch added the
	 * same token. The url is passed through fb_url because the anonymous worker reads the field.
	 */
	public void startFBApp(String url) {
		showProgressBar(PROGRESS_BAR_LOADING_EXTERNAL_APP);
		fb_url = url;
		new WatchDog(this, false, 3000) {
			@Override
			protected void onAction() {
				final String app_id = "com.facebook.katana";
				if (isAppInstalled(app_id)) {
					startActivity(newFacebookIntent(getPackageManager(), fb_url));
				} else {
					Toast.makeText(getJaltaTroApplication(), getString(R.string.voce_nao_tem_o_aplicativo_facebook), Toast.LENGTH_LONG).show();
					
					hideProgressBar(PROGRESS_BAR_LOADING_EXTERNAL_APP);
				}
			}
		}.start();
		new WatchDog(this, false, 6000) {
			@Override
			protected void onAction() {
				hideProgressBar(PROGRESS_BAR_LOADING_EXTERNAL_APP);
			}
		}.start();
	}

	public static Intent newInstagramIntent(PackageManager pm, String url) {
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    try {
	        ApplicationInfo applicationInfo = pm.getApplicationInfo("com.instagram.android", 0);
	        if (applicationInfo.enabled) {
		        if (url.endsWith("/")) {
		        	url = url.substring(0, url.length()-1);
		        }
		        String username = url.substring(url.lastIndexOf("/") + 1);
	            intent.setData(Uri.parse("http://instagram.com/_u/"+username));
	            intent.setPackage("com.instagram.android");
	        }
	    } catch (PackageManager.NameNotFoundException ignored) {}
	    return intent;
	}

	public String instagram_url;

	/**
	 * Same two-stage launch and overlay timing as startFBApp.
	 */
	public void startInstagramApp(String url) {
		showProgressBar(PROGRESS_BAR_LOADING_EXTERNAL_APP);
		instagram_url = url;
		new WatchDog(this, false, 3000) {
			@Override
			protected void onAction() {
				final String app_id = "com.instagram.android";
				if (isAppInstalled(app_id)) {
					startActivity(newInstagramIntent(getPackageManager(), instagram_url));
				} else {
					Toast.makeText(getJaltaTroApplication(), getString(R.string.voce_nao_tem_o_aplicativo_instagram), Toast.LENGTH_LONG).show();
					
					hideProgressBar(PROGRESS_BAR_LOADING_EXTERNAL_APP);
				}
			}
		}.start();
		new WatchDog(this, false, 6000) {
			@Override
			protected void onAction() {
				hideProgressBar(PROGRESS_BAR_LOADING_EXTERNAL_APP);
			}
		}.start();
	}

	/**
	 * The url is bound to the Periscope app only when that app is enabled; otherwise the intent
	 * carries no data.
	 */
	public static Intent newPeriscopeIntent(PackageManager pm, String url) {
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    try {
	        ApplicationInfo applicationInfo = pm.getApplicationInfo("tv.periscope.android", 0);
	        if (applicationInfo.enabled) {
	            intent.setData(Uri.parse(url));
	            intent.setPackage("tv.periscope.android");
	        }
	    } catch (PackageManager.NameNotFoundException ignored) {}
	    return intent;
	}

	public String periscope_url;

	/**
	 * Same two-stage launch and overlay timing as startFBApp.
	 */
	public void startPeriscopeApp(String url) {
		showProgressBar(PROGRESS_BAR_LOADING_EXTERNAL_APP);
		periscope_url = url;
		new WatchDog(this, false, 3000) {
			@Override
			protected void onAction() {
				final String app_id = "tv.periscope.android";
				if (isAppInstalled(app_id)) {
					startActivity(newPeriscopeIntent(getPackageManager(), periscope_url));
				} else {
					Toast.makeText(getJaltaTroApplication(), getString(R.string.voce_nao_tem_o_aplicativo_periscope), Toast.LENGTH_LONG).show();
					
					hideProgressBar(PROGRESS_BAR_LOADING_EXTERNAL_APP);
				}
			}
		}.start();
		new WatchDog(this, false, 6000) {
			@Override
			protected void onAction() {
				hideProgressBar(PROGRESS_BAR_LOADING_EXTERNAL_APP);
			}
		}.start();
	}

	/**
	 * The url is bound to the Twitter app only when that app is enabled; otherwise the intent
	 * carries no data.
	 */
	public static Intent newTwitterIntent(PackageManager pm, String url) {
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    try {
	        ApplicationInfo applicationInfo = pm.getApplicationInfo("com.twitter.android", 0);
	        if (applicationInfo.enabled) {
	            intent.setData(Uri.parse(url));
	            intent.setPackage("com.twitter.android");
	        }
	    } catch (PackageManager.NameNotFoundException ignored) {}
	    return intent;
	}

	public String twitter_url;

	/**
	 * Same two-stage launch and overlay timing as startFBApp.
	 */
	public void startTwitterApp(String url) {
		showProgressBar(PROGRESS_BAR_LOADING_EXTERNAL_APP);
		twitter_url = url;
		new WatchDog(this, false, 3000) {
			@Override
			protected void onAction() {
				final String app_id = "com.twitter.android";
				if (isAppInstalled(app_id)) {
					startActivity(newTwitterIntent(getPackageManager(), twitter_url));
				} else {
					Toast.makeText(getJaltaTroApplication(), getString(R.string.voce_nao_tem_o_aplicativo_twitter), Toast.LENGTH_LONG).show();
					
					hideProgressBar(PROGRESS_BAR_LOADING_EXTERNAL_APP);
				}
			}
		}.start();
		new WatchDog(this, false, 6000) {
			@Override
			protected void onAction() {
				hideProgressBar(PROGRESS_BAR_LOADING_EXTERNAL_APP);
			}
		}.start();
	}
	
	/**
	 * After 3000 ms opens a WhatsApp chat through an smsto: URI with a +55 prefix, so contact
	 * "2199990000" becomes "smsto:+552199990000". The overlay token is removed at 6000 ms.
	 */
	public void startWhatsApp() {
    		new WatchDog(this, false, 3000) {
			@Override
			protected void onAction() {
				Cursor c = getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data._ID }, 
	    		  ContactsContract.CommonDataKinds.Phone.NUMBER + "=?",
	    		  new String[] {whatsapp_contact}, null);
				c.moveToFirst();
				String s = "smsto:"+"+55"+whatsapp_contact;
				Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(s));
				Log.d("HomeActivity","startWhatsApp: "+s);
				i.setPackage("com.whatsapp");
				startActivity(i);
				c.close();
			}
		}.start();
		new WatchDog(this, false, 6000) {
			@Override
			protected void onAction() {
				hideProgressBar(PROGRESS_BAR_LOADING_EXTERNAL_APP);
			}
		}.start();
	}

	/**
	 * Same timing, but the number gets "55" without a plus sign and the intent goes through a
	 * chooser.
	 */
	public void startViber() {
    		new WatchDog(this, false, 3000) {
			@Override
			protected void onAction() {
				Uri uri = Uri.parse("smsto:"+"55"+viber_contact);
			    Intent waIntent = new Intent(Intent.ACTION_SENDTO, uri);
			    waIntent.setPackage("com.viber.voip");
			    startActivity(Intent.createChooser(waIntent, "Share"));
			}
		}.start();
		new WatchDog(this, false, 6000) {
			@Override
			protected void onAction() {
				hideProgressBar(PROGRESS_BAR_LOADING_EXTERNAL_APP);
			}
		}.start();
	}

	/**
	 * Stops playback, then after 3000 ms opens a skype: URI for skype_contact; the token is
	 * removed at 6000 ms.
	 */
	public void startSkype() {
    	stopStream();

    	new WatchDog(this, false, 3000) {
			@Override
			protected void onAction() {
		    	Intent i = new Intent(Intent.ACTION_VIEW);
		    	i.setData(Uri.parse("skype:"+skype_contact));
		    	startActivity(i);
			}
		}.start();
		new WatchDog(this, false, 6000) {
			@Override
			protected void onAction() {
				hideProgressBar(PROGRESS_BAR_LOADING_EXTERNAL_APP);
			}
		}.start();
	}

	/**
	 * Caches one Tracker per id so repeated Analytics runs reuse it; synchronized because the map
	 * is shared by every caller. An empty id returns null.
	 */
	synchronized Tracker getTracker(String trackerId) {
		Tracker tracker;
		if (trackerId.length() > 0) {
			if (!mTrackers.containsKey(trackerId)) {
				GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
				Tracker t = analytics.newTracker(trackerId);
				mTrackers.put(trackerId, t);
			}
			tracker = mTrackers.get(trackerId);
		} else {
			tracker = null;
		}
		return tracker;
	}
	
	/**
	 * Ringing or off-hook records whether audio was playing and stops it; idle restarts playback
	 * only when the latest record said it was playing. stopStream emptied the address, so that
	 * restart goes through a new broker lookup.
	 */
	private class MusicServicePhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incoming_number) {
			switch ( state ) {
	          case TelephonyManager.CALL_STATE_IDLE:
	        	  	if (was_playing) {
	        	  		playStream();
	        	  	}
	        	  break;
	          case TelephonyManager.CALL_STATE_OFFHOOK:
	          case TelephonyManager.CALL_STATE_RINGING:
	        	  if (isPlaying) {
	        		  was_playing = true;
	        	  } else {
	        		  was_playing = false;
	        	  }
	        	  stopStream();
	            break;
			}
		}
	}

	/**
	 * Receives player status in arg1 and holds the activity weakly, so the handler does not keep
	 * it alive. Playing and stopped update isPlaying; an error stops the stream, shows a toast and
	 * drops the PlayStream token; metadata is forwarded to the page.
	 */
	private static class UiHandler extends Handler {
        WeakReference<HomeActivity> mActivity;

        UiHandler(HomeActivity activity) {
        	mActivity = new WeakReference <HomeActivity> (activity);
        }

        public void handleMessage(Message msg) {
           	HomeActivity theActivity = mActivity.get();
           	
           	if (msg.arg1 == PlayerService.STATUS_PLAYING) {
           		theActivity.setPlaying(true);
           	} else if (msg.arg1 == PlayerService.STATUS_STOPPED) {
           		theActivity.setPlaying(false);
           	} else if (msg.arg1 == PlayerService.STATUS_ERROR) {
           			theActivity.stopStream();
           			theActivity.showMessage(theActivity.getString(R.string.erro_ao_reproduzir_o_audio));
           			theActivity.hideProgressBar(HomeActivity.PROGRESS_BAR_PLAYSTREAM);
           	} else if (msg.arg1 == PlayerService.STATUS_METADATA) {
				try {
					 // Metadata reaches the page only when the configuration's
					 // xml_use_streaming_metadata is "1"; singer and music are passed as quoted
					 // strings, with an empty third argument and the current key.
					 if (theActivity.webView != null && theActivity.getJSONData("xml_use_streaming_metadata").equals("1")) {
						 Bundle data = msg.getData();
						 String singer = data.getString("singer");
		                 String music = data.getString("music");
		                 
			             String url = "javascript:showMetatagsFromNative("+jsString(singer)+","+jsString(music)+",'', "+jsString(theActivity.getKey())+")";
		                 theActivity.webView.loadUrl(url);
					 }
				} catch (Exception ex) {
					ex.printStackTrace();
				}

           	}
        }
	}

	private static String jsString(String value) {
		return JSONObject.quote(value).replace("%", "\\u0025");
	}

	/**
	 * Created with the activity during construction and handed to each started player service
	 * inside a Messenger.
	 */
	public UiHandler handler = new UiHandler(this);

	/**
	 * Plain GET with 5000 ms connect and read timeouts; lines are joined without separators. An
	 * empty body or any exception appends "Error", and a non-200 status leaves the body empty.
	 */
	private static final class requestDataFromUrl extends AsyncTask<String, Integer, String> {
		private HomeActivity activity = null;

		private String command = "";
		private String callback = "";
		StringBuilder response = new StringBuilder();
		private Boolean error = false;

		public requestDataFromUrl(HomeActivity activity, String command, String callback) {
	    	this.activity = activity;
	    	this.command = command;
			this.callback = callback;
		}

		private static final int CONNECTION_TIMEOUT = 5000;

		@Override
		protected final String doInBackground(String... params) {
			try {
				URL url = new URL(command);
				HttpURLConnection httpconn = (HttpURLConnection)url.openConnection();
				httpconn.setConnectTimeout(CONNECTION_TIMEOUT);
				httpconn.setReadTimeout(CONNECTION_TIMEOUT);
				
				if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					final int bufferSize = 8192;
					BufferedReader input = new BufferedReader(new InputStreamReader(httpconn.getInputStream()), bufferSize);

				    String line = null;
				    while ((line = input.readLine()) != null) { response.append(line); }
				    if (response.toString().length() > 0) { error = false; }
				    else {response.append("Error"); error = true; }

					input.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				error = true;
				response.append("Error");
			}

			return null;
		}

		@Override
		protected final void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			error = false;
		}

		@Override
		protected final void onPostExecute(String result) {
			super.onPostExecute(result);

			if (activity.webView != null) {
				try {
					String url = "javascript:"+callback+"("+jsString(response.toString())+")";
					activity.webView.loadUrl(url);
					Log.d("HomeActivity","requestDataFromUrl >> "+url);
				} catch (Exception e) {
					Log.d("utf8", "conversion", e);
				}
			}
		}
	}
	
	/**
	 * Intercepts every navigation and always returns true, so the WebView itself loads only what
	 * reaches the last branch. Checks run in order, and the first four match anywhere in the url,
	 * so an https link containing "twitter" goes to startTwitterApp, not the browser.
	 */
	private final class ActivityWebViewClient extends WebViewClient {
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			if ((url != null) && url.indexOf("twitter") > -1)  {
				startTwitterApp(url);
			} else if ((url != null) && url.indexOf("periscope") > -1)  {
				startPeriscopeApp(url);
			} else if ((url != null) && url.indexOf("instagram") > -1)  {
				startInstagramApp(url);
			} else if ((url != null) && url.indexOf("facebook") > -1)  {
				startFBApp(url);
			} else if ((url != null) && url.startsWith("market://"))  {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 0);
			} else if ((url != null) && url.startsWith("mailto:"))  {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 0);
			} else if ((url != null) && url.startsWith("tel:"))  {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 0);
			} else if ((url != null) && url.startsWith("whatsapp:"))  {
				String[] s = url.split("://");
				sendWhatsAppMessageTo(s[1]);
			} else if ((url != null) && url.startsWith("viber:"))  {
				String[] s = url.split("://");
				sendViberMessageTo(s[1]);
			} else if ((url != null) && (url.startsWith("http://") || url.startsWith("https://")))  {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 0);
			}else{
				view.loadUrl(url);
			}
			return true;
		}

		/**
		 * Only the first finished page sets loaded and removes the Loading App token; later pages
		 * change nothing.
		 */
		public final void onPageFinished(WebView view, String url) {
			Log.d("HomeActivity","onPageFinished");
			super.onPageFinished(view, url);
			if (isLoaded() == false) {
				setLoaded(true);
				hideProgressBar(PROGRESS_BAR_LOADING_APP);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
			Log.d("HomeActivity","onPageStarted");
		}
	}

	/**
	 * Asks the broker for the current key's stream. A reply starting with "0" is split on ";" and
	 * its third field is the address; addresses ending in pls or m3u are downloaded, and their
	 * first line containing http is used instead. The background step stores the address and posts
	 * playStream to the UI thread, while other replies or failures set error, which onPostExecute
	 * reports.
	 */
	private static final class requestRadioStreamAddress extends AsyncTask<String, Integer, String> {
		private HomeActivity activity = null;

		private String command = "";
		private Boolean error = false;

		// playStream touches views, so it runs on the UI thread once the address is known.
		private final Runnable playStream = new Runnable() {
			public void run() { activity.playStream(); }
		};

	    public requestRadioStreamAddress(HomeActivity activity, String command) {
	    	this.activity = activity;
	    	this.command = command;
	    }

		private String parseLine(String line) {
			if (line != null) {
				line = line.trim();
				if (line.indexOf("http") >= 0) { line = line.substring(line.indexOf("http")); }
				else { line = ""; }
				return line;
			} else { return null; }
		}

		private static final int STREAMING_CONNECTION_TIMEOUT = 10000;

		@Override
		protected final String doInBackground(String... params) {
			StringBuilder response = new StringBuilder();

			try {
				URL url = new URL(command);
				HttpURLConnection httpconn = (HttpURLConnection)url.openConnection();
				httpconn.setConnectTimeout(STREAMING_CONNECTION_TIMEOUT);
				httpconn.setReadTimeout(STREAMING_CONNECTION_TIMEOUT);
				
				if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					final int bufferSize = 8192;
					BufferedReader input = new BufferedReader(new InputStreamReader(httpconn.getInputStream()), bufferSize);
					
				    String line = null;
				    while ((line = input.readLine()) != null) { response.append(line); }
				    if (response.toString().length() > 0) {
				    	if (response.toString().startsWith("0")) {
				    		String[] parameters = response.toString().split(";");
							if (parameters[2].endsWith("pls") || parameters[2].endsWith("m3u")) {
								httpconn.disconnect();
								url = new URL(parameters[2]);
								httpconn = (HttpURLConnection)url.openConnection();
								httpconn.setConnectTimeout(STREAMING_CONNECTION_TIMEOUT);
								httpconn.setReadTimeout(STREAMING_CONNECTION_TIMEOUT);
								BufferedReader br = new BufferedReader(new InputStreamReader(httpconn.getInputStream()));
								String l = null;
								LinkedList<String> murls = new LinkedList<String>();

								try {
									while ((l = br.readLine()) != null) {
										String murl = parseLine(l);
										if (murl != null && !murl.equals("")) {
											murls.add(murl);
										}
									}
								} catch (IOException e1) { e1.printStackTrace(); }
								// Only the first playlist entry is used; an empty playlist marks
								// an error.
								if (murls.size() > 0) {
									activity.setStreamAddress(murls.get(0));
									activity.runOnUiThread(playStream);
									error = false;
								}
								else { error = true; }
								br.close();
								httpconn.disconnect();
								input.close();
							} else {
								activity.setStreamAddress(parameters[2]);
								activity.runOnUiThread(playStream);
								error = false;
							}
				    	} else { error = true; }
				    }
				    else { error = true; }

					input.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				error = true;
			}

			return null;
		}

		@Override
		protected final void onCancelled() {
			if (error) {
				Toast.makeText(activity, activity.getString(R.string.reproducao_de_audio_cancelada), Toast.LENGTH_LONG).show();
			}
			super.onCancelled();
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			Toast.makeText(activity, activity.getString(R.string.recebendo_audio), Toast.LENGTH_LONG).show();
			
        	// The token stays until update() sees playback confirmed or onPostExecute reports an
        	// error.
        	activity.showProgressBar(PROGRESS_BAR_PLAYSTREAM);
			error = false;
		}

		@Override
		protected final void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// On error the token is removed and stopStream clears the playing flag and any stored
			// address.
			if (error) {
				Log.d("HomeActivity","requestRadioStreamAddress.onPostExecute => ERROR");
				Toast.makeText(activity, activity.getString(R.string.erro_ao_reproduzir_o_audio), Toast.LENGTH_LONG).show();
        
				activity.hideProgressBar(PROGRESS_BAR_PLAYSTREAM);
				activity.stopStream();
			}
		}
	}
	
	/**
	 * Reports the current key to the broker with 2000 ms connect and read timeouts; the reply is
	 * only logged.
	 */
	private static final class pingServer extends AsyncTask<String, Integer, String> {
		private HomeActivity activity = null;

		private String command = "";
		private Boolean error = false;

	    public pingServer(HomeActivity activity, String command) {
	    	this.activity = activity;
	    	this.command = command;
	    }

		private String parseLine(String line) {
			if (line != null) {
				line = line.trim();
				if (line.indexOf("http") >= 0) { line = line.substring(line.indexOf("http")); }
				else { line = ""; }
				return line;
			} else { return null; }
		}

		private static final int STREAMING_CONNECTION_TIMEOUT = 10000;

		@Override
		protected final String doInBackground(String... params) {
			StringBuilder response = new StringBuilder();

			try {
				URL url = new URL(command);
				HttpURLConnection httpconn = (HttpURLConnection)url.openConnection();
				httpconn.setConnectTimeout(2000);
				httpconn.setReadTimeout(2000);
				
				if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					final int bufferSize = 8192;
					BufferedReader input = new BufferedReader(new InputStreamReader(httpconn.getInputStream()), bufferSize);
					
				    String line = null;
				    while ((line = input.readLine()) != null) { response.append(line); }
				    if (response.toString().length() > 0) {
			    		Log.d("HomeActivity","ping: "+command+" >> "+response.toString());
			    		error = false;
				    }
				    else { error = true; }

					input.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				error = true;
			}

			return null;
		}

		@Override
		protected final void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			error = false;
		}

		@Override
		protected final void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
}
