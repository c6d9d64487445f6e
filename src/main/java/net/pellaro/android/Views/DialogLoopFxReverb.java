/*
 * Shows a full-screen dialog that edits the bank's reverb effect, backed by the fx1 getters and
 * setters of ModelBankLoop. It has three seek bars: volume, reverb time and decay. Each change
 * stores the value in the bank, refreshes all labels through updateUI, and calls
 * actLoop.updatePlayer(). Setup runs between bank.startInit() and bank.stopInit().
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
import android.widget.SeekBar;
import android.widget.TextView;

import net.pellaro.android.Models.ModelBankLoop;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;

/**
 * FX Reverb Dialog
 */
public class DialogLoopFxReverb extends Dialog implements SeekBar.OnSeekBarChangeListener {
    private ActUnitLoop actLoop;
    private ModelBankLoop bank;

    /**
     * These bars map in order to the bank's fx1 volume, paramA and paramB.
     */
    private SeekBar seekFx1Vol, seekFx1ParamA, seekFx1ParamB;

    Button bApply;

    public DialogLoopFxReverb(ActUnitLoop context, ModelBankLoop loop) {
        super(context, R.style.PellaroThemeDialog);
        this.actLoop = context;
        this.bank = loop;
    }

    /**
     * Same as the constructor above, but with the caller's theme.
     */
    public DialogLoopFxReverb(ActUnitLoop context, int theme, ModelBankLoop loop) {
        super(context, theme);
        this.actLoop = context;
        this.bank = loop;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.dialog_loop_fx_reverb);

        // The listeners are attached before the setProgress calls below. Any initial value that
        // moves a bar therefore calls back into the bank inside this bracket.
        bank.startInit();

        bApply = (Button) findViewById(R.id.ButtonApply);
        bApply.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (actLoop.showSave) {
                    actLoop.saveBank();
                } else {
                    actLoop.togglePlay();
                }
            }
        });

        seekFx1Vol = (SeekBar) findViewById(R.id.SeekFx1Vol);
        seekFx1Vol.setOnSeekBarChangeListener(this);
        seekFx1ParamA = (SeekBar) findViewById(R.id.SeekFx1ParamA);
        seekFx1ParamA.setOnSeekBarChangeListener(this);
        seekFx1ParamB = (SeekBar) findViewById(R.id.SeekFx1ParamB);
        seekFx1ParamB.setOnSeekBarChangeListener(this);

        // A bar already at the stored value gets no callback, so it is not written back during
        // setup.
        seekFx1Vol.setProgress(bank.getFx1Vol());
        seekFx1ParamA.setProgress(bank.getFx1ParamA());
        seekFx1ParamB.setProgress(bank.getFx1ParamB());

        bank.stopInit();

        // Runs after stopInit so the labels are filled even when no setProgress call fired a
        // callback.
        updateUI();

        Util.changeFont((ViewGroup) this.getWindow().getDecorView());
    }

    /**
     * Labels are written only here, from onCreate and from onProgressChanged.
     */
    private void updateUI() {
        // reverb

        TextView textFx1Vol = (TextView) findViewById(R.id.TextFx1Vol);
        // All three labels show raw bank values with no unit or scaling, e.g. volume 60 shows
        // "<volume string>: 60".
        textFx1Vol.setText(this.getContext().getString(R.string.volume) + ": " + bank.getFx1Vol());

        TextView textFx1ParamA = (TextView) findViewById(R.id.TextFx1ParamA);
        textFx1ParamA.setText(this.getContext().getString(R.string.reverb_time) + ": " + bank.getFx1ParamA());

        TextView textFx1ParamB = (TextView) findViewById(R.id.TextFx1ParamB);
        textFx1ParamB.setText(this.getContext().getString(R.string.decay) + ": " + bank.getFx1ParamB());
    }

    /**
     * The bar id picks the value to store. All three labels are then rewritten, because updateUI
     * reads every value back from the bank.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.SeekFx1Vol:
                bank.setFx1Vol(progress);
                updateUI();
                break;
            case R.id.SeekFx1ParamA:
                bank.setFx1ParamA(progress);
                updateUI();
                break;
            case R.id.SeekFx1ParamB:
                bank.setFx1ParamB(progress);
                updateUI();
                break;
        }
        // Reached for any bar, so the player is updated after every change.
        actLoop.updatePlayer();
    }

    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    public void onStopTrackingTouch(SeekBar seekBar) {

    }


}
