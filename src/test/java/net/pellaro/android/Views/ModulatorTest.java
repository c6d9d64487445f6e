/*
 * Tests the modulator editor using static helpers from SynthTest. openDevice opens the device from
 * a loop channel and makes it the current bank, reloadedDevice loads it back from the server, and
 * tap touches a view. The tests check that waveform, bend and sample-and-hold settings appear in
 * the saved XML, come back unchanged after a reload, and show up as steps in the drawn modulation
 * line. The spinner selections are delivered through the main looper, so each test idles it before
 * reading the model.
 */
package net.pellaro.android.Views;

import static net.pellaro.android.Views.SynthTest.openDevice;
import static net.pellaro.android.Views.SynthTest.reloadedDevice;
import static net.pellaro.android.Views.SynthTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import net.pellaro.android.AppTestBase;
import net.pellaro.android.Models.ModelBankModulator;
import net.pellaro.android.R;

import org.junit.Test;

/**
 * The modulator editor, opened from a loop's modulator channel.
 */
public class ModulatorTest extends AppTestBase {

	@Test
	public void waveformAndBendGoIntoTheSavedXmlAndTheRenderPlays() {
		loggedIn("ana");
		ActUnitModulator act = openDevice(app, 2, ActUnitModulator.class);
		ModelBankModulator bank = (ModelBankModulator) app.getCurrentBank();
		((Spinner) act.findViewById(R.id.SpinnerWaveforms)).setSelection(3);
		((Spinner) act.findViewById(R.id.SpinnerMods)).setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();
		View bend = act.findViewById(R.id.bendview);
		// A tap at half width adds a point between the two end points. The saved bend data
		// therefore starts with the point at 0,0 followed by x 0.5.
		tap(bend, bend.getWidth() / 2, bend.getHeight() / 4);
		assertEquals(3, bank.getPoints(0).size());

		click(act, R.id.ButtonSave);
		// The save is finished once the save layer is GONE. Only then are the request and the
		// player checked.
		waitFor(() -> act.layerSave.getVisibility() == View.GONE);
		String xml = server.lastRequest("save_bank").get("parameters");
		assertTrue(xml, xml.contains("vco_waveform=\"3\""));
		assertTrue(xml, xml.contains("vco_freq_bend_data=\"0.0:0.0|0.5:"));
		assertTrue(xml, xml.contains("vco_freq_bend_waveform=\"4\""));
		assertTrue(act.player.isPlaying());
	}

	@Test
	public void sampleAndHoldValuesComeBackAsSaved() {
		loggedIn("ana");
		ActUnitModulator act = openDevice(app, 2, ActUnitModulator.class);
		ModelBankModulator bank = (ModelBankModulator) app.getCurrentBank();
		((Spinner) act.findViewById(R.id.SpinnerMods)).setSelection(5);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, bank.getBendModWaveform(0));
		// Cloned so that the expected values stay fixed whatever later happens to the bank's
		// table.
		float[] samples = bank.getTableSampleAndHolds(0).clone();
		click(act, R.id.ButtonSave);
		waitFor(() -> act.layerSave.getVisibility() == View.GONE);

		ModelBankModulator loaded = (ModelBankModulator) reloadedDevice(app, this::waitFor);
		// A delta of 0 requires each reloaded sample to match exactly.
		assertArrayEquals(samples, loaded.getTableSampleAndHolds(0), 0f);
	}

	@Test
	public void everySampleOfASampleAndHoldIsDrawn() {
		loggedIn("ana");
		ActUnitModulator act = openDevice(app, 2, ActUnitModulator.class);
		ModelBankModulator bank = (ModelBankModulator) app.getCurrentBank();
		((Spinner) act.findViewById(R.id.SpinnerMods)).setSelection(5);
		shadowOf(Looper.getMainLooper()).idle();
		((SeekBar) act.findViewById(R.id.SeekDepth)).setProgress(20);
		((SeekBar) act.findViewById(R.id.SeekSamples)).setProgress(2);
		// two samples far apart: the drawn line steps by 2 x depth where the second takes over
		float[] samples = bank.getTableSampleAndHolds(0);
		// Samples at -1 and 1 with depth 20 should make the line jump by 2 times 20, which is 40,
		// within a tolerance of 2.
		samples[0] = -1;
		samples[1] = 1;
		ViewBend bend = (ViewBend) act.findViewById(R.id.bendview);
		// Drawing into a bitmap the size of the view builds modulatedPath.
		bend.draw(new Canvas(Bitmap.createBitmap(bend.getWidth(), bend.getHeight(), Bitmap.Config.ARGB_8888)));
		float[] line = bend.modulatedPath.approximate(0.5f);
		float step = 0;
		// Path.approximate returns a fraction, x and y for each point, so index 5 and every third
		// index after it is a y value. The loop keeps the largest jump between neighbouring y
		// values.
		for (int i = 5; i < line.length; i += 3) {
			step = Math.max(step, Math.abs(line[i] - line[i - 3]));
		}
		assertEquals(40, step, 2);
	}
}
