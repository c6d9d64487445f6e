/*
 * Android screen for editing a modulator sound bank, where seek bars, spinners and a duration
 * radio group write into a ModelBankModulator and then call updatePlayer. A ViewBend editor shows
 * one of five bend curves, chosen by currentBend through a popup row of buttons. updateUI loads
 * the bank into the widgets and clicks the first bend button, which reloads the per-bend controls
 * through updateBend. The player reports its progress back, and that progress is folded into one
 * bank pass for the bend view.
 */
package net.pellaro.android.Views;

import android.graphics.PointF;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import net.pellaro.android.Models.ModelBank;
import net.pellaro.android.Models.ModelBankModulator;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.BankPlayer;
import net.pellaro.android.Utils.Util;

public class ActUnitModulator extends ActUnitAbs implements
		SeekBar.OnSeekBarChangeListener, RadioGroup.OnCheckedChangeListener, ViewBend.ViewBendListener, AdapterView.OnItemSelectedListener, BankPlayer.OnPlayerProgressListener {

	/**
	 * Bank being edited, taken from the app's current bank in init and returned by bank() to the
	 * superclass.
	 */
	protected ModelBankModulator bank;
	private RadioGroup radioGroupDuration;
	private SeekBar seekVcoVol, seekNoiseVol, seekModDepth, seekModRepetition, seekModShift, seekModSamples, seekLfoCycles;
	/**
	 * Maps each duration radio button id to its bank duration (1, 2 or 4). updateUI reverses it
	 * with indexOfValue, so the bank's duration is expected to be one of these three values.
	 */
	protected SparseIntArray mapDurations;
	private Spinner spinnerModFunction, spinnerWaveforms, spinnerLfoWaveforms;
	private ImageButton bViewVcoFreq, bViewLfo, bViewVcfCutoff, bViewVcfRes, bViewVca, bView;
	/**
	 * Array index equals the bend index used by the bank: 0 VCO frequency, 1 LFO, 2 VCF cutoff, 3
	 * VCF resonance, 4 VCA.
	 */
	private ImageButton[] viewButtons;
	private ViewBend bendView;
	private LinearLayout linearViewMode;
	private TextView textShift, textDepth, textModSamples, textRepetition;
	/**
	 * Index of the bend curve currently shown and edited; every per-bend bank getter and setter is
	 * called with it.
	 */
	private int currentBend = 0;
	
	@Override 
	protected void init(){
		// Without a current bank the app is restarted, and init returns before any layout or
		// listener is set up.
		bank = (ModelBankModulator) app().getCurrentBank();
		if(bank == null){
			Util.restartApp(this);
			return;
		}
		bank.startInit();
		setContentView(R.layout.modulator);
		super.init();
		mapDurations = new SparseIntArray(3);
		mapDurations.put(R.id.RadioDuration1, 1);
		mapDurations.put(R.id.RadioDuration2, 2);
		mapDurations.put(R.id.RadioDuration4, 4);
		radioGroupDuration = (RadioGroup) findViewById(R.id.RadioGroupDuration);
		radioGroupDuration.setOnCheckedChangeListener(this);
		spinnerWaveforms =(Spinner) findViewById(R.id.SpinnerWaveforms);
		spinnerWaveforms.setOnItemSelectedListener(this);
		spinnerWaveforms.setAdapter(new ModulationAdapter(this, false, true));
		spinnerLfoWaveforms =(Spinner) findViewById(R.id.SpinnerLfoWaveforms);
		spinnerLfoWaveforms.setOnItemSelectedListener(this);
		spinnerLfoWaveforms.setAdapter(new ModulationAdapter(this, false, false));
		seekVcoVol = (SeekBar) findViewById(R.id.SeekVcoVol);
		seekVcoVol.setOnSeekBarChangeListener(this);
		bendView = (ViewBend) findViewById(R.id.bendview);
		bendView.setListener(this);
		player.setOnPlayerProgressListener(this);
		spinnerModFunction = (Spinner) findViewById(R.id.SpinnerMods);
		spinnerModFunction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A position of -1 hides the depth, repetition and shift controls. The
				// sample-and-hold count controls appear only for function position 5.
				int visibility = (position==-1 ? View.INVISIBLE : View.VISIBLE);
				seekModDepth.setVisibility(visibility);
				seekModRepetition.setVisibility(visibility);
				seekModShift.setVisibility(visibility);
				textRepetition.setVisibility(visibility);
				textShift.setVisibility(visibility);
				textDepth.setVisibility(visibility);
				visibility = (position==5 ? View.VISIBLE : View.INVISIBLE);
				seekModSamples.setVisibility(visibility);
				textModSamples.setVisibility(visibility);
				// When updateBend sets the spinner to the value the bank already holds, the
				// callback stops here, so no redraw or player update follows.
				if (bank.getBendModWaveform(currentBend) == spinnerModFunction.getSelectedItemPosition()) {
					return;
				}
				bank.setBendModWaveform(currentBend, spinnerModFunction.getSelectedItemPosition());
				bendView.setModFunction(bank.getBendModWaveform(currentBend));
				bendView.invalidate();
				updatePlayer();
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		});
		spinnerModFunction.setAdapter(new ModulationAdapter(this, true, false));
		seekModDepth = (SeekBar) findViewById(R.id.SeekDepth);
		seekModDepth.setOnSeekBarChangeListener(this);
		textDepth = (TextView) findViewById(R.id.TextDepth);
		seekModRepetition = (SeekBar) findViewById(R.id.SeekRepetition);
		seekModRepetition.setOnSeekBarChangeListener(this);
		textRepetition = (TextView) findViewById(R.id.TextRepetition);
		seekModShift = (SeekBar) findViewById(R.id.SeekShift);
		seekModShift.setOnSeekBarChangeListener(this);
		textShift = (TextView) findViewById(R.id.TextShift);
		seekModSamples = (SeekBar) findViewById(R.id.SeekSamples);
		seekModSamples.setOnSeekBarChangeListener(this);
		textModSamples = (TextView) findViewById(R.id.TextSamples);
		seekNoiseVol = (SeekBar) findViewById(R.id.SeekNoiseVol);
		seekNoiseVol.setOnSeekBarChangeListener(this);
		seekLfoCycles = (SeekBar) findViewById(R.id.SeekLfoCycles);
		seekLfoCycles.setOnSeekBarChangeListener(this);
		linearViewMode = (LinearLayout) findViewById(R.id.LinearViewMode);
		// Finds the clicked button's index in viewButtons and makes it the current bend. It then
		// reloads the bend controls, copies the button's icon onto the toggle button bView and
		// closes the popup row.
		final View.OnClickListener viewOnClick = new View.OnClickListener() {
			public void onClick(View v) {
				final ImageButton b = (ImageButton) v; 
				for (int i=0; i<viewButtons.length; ++i) {
					if (viewButtons[i].getId() == v.getId()) {
						currentBend = i;
						break;
					}
				}
				updateBend();
				bView.setImageDrawable(b.getDrawable());
				linearViewMode.setVisibility(View.GONE);
			}
		};
		bViewVcoFreq = (ImageButton) findViewById(R.id.ButtonViewVcoFreq);
		bViewVcoFreq.setOnClickListener(viewOnClick);
		bViewLfo = (ImageButton) findViewById(R.id.ButtonViewLfo);
		bViewLfo.setOnClickListener(viewOnClick);
		bViewVcfCutoff = (ImageButton) findViewById(R.id.ButtonViewVcfCutoff);
		bViewVcfCutoff.setOnClickListener(viewOnClick);
		bViewVcfRes = (ImageButton) findViewById(R.id.ButtonViewVcfRes);
		bViewVcfRes.setOnClickListener(viewOnClick);
		bViewVca = (ImageButton) findViewById(R.id.ButtonViewVca);
		bViewVca.setOnClickListener(viewOnClick);
		viewButtons = new ImageButton[5];
		viewButtons[0] = bViewVcoFreq;
		viewButtons[1] = bViewLfo;
		viewButtons[2] = bViewVcfCutoff;
		viewButtons[3] = bViewVcfRes;
		viewButtons[4] = bViewVca;
		bView = (ImageButton) findViewById(R.id.ButtonView);
		// Toggles the row of bend buttons. On opening, only the button of the bend already shown
		// is disabled, so it can't be chosen again.
		bView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (linearViewMode.getVisibility() != View.VISIBLE) {
					for (int i=0; i<viewButtons.length; ++i) {
						if (i == currentBend) {
							viewButtons[i].setEnabled(false);
						} else {
							viewButtons[i].setEnabled(true);
						}
					}
					linearViewMode.setVisibility(View.VISIBLE);
				} else {
					linearViewMode.setVisibility(View.GONE);
				}
			}
		});
	}
	@Override
	protected ModelBank bank() {
		return bank;
	}
	
	@Override
	protected String getUnitName() {
		return "modulator";
	}
	@Override
	protected void updateUI() {
		super.updateUI();
		((RadioButton) findViewById(mapDurations.keyAt(mapDurations.indexOfValue(bank.getDuration())))).setChecked(true);
		seekNoiseVol.setProgress(bank.getNoiseVol());
		seekVcoVol.setProgress(bank.getVcoVol());
		// LFO cycles are stored as a power of two, while the slider holds the exponent, so
		// Util.unPow converts the stored value to a slider position.
		seekLfoCycles.setProgress(transformProgress(seekLfoCycles, bank.getLfoCycles()));
		spinnerWaveforms.setSelection(bank.getWaveform());
		spinnerLfoWaveforms.setSelection(bank.getLfoWaveform());
		// Each UI refresh goes back to the VCO frequency bend (index 0), and the click handler
		// already runs updateBend once.
		bViewVcoFreq.performClick();
		updateBend();
	}
	
	protected void updateBend() {
		// LFO waveform and cycle controls apply only to bend 1.
		spinnerLfoWaveforms.setVisibility(currentBend==1 ? View.VISIBLE : View.INVISIBLE);
		((LinearLayout) findViewById(R.id.LinearLfo)).setVisibility(currentBend==1 ? View.VISIBLE : View.INVISIBLE);
		String[] pointNames = null;
		// The repetition slider holds an exponent, so the maximum cycle counts are 2^9 = 512 for
		// bend 0, 2^4 = 16 for the LFO and 2^6 = 64 for the rest. Y-axis labels exist only for
		// bends 0 and 2 and are null otherwise.
		switch (currentBend) {
		case 0: 
			seekModRepetition.setMax(9);
			pointNames = new String[]{"800 Hz", "625 Hz", "450 Hz", "275 Hz", "100 Hz"};
			break;
		case 1:
			seekModRepetition.setMax(4);
			break;
		case 2:
			seekModRepetition.setMax(6);
			pointNames = new String[]{"3 kHz", "2.4 kHz", "1.7 kHz", "1.1 kHz", "500 Hz"};
			break;
		case 3:
		case 4:
			seekModRepetition.setMax(6);
			break;
		}
		// Bank reads and writes made while the widgets are reloaded are bracketed by startInit and
		// stopInit.
		bank.startInit();
		bendView.setPoints(bank.getPoints(currentBend));
		bendView.setPointsYNames(pointNames);
		bendView.setModFunction(bank.getBendModWaveform(currentBend));
		bendView.setModDepth(bank.getBendModDepth(currentBend));
		bendView.setModRepetition(bank.getBendModCycles(currentBend));
		bendView.setModShift(bank.getBendModPhase(currentBend));
		bendView.setModSamples(bank.getTableSampleAndHolds(currentBend));
		spinnerModFunction.setSelection(bank.getBendModWaveform(currentBend));
		seekModDepth.setProgress(transformProgress(seekModDepth, bank.getBendModDepth(currentBend)));
		// Called directly because setProgress may leave the value unchanged and fire no callback.
		// The 0 passed here is ignored, since onProgressChanged rereads the bar.
		onProgressChanged(seekModDepth, 0, false);
		seekModRepetition.setProgress(transformProgress(seekModRepetition, bank.getBendModCycles(currentBend)));
		onProgressChanged(seekModRepetition, 0, false);
		seekModSamples.setProgress(bank.getBendModSamples(currentBend));
		onProgressChanged(seekModSamples, 0, false);
		seekModShift.setProgress(bank.getBendModPhase(currentBend));
		onProgressChanged(seekModShift, 0, false);
		bank.stopInit();
	}
	public int getProgressPoints() {
		// Bend view progress is scaled by the bank duration in mode 0 and by the current loop's
		// duration otherwise.
		return bendView.getProgressPoints() * (playerParams.getMode() == 0 ? bank.getDuration() : app().getCurrentLoop().getDuration());
	}
	public void onPlayerProgressChange(float progress) {
		// Clamping below 1 keeps the end of playback from wrapping to 0 in the modulo below.
		if (progress >= 1) {
			progress = 0.999f;
		}
		// In loop mode the progress is multiplied by how many bank passes fit in the loop and
		// reduced mod 1. For example, with loop 4 and bank 2 the factor is 2, so 0.75 becomes 1.5
		// % 1 = 0.5.
		progress = (playerParams.getMode() == 0 ? 1 : app().getCurrentLoop().getDuration() / bank.getDuration()) * progress % 1;
		bendView.onPlayerProgressChange(progress);
	}
	public void onPointsChanged(ViewBend view, ArrayList<PointF> points) {
		// Stores the edited curve for the current bend and restarts the player with it.
		bank.setPoints(currentBend, points);
		updatePlayer();
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Only the duration group changes the bank, but updatePlayer runs for every group.
		if (group == radioGroupDuration) {
			bank.setDuration(mapDurations.get(checkedId));
		}
		updatePlayer();
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.SpinnerWaveforms:
			// Writes and player updates happen only on a real change, so selections set by
			// updateUI cause no redundant update.
			if (bank.getWaveform() != position) {
				bank.setWaveform(position);
				updatePlayer();
			}
			break;
		case R.id.SpinnerLfoWaveforms:
			if (bank.getLfoWaveform() != position) {
				bank.setLfoWaveform(position);
				updatePlayer();
			}
			break;
		}
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// The progress argument is replaced by the bar's own transformed value, which is why
		// updateBend can pass 0. updatePlayer runs after every case.
		progress = transformProgress(seekBar);
		switch (seekBar.getId()) {
		case R.id.SeekVcoVol:
			bank.setVcoVol(progress);
			break;
		case R.id.SeekNoiseVol:
			bank.setNoiseVol(progress);
			break;
		case R.id.SeekDepth:
			bank.setBendModDepth(currentBend, progress);
			bendView.setModDepth(progress);
			bendView.invalidate();
			break;
		case R.id.SeekRepetition:
			progress = transformProgress(seekModRepetition);
			bank.setBendModCycles(currentBend, progress);
			textRepetition.setText(getString(R.string.cycles)+": "+progress);
			bendView.setModRepetition(progress);
			bendView.invalidate();
			break;
		case R.id.SeekShift:
			bank.setBendModPhase(currentBend, progress);
			bendView.setModShift(progress);
			bendView.invalidate();
			break;
		case R.id.SeekSamples:
			textModSamples.setText(getString(R.string.samples)+": "+progress);
			// The label is updated first. The bank and view change only when the count differs,
			// and setCountSamples returns the sample table that the view draws.
			if (progress == bank.getBendModSamples(currentBend)) {
				break;
			}
			bendView.setModSamples(bank.setCountSamples(currentBend, progress));
			bendView.invalidate();
			break;
		case R.id.SeekLfoCycles:
			((TextView) findViewById(R.id.TextCycles)).setText(getString(R.string.cycles)+": "+progress);
			bank.setLfoCycles(progress);
			break;
		}
		updatePlayer();
		
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	/**
	 * Turns a slider position into a bank value. Repetition and LFO cycles are exponential, so a
	 * position of 4 gives 2^4 = 16, and every other bar passes its position through unchanged.
	 */
	private int transformProgress(SeekBar seek) {
		float progress = seek.getProgress();
		switch (seek.getId()) {
		case R.id.SeekVcoVol:
		default:
			return (int) progress;
		case R.id.SeekDepth:
			return (int) progress;
		case R.id.SeekRepetition:
			return  (int) Math.pow(2, progress);
		case R.id.SeekLfoCycles:
			return  (int) Math.pow(2, progress);
		}
	}
	/**
	 * Inverse of the method above, turning a stored bank value into a slider position, with
	 * Util.unPow undoing the power of two.
	 */
	private int transformProgress(SeekBar seek, int progress) {
		switch (seek.getId()) {
		case R.id.SeekVcoVol:
		default:
			return progress;
		case R.id.SeekDepth:
			return progress;
		case R.id.SeekRepetition:
			return Util.unPow(progress);
		case R.id.SeekLfoCycles:
			return Util.unPow(progress);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.modulator_menu, menu);
		// The debug menu item is shown only when ModelSettings.debug is set.
		if (!ModelSettings.debug) {
			menu.removeItem(R.id.itemDebug);
		}
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu selections are passed on to the superclass.
		switch (item.getItemId()) {
		}
		return super.onOptionsItemSelected(item);
	}

}
