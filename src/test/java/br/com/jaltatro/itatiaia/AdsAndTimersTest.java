/*
 * Drives the launched app to check its ads and its per-minute timers: the interstitial panel and
 * the banner that replaces it, the banner's rebuild on rotation and its life with the activity,
 * and the analytics hit and ping sent while playing. Each test hands the page's settings to the
 * bridge, runs the host clock, then reads view visibility, Robolectric's log records and the
 * broker's request list.
 */
package br.com.jaltatro.itatiaia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AdsAndTimersTest extends AppTest {

	/**
	 * Counts log lines under the tag whose message starts with the prefix; an empty prefix matches
	 * every line, which is how the Tracker check asserts that no hit was logged at all.
	 */
	private long logged(String tag, String message) {
		return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.startsWith(message)).count();
	}

	@Test
	public void theInterstitialShowsAfterItsPanelAndClosesToABanner() throws Exception {
		host.bridge().setJSON(Host.pageSettings());
		// At 3.5 s the interstitial's progress panel is up and the banner hidden; by 9 s in total
		// the panel is gone, one interstitial was shown and the banner holds an AdView.
		host.run(3500);
		assertEquals(View.VISIBLE, visibility(R.id.ad_progressbar_container));
		assertEquals(View.GONE, visibility(R.id.banner));
		host.run(5500);
		assertEquals(View.GONE, visibility(R.id.ad_progressbar_container));
		assertEquals(1, logged("InterstitialAd", "show interstitial-radio"));
		assertEquals(View.VISIBLE, visibility(R.id.banner));
		assertTrue(((ViewGroup) activity.findViewById(R.id.banner)).getChildAt(0) instanceof AdView);
	}

	@Test
	public void aFailedInterstitialGivesABannerRebuiltOnRotationThatFollowsTheActivity() throws Exception {
		// With the interstitial id blanked, the progress panel is already gone after 3.5 s and the
		// banner is showing.
		host.bridge().setJSON(Host.pageSettings("admob_interstitial_android", ""));
		host.run(3500);
		ViewGroup banner = (ViewGroup) activity.findViewById(R.id.banner);
		assertEquals(View.GONE, visibility(R.id.ad_progressbar_container));
		assertEquals(View.VISIBLE, banner.getVisibility());
		View first = banner.getChildAt(0);
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		host.controller.configurationChange(landscape);
		host.run(100);
		assertEquals(1, banner.getChildCount());
		assertNotSame(first, banner.getChildAt(0));
		assertEquals(View.VISIBLE, banner.getVisibility());
		host.controller.pause().resume();
		assertEquals(1, logged("AdView", "pause banner-radio"));
		assertEquals(1, logged("AdView", "resume banner-radio"));
		host.controller.pause().stop().destroy();
		assertEquals(View.GONE, banner.getVisibility());
		assertEquals(0, banner.getChildCount());
	}

	@Test
	public void everyMinuteOfPlayingSendsAnAnalyticsHitAndAPing() throws Exception {
		play("radio");
		// play leaves the station playing, so this click stops it; a minute passed while stopped
		// must log no hit and send no ping.
		activity.playStopClick();
		host.run(300);
		host.advance(Duration.ofSeconds(60));
		host.run(300);
		assertEquals(0, logged("Tracker", ""));
		assertEquals(0, host.broker.requests.stream().filter(r -> r.startsWith("/ping/")).count());
		activity.playStopClick();
		host.run(1500);
		host.advance(Duration.ofSeconds(60));
		host.run(300);
		assertEquals(1, logged("Tracker", "UA-00000000-1 screenview Audiencia"));
		String uuid = activity.getSharedPreferences(HomeActivity.PREFS_NAME, 0).getString("UUID", "");
		assertEquals(1, logged("HomeActivity", "ping: http://localhost:8089/ping/radio/" + uuid + "/Android >> pong;radio;1"));
	}
}
