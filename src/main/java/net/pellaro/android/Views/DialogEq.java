/*
 * Edits one loop channel's equalizer. A ViewEq curve draws the channel's points on labelled gain
 * and frequency axes and is given this dialog along with the points. The frequency, gain and Q
 * readouts show whichever point is passed to setPointSelected. The bypass, low-shelf and
 * high-shelf toggles and the reset button write straight to the channel and redraw the curve. The
 * Q slider passes its value to the curve, which returns the text to show. The apply button hands
 * control back to the owning activity.
 */
package net.pellaro.android.Views;

import android.app.Dialog;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

import net.pellaro.android.Models.ModelBankLoopChannel;
import net.pellaro.android.Models.ModelEqPoint;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;

public class DialogEq extends Dialog implements SeekBar.OnSeekBarChangeListener  {

	ModelBankLoopChannel channel;
	NumberFormat format;
	String stringGain;
	String stringFreq;
	ViewEq bendEq;
	Button bApply;
	Button bReset;
	TextView textGain;
	TextView textFreq;
	TextView textQ;
	CheckBox checkHighShelf;
	CheckBox checkLowShelf;
	ImageView imageBypass;
	LinearLayout linearQ;
	ActUnitAbs act;
	SeekBar seekQ;

	public DialogEq(ActUnitAbs act,ModelBankLoopChannel channel)  {
		super(act,R.style.PellaroThemeDialog);
		this.channel = channel;
		this.act = act;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);  
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.dialog_eq);

		bendEq = (ViewEq) findViewById(R.id.ViewEq);
		bendEq.setPointsYNames(new String[]{"+12 db","+6","0","-6","-12"});
		bendEq.setPointsXNames(new String[]{"100 Hz","200","400","800","1.5K","3K","6K","12KHz"});

		bApply = (Button) findViewById(R.id.ButtonApply);
		bApply.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				// The activity's showSave flag decides whether apply saves the bank or toggles
				// playback.
				if(act.showSave) {
					act.saveBank();
				} else {
					act.togglePlay();
				}
			}
		});
		imageBypass = (ImageView)findViewById(R.id.ToggleBypass);
		imageBypass.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The icon is chosen from the state after toggling, so it always matches the
				// channel.
				channel.toggleEqBypass();
				if(channel.isEqBypass()) {
					imageBypass.setImageResource(R.drawable.btn_bypass_on);
				} else {
					imageBypass.setImageResource(R.drawable.btn_bypass_off);
				}
			}
		});
		textQ = (TextView) findViewById(R.id.TextQ);
		linearQ = (LinearLayout) findViewById(R.id.LinearQ);
		seekQ = (SeekBar) findViewById(R.id.SeekEqQ);
		seekQ.setOnSeekBarChangeListener(this);
		textGain = (TextView) findViewById(R.id.TextGain);
		textFreq = (TextView) findViewById(R.id.TextFreq);
		stringFreq = act.getString(R.string.frequency_min) + ": ";
		stringGain = act.getString(R.string.gain) + ": ";
		
		checkHighShelf = (CheckBox) findViewById(R.id.CheckHighShelf);
		checkHighShelf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				channel.setEqHighShelf(isChecked);
				bendEq.invalidate();
			}
		});
		
		checkLowShelf = (CheckBox) findViewById(R.id.CheckLowShelf);
		checkLowShelf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				channel.setEqLowShelf(isChecked);
				bendEq.invalidate();
			}
		});
		bReset = (Button) findViewById(R.id.ButtonReset);
		bReset.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				channel.resetEq();
				setPointSelected(null);
				updateUI();
			}
		});
		// Hides the point readouts until a point is selected. This runs before format is set,
		// which works only because the null branch formats nothing.
		setPointSelected(null);
		// Uses the US locale so frequencies are grouped with commas, e.g. 1500 shows as 1,500.
		format = NumberFormat.getInstance(Locale.US);
		updateUI();

		Util.changeFont((ViewGroup)getWindow().getDecorView());
	}

	/**
	 * Copies channel state into the controls and hands the channel's point list to the curve. It
	 * runs after every Q change and reset. Setting the check boxes fires their listeners only when
	 * the value differs, and those listeners write the channel's own value back.
	 */
	protected void updateUI() {
		if(channel.isEqBypass()) {
			imageBypass.setImageResource(R.drawable.btn_bypass_on);
		} else {
			imageBypass.setImageResource(R.drawable.btn_bypass_off);
		}
		checkLowShelf.setChecked(channel.isEqLowShelf());
		checkHighShelf.setChecked(channel.isEqHighShelf());
		bendEq.setPoints(this, channel.getEqPoints());
		bendEq.invalidate();
	}

	private int transformProgress(SeekBar seek) {
		int progress = seek.getProgress();
		switch(seek.getId()) {
		case R.id.SeekEqQ: 
			break;
		}
		return progress;
	}

	private int transformProgress(SeekBar seek,int progress) {
		switch(seek.getId()) {
		case R.id.SeekEqQ: 
			break;
		}
		return progress;
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		progress = transformProgress(seekBar);
		switch(seekBar.getId()) {
		case R.id.SeekEqQ: 
			// The slider value is divided by 100, so 150 gives Q 1.5. The label shows whatever
			// setCurrentQ returns.
			float q = progress / 100.0f; 
			textQ.setText("Q: " + bendEq.setCurrentQ(q));
			break;
		}
		updateUI();
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	/**
	 * INVISIBLE, rather than GONE, keeps the readouts' space, so the layout does not shift when a
	 * point is selected or cleared.
	 */
	public void setPointSelected(ModelEqPoint point) {
		if(point != null) {
			updatePoint(point);
			textFreq.setVisibility(View.VISIBLE);
			textGain.setVisibility(View.VISIBLE);
			linearQ.setVisibility(View.VISIBLE);
		} else {
			textFreq.setVisibility(View.INVISIBLE);
			textGain.setVisibility(View.INVISIBLE);
			linearQ.setVisibility(View.INVISIBLE);
		}
	}
	
	public void updatePoint(ModelEqPoint point) {
		int freq = point.getFrequency();
		textFreq.setText(stringFreq + format.format(freq) + " Hz");
		textGain.setText(stringGain + point.getGain() + " dB");
		// The cast truncates: a q of 0.755 gives progress 75. Setting the slider fires
		// onProgressChanged, which pushes Q back to the curve and calls updateUI.
		seekQ.setProgress((int)( point.q * 100));
		textQ.setText("Q: " + point.getQ());
	}
}
