/*
 * Checks the app's start: the launcher entry and application class, the page, bridge and loading
 * bar of a freshly built activity, the device UUID kept across runs and sent to the broker, the
 * Android id read once, the WebView state kept on recreation, and that destroying the activity
 * ends the stream and the call listener.
 */
package br.com.jaltatro.itatiaia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;

import br.com.jaltatro.sdk.PlayerService;

import org.junit.Test;

public class LaunchTest extends AppTest {

	@Test
	public void theLauncherStartsTheAppWithThePageItsBridgeAndALoadingBarUntilLoaded() throws Exception {
		assertEquals(HomeActivity.class.getName(), activity.getPackageManager()
				.getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());
		// Built without start(), this host has no broker and no finished page, so the loading bar
		// can be seen before pageFinished hides it; it is stopped here because the base class
		// stops only its own host.
		Host fresh = new Host();
		fresh.launch();
		assertTrue(fresh.activity.getApplication() instanceof HomeApplication);
		assertEquals(Host.PAGE, shadowOf(fresh.webView()).getLastLoadedUrl());
		assertSame(fresh.activity, fresh.bridge());
		assertEquals(View.VISIBLE, fresh.activity.findViewById(R.id.browser_progressbar_container).getVisibility());
		fresh.pageFinished();
		assertEquals(View.GONE, fresh.activity.findViewById(R.id.browser_progressbar_container).getVisibility());
		fresh.stop();
	}

	@Test
	public void theDeviceUuidIsKeptAndSentInEveryBrokerCall() throws Exception {
		play("radio");
		String uuid = activity.getSharedPreferences(HomeActivity.PREFS_NAME, 0).getString("UUID", "");
		assertTrue(uuid.matches("[0-9A-F]{32}"));
		assertEquals("/getStreamAddress/radio/" + uuid + "/Android", host.broker.requests.get(0));
		// Within one test the preferences outlive the host, so a new host's first broker request
		// must carry the same UUID.
		host.stop();
		host = Host.start();
		host.bridge().setJSON(Host.pageSettings());
		host.run(300);
		assertEquals("/getStreamAddress/radio/" + uuid + "/Android", host.broker.requests.get(0));
	}

	@Test
	public void theApplicationReadsTheAndroidIdOnceAndNamesTheDevice() {
		HomeApplication app = (HomeApplication) activity.getApplication();
		// The second ANDROID_ID write must not change the result, showing the id is read once and
		// then kept.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		assertEquals("a1b2c3d4", app.getUUID());
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "outro");
		assertEquals("a1b2c3d4", app.getUUID());
		assertEquals("Android", app.getDevice());
	}

	@Test
	public void theWebViewStateSurvivesRecreation() {
		// Clearing the record first proves that recreation restores the page's history without any
		// new loadUrl.
		Host.RecordingWebView.loaded.clear();
		host.controller.recreate();
		WebView web = (WebView) host.controller.get().findViewById(R.id.webview);
		assertEquals(Host.PAGE, web.copyBackForwardList().getCurrentItem().getUrl());
		assertTrue(Host.RecordingWebView.loaded.isEmpty());
	}

	@Test
	public void destroyStopsTheStreamAndTheCallListener() throws Exception {
		play("radio");
		host.controller.pause().stop().destroy();
		host.run(300);
		assertFalse(running(PlayerService.class));
		// was_playing is set by hand so that an idle call state would start playing if the
		// listener still ran; an unchanged request count shows it does not.
		activity.was_playing = true;
		int requests = host.broker.requests.size();
		TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		host.run(500);
		assertEquals(requests, host.broker.requests.size());
	}
}
