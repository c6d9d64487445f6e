package net.pellaro.android.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.pellaro.android.App;
import net.pellaro.android.AppTestBase;
import net.pellaro.android.Models.ModelBank;
import net.pellaro.android.Models.ModelBankLoop;
import net.pellaro.android.Models.ModelBankSong;
import net.pellaro.android.Models.ModelBankSynth;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.InstrumentCache;
import net.pellaro.android.Utils.SoundPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 10: the synth editor, opened from a loop's synth channel.
 */
public class SynthTest extends AppTestBase {

	/** A new song and loop; the loop screen adds a device (0 synth, 1 drums, 2 modulator) and opens its editor. */
	static <T extends ActUnitAbs> T openDevice(App app, int which, Class<T> type) {
		ModelBankSong song = ModelBankSong.createNew();
		app.setCurrentSong(song);
		ModelBankLoop loop = song.createNewLoop("Loop 1");
		app.setCurrentLoop(loop);
		ActUnitLoop act = Robolectric.buildActivity(ActUnitLoop.class).setup().get();
		act.findViewById(R.id.ButtonNew).performClick();
		choose(which);
		ListView units = (ListView) act.findViewById(R.id.ListUnits);
		units.getAdapter().getView(0, null, units).findViewById(R.id.LinearBank).performClick();
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().visible().get();
	}

	/** Opens the launcher's newest song as a user does; returns the device of its first loop's first channel. */
	static ModelBank reloadedDevice(App app, Consumer<BooleanSupplier> waitFor) {
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		ListView songs = (ListView) main.findViewById(R.id.ListSongs);
		waitFor.accept(() -> songs.getAdapter() != null);
		shadowOf(songs).performItemClick(songs.getAdapter().getCount() - 1);
		waitFor.accept(() -> shadowOf(main).peekNextStartedActivity() != null);
		return app.getCurrentSong().getParts().get(0).getLoop().channels.get(0).getBank();
	}

	/** Picks a row of the list of the last dialog shown. */
	static void choose(int row) {
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.ListView);
		shadowOf(list).performItemClick(row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the cell of the grid's row and column (16 columns right of the 35 dp note labels). */
	static void tapCell(ActUnitSynth act, int row, int col) {
		View grid = act.findViewById(R.id.ViewGrid);
		float density = act.getResources().getDisplayMetrics().density;
		int labels = (int) (35 * density + 0.5f);
		int beatX = (grid.getWidth() - labels) / 16;
		int beatY = (int) (27 * density + 0.5f);
		tap(grid, labels + beatX * col + beatX / 2, beatY * row + beatY / 2);
	}

	String savedXml() {
		return server.lastRequest("save_bank").get("parameters");
	}

	void save(ActUnitAbs act) {
		click(act, R.id.ButtonSave);
		waitFor(() -> act.layerSave.getVisibility() == View.GONE);
	}

	@Test
	public void touchAddsAndRemovesNotesAndSaveCarriesThem() {
		loggedIn("ana");
		ActUnitSynth act = openDevice(app, 0, ActUnitSynth.class);
		ModelBankSynth bank = (ModelBankSynth) app.getCurrentBank();
		int number = bank.getScaledNotes()[3].number;

		tapCell(act, 3, 4);
		assertEquals(2, bank.getScaledNotes()[3].getDuration(4));
		tapCell(act, 3, 4);
		assertTrue(bank.isEmpty());

		click(act, R.id.ButtonPlus);
		click(act, R.id.RadioOctave2);
		click(act, R.id.RadioDuration2);
		tapCell(act, 3, 4);
		save(act);
		String xml = savedXml();
		assertTrue(xml, xml.contains("events_1=\"4:" + number + ":3:0\""));
		assertTrue(xml, xml.contains("octave=\"2\""));
		assertTrue(xml, xml.contains("duration=\"2\""));
	}

	@Test
	public void noteOfAnotherOctaveComesBackWithTheBank() {
		loggedIn("ana");
		ActUnitSynth act = openDevice(app, 0, ActUnitSynth.class);
		ModelBankSynth bank = (ModelBankSynth) app.getCurrentBank();
		click(act, R.id.ButtonInstrument);
		DialogInstrument dialog = (DialogInstrument) ShadowDialog.getLatestDialog();
		shadowOf((ListView) dialog.findViewById(R.id.ListInstruments)).performItemClick(1);
		assertEquals("organ", bank.getInstrument().getId());
		click(act, R.id.RadioOctave2);
		tapCell(act, 0, 0);
		save(act);

		// The organ has no octave 4: octave 2 leaves it out, octave 1 would leave out the top note.
		ModelBankSynth loaded = (ModelBankSynth) reloadedDevice(app, this::waitFor);
		assertEquals(2, loaded.getOctave());
		assertEquals(bank.getScaledNotes().length, loaded.getScaledNotes().length);
		assertFalse(loaded.isEmpty());
	}

	@Test
	public void saveRendersAndPlaysAndAnEditOffersSaveAgain() {
		loggedIn("ana");
		ActUnitSynth act = openDevice(app, 0, ActUnitSynth.class);
		click(act, R.id.ButtonSave);
		assertNull("an empty synth is not sent", server.lastRequest("save_bank"));

		tapCell(act, 0, 0);
		save(act);
		assertTrue(act.player.isPlaying());
		assertEquals(View.INVISIBLE, act.bSave.getVisibility());
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		tapCell(act, 1, 1);
		assertEquals(View.VISIBLE, act.bSave.getVisibility());
	}

	@Test
	public void chosenInstrumentChangesTheBankAndFetchesItsPreview() {
		loggedIn("ana");
		ActUnitSynth act = openDevice(app, 0, ActUnitSynth.class);
		ModelBankSynth bank = (ModelBankSynth) app.getCurrentBank();
		waitFor(() -> act.previewPlayer != null);
		SoundPlayer piano = act.previewPlayer;

		click(act, R.id.ButtonInstrument);
		DialogInstrument dialog = (DialogInstrument) ShadowDialog.getLatestDialog();
		shadowOf((ListView) dialog.findViewById(R.id.ListCategory)).performItemClick(1);
		shadowOf((ListView) dialog.findViewById(R.id.ListInstruments)).performItemClick(0);
		assertEquals("saw_lead", bank.getInstrument().getId());
		waitFor(() -> act.previewPlayer != piano);
		assertNotNull(InstrumentCache.instance().get(bank.getInstrument()));
	}

	@Test
	public void failedPreviewDownloadLeavesNoFileBehind() {
		loggedIn("ana");
		ModelSettings.instance().setServerUrl("http://localhost:1");
		ActUnitSynth act = openDevice(app, 0, ActUnitSynth.class);
		waitFor(() -> !lastDialogText().isEmpty());
		assertNull(act.previewPlayer);
		assertNull(InstrumentCache.instance().get(((ModelBankSynth) app.getCurrentBank()).getInstrument()));
	}

	@Test
	public void restrictedInstrumentOnAFreeAccountOffersTheUpgrade() {
		loggedIn("ana");
		ActUnitSynth act = openDevice(app, 0, ActUnitSynth.class);
		ModelBankSynth bank = (ModelBankSynth) app.getCurrentBank();
		click(act, R.id.ButtonInstrument);
		DialogInstrument dialog = (DialogInstrument) ShadowDialog.getLatestDialog();
		shadowOf((ListView) dialog.findViewById(R.id.ListCategory)).performItemClick(1);
		shadowOf((ListView) dialog.findViewById(R.id.ListInstruments)).performItemClick(1);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogUpgrade);
		assertEquals("piano", bank.getInstrument().getId());
	}

	@Test
	public void notesOfACompasArePastedIntoTheNextAndAScaleIsChosen() {
		loggedIn("ana");
		ActUnitSynth act = openDevice(app, 0, ActUnitSynth.class);
		ModelBankSynth bank = (ModelBankSynth) app.getCurrentBank();
		click(act, R.id.RadioDuration2);
		tapCell(act, 2, 5);
		click(act, R.id.ButtonNext);
		shadowOf(act).clickMenuItem(R.id.itemPasteNotes);
		choose(0);
		assertEquals(2, bank.getScaledNotes()[2].getDuration(16 + 5));

		click(act, R.id.ButtonScale);
		choose(1);
		assertEquals(1, bank.getScale());
		assertEquals(22, bank.getScaledNotes().length);
	}

	@Test
	public void zoomMapSendsTheGridToTheTappedCompas() {
		loggedIn("ana");
		ActUnitSynth act = openDevice(app, 0, ActUnitSynth.class);
		click(act, R.id.RadioDuration4);
		click(act, R.id.ButtonZoom);
		View zoom = act.findViewById(R.id.ZoomView);
		shadowOf(Looper.getMainLooper()).idle();
		tap(zoom, zoom.getWidth() * 5 / 8, zoom.getHeight() / 2);
		assertEquals(View.GONE, zoom.getVisibility());
		assertEquals("3", ((TextView) act.findViewById(R.id.TextTime)).getText().toString());
	}

	@Test
	public void lfoBendOfTheShownCompasGoesIntoTheXml() {
		loggedIn("ana");
		ActUnitSynth act = openDevice(app, 0, ActUnitSynth.class);
		tapCell(act, 0, 0);
		click(act, R.id.ButtonView);
		click(act, R.id.ButtonViewLfo);
		assertEquals(View.VISIBLE, act.findViewById(R.id.LinearLfoParameters).getVisibility());
		View bend = act.findViewById(R.id.BendLfo);
		tap(bend, bend.getWidth() / 2, bend.getHeight() / 2);
		save(act);
		assertTrue(savedXml(), savedXml().contains("lfo_depth_bend_data_1=\"0.0:0.0|0.5:0.5"));
	}
}
