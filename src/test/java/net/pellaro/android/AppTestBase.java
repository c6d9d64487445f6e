/*
 * JUnit base for app tests. Before each test it starts a StandInServer on port 0, points the
 * settings at it, clears the request cookie, marks storage as mounted, rebuilds both caches and
 * makes every media file report two seconds; after each test it stops the server. Tests drive the
 * app through loggedIn and openFirstSong, which block in waitFor until asynchronous work is done,
 * and through the click, type and dialog helpers.
 */
package net.pellaro.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.Utils.FileCache;
import net.pellaro.android.Utils.InstrumentCache;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Views.ActMain;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/**
 * Runs the app against an in-process stand-in server. Robolectric plays the device: mounted
 * storage, and media files that all play for two seconds.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {

	protected StandInServer server;
	protected App app;

	@Before
	public void startServer() throws Exception {
		server = new StandInServer(0);
		server.setRequestWait(0);
		server.start();
		app = (App) RuntimeEnvironment.getApplication();
		// The server URL and the cleared cookie are in place before any request, so a test never
		// reuses an earlier test's session.
		ModelSettings.instance().setServerUrl(server.getUrl());
		Request.clearCookie();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Caches are per process; each test gets fresh ones in its own storage.
		FileCache.create(app, App.FILE_CACHE_SIZE);
		InstrumentCache.create(app, App.INSTRUMENT_CACHE_SIZE);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Duration 2000 ms and preparation delay 0, so playback can start without waiting.
				return new ShadowMediaPlayer.MediaInfo(2000, 0);
			}
		});
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the UI thread until the condition holds, while tasks work on their own threads. */
	protected void waitFor(BooleanSupplier condition) {
		// Ten-second deadline. The condition is checked after each idle, so one that already holds
		// returns without sleeping.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Drains queued main-thread work, such as results posted by background tasks, before
			// the condition is tested.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** An account on the stand-in, with the given paid features, and the app logged in to it. */
	protected void loggedIn(String username, String... features) {
		server.addAccount(username, "secret", username + "@example.org");
		server.grantFeatures(username, features);
		ModelSettings.instance().setUsername(username);
		ModelSettings.instance().setPassword("secret");
		// A one-element array lets the anonymous listener set a flag that the lambda below reads.
		final boolean[] done = new boolean[1];
		ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
		app.login(host.get(), new App.OnLoginListener() {
			public void onLoginError(Exception e) {
				// Thrown while waitFor idles the main looper, so a login error fails the test at
				// once rather than at the timeout.
				throw new AssertionError(e);
			}
			public void onLoginSuccesful() {
				done[0] = true;
			}
		});
		waitFor(() -> done[0]);
	}

	/** Taps the first song of the launcher's list; returns the launcher once the song has loaded. */
	protected ActMain openFirstSong() {
		ActMain main = start(ActMain.class);
		ListView list = (ListView) main.findViewById(R.id.ListSongs);
		// Waits until the list has an adapter, so that item 0 exists before the click.
		waitFor(() -> list.getAdapter() != null);
		shadowOf(list).performItemClick(0);
		// Loading counts as finished once the launcher has asked for its next activity; that
		// activity is not started here.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		return main;
	}

	protected <T extends Activity> T start(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	protected void click(Activity act, int id) {
		act.findViewById(id).performClick();
		// Idles the main looper so that work posted by the click runs before the test continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void type(Activity act, int id, String text) {
		((TextView) act.findViewById(id)).setText(text);
	}

	/** The text of the message view of the last dialog shown, or "" when none was shown. */
	protected String lastDialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			// Returns an empty string rather than null, so callers can search the text directly.
			return "";
		}
		TextView message = (TextView) dialog.findViewById(R.id.message);
		return message == null ? "" : message.getText().toString();
	}
}
