/*
 * Robolectric tests drive the preferences activity through its account and engine tabs and through
 * two latency calibration dialogs. They check what the screen shows against the test server and
 * against the shared settings, file cache and instrument cache singletons. Each test builds the
 * activity with prefs, which names the tab to open in the "tag" extra. It then acts through the
 * base class's click and type and waits on background work with waitFor. The class-level Config
 * swaps in empty shadows for TabActivity, TabHost and TabSpec so that the framework's own tab code
 * runs. Static flags that a test sets are restored in a finally block so they cannot reach later
 * tests.
 */
package net.pellaro.android.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import net.pellaro.android.AppTestBase;
import net.pellaro.android.Models.ModelBankSynth;
import net.pellaro.android.Models.ModelInstrument;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.BankPlayer;
import net.pellaro.android.Utils.FileCache;
import net.pellaro.android.Utils.InstrumentCache;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.Task;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The preferences screen, its caches and the latency calibrations.
 */
@Config(shadows = {PreferencesTest.RealTabActivity.class, PreferencesTest.RealTabHost.class, PreferencesTest.RealTabSpec.class})
public class PreferencesTest extends AppTestBase {

	// Robolectric's own tab shadows give a TabActivity a detached TabHost without content; these
	// let the framework's TabActivity and TabHost run as on a device.
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	// With no shadowed methods, this shadow lets TabHost's real code build the tabs and their
	// content.
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	// Also empty, so TabSpec's indicator and content come from the framework code.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	// setup() takes the activity through create, start and resume before it is returned, with the
	// "tag" extra choosing the open tab, e.g. "account" or "engine".
	private ActPreferences prefs(String tag) {
		return Robolectric.buildActivity(ActPreferences.class, new Intent(app, ActPreferences.class).putExtra("tag", tag)).setup().get();
	}

	// Throws if the id is missing from the layout or names a view that is not a TextView.
	private String text(ActPreferences act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	// Same as the activity version, looked up in a dialog's views.
	private String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void accountTabShowsSavesAndLogsOut() {
		loggedIn("ana");
		// The saved address is blanked, so the wait below can only pass once the account tab has
		// filled the field from the server account.
		ModelSettings.instance().setEmail("");
		ActPreferences act = prefs("account");
		waitFor(() -> text(act, R.id.EditRegMail).equals("ana@example.org"));
		// Storage is shown as the server's storage_used value followed by " MB".
		assertEquals(server.account("ana").get("storage_used") + " MB", text(act, R.id.TextStorageUsed));
		click(act, R.id.ButtonUpgrade);
		// Upgrade starts another activity that carries the buy URL from settings as its "url"
		// extra.
		assertEquals(ModelSettings.instance().getBuyUrl(), shadowOf((Activity) act).getNextStartedActivity().getStringExtra("url"));

		type(act, R.id.EditRegMail, "ana@new.org");
		click(act, R.id.ButtonSave);
		// The save runs in the background, and the screen finishes only after it succeeds, so the
		// server record is read after the wait.
		waitFor(() -> act.isFinishing());
		assertEquals("ana@new.org", server.account("ana").get("email"));

		// A fresh activity is built because the first one is finishing.
		ActPreferences again = prefs("account");
		click(again, R.id.ButtonLogout);
		assertTrue(again.isFinishing());
		assertFalse(ModelSettings.instance().isLogged());
		// Logout clears the logged flag and the static request cookie, and the main screen then
		// starts the intro activity.
		assertNull(Request.cookie);
		ActMain main = start(ActMain.class);
		assertEquals(ActIntro.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void saveRejectedByTheServerKeepsTheScreen() {
		loggedIn("ana");
		ActPreferences act = prefs("account");
		waitFor(() -> text(act, R.id.EditRegMail).length() > 0);
		type(act, R.id.EditRegMail, "not-a-mail");
		click(act, R.id.ButtonSave);
		// A save the server rejects shows the server's message in a dialog and leaves the screen
		// open and the stored address unchanged.
		waitFor(() -> !lastDialogText().isEmpty());
		assertEquals("Invalid e-mail address", lastDialogText());
		assertFalse(act.isFinishing());
		assertEquals("ana@example.org", server.account("ana").get("email"));
	}

	@Test
	public void clearingTheRenderCacheEmptiesIt() throws Exception {
		// Reserves the cache file for keys 7 and 0 and fills it with 300000 zero bytes.
		File f = FileCache.instance().reserve(7, 0);
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[300000]);
		out.close();
		ActPreferences act = prefs("engine");
		// 300000 bytes reads as "0.3MB", in megabytes to one decimal place.
		assertEquals("0.3MB", text(act, R.id.TextCache));
		click(act, R.id.ButtonClearCache);
		// Clearing removes the entry and refreshes the label to "0.0MB".
		assertNull(FileCache.instance().get(7, 0));
		assertEquals("0.0MB", text(act, R.id.TextCache));
	}

	@Test
	public void downloadAllFetchesEveryInstrument() {
		loggedIn("ana");
		ActPreferences act = prefs("engine");
		// The label starts with the downloaded percentage, which is 0% before any download.
		assertTrue(text(act, R.id.TextInstCache).startsWith("0%"));
		click(act, R.id.ButtonDownloadInstCache);
		waitFor(() -> text(act, R.id.TextInstCache).startsWith("100%"));
		InstrumentCache cache = InstrumentCache.instance();
		assertTrue(cache.getInstrumentsLeft().isEmpty());
		assertTrue(cache.get(ModelBankSynth.instruments.get(0)).length() > 44);
		// Once nothing is left to download, the download button is hidden.
		assertEquals(View.GONE, act.findViewById(R.id.ButtonDownloadInstCache).getVisibility());
	}

	@Test
	public void downloadAllStopsAtTheFirstFailure() {
		loggedIn("ana");
		ModelInstrument first = ModelBankSynth.instruments.get(0);
		// An extra instrument is put second in the list, and the test expects its download to fail
		// and end the run.
		ModelBankSynth.instruments.add(1, new ModelInstrument("gone", "Gone", first.getCategory()));
		ActPreferences act = prefs("engine");
		click(act, R.id.ButtonDownloadInstCache);
		waitFor(() -> !lastDialogText().isEmpty());
		InstrumentCache cache = InstrumentCache.instance();
		assertNotNull(cache.get(first));
		assertNull(cache.get(ModelBankSynth.instruments.get(1)));
		// Only the first instrument counts, because the run stops at the failure and does not skip
		// past it. The button stays visible for another try.
		assertEquals(1, cache.getCountDownloaded());
		assertEquals(View.VISIBLE, act.findViewById(R.id.ButtonDownloadInstCache).getVisibility());
	}

	@Test
	public void clearingTheInstrumentsStopsDownloadAll() {
		loggedIn("ana");
		ActPreferences act = prefs("engine");
		click(act, R.id.ButtonDownloadInstCache);
		click(act, R.id.ButtonClearInstCache);
		// Clear is pressed right after the download starts, and waiting until the activity runs no
		// tasks lets the cancelled download finish.
		waitFor(() -> Task.getTaskExecuting(act) == 0);
		// Only the instrument already on its way is kept
		assertTrue(InstrumentCache.instance().getCountDownloaded() <= 1);
	}

	/** Opens a calibration dialog, waits for its sample to play, then presses plus n times. */
	private Dialog calibrate(ActPreferences act, int button, String sample, int n) {
		// The button opens either the playback or the record calibration dialog.
		click(act, button);
		Dialog dialog = null;
		// Keeps the last calibration dialog among those shown, of either type.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof DialogCalibratePlayback || d instanceof DialogCalibrateRecord) dialog = d;
		}
		// The two dialog types share no shown supertype with a player, so the field is read
		// through each class.
		BankPlayer player = dialog instanceof DialogCalibratePlayback ? ((DialogCalibratePlayback) dialog).player
				: ((DialogCalibrateRecord) dialog).player;
		waitFor(() -> player.isPlaying());
		// By the time the player plays, the sample must already be in the file cache under its
		// file name.
		assertNotNull(FileCache.instance().get(sample));
		// Each plus press adds 1 ms, as the tests below show: 3 presses read "3 ms" and 246 ms
		// plus 5 presses read "251 ms".
		for (int i = 0; i < n; i++) {
			dialog.findViewById(R.id.ButtonPlus).performClick();
		}
		return dialog;
	}

	@Test
	public void calibratingPlaybackChangesTheLoopDelay() {
		ActPreferences act = prefs("engine");
		DialogCalibratePlayback dialog = (DialogCalibratePlayback) calibrate(act, R.id.ButtonPlayLatencyCalibrate, "calibrate.ogg", 3);
		// The sample lasts 2 s; after it ends it starts again
		ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
		assertTrue(dialog.player.isPlaying());
		// Three presses give "3 ms".
		assertEquals("3 ms", text(dialog, R.id.TextLatency));
		dialog.dismiss();
		// Dismissing stops the player, and after the main looper runs the engine tab shows the new
		// loop delay.
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.player.isPlaying());
		assertEquals("3 ms", text(act, R.id.TextLoopDelay));
	}

	@Test
	public void theCalibrationGapLeavesTheScreenFreeAndEndsWithTheDialog() {
		// A 3000 ms loop delay is longer than the 2 s sample, which makes the gap between plays
		// measurable.
		ModelSettings.instance().setLoopDelay(3000);
		ActPreferences act = prefs("engine");
		DialogCalibratePlayback dialog = (DialogCalibratePlayback) calibrate(act, R.id.ButtonPlayLatencyCalibrate, "calibrate.ogg", 0);
		// The 2 s sample ends: the UI thread is not held for the 3 s gap, the sample plays again after it
		long before = System.currentTimeMillis();
		ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
		// Idling advances looper time rather than wall time, so the check shows the gap is a
		// scheduled callback and not a sleep on the UI thread.
		assertTrue(System.currentTimeMillis() - before < 3000);
		assertFalse(dialog.player.isPlaying());
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		assertTrue(dialog.player.isPlaying());
		// Closed during a gap, it plays nothing more
		ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
		dialog.dismiss();
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		// At 11 s the replay due at 10 s has not happened.
		assertFalse(dialog.player.isPlaying());
	}

	@Test
	public void calibratingRecordingChangesTheRecordLatency() {
		// A record shift of -0.246 s shows as a positive "246 ms" latency.
		ModelSettings.instance().setRecordShift(-0.246f, app);
		ActPreferences act = prefs("engine");
		assertEquals("246 ms", text(act, R.id.TextRecordLatency));
		DialogCalibrateRecord dialog = (DialogCalibrateRecord) calibrate(act, R.id.ButtonRecordLatencyCalibrate, "calibrate_record.ogg", 5);
		// 246 ms plus 5 presses gives 251 ms.
		assertEquals("251 ms", text(dialog, R.id.TextLatency));
		dialog.dismiss();
		ShadowLooper.idleMainLooper();
		assertEquals("251 ms", text(act, R.id.TextRecordLatency));
		// Calibrating the recording leaves the loop delay at 0 ms.
		assertEquals("0 ms", text(act, R.id.TextLoopDelay));
	}

	@Test
	public void serverRowOnlyInDebugWithItsSpinner() {
		ActRegister register = start(ActRegister.class);
		// Settings opened from the register screen's menu, through the intent it starts, hide the
		// server row while debug is off.
		shadowOf(register).clickMenuItem(R.id.itemSettings);
		Intent intent = shadowOf(register).getNextStartedActivity();
		ActPreferences act = Robolectric.buildActivity(ActPreferences.class, intent).setup().get();
		assertEquals(View.GONE, act.findViewById(R.id.RowServer).getVisibility());

		// Both flags are static, so they are reset in finally even if building the activity
		// throws.
		ModelSettings.debug = true;
		ModelSettings.debugSelectServer = true;
		try {
			act = prefs("engine");
		} finally {
			ModelSettings.debug = false;
			ModelSettings.debugSelectServer = false;
		}
		assertEquals(View.VISIBLE, act.findViewById(R.id.RowServer).getVisibility());
		Spinner spinner = (Spinner) act.findViewById(R.id.SpinnerServerUrl);
		View edit = act.findViewById(R.id.EditServerUrl);
		// The stand-in's address is not listed: "Custom", and the typed URL is used
		ShadowLooper.idleMainLooper();
		assertEquals("Custom", spinner.getSelectedItem());
		assertEquals(View.VISIBLE, edit.getVisibility());
		type(act, R.id.EditServerUrl, "http://example.org/");
		// The typed URL is stored without its trailing slash.
		assertEquals("http://example.org", ModelSettings.instance().getServerUrl());
		// Choosing the first listed server stores that entry and makes the edit box INVISIBLE, so
		// it keeps its space.
		spinner.setSelection(0);
		ShadowLooper.idleMainLooper();
		assertEquals(act.getResources().getStringArray(R.array.serverUrl)[0], ModelSettings.instance().getServerUrl());
		assertEquals(View.INVISIBLE, edit.getVisibility());
	}
}
