/*
 * Tests for the drums editor. Each test logs in, opens the device through SynthTest's openDevice
 * and drives the grid by tapping computed pixel positions. It then checks the bank model and the
 * XML that the save request sent to the server. tapStep reproduces the grid's layout arithmetic,
 * and savedXml reads the server's last save_bank request once the save layer is hidden.
 */
package net.pellaro.android.Views;

import static net.pellaro.android.Views.SynthTest.choose;
import static net.pellaro.android.Views.SynthTest.openDevice;
import static net.pellaro.android.Views.SynthTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import net.pellaro.android.AppTestBase;
import net.pellaro.android.Models.ModelBankDrums;
import net.pellaro.android.R;
import net.pellaro.android.Utils.InstrumentCache;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The drums editor, opened from a loop's drums channel.
 */
public class DrumsTest extends AppTestBase {

	/** Taps a step of the grid: rows of 37+3 dp under a 1 dp margin, 16 steps right of the 51 dp icons, a gap every 4. */
	static void tapStep(ActUnitDrums act, int row, int col) {
		View grid = act.findViewById(R.id.ViewGrid);
		float density = act.getResources().getDisplayMetrics().density;
		int icons = (int) (51 * density + 0.5f);
		// The width past the icons holds 16 steps plus three gaps of beatX / 3, that is 17 step
		// widths. For example, at density 1 on a 731 px grid, beatX is (731 - 51) / 17 = 40.
		int beatX = (grid.getWidth() - icons) / 17;
		int beatY = (int) (37 * density + 0.5f);
		// Row top is the margin plus row times the row pitch, with each term rounded to pixels
		// separately.
		int top = (int) (1 * density + 0.5f) + row * (beatY + (int) (3 * density + 0.5f));
		// A negative col taps the icon column. For example, col 5 with beatX 40 lands at 51 + 13 +
		// 200 + 20 = 284.
		int x = col < 0 ? icons / 2 : icons + (col / 4) * (beatX / 3) + col * beatX + beatX / 2;
		tap(grid, x, top + beatY / 2);
	}

	String savedXml(ActUnitDrums act) {
		click(act, R.id.ButtonSave);
		// The save layer being hidden is taken as the end of the save, after which the server
		// holds the request.
		waitFor(() -> act.layerSave.getVisibility() == View.GONE);
		return server.lastRequest("save_bank").get("parameters");
	}

	@Test
	public void touchSetsAndClearsHitsAndSaveCarriesThem() {
		loggedIn("ana");
		ActUnitDrums act = openDevice(app, 1, ActUnitDrums.class);
		ModelBankDrums bank = (ModelBankDrums) app.getCurrentBank();
		tapStep(act, 1, 4);
		assertTrue(bank.getElements().get(1).isTimePressed(4));
		// A second tap on the same step clears it, leaving the bank with no notes.
		tapStep(act, 1, 4);
		assertFalse(bank.hasNotes());

		tapStep(act, 1, 9);
		String xml = savedXml(act);
		assertTrue(xml, xml.contains("drumset_element=\"1\""));
		// The row 1 element is written with drumset_element 1, and its events list only step 9.
		assertTrue(xml, xml.contains("events_1=\"0|0|0|0|0|0|0|0|0|1|0|0|0|0|0|0\""));
		// Saving also leaves the player running.
		assertTrue(act.player.isPlaying());
	}

	@Test
	public void anyLoadedStepValueIsSavedAsAHit() {
		loggedIn("ana");
		ActUnitDrums act = openDevice(app, 1, ActUnitDrums.class);
		ModelBankDrums bank = (ModelBankDrums) app.getCurrentBank();
		// A loaded step value of 2 counts as pressed and is written back as 1.
		bank.getElements().get(0).loadEvents(new int[] {2, 0, 0, 0, 1});
		assertTrue(bank.getElements().get(0).isTimePressed(0));
		String xml = savedXml(act);
		assertTrue(xml, xml.contains("events_1=\"1|0|0|0|1|0|0|0|0|0|0|0|0|0|0|0\""));
	}

	@Test
	public void presetFillsThePatternAndACompasIsPastedIntoTheNext() {
		loggedIn("ana");
		ActUnitDrums act = openDevice(app, 1, ActUnitDrums.class);
		ModelBankDrums bank = (ModelBankDrums) app.getCurrentBank();
		shadowOf(act).clickMenuItem(R.id.itemLoadPreset);
		// Picks the third preset from the dialog.
		choose(2);
		assertTrue(bank.getElements().get(0).isTimePressed(12));
		assertTrue(bank.getElements().get(3).isTimePressed(4));

		// Sets two compases, moves to the second, resets it and pastes the first compas into it;
		// step 12 of the second compas is DRUMS_TIMES + 12.
		click(act, R.id.RadioDuration2);
		click(act, R.id.ButtonNext);
		shadowOf(act).clickMenuItem(R.id.itemReset);
		assertFalse(bank.getElements().get(0).isTimePressed(ModelBankDrums.DRUMS_TIMES + 12));
		shadowOf(act).clickMenuItem(R.id.itemPasteNotes);
		choose(0);
		assertTrue(bank.getElements().get(0).isTimePressed(ModelBankDrums.DRUMS_TIMES + 12));
	}

	@Test
	public void kitDialogChangesTheKit() {
		loggedIn("ana");
		ActUnitDrums act = openDevice(app, 1, ActUnitDrums.class);
		ModelBankDrums bank = (ModelBankDrums) app.getCurrentBank();
		click(act, R.id.ButtonInstrument);
		DialogInstrument dialog = (DialogInstrument) ShadowDialog.getLatestDialog();
		// Picks the second entry in the instrument list.
		shadowOf((ListView) dialog.findViewById(R.id.ListInstruments)).performItemClick(1);
		assertEquals("kit2", bank.getInstrument().getId());
		// The kit changes at once, but the test also waits until the instrument cache holds it.
		waitFor(() -> InstrumentCache.instance().get(bank.getInstrument()) != null);
	}

	@Test
	public void selectedElementGetsItsVolumeAndQuickNotesInTheMixer() {
		loggedIn("ana");
		ActUnitDrums act = openDevice(app, 1, ActUnitDrums.class);
		ModelBankDrums bank = (ModelBankDrums) app.getCurrentBank();
		// Tapping the row 2 icon selects that element and shows its mixer.
		tapStep(act, 2, -1);
		assertEquals(View.VISIBLE, act.findViewById(R.id.InstMixer).getVisibility());
		((SeekBar) act.findViewById(R.id.SeekInstVol)).setProgress(33);
		assertTrue(act.findViewById(R.id.ButtonQuickNotes).isShown());
		click(act, R.id.ButtonQuickNotes);
		// After quick notes, element index 1 has volume 70.
		assertEquals(70, bank.getElements().get(1).getVol());
		String xml = savedXml(act);
		assertTrue(xml, xml.contains("drumset_element=\"2\" status=\"1\" vol=\"33\""));
		// Quick notes set a hit on every fourth step.
		assertTrue(xml, xml.contains("events_1=\"1|0|0|0|1|0|0|0|1|0|0|0|1|0|0|0\""));
	}
}
