/*
 * Checks playback end to end: the broker turns a station key into a stream, the app runs a player
 * service in the foreground, and the button, page button, loading bar, notification, metadata
 * calls, errors, phone calls and sleep keep in step with it. Most tests go through the host and
 * read the activity's state with assertPlaying and assertStopped. Others build PlayerService or
 * NativePlayerService directly, with a start intent whose Messenger gathers the statuses each
 * service sends back.
 */
package br.com.jaltatro.itatiaia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.telephony.TelephonyManager;
import android.view.View;

import br.com.jaltatro.sdk.NativePlayerService;
import br.com.jaltatro.sdk.PlayerService;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

public class PlayTest extends AppTest {

	/**
	 * Addresses served by the broker replacement, which the activity must report as its stream
	 * address once playing.
	 */
	static final String STREAM = "http://localhost:8089/stream";
	static final String HLS = "http://localhost:8089/radio.m3u8";

	/**
	 * Playing must agree in five places: the flag, the address, the button image, the page's last
	 * button call and the hidden loading bar.
	 */
	private void assertPlaying(String address) {
		assertTrue(activity.isPlaying);
		assertEquals(address, activity.getStreamAddress());
		assertEquals("btn_stop", image(R.id.btn_play));
		assertEquals("javascript:setPlayStopButton('STOP')", lastCall("setPlayStopButton"));
		assertEquals(View.GONE, visibility(R.id.browser_progressbar_container));
	}

	/**
	 * Stopped requires that neither player service is left running, besides the flag and both
	 * button states.
	 */
	private void assertStopped() {
		assertFalse(activity.isPlaying);
		assertFalse(running(PlayerService.class) || running(NativePlayerService.class));
		assertEquals("btn_play", image(R.id.btn_play));
		assertEquals("javascript:setPlayStopButton('PLAY')", lastCall("setPlayStopButton"));
	}

	/** A start command for this service and stream, its statuses kept in this list. */
	private static Intent start(String url, List<Integer> statuses) {
		// The Messenger's handler runs on the main looper, so statuses are only added when that
		// looper is idled or advanced.
		return new Intent().putExtra(PlayerService.EXTRA_URL, url).putExtra(PlayerService.EXTRA_MESSENGER,
				new Messenger(new Handler(Looper.getMainLooper(), m -> statuses.add(m.arg1))));
	}

	@Test
	public void pageSettingsPlayTheBrokersStationInAnOngoingServiceThatOpensTheApp() throws Exception {
		host.bridge().setJSON(Host.pageSettings());
		host.run(1500);
		assertPlaying(STREAM);
		assertTrue(host.broker.requests.get(0).startsWith("/getStreamAddress/radio/"));
		Notification notification = shadowOf(service(PlayerService.class)).getLastForegroundNotification();
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(new ComponentName(activity, HomeActivity.class),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent());
	}

	@Test
	public void playlistStationsPlayTheirFirstStreamAndAnotherKeySwitchesStation() throws Exception {
		play("radio-pls");
		assertPlaying(STREAM);
		PlayerService first = (PlayerService) service(PlayerService.class);
		// Sending the same key again keeps the same service instance; a new key fetches its m3u
		// playlist and starts a new one.
		host.bridge().setJSON(Host.pageSettings("key", "radio-pls"));
		host.run(500);
		assertSame(first, service(PlayerService.class));
		host.bridge().setJSON(Host.pageSettings("key", "radio-m3u"));
		host.run(1500);
		assertPlaying(STREAM);
		assertTrue(host.broker.requests.contains("/radio.m3u"));
		assertFalse(first == service(PlayerService.class));
	}

	@Test
	public void anUnknownStationOrNoBrokerIsAnErrorAndStops() throws Exception {
		// An unknown key and a stopped broker end the same way: the error toast, the hidden
		// loading bar and the stopped state.
		play("nenhuma");
		assertEquals(activity.getString(R.string.erro_ao_reproduzir_o_audio), toast());
		assertEquals(View.GONE, visibility(R.id.browser_progressbar_container));
		assertStopped();
		host.broker.stop();
		activity.playStopClick();
		host.run(1000);
		assertEquals(activity.getString(R.string.erro_ao_reproduzir_o_audio), toast());
		assertEquals(View.GONE, visibility(R.id.browser_progressbar_container));
		assertStopped();
		// The broker is already stopped, so it is set to null for Host.stop to skip it.
		host.broker = null;
	}

	@Test
	public void theButtonAndPlayStopClickStopAndPlay() throws Exception {
		play("radio");
		activity.findViewById(R.id.btn_play).performClick();
		host.run(500);
		assertStopped();
		activity.playStopClick();
		host.run(1500);
		assertPlaying(STREAM);
		activity.playStopClick();
		host.run(500);
		assertStopped();
	}

	@Test
	public void theSongNowPlayingReachesThePageWhenTheSettingsAskForIt() throws Exception {
		play("radio");
		assertEquals("javascript:showMetatagsFromNative(\"Banda do Sol\",\"Manhã de Domingo\",'', \"radio\")",
				host.pageCalls().stream().filter(c -> c.contains("showMetatags")).findFirst().get());
		int calls = host.pageCalls().size();
		PlayerService service = (PlayerService) service(PlayerService.class);
		// A StreamTitle without a separator is not sent to the page, and playback goes on.
		service.playerMetadata("StreamTitle", "Sem separador");
		host.run(100);
		assertFalse(host.pageCalls().subList(calls, host.pageCalls().size()).toString().contains("Sem separador"));
		assertPlaying(STREAM);
	}

	@Test
	public void noSongReachesThePageWhenTheSettingsSayNo() throws Exception {
		// With xml_use_streaming_metadata set to 0, the station still plays but the page gets no
		// metadata call at all.
		host.bridge().setJSON(Host.pageSettings("xml_use_streaming_metadata", "0"));
		host.run(2500);
		assertPlaying(STREAM);
		assertNull(lastCall("showMetatagsFromNative"));
	}

	@Test
	public void hlsPlaysThroughMediaPlayerAndPollsItsPlaylist() throws Exception {
		// MediaInfo gives the shadow media player a 60 s duration and a 100 ms preparation delay
		// for the HLS address, so it can prepare and play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HLS), new MediaInfo(60000, 100));
		play("radio-hls");
		assertPlaying(HLS);
		assertTrue(running(NativePlayerService.class));
		assertTrue(shadowOf(service(NativePlayerService.class)).getLastForegroundNotification() != null);
		host.run(4500);
		assertEquals(1, host.broker.requests.stream().filter(r -> r.equals("/radio.m3u8")).count());
	}

	@Test
	public void aMediaPlayerErrorIsShownAndStops() throws Exception {
		MediaInfo info = new MediaInfo(60000, 100);
		// The shadow player raises an error 500 ms into playback, which must end in the error
		// toast, the stopped state and no playlist request.
		info.scheduleErrorAtOffset(500, 1, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HLS), info);
		play("radio-hls");
		assertEquals(activity.getString(R.string.erro_ao_reproduzir_o_audio), toast());
		assertStopped();
		host.run(4000);
		assertFalse(host.broker.requests.contains("/radio.m3u8"));
		List<Integer> statuses = new ArrayList<Integer>();
		// EMULATE makes calls in invalid states behave as on a device rather than throw; the
		// directly built service then reports 1, then 2 and 1 after a second start with fresh
		// media info.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE));
		ServiceController<NativePlayerService> player = Robolectric.buildService(NativePlayerService.class,
				start(HLS, statuses)).create().startCommand(0, 1);
		host.advance(Duration.ofSeconds(1));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HLS), new MediaInfo(60000, 100));
		player.startCommand(0, 2);
		host.advance(Duration.ofSeconds(1));
		assertEquals(List.of(1, 2, 1), statuses);
		player.destroy();
	}

	@Test
	public void theDecoderStartsOnceAndLeavesTheForegroundWhenStoppedOrFailedBeforeItsAudio() throws Exception {
		// Two start commands for the same address must open the stream only once.
		ServiceController<PlayerService> player = Robolectric.buildService(PlayerService.class,
				start(STREAM, new ArrayList<Integer>())).create().startCommand(0, 1).startCommand(0, 2);
		Thread.sleep(500);
		assertEquals(1, host.broker.requests.stream().filter(r -> r.equals("/stream")).count());
		player.destroy();
		// Against a socket that never answers, destroying while connecting must leave the
		// foreground, and a run whose connection fails once the socket closes must leave it within
		// 500 ms.
		try (ServerSocket silent = new ServerSocket(0)) {
			Intent connecting = start("http://localhost:" + silent.getLocalPort() + "/", new ArrayList<Integer>());
			player = Robolectric.buildService(PlayerService.class, connecting).create().startCommand(0, 1);
			assertTrue(shadowOf(player.destroy().get()).isForegroundStopped());
			player = Robolectric.buildService(PlayerService.class, connecting).create().startCommand(0, 1);
		}
		Thread.sleep(500);
		assertTrue(shadowOf(player.get()).isForegroundStopped());
	}

	@Test
	public void aPhoneCallStopsPlayingAndIdleResumesIt() throws Exception {
		play("radio");
		TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing stops playback and idle resumes it; after a manual stop, an offhook then idle
		// leaves it stopped.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		host.run(500);
		assertStopped();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		host.run(1500);
		assertPlaying(STREAM);
		activity.playStopClick();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		host.run(1500);
		assertStopped();
	}

	@Test
	public void sleepStopsAndCloses() throws Exception {
		play("radio");
		// sleep stops the player service and finishes the activity.
		host.bridge().sleep();
		host.run(200);
		assertFalse(running(PlayerService.class));
		assertTrue(activity.isFinishing());
	}
}
