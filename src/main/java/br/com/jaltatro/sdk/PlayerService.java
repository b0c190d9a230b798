package br.com.jaltatro.sdk;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import br.com.jaltatro.itatiaia.HomeActivity;
import br.com.jaltatro.itatiaia.R;

import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

/**
 * Plays the stream through MultiPlayer and forwards status codes and StreamTitle metadata to the
 * caller's Messenger.
 */
public class PlayerService extends Service implements PlayerCallback {

	public final static int STATUS_STOPPED = 0;
	public final static int STATUS_PLAYING = 1;
	public final static int STATUS_ERROR = 2;
	public final static int STATUS_HIDEPROGRESSBAR = 3;
	public final static int STATUS_METADATA = 4;

	public static final String EXTRA_MESSENGER = "br.com.jaltatro.sdk.EXTRA_MESSENGER";
	public static final String EXTRA_URL = "br.com.jaltatro.sdk.EXTRA_URL";

	private MultiPlayer multiPlayer;
	private Messenger messenger;
	/**
	 * Reflects the decoder's buffer reports from playerPCMFeedBuffer, not the play request.
	 */
	private boolean isPlaying = false;
	/**
	 * Set by the play request until stop or the decoder's end, so that a start or a stop that
	 * comes before audio is buffered is seen. Both play and stop check it.
	 */
	private boolean isStarted = false;

	// This is the Notification ID referenced in statusbar notifications
		private final static int NOTIFY_ME_ID=27071976;	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("PlayerService", "onStartCommand");

		String url = intent.getStringExtra(EXTRA_URL);
		messenger = (Messenger) intent.getExtras().get(EXTRA_MESSENGER);

		play(url);

		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i("PlayerService", "onDestroy");
		stop();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("PlayerService", "onBind");
		return null;
	}

	private void play(String url) {

		Log.i("PlayerService", "play");

		if (!isStarted) {
			isStarted = true;

			// Metadata is turned on so that playerMetadata receives StreamTitle.
			getPlayer().setResponseCodeCheckEnabled(false);
			getPlayer().setMetadataEnabled(true);
			getPlayer().playAsync(url);

			Intent i1 = new Intent(this, HomeActivity.class);
			PendingIntent pi = PendingIntent.getActivity(this, 0, i1, 0);

			Notification notification = new NotificationCompat.Builder(this)
			.setContentTitle(getString(R.string.app_name))
			.setContentText("By JaltaTro")
			.setSmallIcon(R.mipmap.ic_launcher)
			.setContentIntent(pi)
			.build();

			// Keeps the notification ongoing and not clearable
			notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | 0x20000000;

			// The service is foreground from the play request on, before any audio starts.
			startForeground(NOTIFY_ME_ID, notification);


			Log.i("PlayerService", "playing...");
		}
	}

	private void stop() {

		Log.i("PlayerService", "stop");

		// Does nothing unless a play was requested.
		if (isStarted) {
			isStarted = false;
			Log.w(getClass().getName(), "Got to stop()!");
			stopForeground(true);
			Log.i("PlayerService", "stopped!!!");

			if (getPlayer() != null) {
				getPlayer().stop();
			}
			sendStatus(STATUS_STOPPED);
		}

	}

	private MultiPlayer getPlayer() {
		return multiPlayer == null ? multiPlayer = new MultiPlayer(this)
		: multiPlayer;
	}

	private void sendStatus(int status) {
		if (messenger != null) {
			Message msg = Message.obtain();
			msg.arg1 = status;
			try {
				messenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	// Aux to send the radio stream metadata to the messenger
	private void sendMetaData(String singer, String music) {
		if (messenger != null) {
			Message msg = Message.obtain();
			msg.arg1 = STATUS_METADATA;

			Bundle data = new Bundle();
			data.putString("music", music);
			data.putString("singer", singer);

			msg.setData(data);

			try {
				messenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void playerStarted() {
		Log.i("PlayerService", "playerStarted");
	}

	@Override
	public void playerPCMFeedBuffer(boolean isPlaying,
			int audioBufferSizeMs, int audioBufferCapacityMs) {
		Log.i("PlayerService", "playerPCMFeedBuffer");
		// Each buffer report updates isPlaying and sends either STATUS_PLAYING or STATUS_STOPPED.
		this.isPlaying = isPlaying;
		if (isPlaying) {
			sendStatus(STATUS_PLAYING);
		} else {
			sendStatus(STATUS_STOPPED);
		}
	}

	@Override
	public void playerStopped(int perf) {
		Log.i("PlayerService", "playerStopped");
		this.isPlaying = false;
		this.isStarted = false;
		sendStatus(STATUS_STOPPED);
	}

	@Override
	public void playerException(Throwable t) {
		Log.i("PlayerService", "playerException");
		// stop runs while isStarted is still true, so it stops the player and leaves the foreground.
		stop();
		this.isPlaying = false;
		sendStatus(STATUS_ERROR);
		sendStatus(STATUS_STOPPED);
	}

	@Override
	public void playerMetadata(String key, String value) {
		Log.i("PlayerService", "playerMetadata("+key+"):"+value);
		try {
			if (key.equals("StreamTitle")) {
				// Expects "Artist-Title", so "A-B" sends singer "A" and music "B". A title without
				// "-" throws and is only logged. "A-B-C" sends "B-C" as music.
				String[] data = value.split("-", 2);
				sendMetaData(data[0], data[1]);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void playerAudioTrackCreated(AudioTrack audioTrack) {
		Log.i("PlayerService", "playerAudioTrackCreated");
	}
}
