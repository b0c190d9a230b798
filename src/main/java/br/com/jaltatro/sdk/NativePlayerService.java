/*
 * Foreground service that plays a stream URL with MediaPlayer and sends status codes to the
 * caller's Messenger. onStartCommand takes the URL and Messenger from the intent and calls play,
 * which prepares the player asynchronously. onPrepared then starts playback, posts an ongoing
 * notification and reports STATUS_PLAYING. play also schedules a timer that fetches the same URL
 * in an AsyncTask and parses it as an HLS playlist. onDestroy calls stop, which cancels the timer
 * and releases the player.
 */
package br.com.jaltatro.sdk;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import br.com.jaltatro.itatiaia.HomeActivity;
import br.com.jaltatro.itatiaia.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NativePlayerService extends Service implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

	/**
	 * Status codes sent as Message.arg1 by sendStatus.
	 */
	public final static int STATUS_STOPPED = 0;
	public final static int STATUS_PLAYING = 1;
	public final static int STATUS_ERROR = 2;
	public final static int STATUS_HIDEPROGRESSBAR = 3;

	public static final String EXTRA_MESSENGER = "br.com.jaltatro.sdk.EXTRA_MESSENGER";
	public static final String EXTRA_URL = "br.com.jaltatro.sdk.EXTRA_URL";

	private String streamUrl;
	private Timer timer;
	private TimerTask timer_task;
	private MediaPlayer mediaPlayer;
	/**
	 * Replaced on each start command. While it is null, sendStatus drops the status.
	 */
	private Messenger messenger;
	/**
	 * Set by stop so that a prepare which finishes later does not start playback or go to the
	 * foreground.
	 */
	private boolean isStopped = false;
	
    // This is the Notification ID referenced in statusbar notifications
	private final static int NOTIFY_ME_ID=27071976;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("JaltaTroService", "onStartCommand");

		String url = intent.getStringExtra(EXTRA_URL);
		messenger = (Messenger) intent.getExtras().get(EXTRA_MESSENGER);

		play(url);

		// The system does not recreate this service with a null intent after killing it, which
		// matters because the extras are read without a null check.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i("JaltaTroService", "onDestroy");
		stop();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("JaltaTroService", "onBind");
		return null;
	}

	private void play(String url) {

		Log.i("JaltaTroService", "play");

		// While audio is playing, a new URL is ignored. Otherwise the player is reset and prepared
		// again.
		if (!getPlayer().isPlaying()) {

			try {
				streamUrl = url;

				// Back to idle from an earlier error or prepare, so that the data source can be set.
				getPlayer().reset();
				getPlayer().setDataSource(url);
				getPlayer().setOnPreparedListener(this);
				getPlayer().setOnErrorListener(this);
				getPlayer().setAudioStreamType(AudioManager.STREAM_MUSIC);
				getPlayer().prepareAsync();

				// Cancels an earlier polling timer so that only one keeps running.
				if (timer != null) {
					timer.cancel();
				}
				timer = new Timer();
				timer_task = new TimerTask() {
					@Override
					public void run() {
						new requestRadioStreamInfo(NativePlayerService.this,
								streamUrl).execute();
					}
				};
				// First fetch after 5000 ms, then one every 60000 ms until stop cancels the timer.
				timer.schedule(timer_task, 5000, 60000);

			} catch (Exception ex) {
				ex.printStackTrace();
				sendStatus(STATUS_ERROR);
			}
		}
	}

	private void stop() {
		
		isStopped = true;
		if (timer != null) {
			timer.cancel();
		}
		
		Log.i("JaltaTroService", "stop");

		// While playing, stops and releases the player, reports STATUS_STOPPED and removes the
		// notification. Otherwise it only releases the player.
		if (getPlayer().isPlaying()) {
			Log.w(getClass().getName(), "Got to stop()!");
			if (getPlayer() != null) {
		      	getPlayer().stop();
	        	getPlayer().release();
				Log.i("JaltaTroService", "stopped!!!");
				sendStatus(STATUS_STOPPED);
			}
			stopForeground(true);
		} else {
			getPlayer().release();
		}
	}

	/**
	 * Creates the player lazily on first use and then returns the same instance.
	 */
	private MediaPlayer getPlayer() {
		return mediaPlayer == null ? mediaPlayer = new MediaPlayer()
				: mediaPlayer;
	}

	private void sendStatus(int status) {
		if (messenger != null) {
			// Takes a pooled message. A RemoteException, raised when the receiver's process is
			// gone, is only printed.
			Message msg = Message.obtain();
			msg.arg1 = status;
			try {
				messenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A prepare that finishes after stop is ignored.
		if (!isStopped) {
			mp.start();
			Intent i = new Intent(this, HomeActivity.class);
			// Tapping the notification opens HomeActivity.
			PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
			
			Notification notification = new NotificationCompat.Builder(this)
				.setContentTitle(getString(R.string.app_name))
				.setContentText("By JaltaTro")
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentIntent(pi)
				.build();
			
			// Keeps the notification ongoing and not clearable
			notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | 0x20000000;
			
			// Playing in the foreground with this notification keeps the process from being
			// treated as idle while audio plays.
			startForeground(NOTIFY_ME_ID, notification);

			Log.i("JaltaTroService", "playing...");
			sendStatus(STATUS_PLAYING);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		sendStatus(STATUS_ERROR);
		// Returning false tells MediaPlayer the error was not handled.
		return false;
	}
	
	/**
	 * Fetches the stream URL off the main thread and hands the response body to parseHLSMetadata.
	 */
	private static final class requestRadioStreamInfo extends
			AsyncTask<String, Integer, String> {
				
		private NativePlayerService player;
		private String url;
		private Boolean error = false;

		private static final int STREAMING_CONNECTION_TIMEOUT = 10000;
		
		public requestRadioStreamInfo(NativePlayerService player, String url) {
			this.player = player;
			this.url = url;
		}
			
		/**
		 * Returns the text from the first "http" onward, "" if there is none, and null for a null
		 * line. For example, "  ab http-x " becomes "http-x".
		 */
		private String parseLine(String line) {
			String r = null;
			if (line != null) {
				line = line.trim();
				r = line.indexOf("http") >= 0 ? line.substring(line.indexOf("http")) : "";
			}
			return r;
		}

		@Override
		protected final String doInBackground(String... params) {

			try {
				URL _url = new URL(url);
				HttpURLConnection httpconn = (HttpURLConnection) _url
						.openConnection();
				// The connect and read timeouts are 10000 ms (10 s).
				httpconn.setConnectTimeout(STREAMING_CONNECTION_TIMEOUT);
				httpconn.setReadTimeout(STREAMING_CONNECTION_TIMEOUT);
				// Only a 200 response is parsed; other codes just disconnect.
				if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					player.parseHLSMetadata(httpconn.getInputStream());
				}
				httpconn.disconnect();

			} catch (Exception ex) {
				ex.printStackTrace();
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
		protected final void onPostExecute(final String success) {
			super.onPostExecute(success);
		}
	}
	
	/**
	 * A "#EXTM3U" line starts a new map. Each "#EXTINF" line's first run of digits becomes the
	 * value, keyed by the next line. For example, "#EXTINF:10.5," followed by "s1.ts" gives
	 * {"s1.ts": 10}. An IOException yields null.
	 */
	private HashMap<String, Integer> parseHLSMetadata(InputStream i) {
		HashMap<String, Integer> segmentsMap = null;
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(
					i, "UTF-8"));
			String line;
			String digitRegex = "\\d+";
			Pattern p = Pattern.compile(digitRegex);
			while ((line = r.readLine()) != null) {
				if (line.equals("#EXTM3U")) {
					segmentsMap = new HashMap<String, Integer>();
				} else {
					if (line.contains("#EXTINF")) {
						Matcher matcher = p.matcher(line);
						matcher.find();
						segmentsMap.put(r.readLine(),Integer.parseInt(matcher.group(0)));
					}
				}
			}
			r.close();
		} catch (IOException e) {
			e.printStackTrace();
			segmentsMap = null;
		}
		return segmentsMap;
	}
}
