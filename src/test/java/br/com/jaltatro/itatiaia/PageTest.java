/*
 * Exercises what the page reaches through the bridge and the WebView client: volume keys and the
 * gauge, sharing, the back-key dialog, links that open an installed app or toast that it is
 * missing, messenger links that add a contact first, and fetching a URL into a page callback. Apps
 * count as installed once a package entry is added to the shadow package manager, links are
 * followed through the client's shouldOverrideUrlLoading, and contacts go to a test provider
 * registered under the contacts authority, so their rows can be counted afterwards.
 */
package br.com.jaltatro.itatiaia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;

import br.com.jaltatro.sdk.PlayerService;

import contacts.ContactsProvider;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PageTest extends AppTest {

	/** A device's contacts provider that refuses to add, as without the contacts permission. */
	public static class RefusingContacts extends ContactsProvider {
		/**
		 * Stands in for the contacts provider and fails every insert with a SecurityException,
		 * whose message must then reach the user as a toast.
		 */
		@Override
		public Uri insert(Uri uri, android.content.ContentValues values) {
			throw new SecurityException("sem permissão");
		}
	}

	/**
	 * Registers a package with only its name set, which is enough for the app's installed-app
	 * checks to find it.
	 */
	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	/**
	 * Follows a link as the WebView would, by asking its client whether to override loading; the
	 * result is ignored, and the effects are read from started activities, toasts and the last
	 * loaded URL.
	 */
	private void click(String url) {
		WebViewClient client = shadowOf(host.webView()).getWebViewClient();
		client.shouldOverrideUrlLoading(host.webView(), url);
	}

	/**
	 * Looks the missing-app message up by resource name, so each app key used in these tests needs
	 * a string named voce_nao_tem_o_aplicativo_ plus that key.
	 */
	private String missing(String app) {
		return activity.getString(activity.getResources().getIdentifier("voce_nao_tem_o_aplicativo_" + app, "string",
				activity.getPackageName()));
	}

	/**
	 * Counts contact data rows whose phone number column equals the value; a provider must be
	 * registered first.
	 */
	private int contacts(String number) {
		Cursor c = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data._ID }, ContactsContract.CommonDataKinds.Phone.NUMBER + "=?",
				new String[] { number }, null);
		return c.getCount();
	}

	@Test
	public void volumeKeysAndThePageMoveTheVolumeAndTheGauge() throws Exception {
		// A volume key before any settings arrive is still consumed, as the true return shows.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		host.bridge().setJSON(Host.pageSettings());
		host.run(300);
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		assertEquals("rightslide", image(R.id.gaugeBar));
		// setVolume takes a percentage; 50 sets the music stream to 7 and the gauge to v7, and the
		// page is told 46 rather than 50, since the value sent back follows the stream volume
		// actually set, as 8 gives 53 after one key press.
		host.bridge().setVolume("50");
		host.run(300);
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("v7", image(R.id.gaugeBar));
		assertEquals("javascript:setVolume('46')", lastCall("setVolume"));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		host.run(300);
		assertEquals("v8", image(R.id.gaugeBar));
		assertEquals("javascript:setVolume('53')", lastCall("setVolume"));
		host.bridge().setVolume("0");
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		host.run(300);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("v6", image(R.id.gaugeBar));
	}

	@Test
	public void shareOpensATextChooser() {
		host.bridge().showShareDialog();
		Intent chooser = startedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		assertEquals("Ouça a rádio com o App Rádio: http://play.google.com/store/apps/details?id=br.com.jaltatro.itatiaia",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theBackKeyAsksBeforeItStopsAndCloses() throws Exception {
		play("radio");
		// The back key returns false and opens a confirm dialog; its negative button keeps the
		// stream and the activity, while the positive one stops the player service and finishes.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.deseja_fechar_o_aplicativo), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.run(300);
		assertTrue(activity.isPlaying);
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(300);
		assertFalse(running(PlayerService.class));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void appLinksOpenTheirAppOrSayItIsMissing() {
		// Each row holds the key of the missing-app string, the link clicked, the package to
		// install, and the URI the view intent must carry, which for some rows differs from the
		// link.
		String[][] links = {
				{ "twitter", "https://twitter.com/radio", "com.twitter.android", "https://twitter.com/radio" },
				{ "periscope", "https://www.periscope.tv/radio", "tv.periscope.android", "https://www.periscope.tv/radio" },
				{ "instagram", "https://www.instagram.com/radio/", "com.instagram.android", "http://instagram.com/_u/radio" },
				{ "facebook", "https://www.facebook.com/radio", "com.facebook.katana",
						"fb://facewebmodal/f?href=https://www.facebook.com/radio" } };
		for (String[] link : links) {
			click(link[1]);
			// The bar shows at the click and the app check runs after a delay, so the clock moves
			// 3 s before the toast and hidden bar are checked.
			assertEquals(View.VISIBLE, visibility(R.id.browser_progressbar_container));
			host.advance(Duration.ofSeconds(3));
			assertEquals(missing(link[0]), toast());
			assertEquals(View.GONE, visibility(R.id.browser_progressbar_container));
			install(link[2]);
			click(link[1]);
			host.advance(Duration.ofSeconds(3));
			Intent intent = startedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(link[3], intent.getDataString());
			// One row expects its intent without a package; every other row targets the package
			// just installed.
			assertEquals(link[0].equals("facebook") ? null : link[2], intent.getPackage());
			// After the app opens, another 3 s must pass before the loading bar has to be hidden
			// again.
			host.advance(Duration.ofSeconds(3));
			assertEquals(View.GONE, visibility(R.id.browser_progressbar_container));
		}
	}

	@Test
	public void otherLinksOpenAViewIntentOrLoadInThePage() {
		// Store, mail, phone and outside web links each start a view intent with the link
		// unchanged, while a link into the page's own asset is loaded in the WebView and starts no
		// activity.
		for (String url : new String[] { "market://details?id=x", "mailto:a@example.com", "tel:3100000000", "https://example.com/" }) {
			click(url);
			Intent intent = startedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(url, intent.getDataString());
		}
		click("file:///android_asset/www/index.html#sobre");
		assertNull(startedActivity());
		assertEquals("file:///android_asset/www/index.html#sobre", shadowOf(host.webView()).getLastLoadedUrl());
	}

	@Test
	public void messengerLinksAddTheContactWhenAbsentThenOpenTheMessenger() throws Exception {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		click("whatsapp://31999990000");
		assertEquals(missing("whatsapp"), toast());
		install("com.whatsapp");
		install("com.viber.voip");
		// Clicking twice must still leave exactly one contact, so a number already present is not
		// added again; the SENDTO intent carries the number with +55 in front.
		for (int i = 0; i < 2; i++) {
			click("whatsapp://31999990000");
			host.run(300);
			host.advance(Duration.ofSeconds(3));
			Intent intent = startedActivity();
			assertEquals(Intent.ACTION_SENDTO, intent.getAction());
			assertEquals("smsto:+5531999990000", intent.getDataString());
			assertEquals("com.whatsapp", intent.getPackage());
			assertEquals(1, contacts("31999990000"));
		}
		click("viber://31999990001");
		host.run(300);
		host.advance(Duration.ofSeconds(3));
		// This messenger's intent comes wrapped in a chooser and is read from EXTRA_INTENT; its
		// number gets 55 in front without the plus.
		Intent viber = startedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("smsto:5531999990001", viber.getDataString());
		assertEquals("com.viber.voip", viber.getPackage());
		assertEquals(1, contacts("31999990001"));
		// With inserts refused, the exception's message is toasted and the messenger still opens.
		Robolectric.setupContentProvider(RefusingContacts.class, ContactsContract.AUTHORITY);
		click("whatsapp://31999990002");
		host.run(300);
		host.advance(Duration.ofSeconds(3));
		assertEquals("Exception: sem permissão", toast());
		assertEquals("com.whatsapp", startedActivity().getPackage());
	}

	@Test
	public void skypeSaysItIsMissingOrAddsTheContactAndCalls() throws Exception {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// Without the package only the missing-app toast appears; once installed, the name is
		// added as a contact and a skype: URI is opened, and the bar is hidden after another 3 s.
		activity.sendSkypeMessageTo("radio.ouvinte");
		assertEquals(missing("skype"), toast());
		install("com.skype.raider");
		activity.sendSkypeMessageTo("radio.ouvinte");
		host.run(300);
		host.advance(Duration.ofSeconds(3));
		assertEquals(1, contacts("radio.ouvinte"));
		assertEquals("skype:radio.ouvinte", startedActivity().getDataString());
		host.advance(Duration.ofSeconds(3));
		assertEquals(View.GONE, visibility(R.id.browser_progressbar_container));
	}

	@Test
	public void requestDataFromUrlHandsTheBodyOrErrorToTheCallback() throws Exception {
		// The broker's response body reaches the named page function as a quoted JSON string,
		// slashes escaped.
		host.bridge().requestDataFromUrl("http://localhost:8089/getStreamAddress/radio/x/Android", "recebido");
		host.run(500);
		assertEquals("javascript:recebido(\"0;radio;http:\\/\\/localhost:8089\\/stream\")", lastCall("recebido"));
		// A failed connection and a socket that accepts but never replies both reach the callback
		// as "Error"; the silent socket stays open through the 5.5 s run by try-with-resources.
		host.bridge().requestDataFromUrl("http://localhost:1/dados", "falhou");
		host.run(500);
		assertEquals("javascript:falhou(\"Error\")", lastCall("falhou"));
		try (ServerSocket silent = new ServerSocket(0)) {
			host.bridge().requestDataFromUrl("http://localhost:" + silent.getLocalPort() + "/", "parado");
			host.run(5500);
		}
		assertEquals("javascript:parado(\"Error\")", lastCall("parado"));
	}
}
