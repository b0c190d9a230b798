/*
 * Runs the app as a user would start it and prints what a person would see, for reading rather
 * than asserting. It hands the page's settings to the bridge, runs for the seconds system
 * property, then prints the screen, the page's javascript calls and each service's foreground
 * notification; finally always stops the host.
 */
package br.com.jaltatro.itatiaia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The start: the app in its host, as a user starts it. Run with
 * mvn -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class AppRun {

	@Test
	public void run() throws Exception {
		Host host = Host.start();
		try {
			host.bridge().setJSON(Host.pageSettings());
			// Long.getLong reads a system property, so -Dseconds=30 gives 30000 ms, 10 s when
			// unset; the host sleeps through each 50 ms step, so this takes that long in real
			// time.
			host.run(Long.getLong("seconds", 10) * 1000);
			HomeActivity activity = host.activity;
			System.out.println("== screen");
			System.out.println("loading bar: " + visibility(activity.findViewById(R.id.browser_progressbar_container)));
			System.out.println("playing: " + activity.isPlaying + " (" + activity.getStreamAddress() + ")");
			System.out.println("play button: " + Host.image(activity.findViewById(R.id.btn_play)));
			System.out.println("volume gauge: " + Host.image(activity.findViewById(R.id.gaugeBar)));
			System.out.println("banner: " + visibility(activity.findViewById(R.id.banner)));
			System.out.println("== page calls (in order, each when it changes)");
			java.util.Map<String, String> last = new java.util.HashMap<String, String>();
			for (String call : host.pageCalls()) {
				// Map.put returns the last call kept for the same function name, the text before
				// the first parenthesis, so a call prints only when it differs from that
				// function's previous call: setVolume('46') twice prints once.
				if (!call.equals(last.put(call.substring(0, call.indexOf('(')), call))) {
					System.out.println(call);
				}
			}
			System.out.println("== notifications");
			for (ServiceController<? extends Service> service : host.services.values()) {
				Notification n = shadowOf(service.get()).getLastForegroundNotification();
				if (n != null) {
					System.out.println(service.get().getClass().getSimpleName() + ": "
							+ n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
							+ ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " (ongoing)" : ""));
				}
			}
		} finally {
			host.stop();
		}
	}

	private static String visibility(View view) {
		return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
	}
}
