package br.com.jaltatro.itatiaia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The app launched in its host with the broker replacement running, page loaded. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.RecordingWebView.class, Host.DeviceAudio.class })
public abstract class AppTest {

	protected Host host;
	protected HomeActivity activity;

	@Before
	public void launch() throws Exception {
		host = Host.start();
		activity = host.activity;
	}

	@After
	public void end() throws Exception {
		host.stop();
	}

	/** The page hands over its settings, with this station, and the host runs for 1.5 s. */
	protected void play(String key) throws Exception {
		host.bridge().setJSON(Host.pageSettings("key", key));
		host.run(1500);
	}

	protected boolean running(Class<?> service) {
		return host.services.containsKey(new ComponentName(activity, service));
	}

	/** The running instance of this service. */
	protected Service service(Class<?> service) {
		return host.services.get(new ComponentName(activity, service)).get();
	}

	protected int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	protected String image(int id) {
		return Host.image(activity.findViewById(id));
	}

	/** The last call to this page function, or null. */
	protected String lastCall(String function) {
		String last = null;
		for (String call : host.pageCalls()) {
			if (call.startsWith("javascript:" + function + "(")) {
				last = call;
			}
		}
		return last;
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected Intent startedActivity() {
		return shadowOf(activity).getNextStartedActivity();
	}
}
