/*
 * Robolectric tests drive the song editor, ActUnitSong, through its views, context menus, seek bar
 * and back key, then check the app's current song model and the requests the test server recorded.
 * Each test gets its editor from a helper: openTutorial follows the launcher's first song, openNew
 * follows the new-song button, and twoColumns puts two loops in the first two columns of a new
 * song. Playback tests advance the main looper by fixed seconds, so column changes, look-ahead
 * rendering and the loop delay happen at known points, and they use waitFor for work done off the
 * main thread. The menu and back helpers idle the main looper so posted work is done before the
 * asserts.
 */
package net.pellaro.android.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import com.android.internal.view.menu.ContextMenuBuilder;

import net.pellaro.android.AppTestBase;
import net.pellaro.android.Models.ModelBankLoop;
import net.pellaro.android.Models.ModelBankSong;
import net.pellaro.android.Models.ModelBankSongPart;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Task;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The song editor opened from the launcher, and song playback.
 */
public class SongTest extends AppTestBase {

	/** Logs in, taps the first song of the launcher's list and opens the editor it starts. */
	private ActUnitSong openTutorial() {
		loggedIn("ana");
		ActMain main = openFirstSong();
		// The launcher starts the editor by intent, and building the activity from that same
		// intent passes it whatever the launcher put there.
		Intent next = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(ActUnitSong.class, next).setup().get();
	}

	@Test
	public void openedSongShowsAndSavesItsEdits() {
		ActUnitSong song = openTutorial();
		assertEquals("Tutorial", ((EditText) song.findViewById(R.id.EditName)).getText().toString());
		assertEquals("120 bpm", ((TextView) song.findViewById(R.id.TextBpm)).getText().toString());
		ListView parts = (ListView) song.findViewById(R.id.ListParts);
		assertEquals(1, parts.getAdapter().getCount());
		// The opened song starts clean, so any dirty state seen later comes from edits made in
		// this test.
		assertFalse(app.getCurrentSong().isDirtyDepth());

		// ButtonNew appends a loop row, named "Loop 1", as the song's second part.
		click(song, R.id.ButtonNew);
		assertEquals(2, parts.getAdapter().getCount());
		assertEquals("Loop 1", app.getCurrentSong().getParts().get(1).getName());
		View row = parts.getAdapter().getView(1, null, parts);
		// The rename is read from the dialog's field when it is dismissed, before the model is
		// checked.
		menu(song, row.findViewById(R.id.LinearLoop), R.id.ItemEditName);
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.EditName)).setText("Bass");
		rename.dismiss();
		row.findViewById(R.id.TextTime2).performClick();
		ModelBankSong model = app.getCurrentSong();
		ModelBankSongPart first = model.getParts().get(0), bass = model.getParts().get(1);
		assertEquals("Bass", bass.getName());
		assertEquals(1, bass.getTime(2));
		// CImageCompas2 is the page's second column, index 1. Inserting there shifts every cell at
		// index 1 or more one step right: bass moves from 2 to 3, the first part's cell 1 moves to
		// 2, and column 1 is left empty.
		menu(song, song.findViewById(R.id.CImageCompas2), R.id.ItemInsertColumn);
		assertEquals(1, first.getTime(2));
		assertEquals(1, bass.getTime(3));
		assertTrue(model.isEmptyTime(1));
		toggle(song, 0, 1);
		assertEquals(1, first.getTime(1));
		// Deleting column 0 shifts everything left: the first part's cells 1 and 2 move to 0 and
		// 1, its index 2 becomes 0, and bass goes from 3 back to 2.
		menu(song, song.findViewById(R.id.CImageCompas1), R.id.ItemDeleteColumn);
		assertEquals(0, first.getTime(2));
		assertEquals(1, bass.getTime(2));
		// Resetting column 1 clears only that column, leaving the first part as 1, 0, 0. That is
		// the "1|0|0|" prefix checked in the saved events.
		menu(song, song.findViewById(R.id.CImageCompas2), R.id.ItemResetColumn);
		assertEquals(1, first.getTime(0));
		assertEquals(0, first.getTime(1));
		SeekBar bpm = (SeekBar) song.findViewById(R.id.SeekBpm);
		// The seek bar's progress is offset by ActUnitBase.BPM_MIN, so this progress stands for
		// 130 bpm. onStopTrackingTouch is called by hand because setProgress alone does not run
		// the touch callback.
		bpm.setProgress(130 - ActUnitBase.BPM_MIN);
		shadowOf(bpm).getOnSeekBarChangeListener().onStopTrackingTouch(bpm);
		assertEquals(130, model.getBpm());

		// Play saves the song first. The save_bank request is read only once the player runs, so
		// it holds every edit made above.
		click(song, R.id.ButtonPlay);
		waitFor(() -> song.player.isPlaying());
		String saved = server.lastRequest("save_bank").get("parameters");
		assertTrue(saved, saved.contains("name=\"Bass\""));
		assertTrue(saved, saved.contains("bpm=\"130\""));
		assertTrue(saved, saved.contains("events=\"1|0|0|"));
	}

	@Test
	public void playRendersEachColumnAndGoesOnToTheNext() {
		ActUnitSong song = twoColumns();
		ModelBankSong model = app.getCurrentSong();
		ModelBankLoop first = model.getParts().get(0).getLoop(), second = model.getParts().get(1).getLoop();
		// Loops that were never saved have negative ids. Play must save them before rendering,
		// which gives them the positive ids checked below.
		assertTrue(first.getId() < 0 && second.getId() < 0);

		click(song, R.id.ButtonPlay);
		waitFor(() -> song.player.isPlaying());
		assertEquals(0, song.playActual);
		assertTrue(model.getId() > 0 && first.getId() > 0 && second.getId() > 0);
		// The song's saved XML refers to the second loop by its new server id.
		assertTrue(server.bankXml(model.getId()).contains("bank=\"" + second.getId() + "\""));
		// A second later the next column is rendered while the first one plays
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Rendered audio is cached under the loop id plus "-device.ogg", so a hit shows the second
		// column was fetched while the first still plays.
		waitFor(() -> song.fileCache.get(second.getId() + "-device.ogg") != null);
		assertTrue(server.lastRequest("save_bank").get("parameters").contains("bank=\"" + second.getId() + "\""));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Two seconds after play starts, playActual has moved to column 1 and the player is still
		// running.
		assertEquals(1, song.playActual);
		assertTrue(song.player.isPlaying());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// Two more seconds finish the last column. playActual goes back to -1, which marks
		// playback as stopped.
		assertEquals(-1, song.playActual);
		assertFalse(song.player.isPlaying());
		// Saved, so nothing to confirm
		back(song);
		// An empty lastDialogText means no confirm dialog was shown before the editor finished.
		assertEquals("", lastDialogText());
		assertTrue(song.isFinishing());
	}

	@Test
	public void theLoopDelayIsAGapBetweenColumnsThatLeavesTheScreenFree() {
		ActUnitSong song = twoColumns();
		// The delay is in milliseconds, so it adds a 3 s gap after each column.
		ModelSettings.instance().setLoopDelay(3000);
		ModelBankLoop second = app.getCurrentSong().getParts().get(1).getLoop();
		click(song, R.id.ButtonPlay);
		waitFor(() -> song.player.isPlaying());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		waitFor(() -> song.fileCache.get(second.getId() + "-device.ogg") != null);
		// The first column ends: the UI thread is not held for the 3 s gap, the next column plays after it
		long before = System.currentTimeMillis();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(System.currentTimeMillis() - before < 3000);
		assertEquals(1, song.playActual);
		assertFalse(song.player.isPlaying());
		// Three more seconds of looper time cover the gap, and then the second column plays.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(song.player.isPlaying());
	}

	@Test
	public void stopDuringTheLookAheadStaysStopped() {
		ActUnitSong song = twoColumns();
		click(song, R.id.ButtonPlay);
		waitFor(() -> song.player.isPlaying());
		ModelBankLoop second = app.getCurrentSong().getParts().get(1).getLoop();
		// One second in, the look-ahead render of the second column is under way when stop is
		// pressed.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		click(song, R.id.ButtonPlay);
		// Waiting for both the cached file and zero running tasks lets the late render finish. The
		// asserts below then show that its completion does not restart the player.
		waitFor(() -> song.fileCache.get(second.getId() + "-device.ogg") != null && Task.getTaskExecuting(song) == 0);
		assertFalse(song.player.isPlaying());
		// Idling past the point where the second column would have started shows that nothing
		// queued brings playback back.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertFalse(song.player.isPlaying());
		assertEquals(-1, song.playActual);
	}

	@Test
	public void stopBeforeTheLookAheadFetchesNothingMore() {
		ActUnitSong song = twoColumns();
		ModelBankLoop first = app.getCurrentSong().getParts().get(0).getLoop();
		// Tapping CImageCompas2 starts play from column 1, so the first loop's file is not needed
		// for the column being played.
		click(song, R.id.CImageCompas2);
		click(song, R.id.ButtonPlay);
		waitFor(() -> song.player.isPlaying());
		click(song, R.id.ButtonPlay);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// After stop and another second, once no task runs, the first loop's file was never
		// fetched.
		waitFor(() -> Task.getTaskExecuting(song) == 0);
		assertNull(song.fileCache.get(first.getId() + "-device.ogg"));
		assertFalse(song.player.isPlaying());
	}

	@Test
	public void loopRowOpensItsEditorAndDeleteClosesTheGap() {
		ActUnitSong song = openTutorial();
		ListView parts = (ListView) song.findViewById(R.id.ListParts);
		ModelBankSong model = app.getCurrentSong();
		ModelBankLoop tutorial = model.getParts().get(0).getLoop();
		// Tapping a loop row opens ActUnitLoop and makes that row's loop the app's current loop.
		parts.getAdapter().getView(0, null, parts).findViewById(R.id.LinearLoop).performClick();
		assertEquals(ActUnitLoop.class.getName(), shadowOf(song).getNextStartedActivity().getComponent().getClassName());
		assertEquals(tutorial, app.getCurrentLoop());

		click(song, R.id.ButtonNew);
		// The new loop gets a cell in column 2, while the tutorial loop holds columns 0 and 1.
		toggle(song, 1, 2);
		menu(song, parts.getAdapter().getView(0, null, parts).findViewById(R.id.LinearLoop), R.id.ItemDelete);
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonOk).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, parts.getAdapter().getCount());
		// Deleting the tutorial row empties columns 0 and 1. The gap closes, so the remaining
		// loop's cell moves from 2 to 0.
		assertEquals(1, model.getParts().get(0).getTime(0));

		click(song, R.id.ButtonPlay);
		waitFor(() -> song.player.isPlaying());
		String saved = server.bankXml(model.getId());
		// The saved song no longer refers to the deleted tutorial loop, only to the loop that is
		// left.
		assertFalse(saved, saved.contains("bank=\"" + tutorial.getId() + "\""));
		assertTrue(saved, saved.contains("bank=\"" + model.getParts().get(0).getLoop().getId() + "\""));
	}

	@Test
	public void gridRulesAndPages() {
		ActUnitSong song = openTutorial();
		ModelBankSongPart part = app.getCurrentSong().getParts().get(0);
		// The tutorial fills columns 0 and 1 only. Column 3 is refused while column 2 is empty,
		// and a toast says why.
		toggle(song, 0, 3);
		assertEquals("Please, fill previous times before", ShadowToast.getTextOfLatestToast());
		assertEquals(0, part.getTime(3));
		// Cell 1 starts set, and four taps in a row end with it cleared.
		for (int i = 0; i < 4; i++) {
			toggle(song, 0, 1);
		}
		assertEquals(0, part.getTime(1));
		assertFalse(song.findViewById(R.id.ButtonNext).isEnabled());

		// Cells 1 to 7 together with cell 0 fill all eight columns of the first page, and the next
		// page then becomes reachable.
		for (int cell = 1; cell < 8; cell++) {
			toggle(song, 0, cell);
		}
		assertEquals(View.VISIBLE, song.findViewById(R.id.LinearCompas).getVisibility());
		click(song, R.id.ButtonNext);
		assertEquals("2", ((TextView) song.findViewById(R.id.TextTime)).getText().toString());
		assertTrue(song.findViewById(R.id.ButtonPrev).isEnabled());
		// On page two, cell 0 is column 8, because each page shows eight columns.
		toggle(song, 0, 0);
		assertEquals(1, part.getTime(8));
		click(song, R.id.CImageCompas1);
		// Tapping a page's first column marker sets playFrom to that column's absolute index, here
		// 8.
		assertEquals(8, song.playFrom);
	}

	@Test
	public void playWithTheServerDownShowsTheErrorAndStops() {
		ActUnitSong song = openTutorial();
		// With the server stopped, play fails: an error dialog appears and playerStarted stays
		// false.
		server.stop();
		click(song, R.id.ButtonPlay);
		waitFor(() -> !lastDialogText().isEmpty());
		assertFalse(song.player.isPlaying());
		assertFalse(song.playerStarted);
	}

	@Test
	public void cloneNeedsASavedLoop() {
		ActUnitSong song = openTutorial();
		ListView parts = (ListView) song.findViewById(R.id.ListParts);
		click(song, R.id.ButtonNew);
		menu(song, parts.getAdapter().getView(1, null, parts).findViewById(R.id.LinearLoop), R.id.ItemClone);
		// The new loop was never saved, so clone is refused with a dialog and no clone_bank
		// request is sent.
		assertEquals(song.getString(R.string.loop_clone_save_first), lastDialogText());
		assertNull(server.lastRequest("clone_bank"));

		menu(song, parts.getAdapter().getView(0, null, parts).findViewById(R.id.LinearLoop), R.id.ItemClone);
		// Cloning the saved tutorial loop appends a third row whose loop has its own new server id
		// and keeps the name "Tutorial loop".
		waitFor(() -> parts.getAdapter().getCount() == 3);
		ModelBankLoop clone = app.getCurrentSong().getParts().get(2).getLoop();
		assertEquals("Tutorial loop", clone.getName());
		assertTrue(clone.getId() > 0 && clone.getId() != app.getCurrentSong().getParts().get(0).getLoop().getId());
	}

	@Test
	public void backOnADirtySongAsksFirst() {
		ActUnitSong song = openNew();
		click(song, R.id.ButtonNew);
		ViewPanel panel = (ViewPanel) song.findViewById(R.id.Panel);
		// The first back only closes the open panel. No dialog is shown and the editor stays open.
		panel.setOpen(true, false);
		back(song);
		assertFalse(panel.isOpen());
		assertEquals("", lastDialogText());

		back(song);
		// The second back on the unsaved song asks song_back_save, and the editor finishes only
		// after OK.
		assertEquals(song.getString(R.string.song_back_save), lastDialogText());
		assertFalse(song.isFinishing());
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonOk).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(song.isFinishing());
	}

	@Test
	public void tutorialShowsHelpAndLeavesWithoutAsking() {
		ActUnitSong song = openTutorial();
		assertEquals(View.VISIBLE, song.findViewById(R.id.LinearTips).getVisibility());
		String title = ((TextView) song.findViewById(R.id.TextTipTitle)).getText().toString();
		// The tip title ends with the tutorial's title text, so anything may come before it.
		assertTrue(title, title.endsWith(song.getString(R.string.tips_song_tutorial_title)));
		click(song, R.id.ButtonNew);
		// The tutorial song is left without a confirm dialog even after a loop was added.
		back(song);
		assertEquals("", lastDialogText());
		assertTrue(song.isFinishing());
	}

	@Test
	public void playNeedsLoopsANameAndAFilledStart() {
		ActUnitSong song = openNew();
		// Play checks in this order: a song with no loops gives song_empty, and loops with nothing
		// at the start give song_play_empty.
		click(song, R.id.ButtonPlay);
		assertEquals(song.getString(R.string.song_empty), ShadowToast.getTextOfLatestToast());
		click(song, R.id.ButtonNew);
		click(song, R.id.ButtonPlay);
		assertEquals(song.getString(R.string.song_play_empty), ShadowToast.getTextOfLatestToast());
		toggle(song, 0, 0);
		type(song, R.id.EditName, "");
		click(song, R.id.ButtonPlay);
		// An empty name gives bank_name_empty. None of the three refusals sends a save or starts
		// the player.
		assertEquals(song.getString(R.string.bank_name_empty), ShadowToast.getTextOfLatestToast());
		assertNull(server.lastRequest("save_bank"));
		assertFalse(song.player.isPlaying());
	}

	@Test
	public void withoutASongTheEditorRestartsTheApp() {
		app.setCurrentSong(null);
		// With no current song, onCreate finishes the editor and starts ActMain instead.
		ActivityController<ActUnitSong> editor = Robolectric.buildActivity(ActUnitSong.class).create();
		assertTrue(editor.get().isFinishing());
		assertEquals(ActMain.class.getName(), shadowOf(editor.get()).getNextStartedActivity().getComponent().getClassName());
		// A screen finished in onCreate goes straight to onDestroy
		editor.destroy();
	}

	private ActUnitSong openNew() {
		loggedIn("ana");
		ActMain main = start(ActMain.class);
		click(main, R.id.ButtonNewSong);
		// The new-song button starts the editor by intent, and the editor is built from that
		// intent.
		return Robolectric.buildActivity(ActUnitSong.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** A new song with two loops, one in each of the first two columns. */
	private ActUnitSong twoColumns() {
		ActUnitSong song = openNew();
		click(song, R.id.ButtonNew);
		click(song, R.id.ButtonNew);
		toggle(song, 0, 0);
		toggle(song, 1, 1);
		return song;
	}

	/** Presses and releases the back key. */
	private void back(ActUnitSong act) {
		// Down and up are both sent because a key counts as pressed once it goes down and then up.
		// Idling then runs whatever the back handling posted.
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the cell of the row on the page shown. */
	private void toggle(ActUnitSong act, int row, int cell) {
		ListView parts = (ListView) act.findViewById(R.id.ListParts);
		// The id is found as R.id.TextTime0 plus cell, which requires the row's TextTime ids to be
		// consecutive. A fresh row view is built for the tap.
		parts.getAdapter().getView(row, null, parts).findViewById(R.id.TextTime0 + cell).performClick();
	}

	/** Opens the context menu of the view and picks the item, as a long press does. */
	private void menu(ActUnitSong act, View view, int item) {
		// RoboMenuItem carries only the item id and the menu info is null, so the target view
		// reaches the activity only through this earlier onCreateContextMenu call.
		act.onCreateContextMenu(new ContextMenuBuilder(act), view, null);
		act.onContextItemSelected(new RoboMenuItem(item));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
