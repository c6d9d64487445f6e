/*
 * Robolectric tests for the synth editor, ActUnitSynth, reached as a user reaches it. openDevice
 * makes a new song and loop current, adds a device on the loop screen and opens its editor;
 * reloadedDevice reopens the launcher's last song to read back what was saved. Touches are sent as
 * MotionEvents at cell centres that cell works out from fixed sizes: 35 dp note labels, 27 dp rows
 * and 16 columns. That puts taps, strokes and scrolls on known rows and columns. Results are
 * checked on the current bank model, on the save_bank request's XML, and on the preview and
 * playback players.
 */
package net.pellaro.android.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.pellaro.android.App;
import net.pellaro.android.AppTestBase;
import net.pellaro.android.Models.ModelBank;
import net.pellaro.android.Models.ModelBankLoop;
import net.pellaro.android.Models.ModelBankSong;
import net.pellaro.android.Models.ModelBankSynth;
import net.pellaro.android.Models.ModelBankSynthNote;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.InstrumentCache;
import net.pellaro.android.Utils.SoundPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The synth editor, opened from a loop's synth channel.
 */
public class SynthTest extends AppTestBase {

	/** A new song and loop; the loop screen adds a device (0 synth, 1 drums, 2 modulator) and opens its editor. */
	static <T extends ActUnitAbs> T openDevice(App app, int which, Class<T> type) {
		ModelBankSong song = ModelBankSong.createNew();
		app.setCurrentSong(song);
		ModelBankLoop loop = song.createNewLoop("Loop 1");
		app.setCurrentLoop(loop);
		ActUnitLoop act = Robolectric.buildActivity(ActUnitLoop.class).setup().get();
		// ButtonNew shows a dialog of device kinds, and choose then picks one by row.
		act.findViewById(R.id.ButtonNew).performClick();
		choose(which);
		ListView units = (ListView) act.findViewById(R.id.ListUnits);
		// Tapping the new unit's row starts its editor. The intent's class is checked before that
		// editor is built from it.
		units.getAdapter().getView(0, null, units).findViewById(R.id.LinearBank).performClick();
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		// visible() attaches and lays out the window, so the grid has the width that cell divides.
		return Robolectric.buildActivity(type, next).setup().visible().get();
	}

	/** Opens the launcher's newest song as a user does; returns the device of its first loop's first channel. */
	static ModelBank reloadedDevice(App app, Consumer<BooleanSupplier> waitFor) {
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		ListView songs = (ListView) main.findViewById(R.id.ListSongs);
		waitFor.accept(() -> songs.getAdapter() != null);
		// The last row of the list is opened, and the wait ends when the editor's intent has been
		// started.
		shadowOf(songs).performItemClick(songs.getAdapter().getCount() - 1);
		waitFor.accept(() -> shadowOf(main).peekNextStartedActivity() != null);
		return app.getCurrentSong().getParts().get(0).getLoop().channels.get(0).getBank();
	}

	/** Picks a row of the list of the last dialog shown. */
	static void choose(int row) {
		// The first idle lets the dialog show, and the second runs whatever the pick posted.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListView)).performItemClick(row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// DOWN, then UP 50 ms later at the same point, which makes a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the cell of the grid's row and column. */
	static void tapCell(ActUnitSynth act, int row, int col) {
		float[] at = cell(act, row, col);
		tap(act.findViewById(R.id.ViewGrid), at[0], at[1]);
	}

	/** The centre of the grid's cell at row and column (16 columns right of the 35 dp note labels). */
	static float[] cell(ActUnitSynth act, int row, int col) {
		View grid = act.findViewById(R.id.ViewGrid);
		float density = act.getResources().getDisplayMetrics().density;
		// Example at density 2: labels = (int)(70 + 0.5) = 70 px. A 1030 px grid gives beatX =
		// (1030 - 70) / 16 = 60, and beatY = (int)(54 + 0.5) = 54. Cell (3, 4) then centres at (70
		// + 240 + 30, 162 + 27) = (340, 189).
		int labels = (int) (35 * density + 0.5f);
		int beatX = (grid.getWidth() - labels) / 16;
		int beatY = (int) (27 * density + 0.5f);
		return new float[] {labels + beatX * col + beatX / 2, beatY * row + beatY / 2};
	}

	/** One touch event at x, y; a stroke's moves repeat it past the grid's eight-move tap threshold. */
	static void touch(View view, int action, float x, float y, int times) {
		long now = SystemClock.uptimeMillis();
		for (int i = 0; i < times; i++) {
			// All events share one timestamp. DOWN and UP are sent once, MOVE is repeated.
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	String savedXml() {
		return server.lastRequest("save_bank").get("parameters");
	}

	void save(ActUnitAbs act) {
		click(act, R.id.ButtonSave);
		// Saving is done when layerSave is GONE again.
		waitFor(() -> act.layerSave.getVisibility() == View.GONE);
	}

	@Test
	public void touchAddsAndRemovesNotesAndSaveCarriesThem() {
		loggedIn("ana");
		ActUnitSynth act = openDevice(app, 0, ActUnitSynth.class);
		ModelBankSynth bank = (ModelBankSynth) app.getCurrentBank();
		// The note number of row 3 is read before any edit, to match the saved event.
		int number = bank.getScaledNotes()[3].number;

		tapCell(act, 3, 4);
		// A tap with the default duration sets a note of length 2 at column 4. A second tap on it
		// removes it and leaves the bank empty.
		assertEquals(2, bank.getScaledNotes()[3].getDuration(4));
		tapCell(act, 3, 4);
		assertTrue(bank.isEmpty());

		click(act, R.id.ButtonPlus);
		click(act, R.id.RadioOctave2);
		click(act, R.id.RadioDuration2);
		tapCell(act, 3, 4);
		save(act);
		String xml = savedXml();
		// The saved event starts with column 4 and row 3's note number, and the chosen octave and
		// duration are saved too.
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
		// The reloaded bank has as many scaled notes as the one saved, and its note survives.
		assertEquals(bank.getScaledNotes().length, loaded.getScaledNotes().length);
		assertFalse(loaded.isEmpty());
	}

	@Test
	public void aNoteSoundsWithThePitchOfTheRowItIsSetIn() throws Exception {
		loggedIn("ana");
		ActUnitSynth act = openDevice(app, 0, ActUnitSynth.class);
		ModelBankSynthNote[] notes = ((ModelBankSynth) app.getCurrentBank()).getScaledNotes();
		waitFor(() -> act.previewPlayer != null);
		final List<Integer> heard = new ArrayList<Integer>();
		// previewPlayer is replaced only after the app has set its own, so the recorder is not
		// overwritten. It records from / 1000 for each play instead of sounding.
		act.previewPlayer = new SoundPlayer(new File("preview.ogg"), 0) {
			public void play(int from, int duration) {
				heard.add(from / 1000);
			}
		};
		View grid = act.findViewById(R.id.ViewGrid);
		// a stroke along row 3 whose finger drifts down into row 4
		float[] from = cell(act, 3, 2), to = cell(act, 4, 5);
		touch(grid, MotionEvent.ACTION_DOWN, from[0], from[1], 1);
		touch(grid, MotionEvent.ACTION_MOVE, to[0], to[1], 10);
		touch(grid, MotionEvent.ACTION_UP, to[0], to[1], 1);
		// The stroke runs from column 2 to column 5, so row 3 gets length 4 even though the finger
		// ended on row 4.
		assertEquals(4, notes[3].getDuration(2));
		// a tap on row 5 lifted over row 6
		from = cell(act, 5, 8);
		to = cell(act, 6, 8);
		touch(grid, MotionEvent.ACTION_DOWN, from[0], from[1], 1);
		touch(grid, MotionEvent.ACTION_UP, to[0], to[1], 1);
		assertTrue(notes[5].isPressed(8));
		// Each sound uses the pitch of the row where the touch went down: row 3, then row 5.
		assertEquals(Arrays.asList(notes[3].getNoteNumberAbsolute(act.getBaseNote()),
				notes[5].getNoteNumberAbsolute(act.getBaseNote())), heard);
	}

	@Test
	public void aStrokeThatLeavesTheGridOrBecomesAScrollLeavesTheNotesAsTheyWere() {
		loggedIn("ana");
		ActUnitSynth act = openDevice(app, 0, ActUnitSynth.class);
		ModelBankSynthNote[] notes = ((ModelBankSynth) app.getCurrentBank()).getScaledNotes();
		View grid = act.findViewById(R.id.ViewGrid);
		// a stroke along row 3 that slides on into the note names
		float[] from = cell(act, 3, 2), to = cell(act, 3, 5);
		touch(grid, MotionEvent.ACTION_DOWN, from[0], from[1], 1);
		touch(grid, MotionEvent.ACTION_MOVE, to[0], to[1], 10);
		// x = 1 is inside the note labels, so the stroke leaves the grid. It adds no note and
		// leaves no row selected.
		touch(grid, MotionEvent.ACTION_MOVE, 1, to[1], 2);
		touch(grid, MotionEvent.ACTION_UP, 1, to[1], 1);
		assertEquals(0, notes[3].getDuration(2));
		assertEquals("no row selected", View.INVISIBLE, act.findViewById(R.id.ButtonQuickNotes).getVisibility());
		// a scroll of the grid that starts on a note
		tapCell(act, 3, 4);
		int length = notes[3].getDuration(4);
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		View scroll = act.findViewById(R.id.ScrollGrid);
		from = cell(act, 3, 4);
		// These touches go to ScrollGrid. Dragging up 100 px scrolls it and must not change the
		// note under the start point.
		touch(scroll, MotionEvent.ACTION_DOWN, from[0], from[1], 1);
		touch(scroll, MotionEvent.ACTION_MOVE, from[0], from[1] - 50, 1);
		touch(scroll, MotionEvent.ACTION_MOVE, from[0], from[1] - 100, 1);
		touch(scroll, MotionEvent.ACTION_UP, from[0], from[1] - 100, 1);
		assertTrue(scroll.getScrollY() > 0);
		assertTrue(length > 0);
		assertEquals(length, notes[3].getDuration(4));
	}

	@Test
	public void saveRendersAndPlaysAndAnEditOffersSaveAgain() {
		loggedIn("ana");
		ActUnitSynth act = openDevice(app, 0, ActUnitSynth.class);
		click(act, R.id.ButtonSave);
		// With no notes, save sends nothing.
		assertNull("an empty synth is not sent", server.lastRequest("save_bank"));

		tapCell(act, 0, 0);
		save(act);
		// Save also starts playback, and the save button stays hidden until the next edit.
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
		// Category 1, row 0 is "saw_lead". Picking it swaps in a new preview player and caches the
		// instrument.
		shadowOf((ListView) dialog.findViewById(R.id.ListInstruments)).performItemClick(0);
		assertEquals("saw_lead", bank.getInstrument().getId());
		waitFor(() -> act.previewPlayer != piano);
		assertNotNull(InstrumentCache.instance().get(bank.getInstrument()));
	}

	@Test
	public void failedPreviewDownloadLeavesNoFileBehind() {
		loggedIn("ana");
		// Port 1 on localhost is unreachable, so the preview download fails with a dialog, leaves
		// no player and caches no file.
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
		// Row 1 of category 1 is restricted for this account. The upgrade dialog opens and the
		// instrument stays "piano".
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
		// The length-2 note at column 5 is pasted one compas later, at SYNTH_TIMES_COMPAS + 5.
		assertEquals(2, bank.getScaledNotes()[2].getDuration(ModelBankSynth.SYNTH_TIMES_COMPAS + 5));

		click(act, R.id.ButtonScale);
		choose(1);
		assertEquals(1, bank.getScale());
		// Scale 1 gives the bank 22 scaled notes.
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
		// A tap at 5/8 of the map's width hides the zoom view and shows compas "3".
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
		// A tap at the middle of the bend view is saved as the bend point 0.5:0.5, after the
		// starting 0.0:0.0.
		tap(bend, bend.getWidth() / 2, bend.getHeight() / 2);
		save(act);
		assertTrue(savedXml(), savedXml().contains("lfo_depth_bend_data_1=\"0.0:0.0|0.5:0.5"));
	}
}
