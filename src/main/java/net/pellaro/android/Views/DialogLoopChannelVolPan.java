/*
 * Shows a full-screen dialog that edits either the volume or the pan of one loop channel, chosen
 * by isVol. A radio group switches between a single value on a seek bar and a bend curve drawn in
 * ViewBend. Every mode switch, seek change or curve edit is written to the channel and followed by
 * actLoop.updatePlayer(). The seek bar holds half of the stored value, and the stored value is
 * always progress * 2. Setup runs between channel.startInit() and channel.stopInit().
 */
package net.pellaro.android.Views;

import android.app.Dialog;
import android.graphics.PointF;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import net.pellaro.android.Models.ModelBankLoopChannel;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;

/**
 * Channel Vol/Pan Dialog
 */
public class DialogLoopChannelVolPan extends Dialog implements SeekBar.OnSeekBarChangeListener,
        ViewBend.ViewBendListener, RadioGroup.OnCheckedChangeListener {
    ActUnitLoop actLoop;
    ModelBankLoopChannel channel;
    /**
     * Decides which channel properties, volume or pan, every handler reads and writes.
     */
    boolean isVol;

    Button bApply;
    RadioGroup radios;
    LinearLayout linearSeekParam;
    SeekBar seekParam;
    TextView textParam;
    ViewBend bend;


    public DialogLoopChannelVolPan(ActUnitLoop context, boolean isVol, ModelBankLoopChannel channel) {
        super(context, R.style.PellaroThemeDialog);
        this.isVol = isVol;
        this.actLoop = context;
        this.channel = channel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.dialog_loop_channel_vol_pan);

        channel.startInit();

        String title = channel.getBank().getName() + " - " + getContext().getString(isVol ? R.string.volume : R.string.pan);
        TextView textTitle = (TextView) findViewById(R.id.title);
        textTitle.setText(title);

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

        // bindings
        linearSeekParam = (LinearLayout) findViewById(R.id.LinearSeekParam);
        textParam = (TextView) findViewById(R.id.TextParam);
        seekParam = (SeekBar) findViewById(R.id.SeekParam);
        // The listener is attached before setProgress, so a changed progress already calls back.
        // The explicit call below covers the case where the progress was unchanged, e.g. stored 0
        // on a bar already at 0.
        seekParam.setOnSeekBarChangeListener(this);

        if (isVol) {
            // The stored value is halved. Volume 100 becomes progress 50, and the callback writes
            // back 100. Stored 75 becomes 37 (integer division), and the callback then writes back
            // 74.
            seekParam.setProgress(channel.getVol() / 2);
        } else {
            seekParam.setProgress(channel.getPan() / 2);
        }
        onProgressChanged(seekParam, seekParam.getProgress(), false);

        // bend

        bend = (ViewBend) findViewById(R.id.BendParam);
        if (isVol) {
            bend.setPoints(channel.getVolPoints());
            // Five labels for the curve's Y axis: percentages for volume, R/C/L for pan.
            bend.setPointsYNames(new String[]{"100", "75", "50", "25", "0"});
        } else {
            bend.setPointsYNames(new String[]{"R", "", "C", "", "L"});
            bend.setPoints(channel.getPanPoints());
        }
        bend.setListener(this);

        radios = (RadioGroup) findViewById(R.id.RadioParamType);
        // The listener is registered before check(), so the checks below drive onCheckedChanged.
        // That callback sets which control is visible and writes the bend flag back to the
        // channel.
        radios.setOnCheckedChangeListener(this);

        boolean isBend;
        if (isVol) {
            isBend = channel.isVolBend();
        } else {
            isBend = channel.isPanBend();
        }

        if (isBend) {
            radios.check(R.id.RadioParamBend);
        } else {
            radios.check(R.id.RadioParamValue);
        }

        channel.stopInit();

        Util.changeFont((ViewGroup) this.getWindow().getDecorView());
    }

    /**
     * Any id other than the value radio is treated as bend mode.
     */
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.RadioParamValue) {
            linearSeekParam.setVisibility(View.VISIBLE);
            bend.setVisibility(View.GONE);
            if (isVol) {
                channel.setVolIsBend(false);
            }else{
				channel.setPanIsBend(false);
            }
        } else {
            linearSeekParam.setVisibility(View.GONE);
            bend.setVisibility(View.VISIBLE);
            if (isVol) {
                channel.setVolIsBend(true);
            }else{
				channel.setPanIsBend(true);
            }
        }
        actLoop.updatePlayer();
    }

    public void onPointsChanged(ViewBend bend, ArrayList<PointF> points) {
        if (isVol) {
            channel.setVolPoints(points);
        } else {
            channel.setPanPoints(points);
        }
        actLoop.updatePlayer();
    }

    /**
     * Pan is shown centred on zero. Progress 25 stores 50 and shows "0"; progress 0 stores 0 and
     * shows "-50".
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {

            case R.id.SeekParam:
                if (isVol) {
                    channel.setVol(progress * 2);
                    textParam.setText(Integer.toString(progress * 2));
                } else {
                    channel.setPan(progress * 2);
                    textParam.setText(Integer.toString((progress * 2) - 50));
                }

                break;
        }
        // Called after every progress change, including the explicit one made during setup.
        actLoop.updatePlayer();
    }

    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    public void onStopTrackingTouch(SeekBar seekBar) {

    }

}
