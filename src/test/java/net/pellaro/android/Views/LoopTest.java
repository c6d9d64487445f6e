/*
 * Tests the loop editor through its widgets. openLoop goes from the song screen to the loop screen
 * as a user would, and loopWithSynth adds one synth channel through the new-device list. Small
 * helpers lay out list rows, pick dialog entries, read drawable ids and send touch events. Each
 * test checks three things: the loop model from app.getCurrentLoop(), the views of the channel
 * rows and dialogs, and the XML posted in the server's save_bank request. Most helpers idle the
 * main looper after acting, because clicks, adapter refreshes and spinner callbacks are posted
 * rather than run in line. The account's feature grants choose between the editing dialogs and the
 * upgrade dialog.
 */
package net.pellaro.android.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.pellaro.android.AppTestBase;
import net.pellaro.android.Models.ModelBankLoop;
import net.pellaro.android.Models.ModelBankLoopChannel;
import net.pellaro.android.Models.ModelBankSong;
import net.pellaro.android.Models.ModelEqPoint;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import com.android.internal.view.menu.ContextMenuBuilder;

/**
 * The loop editor, its channel rows and its dialogs.
 */
public class LoopTest extends AppTestBase {

	/** A new song with one loop, opened from the song screen as a user does. */
	private ActivityController<ActUnitLoop> openLoop() {
		ModelBankSong song = ModelBankSong.createNew();
		song.setName("Song");
		app.setCurrentSong(song);
		ActUnitSong songAct = start(ActUnitSong.class);
		// On the song screen ButtonNew adds a part. Clicking that part's LinearLoop in row 0
		// starts the loop activity.
		click(songAct, R.id.ButtonNew);
		row((ListView) songAct.findViewById(R.id.ListParts), 0).findViewById(R.id.LinearLoop).performClick();
		Intent next = shadowOf(songAct).getNextStartedActivity();
		// The target of the intent is checked first, so a wrong screen fails here rather than in a
		// later helper.
		assertEquals(ActUnitLoop.class.getName(), next.getComponent().getClassName());
		// Building from the captured intent keeps its extras. setup runs the activity through
		// create, start and resume.
		return Robolectric.buildActivity(ActUnitLoop.class, next).setup();
	}

	/** The loop screen with one new synth channel, added through the new-device list. */
	private ActUnitLoop loopWithSynth() {
		ActUnitLoop act = openLoop().get();
		click(act, R.id.ButtonNew);
		choose(0);
		return act;
	}

	private View row(ListView list, int position) {
		// Pending adapter notifications must be applied before layout, or the row views would be
		// stale.
		shadowOf(Looper.getMainLooper()).idle();
		// A ListView creates child views only during layout, which nothing triggers here, so the
		// list is measured and laid out at a fixed 480 by 800 pixels.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// getChildAt counts from the first visible row. A position outside the 800-pixel area has
		// no child and gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private View channelRow(ActUnitLoop act, int position) {
		return row((ListView) act.findViewById(R.id.ListUnits), position);
	}

	private ModelBankLoopChannel channel(int i) {
		return app.getCurrentLoop().channels.get(i);
	}

	private Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private void clickIn(View parent, int id) {
		parent.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void clickInDialog(int id) {
		// Searches the decor view of the newest dialog's window, so views outside the content
		// area, such as the title, are found as well.
		clickIn(dialog().getWindow().getDecorView(), id);
	}

	/** Picks an entry of the DialogList on screen. */
	private void choose(int position) {
		shadowOf((ListView) dialog().findViewById(R.id.ListView)).performItemClick(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * setProgress reports fromUser as false. The checks after seek therefore rely on the dialogs
	 * reacting to programmatic changes.
	 */
	private void seek(int id, int progress) {
		((SeekBar) dialog().findViewById(id)).setProgress(progress);
	}

	private String text(int id) {
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}

	private int image(View view) {
		// Robolectric records the resource id a drawable was created from. Comparing ids tells
		// which state image a view is showing.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	private void touch(View v, int action, float x, float y) {
		// The event is taken from a pool, so it is recycled once it has been dispatched.
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Long press on a channel row, then an item of its menu. */
	private void channelMenu(ActUnitLoop act, int position, int item) {
		// Calls the context-menu callbacks directly instead of a long press. The menu info
		// argument is null and the item carries only its id, so the activity has to know the
		// channel from the LinearBank view passed in.
		View group = channelRow(act, position).findViewById(R.id.LinearBank);
		act.onCreateContextMenu(new ContextMenuBuilder(act), group, null);
		act.onContextItemSelected(new RoboMenuItem(item));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void save(ActUnitLoop act) {
		click(act, R.id.ButtonSave);
		// LayerSave becoming GONE marks the end of the save round trip.
		waitFor(() -> act.findViewById(R.id.LayerSave).getVisibility() == View.GONE);
	}

	private String savedXml() {
		// The "parameters" field of the latest save_bank request holds the loop XML.
		return server.lastRequest("save_bank").get("parameters");
	}

	@Test
	public void newSynthRowMuteSoloAndSlotReachTheSave() {
		loggedIn("ana");
		ActUnitLoop act = loopWithSynth();
		assertEquals(1, app.getCurrentLoop().channels.size());
		View r = channelRow(act, 0);
		assertEquals(channel(0).getBank().getName(), ((TextView) r.findViewById(R.id.TextName)).getText().toString());

		clickIn(r, R.id.ToggleMute);
		assertTrue(channel(0).isMute());
		// Rows are fetched again after each click because the adapter refresh may rebind or
		// replace the views.
		clickIn(channelRow(act, 0), R.id.ToggleSolo);
		assertTrue(channel(0).isSolo());
		// Turning solo on cleared the mute set just before.
		assertFalse(channel(0).isMute());
		assertEquals(R.drawable.btn_s_on, image(channelRow(act, 0).findViewById(R.id.ToggleSolo)));
		clickIn(channelRow(act, 0), R.id.ImageTime2);
		assertFalse(channel(0).inTime(1));
		assertEquals(R.drawable.loop_channel_off, image(channelRow(act, 0).findViewById(R.id.ImageTime2)));

		save(act);
		assertTrue(savedXml().contains("solo=\"1\" mute=\"0\""));
		// Four slots with the second one switched off give events="1|0|1|1".
		assertTrue(savedXml().contains("events=\"1|0|1|1\""));
	}

	@Test
	public void saveRendersMapsIdsPlaysAndLightsThePlayingSlot() {
		loggedIn("ana");
		ActUnitLoop act = loopWithSynth();
		ModelBankLoop loop = app.getCurrentLoop();
		save(act);
		assertTrue(savedXml().contains("<banks><player mode=\"0\" device=\"loop\""));
		// Ids become positive only once the server has saved the loop and its bank. An unsaved or
		// failed loop keeps a negative id.
		assertTrue(loop.id > 0 && channel(0).getBank().id > 0);
		assertFalse(loop.isDirtyDepth());
		assertTrue(act.player.isPlaying());
		assertEquals(View.INVISIBLE, act.findViewById(R.id.ButtonSave).getVisibility());
		// Four slots in a two-second render: the first is lit from the start.
		assertEquals(R.drawable.loop_channel_on_current, image(channelRow(act, 0).findViewById(R.id.ImageTime1)));
		// Each of the four slots covers 500 ms of the two-second render. At 600 ms the second slot
		// is lit and the first slot goes back to the plain on image.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertEquals(R.drawable.loop_channel_on_current, image(channelRow(act, 0).findViewById(R.id.ImageTime2)));
		assertEquals(R.drawable.loop_channel_on, image(channelRow(act, 0).findViewById(R.id.ImageTime1)));
		click(act, R.id.ButtonPlay);
		assertFalse(act.player.isPlaying());
		// Stopping playback turns the lit slot back into a plain on slot.
		assertEquals(R.drawable.loop_channel_on, image(channelRow(act, 0).findViewById(R.id.ImageTime2)));
	}

	@Test
	public void theLoopDelayIsASilentGapThatLeavesTheScreenFree() {
		loggedIn("ana");
		ModelSettings.instance().setLoopDelay(3000);
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Collects the shadow of every MediaPlayer created. The last one after the save plays the
		// render.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
		ActUnitLoop act = loopWithSynth();
		save(act);
		ShadowMediaPlayer render = players.get(players.size() - 1);
		// The two-second render ends: the UI thread is not held for the 3 s gap, the loop restarts after it
		long before = System.currentTimeMillis();
		// Reading the clock around the idle shows that nothing waits out the 3000 ms gap on the UI
		// thread.
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		assertTrue(System.currentTimeMillis() - before < 3000);
		assertFalse(render.isReallyPlaying());
		// During the gap the activity's player still counts as playing, even though the render's
		// MediaPlayer has stopped.
		assertTrue(act.player.isPlaying());
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		assertTrue(render.isReallyPlaying());
	}

	@Test
	public void freeAccountWaitsForTheCountdownBeforeSavingAgain() {
		loggedIn("ana");
		// The server makes a free account wait three seconds between requests. The four-second
		// idle below clears that wait.
		server.setRequestWait(3);
		ActUnitLoop act = loopWithSynth();
		save(act);
		// The mute makes the loop dirty while the wait is running, so the countdown takes the
		// place of the save button.
		clickIn(channelRow(act, 0), R.id.ToggleMute);
		assertEquals(View.VISIBLE, act.findViewById(R.id.TextCountdown).getVisibility());
		assertEquals(View.INVISIBLE, act.findViewById(R.id.ButtonSave).getVisibility());
		click(act, R.id.ProgressCountdown);
		// Clicking the countdown offers the upgrade instead of skipping the wait.
		assertTrue(dialog() instanceof DialogUpgrade);
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, act.findViewById(R.id.ButtonSave).getVisibility());
		assertEquals(View.INVISIBLE, act.findViewById(R.id.TextCountdown).getVisibility());

		// The wait belongs to the account: another one that logs in starts without it.
		save(act);
		// The second save started a new wait. Logging in as another account, one with the
		// "restrictions" grant, clears it.
		assertFalse(app.canMakeRequest());
		loggedIn("bea", "restrictions");
		assertTrue(app.canMakeRequest());
	}

	@Test
	public void leavingTheScreenDuringASaveLeavesItUsable() {
		loggedIn("ana");
		loopWithSynth();
		// A second loop activity, built with no intent, is paused and resumed right after the save
		// click, while the request may still be running.
		ActivityController<ActUnitLoop> c = Robolectric.buildActivity(ActUnitLoop.class).setup();
		c.get().findViewById(R.id.ButtonSave).performClick();
		c.pause().resume();
		assertEquals(View.GONE, c.get().findViewById(R.id.LayerSave).getVisibility());
		assertEquals(View.GONE, c.get().findViewById(R.id.ImageProgress).getVisibility());
	}

	@Test
	public void aFailedSaveShowsTheErrorAndOffersSaveAgain() {
		loggedIn("ana");
		ActUnitLoop act = loopWithSynth();
		// Clearing the cookie ends the session, so the server rejects the save with "Not logged
		// in" and the loop keeps its negative id.
		Request.clearCookie();
		save(act);
		assertEquals("Not logged in", lastDialogText());
		assertEquals(View.VISIBLE, act.findViewById(R.id.ButtonSave).getVisibility());
		assertTrue(app.getCurrentLoop().id < 0);
	}

	@Test
	public void saveNeedsANameAndAnActiveChannel() {
		loggedIn("ana");
		ActUnitLoop act = loopWithSynth();
		for (int i = 0; i < 4; i++) {
			// Assumes the four slot ids follow each other in R. Clicking each one switches all
			// four slots off, which leaves nothing to play.
			clickIn(channelRow(act, 0), R.id.ImageTime1 + i);
		}
		click(act, R.id.ButtonSave);
		assertEquals(act.getString(R.string.loop_play_empty), ShadowToast.getTextOfLatestToast());
		// Switching one slot back on leaves the blank name as the only failing condition.
		clickIn(channelRow(act, 0), R.id.ImageTime1);
		type(act, R.id.EditName, "");
		click(act, R.id.ButtonSave);
		assertEquals(act.getString(R.string.bank_name_empty), ShadowToast.getTextOfLatestToast());
		// Neither refused attempt sent a request to the server.
		assertNull(server.lastRequest("save_bank"));
	}

	@Test
	public void volumeDialogSetsTheVolumeOrItsBend() {
		loggedIn("ana");
		ActUnitLoop act = loopWithSynth();
		clickIn(channelRow(act, 0), R.id.ImageVol);
		assertTrue(dialog() instanceof DialogLoopChannelVolPan);
		seek(R.id.SeekParam, 40);
		// At progress 40 both the stored volume and the label read 80, twice the progress.
		assertEquals(80, channel(0).getVol());
		assertEquals("80", text(R.id.TextParam));
		dialog().dismiss();
		assertEquals(R.drawable.knob8, image(channelRow(act, 0).findViewById(R.id.ImageVol)));

		clickIn(channelRow(act, 0), R.id.ImageVol);
		clickInDialog(R.id.RadioParamBend);
		ViewBend bend = (ViewBend) dialog().findViewById(R.id.BendParam);
		// A tap at half width and a quarter of the height adds a middle point to the two end
		// points. Its y is 0.75, which is 1 minus 0.25, so y is measured upward from the bottom.
		touch(bend, MotionEvent.ACTION_DOWN, bend.getWidth() / 2f, bend.getHeight() / 4f);
		touch(bend, MotionEvent.ACTION_UP, bend.getWidth() / 2f, bend.getHeight() / 4f);
		assertTrue(channel(0).isVolBend());
		assertEquals(3, channel(0).getVolPoints().size());
		assertEquals(0.75f, channel(0).getVolPoints().get(1).y, 0.01f);
	}

	@Test
	public void fxDialogAddsEffectsUpToTheFxsQuota() {
		// "loop_effects" without "restrictions" allows effects but only one per channel.
		loggedIn("ana", "loop_effects");
		ActUnitLoop act = loopWithSynth();
		clickIn(channelRow(act, 0), R.id.ImageFx);
		Dialog fx = dialog();
		assertTrue(fx instanceof DialogLoopChannelFx);
		clickInDialog(R.id.ButtonAddEffect);
		// The second entry of the effect list is the flanger.
		choose(1);
		assertEquals("flanger", channel(0).getEffect(0).getId());
		assertEquals(1, ((ListView) fx.findViewById(R.id.ListEffects)).getAdapter().getCount());

		clickIn(fx.getWindow().getDecorView(), R.id.ButtonAddEffect);
		// The second add hits the quota: the upgrade dialog names the limit and the channel still
		// has one effect.
		assertTrue(dialog() instanceof DialogUpgrade);
		assertEquals("Free accounts are limited to 1 effect per channel", text(R.id.TextUpgradeTitle));
		assertEquals(1, channel(0).getEffects().size());
	}

	@Test
	public void compressorIsOfferedAndNamed() {
		loggedIn("ana", "loop_effects");
		ActUnitLoop act = loopWithSynth();
		clickIn(channelRow(act, 0), R.id.ImageFx);
		Dialog fx = dialog();
		clickInDialog(R.id.ButtonAddEffect);
		// The tenth entry adds the compressor. Its row, the title of its effect dialog and its
		// compressor layout are checked.
		choose(9);
		assertEquals("compressor", channel(0).getEffect(0).getId());
		ListView effects = (ListView) fx.findViewById(R.id.ListEffects);
		assertEquals("Compressor", ((TextView) row(effects, 0).findViewById(R.id.TextName)).getText().toString());
		shadowOf(effects).performItemClick(0);
		assertEquals("Compressor", text(R.id.title));
		assertEquals(View.VISIBLE, dialog().findViewById(R.id.LinearEffectCompressor).getVisibility());
	}

	@Test
	public void freeAccountGetsTheUpgradeDialogForLockedFeatures() {
		// With no grants, both adding an effect and opening the EQ lead to the upgrade dialog, and
		// no effect is added.
		loggedIn("ana");
		ActUnitLoop act = loopWithSynth();
		clickIn(channelRow(act, 0), R.id.ImageFx);
		Dialog fx = dialog();
		clickInDialog(R.id.ButtonAddEffect);
		assertTrue(dialog() instanceof DialogUpgrade);
		assertEquals(0, channel(0).getEffects().size());
		clickIn(fx.getWindow().getDecorView(), R.id.ButtonEq);
		assertTrue(dialog() instanceof DialogUpgrade);

		// Playback type and recording devices need the recorder.
		click(act, R.id.ToggleMix);
		// ToggleMix opens a dialog in which the recorder image is visible.
		assertEquals(View.VISIBLE, dialog().findViewById(R.id.ImageRecorder).getVisibility());
		click(act, R.id.ButtonNew);
		// The fourth entry of the new-device list is a recording device. It is refused, so the
		// loop keeps its single channel.
		choose(3);
		assertTrue(dialog() instanceof DialogUpgrade);
		assertEquals(1, app.getCurrentLoop().channels.size());
	}

	@Test
	public void fullAccountEditsEffectsAndTheEqFromTheFxDialog() {
		loggedIn("ana", "loop_effects", "restrictions", "recorder");
		ActUnitLoop act = loopWithSynth();
		clickIn(channelRow(act, 0), R.id.ImageFx);
		Dialog fx = dialog();
		// Adding entries 0, 1 and 2 gives the order delay, flanger, third entry. With three
		// effects the add button is disabled.
		for (int i = 0; i < 3; i++) {
			clickIn(fx.getWindow().getDecorView(), R.id.ButtonAddEffect);
			choose(i);
		}
		assertFalse(fx.findViewById(R.id.ButtonAddEffect).isEnabled());

		// Drag the first row by its handle onto the last, then swipe the middle one away.
		ListView effects = (ListView) fx.findViewById(R.id.ListEffects);
		// Uses the rows already laid out by the last choose, whose idle applied the adapter
		// refresh.
		View first = effects.getChildAt(0);
		View handle = first.findViewById(R.id.ImageDrag);
		float x = handle.getLeft() + handle.getWidth() / 2f;
		float last = effects.getChildAt(2).getTop() + first.getHeight() / 2f;
		// Press on the middle of the first row's drag handle, then drop on the middle of the third
		// row. The list becomes flanger, third entry, delay.
		touch(effects, MotionEvent.ACTION_DOWN, x, first.getTop() + handle.getTop() + handle.getHeight() / 2f);
		touch(effects, MotionEvent.ACTION_MOVE, x, last);
		touch(effects, MotionEvent.ACTION_UP, x, last);
		assertEquals("flanger", channel(0).getEffect(0).getId());
		assertEquals("delay", channel(0).getEffect(2).getId());
		float middle = effects.getChildAt(1).getTop() + first.getHeight() / 2f;
		// Starting 2 pixels right of the handle makes this a swipe, not a drag. The swipe removes
		// the middle row and leaves flanger, delay.
		float start = handle.getRight() + 2;
		touch(effects, MotionEvent.ACTION_DOWN, start, middle);
		touch(effects, MotionEvent.ACTION_MOVE, start + 50, middle);
		touch(effects, MotionEvent.ACTION_UP, start + 300, middle);
		assertEquals(2, channel(0).getEffects().size());
		assertEquals("delay", channel(0).getEffect(1).getId());
		// With two effects the add button is enabled again.
		assertTrue(fx.findViewById(R.id.ButtonAddEffect).isEnabled());

		shadowOf(effects).performItemClick(0);
		assertTrue(dialog() instanceof DialogEffect);
		seek(R.id.SeekFlangerRate, 33);
		// The flanger rate is stored as the string "33", and its label is the rate string followed
		// by ": 33".
		assertEquals("33", channel(0).getEffect(0).getParam(0));
		assertEquals(act.getString(R.string.rate) + ": 33", text(R.id.TextFlangerRate));
		dialog().dismiss();

		clickIn(fx.getWindow().getDecorView(), R.id.ButtonEq);
		assertTrue(dialog() instanceof DialogEq);
		ViewEq eq = (ViewEq) dialog().findViewById(R.id.ViewEq);
		// mid is taken before the drag. The check on it afterwards shows that the dialog edits
		// this same point object.
		ModelEqPoint mid = channel(0).getEqPoints().get(1);
		touch(eq, MotionEvent.ACTION_DOWN, eq.getWidth() / 2f, eq.getHeight() / 2f);
		touch(eq, MotionEvent.ACTION_MOVE, eq.getWidth() / 2f, eq.getHeight() / 4f);
		assertEquals(0.5f, mid.y, 0.01f);
		assertEquals(act.getString(R.string.gain) + ": 6.0 dB", text(R.id.TextGain));
		seek(R.id.SeekEqQ, 80);
		// The label shows a converted Q, while the XML below stores the raw progress 80 as p2_q.
		assertEquals("Q: 12.2", text(R.id.TextQ));
		dialog().dismiss();
		// Idling lets the dismissal handling run, which relabels the EQ button as edit.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(act.getString(R.string.edit), ((TextView) fx.findViewById(R.id.ButtonEq)).getText().toString());

		// Apply starts a loop save, so the test waits for the save layer to close.
		clickIn(fx.getWindow().getDecorView(), R.id.ButtonApply);
		waitFor(() -> act.findViewById(R.id.LayerSave).getVisibility() == View.GONE);
		assertTrue(savedXml().contains("effect=\"flanger\""));
		assertTrue(savedXml().contains("p2_amp=\"50\" p2_freq=\"50\" p2_q=\"80\""));
	}

	@Test
	public void reverbAndDelayDialogsChangeTheLoopFx() {
		loggedIn("ana");
		// Reverb and delay belong to the loop, so no channel is needed.
		ActUnitLoop act = openLoop().get();
		ModelBankLoop loop = app.getCurrentLoop();
		click(act, R.id.ButtonReverb);
		assertTrue(dialog() instanceof DialogLoopFxReverb);
		seek(R.id.SeekFx1Vol, 70);
		assertEquals(70, loop.getFx1Vol());
		assertEquals(act.getString(R.string.volume) + ": 70", text(R.id.TextFx1Vol));
		click(act, R.id.ButtonDelay);
		assertTrue(dialog() instanceof DialogLoopFxDelay);
		// The delay dialog's seek bar and label carry Fx1 ids, yet the value is stored in
		// getFx2ParamA. Progress 4 is shown as 1/4.
		seek(R.id.SeekFx1ParamA, 4);
		assertEquals(4, loop.getFx2ParamA());
		assertEquals(act.getString(R.string.time) + ": 1/4", text(R.id.TextFx1ParamA));
	}

	@Test
	public void deleteAChannelOnlyAfterConfirming() {
		loggedIn("ana");
		ActUnitLoop act = loopWithSynth();
		channelMenu(act, 0, R.id.ItemDelete);
		clickInDialog(R.id.ButtonCancel);
		assertEquals(1, app.getCurrentLoop().channels.size());
		channelMenu(act, 0, R.id.ItemDelete);
		clickInDialog(R.id.ButtonOk);
		assertEquals(0, app.getCurrentLoop().channels.size());
		// After the delete the list has no child rows left.
		assertEquals(0, ((ListView) act.findViewById(R.id.ListUnits)).getChildCount());
	}

	@Test
	public void aCopiedChannelIsPastedAsALinkedChannel() {
		loggedIn("ana");
		ActUnitLoop act = loopWithSynth();
		clickIn(channelRow(act, 0), R.id.ToggleMute);
		// Copy comes from the channel's context menu and paste from the options menu. The pasted
		// channel shares the same bank object and copies the mute state.
		channelMenu(act, 0, R.id.ItemCopy);
		shadowOf(act).clickMenuItem(R.id.itemPaste);
		assertEquals(2, app.getCurrentLoop().channels.size());
		assertSame(channel(0).getBank(), channel(1).getBank());
		assertTrue(channel(1).isMute());
		assertEquals(View.VISIBLE, channelRow(act, 1).findViewById(R.id.ImageLink).getVisibility());

		// Deleting one of the two leaves the device to the other.
		channelMenu(act, 1, R.id.ItemDelete);
		// Deleting the linked copy does not mark the shared bank as deleted. With one user left,
		// the link icon is hidden.
		clickInDialog(R.id.ButtonOk);
		assertFalse(channel(0).getBank().isDeleted());
		assertEquals(View.GONE, channelRow(act, 0).findViewById(R.id.ImageLink).getVisibility());
	}

	@Test
	public void cloneAndImportAddCopiesOfSavedDevices() {
		loggedIn("ana");
		ActUnitLoop act = loopWithSynth();
		channelMenu(act, 0, R.id.ItemClone);
		assertEquals(act.getString(R.string.bank_clone_save_first), lastDialogText());
		// Dismissed so that the next lookup of the newest dialog is not this stale one.
		dialog().dismiss();
		save(act);
		long synth = channel(0).getBank().id;
		channelMenu(act, 0, R.id.ItemClone);
		waitFor(() -> app.getCurrentLoop().channels.size() == 2);
		// The clone is a new device on the server, so it gets a larger id than the saved synth.
		assertTrue(channel(1).getBank().id > synth);

		shadowOf(act).clickMenuItem(R.id.itemImport);
		choose(0);
		Intent browse = shadowOf(act).getNextStartedActivity();
		assertEquals(ActImport.class.getName(), browse.getComponent().getClassName());
		assertEquals(2, browse.getIntExtra("unitType", -1));
		Intent picked = new Intent().putExtra("id", synth).putExtra("unitType", 2);
		// Hands the result to the activity as if ActImport had returned the saved synth's id. The
		// app then sends clone_bank with that id.
		shadowOf(act).receiveResult(browse, Activity.RESULT_OK, picked);
		waitFor(() -> app.getCurrentLoop().channels.size() == 3);
		assertTrue(server.lastRequest("clone_bank").get("parameters").contains("id=\"" + synth + "\""));
	}

	@Test
	public void newDevicesStopAtTheChannelLimit() {
		loggedIn("ana");
		ActUnitLoop act = openLoop().get();
		// Twelve adds cycle through entries 0, 1 and 2. The thirteenth is refused with the
		// channel-limit dialog.
		for (int i = 0; i < 12; i++) {
			click(act, R.id.ButtonNew);
			choose(i % 3);
		}
		click(act, R.id.ButtonNew);
		assertEquals(act.getString(R.string.loop_channel_limit), lastDialogText());
		assertEquals(12, app.getCurrentLoop().channels.size());
	}
}
