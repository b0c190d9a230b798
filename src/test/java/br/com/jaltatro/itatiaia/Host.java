package br.com.jaltatro.itatiaia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import broker.BrokerServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part of a run under Robolectric, and no more: the broker replacement, the activity
 * built from the manifest, the page's load and its own settings handed to the bridge, each started
 * service run (and stopped) as Android would, and the clock.
 */
public class Host {

	/** Records every URL the WebView is told to load, the page's javascript: calls included. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		public static final List<String> loaded = Collections.synchronizedList(new ArrayList<String>());

		@Implementation
		protected void loadUrl(String url) {
			loaded.add(url);
			super.loadUrl(url);
		}
	}

	/** A device's audio service: the volume keys move the music stream while it plays. */
	@Implements(AudioManager.class)
	public static class DeviceAudio extends ShadowAudioManager {
		@Implementation
		protected void adjustVolume(int direction, int flags) {
			adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, flags);
		}
	}

	public static final String PAGE = "file:///android_asset/www/index.html";
	private static final long STEP_MS = 50;

	public BrokerServer broker;
	public ActivityController<HomeActivity> controller;
	public HomeActivity activity;
	public final Map<ComponentName, ServiceController<? extends Service>> services =
			new LinkedHashMap<ComponentName, ServiceController<? extends Service>>();
	private int startId = 0;

	/** Starts the broker replacement where app_broker_url points, then the app with its page loaded. */
	public static Host start() throws Exception {
		Host host = new Host();
		host.startBroker();
		host.launch();
		host.pageFinished();
		return host;
	}

	public void startBroker() throws Exception {
		String url = RuntimeEnvironment.getApplication().getString(R.string.app_broker_url);
		broker = BrokerServer.start(Uri.parse(url).getPort());
	}

	/** Builds HomeActivity from the manifest; its WebView starts loading the page. */
	public void launch() {
		RecordingWebView.loaded.clear();
		controller = Robolectric.buildActivity(HomeActivity.class).setup();
		activity = controller.get();
	}

	public WebView webView() {
		return (WebView) activity.findViewById(R.id.webview);
	}

	/** What the WebView does when the page has loaded: it enters the history, the client is told. */
	public void pageFinished() {
		shadowOf(webView()).pushEntryToHistory(PAGE);
		shadowOf(webView()).getWebViewClient().onPageFinished(webView(), PAGE);
	}

	/** The bridge the page calls, as the page finds it under the name JaltaTro. */
	public HomeActivity bridge() {
		return (HomeActivity) shadowOf(webView()).getJavascriptInterface("JaltaTro");
	}

	/** The settings the page's own script hands to JaltaTro.setJSON, read from the page. */
	public static String pageSettings() throws Exception {
		String page = new String(Files.readAllBytes(Paths.get("src/main/assets/www/index.html")), StandardCharsets.UTF_8);
		String open = "<script id=\"settings\" type=\"application/json\">";
		int from = page.indexOf(open) + open.length();
		return page.substring(from, page.indexOf("</script>", from));
	}

	/** The page's settings with one value changed. */
	public static String pageSettings(String name, String value) throws Exception {
		return new org.json.JSONObject(pageSettings()).put(name, value).toString();
	}

	/** Runs the looper and the started services for this long, in real time as well. */
	public void run(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += STEP_MS) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
			runServices();
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(STEP_MS);
		}
	}

	/** Moves the clock on at once, with no real time for other threads. */
	public void advance(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/** Does what Android does with the services the app has stopped and started since the last call. */
	public void runServices() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		while ((intent = app.getNextStoppedService()) != null) {
			ServiceController<? extends Service> running = services.remove(intent.getComponent());
			if (running != null) {
				running.destroy();
			}
		}
		while ((intent = app.getNextStartedService()) != null) {
			ServiceController<? extends Service> running = services.get(intent.getComponent());
			if (running == null) {
				running = Robolectric.buildService(serviceClass(intent), intent).create();
				services.put(intent.getComponent(), running);
			}
			running.withIntent(intent).startCommand(0, ++startId);
		}
	}

	private static Class<? extends Service> serviceClass(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The name of the image resource a view shows as its background. */
	public static String image(View view) {
		return view.getResources().getResourceEntryName(shadowOf(view.getBackground()).getCreatedFromResId());
	}

	public List<String> pageCalls() {
		List<String> calls = new ArrayList<String>();
		synchronized (RecordingWebView.loaded) {
			for (String url : RecordingWebView.loaded) {
				if (url.startsWith("javascript:")) {
					calls.add(url);
				}
			}
		}
		return calls;
	}

	/** Ends the run: the activity goes, the services it left are stopped, the broker stops. */
	public void stop() {
		if (!controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
		runServices();
		for (ServiceController<? extends Service> running : services.values()) {
			running.destroy();
		}
		services.clear();
		if (broker != null) {
			broker.stop();
		}
	}
}
