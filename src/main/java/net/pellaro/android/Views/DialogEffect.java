/*
 * Shows a full-screen dialog for editing the parameters of one ModelEffect: a mix bar plus a panel
 * of seek bars and spinners for whichever effect id the model carries. onCreate reveals only the
 * matching panel and seeds each control from the model's string parameters, converting some
 * through the two-argument transformProgress overloads. Only after seeding does it register the
 * dialog as listener. From then on, onProgressChanged and onItemSelected turn control positions
 * back into values, write them into the same ModelEffect as strings and call updateUI, which
 * rebuilds the visible labels from the model. The Apply button hands control back to the owning
 * ActUnitAbs.
 */
package net.pellaro.android.Views;

import android.app.Dialog;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import net.pellaro.android.Models.ModelEffect;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;

/**
 * Acts as its own listener for every seek bar and spinner, so the callbacks below dispatch on the
 * view id rather than on separate listener objects.
 */
public class DialogEffect extends Dialog 
	implements SeekBar.OnSeekBarChangeListener, OnItemSelectedListener
{
	/**
	 * The model is edited in place: every control reads its start value from it and writes changes
	 * straight back, and updateUI renders labels from it rather than from the controls.
	 */
	ModelEffect effect;
	/**
	 * Owning screen; it is also passed to the Dialog constructor as its context, and the Apply
	 * button reads its showSave flag.
	 */
	ActUnitAbs act;
	
	Button bApply;
	
	/**
	 * The mix bar is set up for every effect, and its position is stored as the mix with no
	 * conversion.
	 */
	SeekBar seekDepth;
	/**
	 * The mix label is hidden together with the LinearMix row for parametric_eq and compressor.
	 */
	TextView textMix;
	/**
	 * Per-effect controls; only the group belonging to the current effect id is looked up in
	 * onCreate, so the others stay null for the life of the dialog.
	 */
	SeekBar seekFlangerRate, seekFlangerDepth, seekFlangerFeedback;
	SeekBar seekTremoloRate, seekTremoloDepth;
	Spinner spinnerTremoloWave;
	SeekBar seekAutowahRate, seekAutowahDepth, seekAutowahMinFreq;
	Spinner spinnerAutowahWave;
	SeekBar seekChorusRate, seekChorusDepth;
	SeekBar seekTubePregain, seekTubeDutty, seekTubePostgain, seekTubeSlope;
	SeekBar seekParametricFreq, seekParametricQ, seekParametricBoost;
	Spinner spinnerParametricMode;
	SeekBar seekPhaserRate, seekPhaserDepth;
	SeekBar seekReverbTime, seekReverbDecay;
	SeekBar seekDelayTime, seekDelayFeedback;
	SeekBar seekCompressorThreshold, seekCompressorRatio, seekCompressorAttack, seekCompressorDecay;
	SeekBar seekVocoderLowFreq, seekVocoderHighFreq, seekVocoderBandwidth;
	Spinner spinnerVocoderWaveform;
	SeekBar seekAlienRate, seekAlienDetune, seekAlienDepth;
	Spinner spinnerAlienWaveform;
	
	/**
	 * Keeps the effect and act references only; no views exist yet, so all lookup is deferred to
	 * onCreate.
	 */
	public DialogEffect(ActUnitAbs act, ModelEffect effect) {
		super(act, R.style.PellaroThemeDialog);
		this.effect = effect;
		this.act = act;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Makes the hardware volume keys adjust the music stream while this dialog has focus.
	    getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// requestFeature has to run before setContentView, since Android rejects window features
		// once content has been added.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Hides the status bar while the dialog is showing.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.dialog_effect);
		
	    TextView textTitle = (TextView) findViewById(R.id.title);
	    textTitle.setText(effect.getName());
		
	    bApply = (Button) findViewById(R.id.ButtonApply);
		bApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// showSave decides what Apply means: with it set the bank is saved, otherwise
				// playback is toggled; the dialog itself is not dismissed here.
				if (act.showSave) {
					act.saveBank();
				} else {
					act.togglePlay();	
				}
			}
		});
	    
		seekDepth = (SeekBar) findViewById(R.id.SeekDepth);
		// The bar is seeded before its listener is attached, so this setProgress does not reach
		// onProgressChanged and the model is not rewritten during setup; every bar below keeps the
		// same order.
		seekDepth.setProgress(effect.getMix());
		seekDepth.setOnSeekBarChangeListener(this);
		textMix = (TextView) findViewById(R.id.TextMix);
		
		// Each block tests the effect id on its own, and at most one can match; the matching panel
		// is shown and all others are set GONE, so an unknown id leaves only the mix row.
		if (effect.getId().equals("flanger")) {
			findViewById(R.id.LinearEffectFlanger).setVisibility(View.VISIBLE);
			
			seekFlangerRate = (SeekBar) findViewById(R.id.SeekFlangerRate);
			// Parameters are stored as strings and must parse as integers here; the flanger values
			// map one to one onto bar positions.
			seekFlangerRate.setProgress(Integer.parseInt(effect.getParam(0)));
			seekFlangerRate.setOnSeekBarChangeListener(this);
	
			seekFlangerDepth = (SeekBar) findViewById(R.id.SeekFlangerDepth);
			seekFlangerDepth.setProgress(Integer.parseInt(effect.getParam(1)));
			seekFlangerDepth.setOnSeekBarChangeListener(this);
	
			seekFlangerFeedback = (SeekBar) findViewById(R.id.SeekFlangerFeedback);
			seekFlangerFeedback.setProgress(Integer.parseInt(effect.getParam(2)));
			seekFlangerFeedback.setOnSeekBarChangeListener(this);
		} else {
			findViewById(R.id.LinearEffectFlanger).setVisibility(View.GONE);
		}
		
		if (effect.getId().equals("tremolo")) {
			findViewById(R.id.LinearEffectTremolo).setVisibility(View.VISIBLE);
			
			seekTremoloRate = (SeekBar) findViewById(R.id.SeekTremoloRate);
			// Rate is stored as a power-of-two value, so the two-argument overload turns it back
			// into a bar position before seeding.
			seekTremoloRate.setProgress(transformProgress(
				seekTremoloRate, Integer.parseInt(effect.getParam(0))));
			seekTremoloRate.setOnSeekBarChangeListener(this);
	
			seekTremoloDepth = (SeekBar) findViewById(R.id.SeekTremoloDepth);
			seekTremoloDepth.setProgress(Integer.parseInt(effect.getParam(1)));
			seekTremoloDepth.setOnSeekBarChangeListener(this);
	
			spinnerTremoloWave = (Spinner) findViewById(R.id.SpinnerTremoloWave);
			// The listener is set before the adapter and selection; the selection callback that
			// follows is absorbed by the equality check in onItemSelected, which skips the write
			// when the position already matches the stored parameter.
			spinnerTremoloWave.setOnItemSelectedListener(this);
			spinnerTremoloWave.setAdapter(new ModulationAdapter(getContext(), false, true));
			spinnerTremoloWave.setSelection(Integer.parseInt(effect.getParam(2)));
		} else {
			findViewById(R.id.LinearEffectTremolo).setVisibility(View.GONE);
		}
		
		if (effect.getId().equals("auto_wah")) {
			findViewById(R.id.LinearEffectAutowah).setVisibility(View.VISIBLE);
			// Sends D-pad focus down from the mix bar straight to the first control of this panel.
			seekDepth.setNextFocusDownId(R.id.SeekAutowahRate);
			
			seekAutowahRate = (SeekBar) findViewById(R.id.SeekAutowahRate);
			seekAutowahRate.setProgress(transformProgress(
				seekAutowahRate, Integer.parseInt(effect.getParam(0))));
			seekAutowahRate.setOnSeekBarChangeListener(this);
	
			seekAutowahDepth = (SeekBar) findViewById(R.id.SeekAutowahDepth);
			seekAutowahDepth.setProgress(Integer.parseInt(effect.getParam(1)));
			seekAutowahDepth.setOnSeekBarChangeListener(this);
	
			seekAutowahMinFreq = (SeekBar) findViewById(R.id.SeekAutowahMinFreq);
			seekAutowahMinFreq.setProgress(transformProgress(
				seekAutowahMinFreq, Integer.parseInt(effect.getParam(2))));
			seekAutowahMinFreq.setOnSeekBarChangeListener(this);
			
			spinnerAutowahWave = (Spinner) findViewById(R.id.SpinnerAutowahWave);
			spinnerAutowahWave.setOnItemSelectedListener(this);
			spinnerAutowahWave.setAdapter(new ModulationAdapter(getContext(), false, true));
			// The auto_wah waveform parameter may be an empty string; then no selection is made,
			// the spinner keeps its default position, and onItemSelected later writes that
			// position back.
			if (effect.getParam(3).length() > 0) {
				spinnerAutowahWave.setSelection(Integer.parseInt(effect.getParam(3)));
			}
		} else {
			findViewById(R.id.LinearEffectAutowah).setVisibility(View.GONE);
		}
		
		if (effect.getId().equals("chorus")) {
			findViewById(R.id.LinearEffectChorus).setVisibility(View.VISIBLE);

			seekChorusRate = (SeekBar) findViewById(R.id.SeekChorusRate);
			seekChorusRate.setProgress(Integer.parseInt(effect.getParam(0)));
			seekChorusRate.setOnSeekBarChangeListener(this);
	
			seekChorusDepth = (SeekBar) findViewById(R.id.SeekChorusDepth);
			seekChorusDepth.setProgress(Integer.parseInt(effect.getParam(1)));
			seekChorusDepth.setOnSeekBarChangeListener(this);
		} else {
			findViewById(R.id.LinearEffectChorus).setVisibility(View.GONE);
		}
		
		if (effect.getId().equals("tube_distortion")) {
			findViewById(R.id.LinearEffectTube).setVisibility(View.VISIBLE);
			seekDepth.setNextFocusDownId(R.id.SeekTubePregain);
			
			seekTubePregain = (SeekBar) findViewById(R.id.SeekTubePregain);
			seekTubePregain.setProgress(Integer.parseInt(effect.getParam(0)));
			seekTubePregain.setOnSeekBarChangeListener(this);

			seekTubePostgain = (SeekBar) findViewById(R.id.SeekTubePostgain);
			seekTubePostgain.setProgress(Integer.parseInt(effect.getParam(1)));
			seekTubePostgain.setOnSeekBarChangeListener(this);
	
			seekTubeDutty = (SeekBar) findViewById(R.id.SeekTubeDutty);
			seekTubeDutty.setProgress(Integer.parseInt(effect.getParam(2)));
			seekTubeDutty.setOnSeekBarChangeListener(this);
	
			seekTubeSlope = (SeekBar) findViewById(R.id.SeekTubeSlope);
			seekTubeSlope.setProgress(Integer.parseInt(effect.getParam(3)));
			seekTubeSlope.setOnSeekBarChangeListener(this);
		} else {
			findViewById(R.id.LinearEffectTube).setVisibility(View.GONE);
		}
		
		// parametric_eq hides both the mix label and the LinearMix row, as compressor does below.
		if (effect.getId().equals("parametric_eq")) {
			textMix.setVisibility(View.GONE);
			findViewById(R.id.LinearMix).setVisibility(View.GONE);
			findViewById(R.id.LinearEffectParametric).setVisibility(View.VISIBLE);
			seekDepth.setNextFocusDownId(R.id.SeekParametricFreq);
			
			seekParametricFreq = (SeekBar) findViewById(R.id.SeekParametricFreq);
			// Frequency is stored in Hz with an offset of 100, so a stored 1100 seeds position
			// 1000.
			seekParametricFreq.setProgress(transformProgress(
				seekParametricFreq, Integer.parseInt(effect.getParam(0))));
			seekParametricFreq.setOnSeekBarChangeListener(this);

			seekParametricQ = (SeekBar) findViewById(R.id.SeekParametricQ);
			seekParametricQ.setProgress(Integer.parseInt(effect.getParam(1)));
			seekParametricQ.setOnSeekBarChangeListener(this);
	
			seekParametricBoost = (SeekBar) findViewById(R.id.SeekParametricBoost);
			// Boost is stored signed; adding 24 puts -24 at position 0 and 0 at position 24.
			seekParametricBoost.setProgress(transformProgress(
				seekParametricBoost, Integer.parseInt(effect.getParam(2))));
			seekParametricBoost.setOnSeekBarChangeListener(this);
			
			spinnerParametricMode = (Spinner) findViewById(R.id.SpinnerParametricMode);
			spinnerParametricMode.setOnItemSelectedListener(this);
			// The stored mode index is used directly as the spinner position.
			spinnerParametricMode.setSelection(Integer.parseInt(effect.getParam(3)));
		} else {
			findViewById(R.id.LinearEffectParametric).setVisibility(View.GONE);
		}
		
		if (effect.getId().equals("phaser")) {
			findViewById(R.id.LinearEffectPhaser).setVisibility(View.VISIBLE);

			seekPhaserRate = (SeekBar) findViewById(R.id.SeekPhaserRate);
			seekPhaserRate.setProgress(Integer.parseInt(effect.getParam(0)));
			seekPhaserRate.setOnSeekBarChangeListener(this);
	
			seekPhaserDepth = (SeekBar) findViewById(R.id.SeekPhaserDepth);
			seekPhaserDepth.setProgress(Integer.parseInt(effect.getParam(1)));
			seekPhaserDepth.setOnSeekBarChangeListener(this);
		} else {
			findViewById(R.id.LinearEffectPhaser).setVisibility(View.GONE);
		}
		
		if (effect.getId().equals("reverb")) {
			findViewById(R.id.LinearEffectReverb).setVisibility(View.VISIBLE);

			seekReverbTime = (SeekBar) findViewById(R.id.SeekReverbTime);
			seekReverbTime.setProgress(Integer.parseInt(effect.getParam(0)));
			seekReverbTime.setOnSeekBarChangeListener(this);
	
			seekReverbDecay = (SeekBar) findViewById(R.id.SeekReverbDecay);
			seekReverbDecay.setProgress(Integer.parseInt(effect.getParam(1)));
			seekReverbDecay.setOnSeekBarChangeListener(this);
		} else {
			findViewById(R.id.LinearEffectReverb).setVisibility(View.GONE);
		}
		
		if (effect.getId().equals("delay")) {
			findViewById(R.id.LinearEffectDelay).setVisibility(View.VISIBLE);

			seekDelayTime = (SeekBar) findViewById(R.id.SeekDelayTime);
			seekDelayTime.setProgress(Integer.parseInt(effect.getParam(0)));
			seekDelayTime.setOnSeekBarChangeListener(this);
	
			seekDelayFeedback = (SeekBar) findViewById(R.id.SeekDelayFeedback);
			seekDelayFeedback.setProgress(Integer.parseInt(effect.getParam(1)));
			seekDelayFeedback.setOnSeekBarChangeListener(this);
		} else {
			findViewById(R.id.LinearEffectDelay).setVisibility(View.GONE);
		}
		
		// Compressor hides the mix row too, and its four bars map one to one onto parameters 0 to
		// 3.
		if (effect.getId().equals("compressor")) {
			textMix.setVisibility(View.GONE);
			findViewById(R.id.LinearMix).setVisibility(View.GONE);
			findViewById(R.id.LinearEffectCompressor).setVisibility(View.VISIBLE);

			seekCompressorThreshold = (SeekBar) findViewById(R.id.SeekCompressorThreshold);
			seekCompressorThreshold.setProgress(Integer.parseInt(effect.getParam(0)));
			seekCompressorThreshold.setOnSeekBarChangeListener(this);
	
			seekCompressorRatio = (SeekBar) findViewById(R.id.SeekCompressorRatio);
			seekCompressorRatio.setProgress(Integer.parseInt(effect.getParam(1)));
			seekCompressorRatio.setOnSeekBarChangeListener(this);

			seekCompressorAttack = (SeekBar) findViewById(R.id.SeekCompressorAttack);
			seekCompressorAttack.setProgress(Integer.parseInt(effect.getParam(2)));
			seekCompressorAttack.setOnSeekBarChangeListener(this);
	
			seekCompressorDecay = (SeekBar) findViewById(R.id.SeekCompressorDecay);
			seekCompressorDecay.setProgress(Integer.parseInt(effect.getParam(3)));
			seekCompressorDecay.setOnSeekBarChangeListener(this);
		} else {
			findViewById(R.id.LinearEffectCompressor).setVisibility(View.GONE);
		}
		
		if (effect.getId().equals("vocoder")) {
			findViewById(R.id.LinearEffectVocoder).setVisibility(View.VISIBLE);
			seekDepth.setNextFocusDownId(R.id.SeekVocoderLow);
			
			seekVocoderLowFreq = (SeekBar) findViewById(R.id.SeekVocoderLow);
			// Vocoder frequencies are stored in Hz on a ten-hertz grid with offsets: a low of 150
			// seeds position 5 and a high of 1600 seeds position 10.
			seekVocoderLowFreq.setProgress(transformProgress(
				seekVocoderLowFreq, Integer.parseInt(effect.getParam(0))));
			seekVocoderLowFreq.setOnSeekBarChangeListener(this);

			seekVocoderHighFreq = (SeekBar) findViewById(R.id.SeekVocoderHigh);
			seekVocoderHighFreq.setProgress(transformProgress(
				seekVocoderHighFreq, Integer.parseInt(effect.getParam(1))));
			seekVocoderHighFreq.setOnSeekBarChangeListener(this);
	
			seekVocoderBandwidth = (SeekBar) findViewById(R.id.SeekVocoderBandwidth);
			// Bandwidth is the one fractional parameter; it is parsed as a float and routed to the
			// float overload, which scales by 100, so "0.25" seeds position 25.
			seekVocoderBandwidth.setProgress(transformProgress(
				seekVocoderBandwidth, Float.parseFloat(effect.getParam(2))));
			seekVocoderBandwidth.setOnSeekBarChangeListener(this);
			
			spinnerVocoderWaveform = (Spinner) findViewById(R.id.SpinnerVocoderWaveform);
			spinnerVocoderWaveform.setOnItemSelectedListener(this);
			spinnerVocoderWaveform.setAdapter(new ModulationAdapter(getContext(), false, true));
			spinnerVocoderWaveform.setSelection(Integer.parseInt(effect.getParam(3)));
		} else {
			findViewById(R.id.LinearEffectVocoder).setVisibility(View.GONE);
		}
		
		if (effect.getId().equals("alien")) {
			findViewById(R.id.LinearEffectAlien).setVisibility(View.VISIBLE);

			seekAlienRate = (SeekBar) findViewById(R.id.SeekAlienRate);
			seekAlienRate.setProgress(transformProgress(
				seekAlienRate, Integer.parseInt(effect.getParam(0))));
			seekAlienRate.setOnSeekBarChangeListener(this);

			// For alien the waveform sits at parameter 1, between rate and detune, whereas the
			// other spinners use the last index.
			spinnerAlienWaveform = (Spinner) findViewById(R.id.SpinnerAlienWaveform);
			spinnerAlienWaveform.setOnItemSelectedListener(this);
			spinnerAlienWaveform.setAdapter(new ModulationAdapter(getContext(), false, true));
			spinnerAlienWaveform.setSelection(Integer.parseInt(effect.getParam(1)));
			
			seekAlienDetune = (SeekBar) findViewById(R.id.SeekAlienDetune);
			seekAlienDetune.setProgress(Integer.parseInt(effect.getParam(2)));
			seekAlienDetune.setOnSeekBarChangeListener(this);
	
			seekAlienDepth = (SeekBar) findViewById(R.id.SeekAlienDepth);
			seekAlienDepth.setProgress(Integer.parseInt(effect.getParam(3)));
			seekAlienDepth.setOnSeekBarChangeListener(this);
		} else {
			findViewById(R.id.LinearEffectAlien).setVisibility(View.GONE);
		}
	    
		// Fills every label once from the seeded model, since no change callback has run yet.
		updateUI();
		// Runs last so the font change reaches every view inflated and shown above.
		Util.changeFont((ViewGroup) getWindow().getDecorView());
	 }
	
	/**
	 * Rebuilds the text of the mix label and the visible panel's labels from the model's stored
	 * strings. The labels therefore show converted values such as Hz, dB and powers of two, not
	 * raw bar positions. Called after setup and after every accepted change.
	 */
	protected void updateUI() {
		// SeekDepth matches no case in the two-argument overload, so the mix is shown as stored: a
		// mix of 70 reads as 70%.
		textMix.setText(getContext().getString(R.string.mix)+": "+
			transformProgress(seekDepth, effect.getMix()) + "%");
		
		// Labels are looked up by id on each call rather than cached; only the block for the
		// current effect id runs, so hidden panels are never touched.
		if (effect.getId().equals("flanger")) {
			((TextView) findViewById(R.id.TextFlangerRate)).setText(
				getContext().getString(R.string.rate) + ": " + effect.getParam(0));
			((TextView) findViewById(R.id.TextFlangerDepth)).setText(
				getContext().getString(R.string.depth_min) + ": " + effect.getParam(1));
			((TextView) findViewById(R.id.TextFlangerFeedback)).setText(
				getContext().getString(R.string.feedback) + ": " + effect.getParam(2));
		}
		
		if (effect.getId().equals("chorus")) {
			((TextView) findViewById(R.id.TextChorusRate)).setText(
				getContext().getString(R.string.rate) + ": " + effect.getParam(0));
			((TextView) findViewById(R.id.TextChorusDepth)).setText(
				getContext().getString(R.string.depth_min) + ": " + effect.getParam(1));
		}
		
		if (effect.getId().equals("tremolo")) {
			((TextView) findViewById(R.id.TextTremoloRate)).setText(
				getContext().getString(R.string.rate) + ": " + effect.getParam(0));
			((TextView) findViewById(R.id.TextTremoloDepth)).setText(
				getContext().getString(R.string.depth_min) + ": " + effect.getParam(1));
		}

		if (effect.getId().equals("auto_wah")) {
			((TextView) findViewById(R.id.TextAutowahRate)).setText(
				getContext().getString(R.string.rate) + ": " + effect.getParam(0));
			((TextView) findViewById(R.id.TextAutowahDepth)).setText(
				getContext().getString(R.string.depth_min) + ": " + effect.getParam(1));
			((TextView) findViewById(R.id.TextAutowahMinFreq)).setText(
				getContext().getString(R.string.min_frequency) + ": " +
				effect.getParam(2) + " Hz");
		}
		
		if (effect.getId().equals("parametric_eq")) {
			((TextView) findViewById(R.id.TextParametricFreq)).setText(
				getContext().getString(R.string.frequency) + ": " +
				effect.getParam(0) + " Hz");
			((TextView) findViewById(R.id.TextParametricQ)).setText(
				getContext().getString(R.string.q) + ": " +
				effect.getParam(1));
			((TextView) findViewById(R.id.TextParametricBoost)).setText(
				getContext().getString(R.string.boost_cut) + ": " +
				effect.getParam(2) + " db");
		}
		
		if (effect.getId().equals("delay")) {
			// Delay time is stored as an index into the note_value array and the label shows that
			// entry, so the stored index must lie within the array.
			String delayTexts[] = getContext().getResources().getStringArray(R.array.note_value);
			((TextView) findViewById(R.id.TextDelayTime)).setText(
				getContext().getString(R.string.time) + ": " + 
				delayTexts[Integer.parseInt(effect.getParam(0))]);
			((TextView) findViewById(R.id.TextDelayFeedback)).setText(
				getContext().getString(R.string.feedback) + ": " + 
				effect.getParam(1));
		}
		
		if (effect.getId().equals("reverb")) {
			((TextView) findViewById(R.id.TextReverbTime)).setText(
				getContext().getString(R.string.reverb_time) + ": " + effect.getParam(0));
			((TextView) findViewById(R.id.TextReverbDecay)).setText(
				getContext().getString(R.string.decay) + ": " + effect.getParam(1));
		}
		
		if (effect.getId().equals("phaser")) {
			((TextView) findViewById(R.id.TextPhaserRate)).setText(
				getContext().getString(R.string.rate) + ": " + effect.getParam(0));
			((TextView) findViewById(R.id.TextPhaserDepth)).setText(
				getContext().getString(R.string.depth_min) + ": " + effect.getParam(1));
		}
		
		if (effect.getId().equals("vocoder")) {
			((TextView) findViewById(R.id.TextVocoderLow)).setText(
				getContext().getString(R.string.low_freq) + ": " + effect.getParam(0) + " Hz");
			((TextView) findViewById(R.id.TextVocoderHigh)).setText(
				getContext().getString(R.string.high_freq) + ": " + effect.getParam(1) + " Hz");
		}
		
		if (effect.getId().equals("alien")) {
			((TextView) findViewById(R.id.TextAlienRate)).setText(
				getContext().getString(R.string.rate) + ": " + effect.getParam(0));
		}
		
		if (effect.getId().equals("tube_distortion")) {
			((TextView) findViewById(R.id.TextTubePregain)).setText(
				getContext().getString(R.string.pregain) + ": " + effect.getParam(0));
			((TextView) findViewById(R.id.TextTubePostgain)).setText(
				getContext().getString(R.string.postgain) + ": " + effect.getParam(1));
			((TextView) findViewById(R.id.TextTubeDuty)).setText(
				getContext().getString(R.string.dutty_offset) + ": " + effect.getParam(2));
			((TextView) findViewById(R.id.TextTubeSlope)).setText(
				getContext().getString(R.string.slope) + ": " + effect.getParam(3));
		}
		
		if (effect.getId().equals("compressor")) {
			((TextView) findViewById(R.id.TextCompressorThreshold)).setText(
				getContext().getString(R.string.threshold) + ": " + effect.getParam(0));
			((TextView) findViewById(R.id.TextCompressorRatio)).setText(
				getContext().getString(R.string.ratio) + ": " + effect.getParam(1));
			((TextView) findViewById(R.id.TextCompressorAttack)).setText(
				getContext().getString(R.string.attack) + ": " + effect.getParam(2));
			((TextView) findViewById(R.id.TextCompressorDecay)).setText(
				getContext().getString(R.string.release) + ": " + effect.getParam(3));
		}
	}
	
	// Maps a seek bar position to the effect parameter value
	private int transformProgress(SeekBar seek) {
		// The position passes through unchanged for any bar not listed, including the mix bar and
		// the vocoder bandwidth bar.
		int progress = seek.getProgress();
		switch (seek.getId()) {
			case R.id.SeekTremoloRate:
				// Rate bars are exponential: position 3 yields 2^3 = 8 and position 0 yields 1.
				progress = (int)Math.pow(2.0, progress);
				break;
			case R.id.SeekAutowahRate:
				progress = (int)Math.pow(2.0, progress);
				break;
			case R.id.SeekAutowahMinFreq:
				// Fixed 100 Hz floor: position 0 means 100 Hz and position 400 means 500 Hz.
				progress += 100;
				break;
			case R.id.SeekParametricFreq:
				progress += 100;
				break;
			case R.id.SeekParametricBoost:
				// Centred on position 24: position 0 is -24, position 24 is 0 and position 30 is
				// +6.
				progress -= 24;
				break;
			case R.id.SeekVocoderLow:
				// Ten-hertz steps from 100: position 0 is 100 and position 5 is 150.
				progress = (progress+10)*10;
				break;
			case R.id.SeekVocoderHigh:
				// Ten-hertz steps from 1500: position 0 is 1500 and position 10 is 1600.
				progress = (progress+150)*10;
				break;
			case R.id.SeekAlienRate:
				progress = (int)Math.pow(2.0, progress);
				break;
		}
		return progress;
	}
	
	// Maps an effect parameter value back to a seek bar position
	private int transformProgress(SeekBar seek, int progress) {
		// Each case undoes the matching case of the one-argument overload, so a value read from
		// the model lands on the bar position that would produce it; ids not listed return the
		// value unchanged.
		switch (seek.getId()) {
			case R.id.SeekTremoloRate:
				// Util.unPow turns the stored power-of-two rate back into an exponent position for
				// the bar.
				progress = Util.unPow(progress);
				break;
			case R.id.SeekAutowahRate:
				progress = Util.unPow(progress);
				break;
			case R.id.SeekAutowahMinFreq:
				progress -= 100;
				break;
			case R.id.SeekParametricFreq:
				progress -= 100;
				break;
			case R.id.SeekParametricBoost:
				progress += 24;
				break;
			case R.id.SeekVocoderLow:
				// Integer division drops the remainder, so a stored 155 seeds position 5, the same
				// as 150.
				progress = (progress-100)/10;
				break;
			case R.id.SeekVocoderHigh:
				progress = (progress-1500)/10;
				break;
			case R.id.SeekAlienRate:
				progress = Util.unPow(progress);
				break;
		}
		return progress;
	}
	
	/**
	 * Used only for the vocoder bandwidth; for any other id the float is simply truncated to an
	 * int.
	 */
	private int transformProgress(SeekBar seek, float progress) {
		switch (seek.getId()) {
			case R.id.SeekVocoderBandwidth:
				// Scales a fraction to hundredths: 0.25 becomes 25.
				progress = progress*100;
				break;
		}
		// The cast truncates, so 0.257 seeds position 25.
		return (int) progress;
	}
	
	/**
	 * fromUser is not checked, so any progress change after the listener is attached is written to
	 * the model and the labels are refreshed.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// The bar's position is converted to a model value first, so each case below only picks
		// the parameter index to write.
		int transformProgress = transformProgress(seekBar);
		
		// Each bar id maps to a fixed parameter index that must match the index used to seed that
		// bar in onCreate; for tube distortion, postgain is index 1 and the duty bar index 2.
		switch (seekBar.getId()) {
			// The mix is the only value stored as an int rather than a string.
			case R.id.SeekDepth:
				effect.setMix(transformProgress);
				break;
			case R.id.SeekFlangerRate:
				effect.setParam(0, transformProgress+"");
				break;
			case R.id.SeekFlangerDepth:
				effect.setParam(1, transformProgress+"");
				break;
			case R.id.SeekFlangerFeedback:
				effect.setParam(2, transformProgress+"");
				break;
			case R.id.SeekTremoloRate:
				effect.setParam(0, transformProgress+"");
				break;
			case R.id.SeekTremoloDepth:
				effect.setParam(1, transformProgress+"");
				break;
			case R.id.SeekAutowahRate:
				effect.setParam(0, transformProgress+"");
				break;
			case R.id.SeekAutowahDepth:
				effect.setParam(1, transformProgress+"");
				break;
			case R.id.SeekAutowahMinFreq:
				effect.setParam(2, transformProgress+"");
				break;
			case R.id.SeekChorusRate:
				effect.setParam(0, transformProgress+"");
				break;
			case R.id.SeekChorusDepth:
				effect.setParam(1, transformProgress+"");
				break;
			case R.id.SeekTubePregain:
				effect.setParam(0, transformProgress+"");
				break;
			case R.id.SeekTubeDutty:
				effect.setParam(2, transformProgress+"");
				break;
			case R.id.SeekTubePostgain:
				effect.setParam(1, transformProgress+"");
				break;
			case R.id.SeekTubeSlope:
				effect.setParam(3, transformProgress+"");
				break;
			case R.id.SeekParametricFreq:
				effect.setParam(0, transformProgress+"");
				break;
			case R.id.SeekParametricBoost:
				effect.setParam(2, transformProgress+"");
				break;
			case R.id.SeekParametricQ:
				effect.setParam(1, transformProgress+"");
				break;
			case R.id.SeekPhaserRate:
				effect.setParam(0, transformProgress+"");
				break;
			case R.id.SeekPhaserDepth:
				effect.setParam(1, transformProgress+"");
				break;
			case R.id.SeekReverbTime:
				effect.setParam(0, transformProgress+"");
				break;
			case R.id.SeekReverbDecay:
				effect.setParam(1, transformProgress+"");
				break;
			case R.id.SeekDelayTime:
				effect.setParam(0, transformProgress+"");
				break;
			case R.id.SeekDelayFeedback:
				effect.setParam(1, transformProgress+"");
				break;
			case R.id.SeekCompressorThreshold:
				effect.setParam(0, transformProgress+"");
				break;
			case R.id.SeekCompressorRatio:
				effect.setParam(1, transformProgress+"");
				break;
			case R.id.SeekCompressorAttack:
				effect.setParam(2, transformProgress+"");
				break;
			case R.id.SeekCompressorDecay:
				effect.setParam(3, transformProgress+"");
				break;
			case R.id.SeekVocoderLow:
				effect.setParam(0, transformProgress+"");
				break;
			case R.id.SeekVocoderBandwidth:
				// Bandwidth arrives unscaled because the one-argument overload has no case for it;
				// dividing by 100 restores the fraction, so position 25 is stored as
				// Util.floatToString(0.25f).
				effect.setParam(2, Util.floatToString((float)transformProgress/100));
				break;
			case R.id.SeekVocoderHigh:
				effect.setParam(1, transformProgress+"");
				break;
			case R.id.SeekAlienRate:
				effect.setParam(0, transformProgress+"");
				break;
			case R.id.SeekAlienDetune:
				effect.setParam(2, transformProgress+"");
				break;
			case R.id.SeekAlienDepth:
				effect.setParam(3, transformProgress+"");
				break;
		}
		
		// Labels are refreshed after every call, including for ids that matched no case.
		updateUI();
	}
	
	/**
	 * Touch start and stop need no handling, since each intermediate position is already written
	 * by onProgressChanged.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
	/**
	 * Writes the selected position as the waveform or mode parameter of whichever spinner fired,
	 * using the same indices onCreate read from.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
			case R.id.SpinnerTremoloWave:
				// Writes and refreshes only when the position differs from the stored value, which
				// turns the callback after setSelection in onCreate into a no-op.
				if (Integer.parseInt(effect.getParam(2)) != position) {
					effect.setParam(2, position+"");
					updateUI();
				}
				break;
			case R.id.SpinnerAutowahWave:
				String autowahWave = effect.getParam(3);
				// An empty stored value counts as different, so the first callback fills it with
				// the spinner's current position.
				if (autowahWave.length() == 0 || Integer.parseInt(autowahWave) != position) {
					effect.setParam(3, position+"");
					updateUI();
				}
				break;
			case R.id.SpinnerParametricMode:
				if (Integer.parseInt(effect.getParam(3)) != position) {
					effect.setParam(3, position+"");
					updateUI();
				}
				break;
			case R.id.SpinnerVocoderWaveform:
				if (Integer.parseInt(effect.getParam(3)) != position) {
					effect.setParam(3, position+"");
					updateUI();
				}
				break;
			case R.id.SpinnerAlienWaveform:
				if (Integer.parseInt(effect.getParam(1)) != position) {
					effect.setParam(1, position+"");
					updateUI();
				}
				break;
		}
	}
	
	/**
	 * Nothing to do here: the model keeps its last stored value when a spinner reports no
	 * selection.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
}
