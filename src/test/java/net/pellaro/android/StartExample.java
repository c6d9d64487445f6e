/*
 * Walks through the app's first run against a server already running outside the test. It sets up
 * settings, storage and media, starts the launcher and follows the intent the launcher fires,
 * registers a new user through the form, then resumes the launcher and prints its song list.
 * Unlike AppTestBase, it starts no server and builds no caches, and its only checks are the
 * timeouts in idle.
 */
package net.pellaro.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.Views.ActMain;
import net.pellaro.android.Views.ActRegister;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The program's start under Robolectric, which plays the host: it points the app at the stand-in
 * server on this machine (http://localhost:8080 unless -Dstandin.url says otherwise), lets every
 * media file play, starts the launcher and prints what each screen shows. A user then registers
 * an account and comes back to the launcher's song list.
 */
@RunWith(AppTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		// The standin.url system property overrides the default server address.
		ModelSettings.instance().setServerUrl(System.getProperty("standin.url", "http://localhost:8080"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(2000, 0);
			}
		});

		ActivityController<ActMain> main = Robolectric.buildActivity(ActMain.class).setup();
		// The launcher forwards to another screen at start; its intent is rebuilt into a running
		// activity so that screen can be printed.
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		Activity intro = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		print(intro);

		// The user taps "new account" and fills in the form.
		ActRegister register = Robolectric.buildActivity(ActRegister.class).setup().get();
		// The time suffix keeps usernames from repeating across runs against the same server; it
		// wraps every 100000 ms.
		String user = "demo" + System.currentTimeMillis() % 100000;
		((TextView) register.findViewById(R.id.EditRegUsername)).setText(user);
		((TextView) register.findViewById(R.id.EditRegMail)).setText("demo@example.org");
		((TextView) register.findViewById(R.id.EditRegPassword)).setText("demo");
		// The terms box is ticked before the register button is pressed, so the form is complete.
		register.findViewById(R.id.CheckTerms).performClick();
		register.findViewById(R.id.ButtonRegister).performClick();
		// Registration is asynchronous; the activity finishing marks it as done.
		idle(() -> register.isFinishing());

		// Pause then resume sends the launcher through onResume again after registration; the test
		// then waits for the list's adapter.
		main.pause().resume();
		ListView songs = (ListView) main.get().findViewById(R.id.ListSongs);
		idle(() -> songs.getAdapter() != null);
		print(main.get());
	}

	/** Runs the UI thread until the condition holds; the app works against a real server. */
	private static void idle(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of 20 ms, about ten seconds plus idle time, before the test fails.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("no answer from the stand-in server", i < 500);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static void print(Activity act) {
		System.out.println("== " + act.getClass().getSimpleName());
		print(act.getWindow().getDecorView());
	}

	private static void print(View v) {
		// Hidden subtrees are skipped entirely.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// ListView is itself a ViewGroup, so it is tested first, and its adapter items are printed
		// rather than its child rows; empty text views print nothing.
		if (v instanceof ListView) {
			ListView list = (ListView) v;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				System.out.println("  - " + list.getAdapter().getItem(i));
			}
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
