/*
 * Robolectric tests of the recording screen. A new song's loop screen adds a record device, its
 * editor opens with the recording wizard, and a simulated microphone feeds the take. The helpers
 * chain in order (askForRecorder, openRecorder, record, accept), each one relying on the state the
 * previous one left. microphone installs a static ShadowAudioRecord source that sleeps in real
 * time, so the take and the metronome run side by side, and quietMicrophone clears that source
 * after each test. The tests then check upload, waveform, shift adjustment, effects, save, discard
 * and a failed upload against the test server.
 */
package net.pellaro.android.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import net.pellaro.android.App;
import net.pellaro.android.AppTestBase;
import net.pellaro.android.Models.ModelBankRecord;
import net.pellaro.android.Models.ModelBankSong;
import net.pellaro.android.R;
import net.pellaro.android.SoundFormats.SoundFormat;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.Task;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The recorder, opened from a loop's new-device dialog.
 */
public class RecordTest extends AppTestBase {

	@After
	public void quietMicrophone() {
		// The audio source is static, so it is cleared after each test to keep it from feeding the
		// next one.
		ShadowAudioRecord.clearSource();
	}

	/**
	 * Logs in again through the app with a throwaway activity, used after the session cookie has
	 * been cleared.
	 */
	private void login() {
		// A one-element array lets the anonymous listener set the flag that waitFor polls.
		final boolean[] done = new boolean[1];
		app.login(Robolectric.buildActivity(Activity.class).setup().get(), new App.OnLoginListener() {
			public void onLoginError(Exception e) {
				// A login error fails the test at once.
				throw new AssertionError(e);
			}
			public void onLoginSuccesful() {
				done[0] = true;
			}
		});
		waitFor(() -> done[0]);
	}

	/** A new song's loop screen, asking for a recording device in its new-device dialog. */
	private ActUnitLoop askForRecorder() {
		ModelBankSong song = ModelBankSong.createNew();
		song.setName("Song");
		app.setCurrentSong(song);
		app.setCurrentLoop(song.createNewLoop("Loop"));
		ActUnitLoop loop = start(ActUnitLoop.class);
		click(loop, R.id.ButtonNew);
		// Picks the fourth entry of the new-device dialog, which these tests treat as the record
		// device.
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListView)).performItemClick(3);
		// Runs the posted work, so the device is added or the upgrade dialog is shown before the
		// method returns.
		shadowOf(Looper.getMainLooper()).idle();
		return loop;
	}

	/** A microphone as fast as a real one: silent for the given seconds, then a square wave. */
	private static void microphone(final int rate, final double silence) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			long n = 0;
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				try {
					// Sleeps as long as the samples would take at the rate, e.g. 4410 shorts at
					// 44100 Hz sleep 100 ms. An interrupt reports 0 samples read.
					Thread.sleep(size * 1000L / rate);
				} catch (InterruptedException e) {
					return 0;
				}
				for (int i = 0; i < size; i++, n++) {
					// n counts samples across calls. The first silence*rate samples are 0, and
					// after them a square wave repeats every 50 samples, 25 at +8000 then 25 at
					// -8000.
					data[offset + i] = (short) (n < silence * rate ? 0 : n % 50 < 25 ? 8000 : -8000);
				}
				return size;
			}
		});
	}

	@Test
	public void freeAccountGetsTheUpgradeDialog() {
		loggedIn("ana");
		askForRecorder();
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogUpgrade);
		// The upgrade path adds no channel to the loop.
		assertEquals(0, app.getCurrentLoop().channels.size());
	}

	/** The record screen of a new record device, its recording dialog open. */
	private ActUnitRecord openRecorder() {
		ActUnitLoop loop = askForRecorder();
		// A record device adds exactly one channel, and editing unit 0 starts the record activity,
		// which is built from that started intent.
		assertEquals(1, app.getCurrentLoop().channels.size());
		loop.editUnit(0);
		Intent next = shadowOf(loop).getNextStartedActivity();
		return Robolectric.buildActivity(ActUnitRecord.class, next).setup().get();
	}

	/** Records a take over the metronome, up to the wizard's last step. */
	private void record(ActUnitRecord rec) throws InterruptedException {
		DialogRecordMic mic = rec.dialogRecord;
		// the count-in (1 compas at 120 bpm) is silent but for the half second kept before the loop
		microphone(ModelBankRecord.sampleRates[rec.bank.getSampleRateIndex()], 2 - DialogRecordMic.CUT_BEFORE_START);
		// Two steps forward in the wizard start the take.
		click(mic, R.id.ButtonWizardNext);
		click(mic, R.id.ButtonWizardNext);
		waitFor(() -> mic.linearRecording.getVisibility() == View.VISIBLE);
		String metronome = server.lastRequest("save_bank").get("parameters");
		// Before recording, the bank is saved with the metronome on and one pre-count.
		assertTrue(metronome, metronome.contains(" metronome=\"1\" metronome_precount=\"1\""));
		// the take goes on in real time while the metronome (2 s here) plays
		Thread.sleep(2500);
		// The real sleep lets the microphone thread produce samples, then 3 s of looper time plays
		// the metronome out.
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		// The take is done once its waveform shows and the activity runs no more tasks.
		waitFor(() -> mic.findViewById(R.id.waveform).getVisibility() == View.VISIBLE && Task.getTaskExecuting(rec) == 0);
	}

	private void accept(ActUnitRecord rec) {
		// The wizard's next step uploads the take, and the sample image shows once its waveform
		// has come back.
		click(rec.dialogRecord, R.id.ButtonWizardNext);
		waitFor(() -> rec.imageSample.getVisibility() == View.VISIBLE);
	}

	@Test
	public void recordATakeOverTheMetronome() throws Exception {
		loggedIn("ana", "recorder");
		ActUnitRecord rec = openRecorder();
		ModelBankRecord bank = rec.bank;
		assertTrue(rec.dialogRecord.isShowing());
		record(rec);
		// the take played to its end and played again: each player is let go, the last one on leaving
		click(rec.dialogRecord, R.id.ButtonPlay);
		// Each press of play makes a new MediaPlayer, and the earlier one is released to END.
		MediaPlayer first = rec.dialogRecord.mPlayer;
		// 3 s of looper time lets the first playback reach its end.
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		click(rec.dialogRecord, R.id.ButtonPlay);
		MediaPlayer second = rec.dialogRecord.mPlayer;
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		accept(rec);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());

		// the cut take went up with the bank, and its waveform came back
		assertFalse(rec.dialogRecord.isShowing());
		assertTrue(bank.id > 0 && bank.isSampleLoaded());
		assertEquals(bank.id + "", server.lastRequest("sample_waveform").get("record_id"));
		assertTrue(rec.imageSample.getDrawable() != null);
		// The server keeps the sample zipped, and its first entry is the WAV take.
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.sample(bank.id)));
		zip.getNextEntry();
		File take = File.createTempFile("take", ".wav");
		Files.copy(zip, take.toPath(), StandardCopyOption.REPLACE_EXISTING);
		SoundFormat sound = SoundFormat.create(take.getPath(), null);
		// The first frame carries the square wave's 8000 level, so the stored take does not begin
		// with the silent count-in.
		assertEquals(8000, sound.getFrameGains()[0]);
	}

	@Test
	public void adjustTheShiftAddAnEffectAndSave() throws Exception {
		loggedIn("ana", "recorder");
		ActUnitRecord rec = openRecorder();
		record(rec);
		accept(rec);

		click(rec, R.id.ButtonFixError);
		DialogRecordAdjust adjust = (DialogRecordAdjust) ShadowDialog.getLatestDialog();
		waitFor(() -> adjust.imageSample.getVisibility() == View.VISIBLE);
		// The adjust dialog asks for the waveform at zoom 1.
		assertEquals("1", server.lastRequest("sample_waveform").get("zoom"));
		click(adjust, R.id.ButtonPlus);
		click(adjust, R.id.ButtonPlus);
		// Two plus presses of 0.001 s each give a shift of 0.002 s, shown as "2 ms".
		assertEquals(0.002f, rec.bank.getShift(), 1e-6);
		assertEquals("2 ms", ((TextView) adjust.findViewById(R.id.TextShiftMs)).getText().toString());
		adjust.dismiss();

		// a recorder effect, edited in its dialog; two is the most a recording takes
		ListView effects = (ListView) rec.findViewById(R.id.ListEffects);
		// Entry 1 of the effect list is added as "Alien voice".
		addEffect(rec, 1);
		assertEquals("Alien voice", ((TextView) row(effects, 0).findViewById(R.id.TextName)).getText().toString());
		shadowOf(effects).performItemClick(0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogEffect);
		ShadowDialog.getLatestDialog().dismiss();
		// With two effects in place, the add button is disabled.
		addEffect(rec, 0);
		assertFalse(rec.findViewById(R.id.ButtonAddEffect).isEnabled());
		// swiped off the list, the vocoder goes
		View vocoder = row(effects, 1);
		// Swipes right across the middle of the second row, from x 200 to x 460.
		swipe(effects, vocoder.getTop() + vocoder.getHeight() / 2);
		assertEquals(1, rec.bank.getEffects().size());
		assertTrue(rec.findViewById(R.id.ButtonAddEffect).isEnabled());

		// Playback is stopped before saving, and the finished save starts it again.
		rec.togglePlay();
		assertFalse(rec.player.isPlaying());
		// the overlay shows on the tap itself; the save may end before the next idle
		rec.findViewById(R.id.ButtonSave).performClick();
		assertEquals(View.VISIBLE, rec.layerSave.getVisibility());
		waitFor(() -> rec.layerSave.getVisibility() == View.GONE);
		assertTrue(rec.player.isPlaying());
		String saved = server.bankXml(rec.bank.id);
		// The saved bank XML holds the shift and the remaining effect only.
		assertTrue(saved, saved.contains("shift=\"0.002\"") && saved.contains("alien") && !saved.contains("vocoder"));

		// discarding stops playback and asks for a new take
		click(rec, R.id.ButtonDiscard);
		click(ShadowDialog.getLatestDialog(), R.id.ButtonOk);
		assertFalse(rec.player.isPlaying());
		assertFalse(rec.bank.isSampleLoaded());
		// The wizard reopens for a new take and the sample image is hidden.
		assertTrue(rec.dialogRecord.isShowing());
		assertEquals(View.INVISIBLE, rec.imageSample.getVisibility());
	}

	@Test
	public void aFailedUploadKeepsTheTakeForAnotherTry() throws Exception {
		loggedIn("ana", "recorder");
		ActUnitRecord rec = openRecorder();
		record(rec);
		// the session is gone: the stand-in refuses the save
		Request.clearCookie();
		// With no session cookie the upload fails: an error dialog shows, the wizard stays open
		// and the take is not loaded.
		click(rec.dialogRecord, R.id.ButtonWizardNext);
		waitFor(() -> !lastDialogText().isEmpty());
		assertTrue(rec.dialogRecord.isShowing());
		assertFalse(rec.bank.isSampleLoaded());
		ShadowDialog.getLatestDialog().dismiss();

		// After a new login, the same take uploads on the next accept.
		login();
		accept(rec);
		assertTrue(server.hasSample(rec.bank.id));
	}

	@Test
	public void leavingTheRecording() {
		loggedIn("ana", "recorder");
		ActUnitRecord rec = openRecorder();
		DialogRecordMic mic = rec.dialogRecord;
		// Zero silence makes the microphone give the square wave from the very first sample.
		microphone(ModelBankRecord.sampleRates[rec.bank.getSampleRateIndex()], 0);
		click(mic, R.id.ButtonWizardNext);
		click(mic, R.id.ButtonWizardNext);
		waitFor(() -> mic.linearRecording.getVisibility() == View.VISIBLE);
		// back while recording: the take is dropped when the metronome stops
		click(mic, R.id.ButtonWizardPrev);
		// 3 s of looper time lets the metronome stop, which drops the take and shows the metronome
		// table again.
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, mic.tableMetronome.getVisibility());
		assertEquals(View.GONE, mic.findViewById(R.id.waveform).getVisibility());
		// leaving the wizard closes the screen
		mic.cancel();
		// Idling lets the cancel handling finish the activity.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(rec.isFinishing());
	}

	private void addEffect(ActUnitRecord rec, int which) {
		// Opens the add-effect dialog and picks the given list position.
		click(rec, R.id.ButtonAddEffect);
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListView)).performItemClick(which);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View row(ListView list, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		// Lays the list out at 480 by 400 so that its rows exist as children and have positions.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 400);
		// Turns the adapter position into a child index by subtracting the first visible position.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private void swipe(View v, float y) {
		// Sends a down, two moves and an up over 300 ms, moving right from x 200 to x 460 at a
		// fixed y.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 300, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 460, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 460, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(android.app.Dialog d, int id) {
		// Clicks a view of the dialog and then runs the work posted to the main looper.
		d.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
