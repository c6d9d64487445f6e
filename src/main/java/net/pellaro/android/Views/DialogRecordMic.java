/*
 * A four-step full-screen wizard dialog that records a microphone take over a metronome track and
 * then trims it. Every settings change is written straight into act.bank and deletes the cached
 * metronome file, so the next recording rebuilds it. On the metronome step, Next uses the cached
 * file or fetches a new one in a background task. It then starts the AudioRecorder and a
 * BankPlayer together, and a progress listener drives the count-down label. When the metronome
 * stops, recording ends, the count-down is cut from the file in a second task, and the result is
 * shown in the waveform view for playback. currentState selects the views that updateView shows,
 * and a null filename means there is no usable take.
 */
package net.pellaro.android.Views;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import net.pellaro.android.Models.ModelBankRecord;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.SoundFormats.SoundFormat;
import net.pellaro.android.Utils.AudioRecorder;
import net.pellaro.android.Utils.BankPlayer;
import net.pellaro.android.Utils.BankPlayerParams;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.ExceptionLoopsInfo;
import net.pellaro.android.Utils.FileCache;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;

import org.xmlpull.v1.XmlSerializer;

/**
 * Serves as its own listener for the waveform view, the three radio groups, the sample-rate
 * spinner and both seek bars, so one callback method handles several widgets and tells them apart
 * by identity.
 */
public class DialogRecordMic extends Dialog implements ViewWaveform.WaveformListener, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Wizard steps in their order of use; updateView shows them as steps 1 to 4, and the Prev and
     * Next handlers move currentState between them.
     */
    public static final int STATE_INIT = 0;
    public static final int STATE_METRONOME = 1;
    public static final int STATE_RECORDING = 2;
    public static final int STATE_END = 3;
    /**
     * Seconds of audio kept before the end of the count-down when the take is cut; playback and
     * the waveform markers add it back, together with the bank's shift, to find the down-beat.
     */
    public static final float CUT_BEFORE_START = 0.5f;
    /**
     * Milliseconds waited after the metronome stops before recording stops; the same value is
     * added to the progress delay and subtracted from the playback seek.
     */
    public static final long DELAY_AFTER_STOP = 500;


    protected ActUnitRecord act;
    /**
     * Plays back the finished take on the last step; it is released and set to null on stop and on
     * close, and a fresh one is built for each play.
     */
    MediaPlayer mPlayer;
    /**
     * Plays the metronome file during recording; its stop listener is what ends the take.
     */
    private BankPlayer player;
    private RadioGroup radioGroupFormat, radioGroupDuration, radioCountDown;
    private SeekBar seekMetronomeVol, seekLoopVol;
    private Spinner spinnerSampleRate;
    private TextView textCount;
    private Vibrator vibrator;
    /**
     * Number of metronome progress points seen in the current take; reset to 0 before each
     * recording.
     */
    private int count;
    /**
     * Cached metronome audio; if the file exists it matches the current settings, because every
     * setting change deletes it.
     */
    File metronomeFile;
    private CheckBox checkNoiseReduction;
    protected TextView textStep, textTitle;
    protected LinearLayout linearRecording;
    protected Button bPlay;
    protected TableLayout tableSettings, tableMetronome;
    /**
     * Set for the running take; stopRecording releases it and sets it back to null, and close uses
     * a non-null value to tell that a take must still be stopped.
     */
    private AudioRecorder mRecorder = null;
    /**
     * Absolute path of the recorded take, or null once resetFilename has run; later steps check it
     * before touching the file.
     */
    private String filename;
    private int currentState;


    private Button bPrev;
    private Button bNext;
    private RadioGroup radioClick;

    /**
     * Map radio button ids to the duration and count-down values stored in the bank; the reverse
     * direction is done with indexOfValue and keyAt.
     */
    protected SparseIntArray mapDurations, mapCountDown;
    private ViewWaveform waveformView;

    private SoundFormat soundFile;
    /**
     * Width of the waveform view in pixels, refreshed on each draw; half of it is used to centre
     * the playback position.
     */
    private int mWidth;
    /**
     * Largest scroll position in pixels, taken from the waveform view once a file is opened; trap
     * and the offset goal are clamped to it.
     */
    private int maxPos;
    private int mStartPos;
    private int mEndPos;
    private boolean mTouchDragging;

    /**
     * Current scroll position of the waveform; updateWaveForm eases it toward mOffsetGoal instead
     * of jumping.
     */
    private int mOffset;
    private int mOffsetGoal;
    /**
     * Scroll position and finger x at the start of a drag; each move is measured from these.
     */
    private int mTouchInitialOffset;
    private float mTouchStart;

    /**
     * A new Handler is created on each play and on each recording start, and both timerPlayer and
     * the delayed stop are posted to it.
     */
    private Handler mHandler;
    private long mWaveformTouchStartMsec;
    /**
     * Refreshes the waveform once, then posts itself again after 200 ms for as long as the
     * metronome BankPlayer reports playing.
     */
    private Runnable timerPlayer = new Runnable() {
        public void run() {
            updateWaveForm();
            if (player != null && player.isPlaying())
                mHandler.postDelayed(timerPlayer, 200);
        }
    };

    /**
     * Takes the owning ActUnitRecord, whose bank holds every setting edited here; the wizard
     * always opens on the first step.
     */
    public DialogRecordMic(ActUnitRecord context) {
        super(context, R.style.PellaroThemeDialog);
        act = context;
        currentState = STATE_INIT;
    }

    /**
     * Called when the dialog is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the hardware volume keys adjust the music stream used by both players.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The window feature has to be requested before setContentView, which Android enforces.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.record_mic);


        vibrator = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
        try {
            // Reserves a cache slot for the metronome; this must succeed, because every later step
            // reads metronomeFile.
            metronomeFile = FileCache.instance().reserve("metronome.ogg");
        } catch (IOException e) {
            e.printStackTrace();
            // When no metronome file can be reserved, the error is shown and the rest of the
            // dialog setup is skipped.
            Util.showError(act, e);
            return;
        } catch (ExceptionLoops e) {
            e.printStackTrace();
            Util.showError(act, e);
            return;
        }


        textStep = (TextView) findViewById(R.id.TextWizardStep);
        textTitle = (TextView) findViewById(R.id.TextTitle);

        tableSettings = (TableLayout) findViewById(R.id.TableSettings);
        tableMetronome = (TableLayout) findViewById(R.id.TableMetronome);

        spinnerSampleRate = (Spinner) findViewById(R.id.SpinnerSampleRates);
        // The spinner is set before its listener is attached, so restoring the saved index does
        // not write it back through onItemSelected.
        spinnerSampleRate.setSelection(act.bank.getSampleRateIndex());
        spinnerSampleRate.setOnItemSelectedListener(this);

        // Only these three durations can be shown; the radio for the bank's current value is found
        // through this map below.
        mapDurations = new SparseIntArray(3);
        mapDurations.put(R.id.RadioDuration1, 1);
        mapDurations.put(R.id.RadioDuration2, 2);
        mapDurations.put(R.id.RadioDuration4, 4);

        mapCountDown = new SparseIntArray(2);
        mapCountDown.put(R.id.RadioCountdown1, 1);
        mapCountDown.put(R.id.RadioCountdown2, 2);

        radioGroupDuration = (RadioGroup) this.findViewById(R.id.RadioGroupDuration);
        // Reverse lookup: a bank duration of 2 gives the index of value 2, and keyAt turns it into
        // R.id.RadioDuration2. The button is checked before the group listener is attached, so
        // this restore does not delete the metronome.
        RadioButton radio = (RadioButton) this.findViewById(mapDurations.keyAt(mapDurations.indexOfValue(act.bank.getDuration())));
        radio.setChecked(true);
        radioGroupDuration.setOnCheckedChangeListener(this);

        radioGroupFormat = (RadioGroup) this.findViewById(R.id.RadioGroupFormat);
        // Compressed banks record AMR, and the others record WAV at a chosen sample rate.
        if (act.bank.isCompressed())
            ((RadioButton) this.findViewById(R.id.RadioFormatAmr)).setChecked(true);
        else
            ((RadioButton) this.findViewById(R.id.RadioFormatWav)).setChecked(true);


        radioGroupFormat.setOnCheckedChangeListener(this);
        // Hidden for AMR because the compressed recorder is built with a sample rate of 0 and
        // never reads the spinner.
        if (act.bank.isCompressed()) {
            findViewById(R.id.TableRowSampleRate).setVisibility(View.INVISIBLE);
        } else
            findViewById(R.id.TableRowSampleRate).setVisibility(View.VISIBLE);
        seekMetronomeVol = (SeekBar) this.findViewById(R.id.SeekMetronomeVol);
        seekMetronomeVol.setOnSeekBarChangeListener(this);
        radioCountDown = (RadioGroup) this.findViewById(R.id.RadioGroupCountDown);
        // Same reverse lookup as for duration: the bank's count-down of 1 or 2 selects its radio
        // before the listener is attached.
        RadioButton radioCountDownActual = (RadioButton) this.findViewById(mapCountDown.keyAt(mapCountDown.indexOfValue(act.bank.getCountDown())));
        radioCountDownActual.setChecked(true);
        radioCountDown.setOnCheckedChangeListener(this);
        CheckBox checkClickSound = (CheckBox) this.findViewById(R.id.RadioClickSound);
        // The click setting is part of the metronome request, so a change also enables or disables
        // its volume bar and invalidates the cached file.
        checkClickSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                act.bank.setClickDuringRecord(isChecked);
                if (isChecked)
                    seekMetronomeVol.setEnabled(true);
                else
                    seekMetronomeVol.setEnabled(false);
                deleteMetronome();
            }
        });
        CheckBox checkVibrateSound = (CheckBox) this.findViewById(R.id.RadioClickVibrate);
        checkVibrateSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                act.bank.setVibrateDuringRecord(isChecked);
                deleteMetronome();
            }
        });

        // Both check-box listeners are attached before these calls, so restoring a value that
        // changes the box runs its listener and deletes any cached metronome.
        if (act.bank.getClickRecord()) {
            // on
            checkClickSound.setChecked(true);
            seekMetronomeVol.setEnabled(true);
        } else {
            checkClickSound.setChecked(false);
            seekMetronomeVol.setEnabled(false);
        }
        if (act.bank.getVibrateRecord()) {
            checkVibrateSound.setChecked(true);
        } else {
            checkVibrateSound.setChecked(false);
        }
        bPlay = (Button) this.findViewById(R.id.ButtonPlay);
        bPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The play button toggles. Stopping releases the player, and a new MediaPlayer is
                // built on each start, after releasing one that finished by itself.
                if (mPlayer != null && mPlayer.isPlaying()) {
                    mPlayer.stop();
                    mPlayer.release();
                    mPlayer = null;
                } else {
                    if (mPlayer != null)
                        mPlayer.release();
                    mPlayer = new MediaPlayer();
                    try {
                        // Starts the waveform refresh 100 ms after play. timerPlayer only reposts
                        // itself while the metronome player is playing.
                        mHandler = new Handler();
                        mHandler.postDelayed(timerPlayer, 100);

                        if (ModelSettings.debug)
                            Log.v("playing", filename);

                        mPlayer.setDataSource(filename);
                        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mPlayer.prepare();
                        // Seeks past the kept lead-in plus the bank's shift, minus
                        // DELAY_AFTER_STOP. With a shift of 0 this is 1000 × 0.5 − 500 = 0 ms, and
                        // with a shift of 1.0 it is 1000 ms.
                        float offset = CUT_BEFORE_START + act.bank.getShift();
                        mPlayer.seekTo(((int) (1000 * offset)) - (int) DELAY_AFTER_STOP);
                        mPlayer.start();
                    } catch (Exception e) {
                        Util.showError(act, e);
                    }
                }
            }
        });
        seekLoopVol = (SeekBar) this.findViewById(R.id.SeekLoopVol);
        seekLoopVol.setOnSeekBarChangeListener(this);
        linearRecording = (LinearLayout) findViewById(R.id.LinearRecording);
        textCount = (TextView) findViewById(R.id.TextCount);

        // Prev returns to the metronome step from the recording or end step, and to the settings
        // step from the metronome step. While recording it also stops both players.
        bPrev = (Button) findViewById(R.id.ButtonWizardPrev);
        bPrev.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                switch (currentState) {
                    case STATE_METRONOME:
                        currentState = STATE_INIT;
                        updateView();
                        break;
                    case STATE_RECORDING:
                        // Dropping the filename first means stopRecording, if called later, will
                        // not advance to the end step.
                        resetFilename();
                        if (player != null && player.isPlaying())
                            player.stop();

                        if (mPlayer != null && mPlayer.isPlaying())
                            mPlayer.stop();

                        break;
                    case STATE_END:
                        resetFilename();
                        break;
                }
            }
        });
        bNext = (Button) findViewById(R.id.ButtonWizardNext);
        // Next moves from settings to metronome, starts a take from the metronome step, and on the
        // last step hands the take's path to the activity. It is hidden during recording.
        bNext.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                switch (currentState) {
                    case STATE_INIT:
                        currentState = STATE_METRONOME;
                        updateView();
                        break;
                    case STATE_METRONOME:
                        startRecording();
                        break;
                    case STATE_END:
                        act.setFilename(filename);
                        break;
                }
            }
        });
        waveformView = (ViewWaveform) findViewById(R.id.waveform);
        waveformView.setListener(this);
        // Only stored in the bank; the box is visible on the last step alone.
        checkNoiseReduction = (CheckBox) findViewById(R.id.CheckNoiseReduction);
        checkNoiseReduction.setChecked(act.bank.getNoiseReduction());
        checkNoiseReduction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                act.bank.setNoiseReduction(isChecked);
            }
        });
        // Shows the first step; at this point currentState is still STATE_INIT from the
        // constructor.
        updateView();
        Util.changeFont((ViewGroup) getWindow().getDecorView());
    }

    /**
     * One handler serves all three radio groups. Duration and count-down change the metronome and
     * delete it, while the format only swaps the visible sample-rate row.
     */
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == radioGroupDuration) {
            act.bank.setDuration(mapDurations.get(checkedId));
            deleteMetronome();
        }
        if (group == radioCountDown) {
            act.bank.setCountDown(mapCountDown.get(checkedId));
            deleteMetronome();
        }
        if (group == radioGroupFormat) {
            act.bank.setCompressed(radioGroupFormat.getCheckedRadioButtonId() == R.id.RadioFormatAmr);
            if (act.bank.isCompressed())
                findViewById(R.id.TableRowSampleRate).setVisibility(View.INVISIBLE);
            else
                findViewById(R.id.TableRowSampleRate).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the spinner position as the bank's sample-rate index; doStartRecording starts its
     * search from this index.
     */
    public void onItemSelected(AdapterView<?> arg0, View view, int arg2, long id) {
        act.bank.setSampleRateIndex(spinnerSampleRate.getSelectedItemPosition());
        deleteMetronome();
    }

    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * Either volume bar deletes the metronome, because both volumes are sent in the metronome
     * request. The bars themselves are not saved to the bank; they are read again when the request
     * is built.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        deleteMetronome();
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Both dismiss and cancel run close first, so no player, recorder or task outlives the dialog.
     */
    @Override
    public void dismiss() {
        close();
        super.dismiss();
    }

    @Override
    public void cancel() {
        close();
        super.cancel();
    }

    /**
     * Cancels the activity's pending tasks, stops the metronome, releases playback and stops any
     * take still running. If filename is still set, stopRecording also moves the wizard to the end
     * step.
     */
    public void close() {
        Task.cancelAll(act);
        if (player != null && player.isPlaying())
            player.stop();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (mRecorder != null)
            stopRecording();
    }

    /**
     * Shows the views of the current wizard step
     */
    protected void updateView() {

        // Each step sets the visibility of the same eight views, so adding a view to the wizard
        // means adding it to every case.
        switch (currentState) {
            case STATE_INIT:
                tableSettings.setVisibility(View.VISIBLE);
                tableMetronome.setVisibility(View.GONE);
                bPlay.setVisibility(View.GONE);
                bPrev.setVisibility(View.GONE);
                bNext.setVisibility(View.VISIBLE);
                linearRecording.setVisibility(View.GONE);
                waveformView.setVisibility(View.GONE);
                checkNoiseReduction.setVisibility(View.GONE);
                textStep.setText(act.getString(R.string.step) + " 1 " + act.getString(R.string.of) + " 4");
                textTitle.setText(R.string.record_step_init);
                break;
            case STATE_METRONOME:
                tableSettings.setVisibility(View.GONE);
                tableMetronome.setVisibility(View.VISIBLE);
                bPlay.setVisibility(View.GONE);
                bPrev.setVisibility(View.VISIBLE);
                bNext.setVisibility(View.VISIBLE);
                linearRecording.setVisibility(View.GONE);
                waveformView.setVisibility(View.GONE);
                checkNoiseReduction.setVisibility(View.GONE);
                textStep.setText(act.getString(R.string.step) + " 2 " + act.getString(R.string.of) + " 4");
                textTitle.setText(R.string.record_step_metronome);
                break;
            case STATE_RECORDING:
                tableSettings.setVisibility(View.GONE);
                tableMetronome.setVisibility(View.GONE);
                bPlay.setVisibility(View.GONE);
                bPrev.setVisibility(View.VISIBLE);
                bNext.setVisibility(View.GONE);
                linearRecording.setVisibility(View.VISIBLE);
                waveformView.setVisibility(View.GONE);
                checkNoiseReduction.setVisibility(View.GONE);
                textStep.setText(act.getString(R.string.step) + " 3 " + act.getString(R.string.of) + " 4");
                textTitle.setText(R.string.record_step_recording);
                break;
            case STATE_END:
                tableSettings.setVisibility(View.GONE);
                tableMetronome.setVisibility(View.GONE);
                bPlay.setVisibility(View.VISIBLE);
                bPrev.setVisibility(View.VISIBLE);
                bNext.setVisibility(View.VISIBLE);
                linearRecording.setVisibility(View.GONE);
                waveformView.setVisibility(View.VISIBLE);
                checkNoiseReduction.setVisibility(View.VISIBLE);
                textStep.setText(act.getString(R.string.step) + " 4 " + act.getString(R.string.of) + " 4");
                textTitle.setText(R.string.record_step_end);
                break;
        }
    }

    /**
     * Deletes the cached metronome file so it is rebuilt with the new settings
     */
    private void deleteMetronome() {
        // Called from every settings listener; startRecording checks for the file's existence to
        // decide whether to fetch a new one.
        if (metronomeFile.exists())
            metronomeFile.delete();
    }

    /**
     * Forgets the recorded file and goes back to the metronome step
     */
    private void resetFilename() {
        // Used on every failure path, so an error always leaves the wizard on the metronome step
        // with no take.
        filename = null;
        currentState = STATE_METRONOME;
        updateView();
    }

    /**
     * A cached metronome lets recording start at once. Otherwise the file is fetched in a task,
     * and recording starts from the task callback only on success.
     */
    void startRecording() {
        if (metronomeFile.exists())
            doStartRecording(metronomeFile);

        else {

            Task.TaskListener<Request> callback = new Task.TaskListener<Request>() {
                @Override
                public void onTaskFinished(Task<Request> t) {

                    if (t.failed()) {
                        t.getError().printStackTrace();
                        Util.showError(act, t.getError());
                    } else {
                        // Runs on the callback after the task succeeds; the song is marked clean
                        // because the save_bank request has just sent it.
                        act.bank().getSong().setClean();
                        doStartRecording(metronomeFile);
                    }
                }
            };
            Task<Request> taskRequest = Task.getOrCreate(act, callback, 13);
            ProgressDialog progressDialog = new ProgressDialog(act);
            progressDialog.setTitle(act.getString(R.string.please_wait));
            taskRequest.setProgressDialog(progressDialog, 0);
            taskRequest.run(act, new Callable<Request>() {

                @Override
                public Request call() throws Exception {

                    // Runs in the background: it sends the bank settings and the song as XML to
                    // the save_bank service and stores the response body as the metronome audio.
                    Request req = new Request(act, act.app());

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("service", "save_bank");

                    XmlSerializer serializer = Xml.newSerializer();
                    StringWriter writer = new StringWriter();
                    serializer.setOutput(writer);
                    // The parameters value is one XML document with a banks root, holding the
                    // player parameters for the current loop followed by the song.
                    serializer.startDocument("UTF-8", true);
                    serializer.startTag("", "banks");
                    BankPlayerParams param = new BankPlayerParams(act.app(), act.bank().getDuration());
                    // The seek bars are read here, at request time, which is why moving them
                    // deletes the cached file.
                    param.setVolume(seekLoopVol.getProgress());
                    param.setMetronome(act.bank.getCountDown(), seekMetronomeVol.getProgress(), act.bank.getClickRecord());

                    param.toXml(serializer, act.app().getCurrentLoop());
                    act.bank().getSong().toXml(serializer, false);
                    serializer.endTag("", "banks");
                    serializer.endDocument();

                    map.put("parameters", writer.toString());
                    req.setParameters(map);

                    req.run();
                    // The bank-sync response header maps old ids to new ones; it is only passed to
                    // the model when it has entries.
                    Map<Long, Long> mapRes = req.getContentHeaderAsMap("bank-sync");
                    if (!mapRes.isEmpty())
                        act.model().sincIds(mapRes);

                    // The file is removed and created empty before the response body is written
                    // into it.
                    if (metronomeFile.exists())
                        metronomeFile.delete();

                    metronomeFile.createNewFile();
                    req.getContentAsFile(metronomeFile);
                    return req;
                }
            });
        }
    }

    /**
     * Switches to the recording step, reserves the output file, builds a recorder, then starts
     * recording and the metronome together. Any failure calls resetFilename.
     */
    void doStartRecording(File metromone) {
        currentState = STATE_RECORDING;
        updateView();

        // Record the audio
        try {
            // The extension follows the format chosen on the settings step: record.amr or
            // record.wav.
            File outFile = FileCache.instance().reserve("record" + (act.bank.isCompressed() ? ".amr" : ".wav"));
            filename = outFile.getAbsolutePath();
        } catch (Exception e) {
            resetFilename();
            Util.showError(act, e);
            return;
        }
        if (act.bank.isCompressed())
            mRecorder = new AudioRecorder(false, 0, 0, 0, 0);
        else {
            int i = act.bank.getSampleRateIndex();
            int encoding = AudioFormat.ENCODING_PCM_16BIT;

            if (ModelSettings.debug)
                Log.v("sample_rate", i + " " + encoding);

            // try the next sample rates until the recorder initializes
            do {
                if (mRecorder != null) {
                    mRecorder.release();
                    mRecorder = null;
                }
                mRecorder = new AudioRecorder(true,
                        MediaRecorder.AudioSource.MIC, ModelBankRecord.sampleRates[i],
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        encoding);
                i++;
            }
            while (i < ModelBankRecord.sampleRates.length & mRecorder.getPhase() != AudioRecorder.Phase.INITIALIZING);
        }
        // Only ERROR is treated as failure here.
        if (mRecorder.getPhase() == AudioRecorder.Phase.ERROR) {
            resetFilename();
            Util.showError(act, R.string.recorder_error);
        } else {

            mRecorder.setOutputFile(filename);
            mRecorder.prepare();
            mHandler = new Handler();

            if (ModelSettings.debug)
                Log.v("start_record", filename);

            // count numbers the progress points, so it has to start at 0 for the count-down label.
            count = 0;
            try {
                player = new BankPlayer();
                player.setLoop(false);
                player.setSource(metromone);

                // When the metronome ends, the take is stopped after DELAY_AFTER_STOP ms. If a
                // take remains, its head is cut at countDownSeconds − 0.5; for a 2.0 s count-down
                // that is 1.5 s, which keeps half a second of lead-in.
                player.setOnPlayerStopListener(new BankPlayer.OnPlayerStopListener() {

                    @Override
                    public void onPlayerStop() {
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                stopRecording();
                                try {
                                    // clean file
                                    if (filename != null)
                                        doCutFile(act.bank.getCountDownSeconds() - CUT_BEFORE_START);
                                } catch (Exception e) {
                                    resetFilename();
                                    Util.showError(act, e);
                                    return;
                                }
                            }
                        }, DELAY_AFTER_STOP);

                    }
                });

                // Read once per take, so changing the vibrate box during recording has no effect
                // until the next take.
                final boolean withVibrate = act.bank.getVibrateRecord();
                // The progress listener is given the loop delay plus the same 500 ms used after
                // stop.
                int delay = ModelSettings.instance().getLoopDelay() + (int) DELAY_AFTER_STOP;
                textCount.setTextColor(Color.parseColor("#FF5E00"));
                // Four points per count-down unit, so a count-down of 2 starts the label at -8.
                textCount.setText(((-4) * act.bank.getCountDown()) + "");

                player.setOnPlayerProgressListener(new BankPlayer.OnPlayerProgressListener() {

                    @Override
                    public void onPlayerProgressChange(float percent) {
                        // Only points strictly between 0 and 100 percent are counted.
                        if (percent > 0 & percent < 100) {

                            // Every fourth point uses the #FF5E00 colour and a 25 ms vibration;
                            // the other points are white with 15 ms.
                            if (count % 4 == 0) {
                                textCount.setTextColor(Color.parseColor("#FF5E00"));
                                if (withVibrate)
                                    vibrator.vibrate(25);
                            } else {
                                textCount.setTextColor(Color.parseColor("#FFFFFF"));
                                if (withVibrate)
                                    vibrator.vibrate(15);
                            }
                            // With a count-down of 2, count 0 shows -8, count 8 shows "Go!", and
                            // count 9 onward shows 1, 2 and so on.
                            int n = count - (act.bank.getCountDown() * 4);
                            if (n != 0)
                                textCount.setText(n + "");
                            else
                                textCount.setText("Go!");
                            count++;
                        }
                    }

                    @Override
                    public int getProgressPoints() {
                        // Total progress points for the whole track: (duration + count-down) × 4,
                        // so a duration of 2 with a count-down of 1 gives 12.
                        return (act.bank.getDuration() + act.bank.getCountDown()) * 4;
                    }
                }, delay);

                System.gc();
                // The recorder is started before the metronome, so the first click is captured.
                mRecorder.start(act);
                player.play();

            } catch (Exception e) {
                resetFilename();
                Util.showError(act, e);
                return;
            }

            // The recorder can fail while starting (it releases itself); it is then dropped, the
            // metronome is stopped and the wizard returns to the metronome step.
            if (mRecorder.getPhase() == AudioRecorder.Phase.ERROR) {
                player.stop();
                mRecorder = null;
                resetFilename();
            }
        }
    }

    /**
     * Advances to the end step only when a recorder existed and the filename survived, so a take
     * cancelled through resetFilename stays on the metronome step.
     */
    void stopRecording() {
        if (ModelSettings.debug && filename != null)
            Log.v("stop_recording", filename);

        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;

            if (filename != null) {
                currentState = STATE_END;
                updateView();
            }
        }
    }

    /**
     * Cuts the count down from the start of the recorded file
     */
    private void doCutFile(float startTime)
            throws ExceptionLoopsInfo,
            FileNotFoundException,
            IOException {

        // Loads the take, converts the cut time to frames through the waveform view and writes
        // frames from there to the end into a .tmp file in a task. On success the callback
        // replaces the original with the .tmp file and reloads it.
        loadSoundFile();
        waveformView.setSoundFile(soundFile);
        final int startFrame = waveformView.secondsToFrames(startTime);
        final int endFrame = soundFile.getNumFrames();

        if (ModelSettings.debug) {
            Log.v("cutting_from", startTime + "");
            Log.v("start_frame", startFrame + "");
            Log.v("end_frame", endFrame + "");
        }

        Task.TaskListener<Boolean> callback = new Task.TaskListener<Boolean>() {
            @Override
            public void onTaskFinished(Task<Boolean> t) {

                if (t.failed()) {
                    t.getError().printStackTrace();
                    Util.showError(act, t.getError());
                } else {
                    if (filename != null) {
                        // The original is deleted before the rename, so the trimmed file takes
                        // over the same path that filename already holds.
                        File oldFile = new File(filename);
                        oldFile.delete();
                        File outFile = new File(filename + ".tmp");
                        outFile.renameTo(oldFile);
                        loadFromFile();
                    }
                }
            }
        };

        Task<Boolean> task = Task.getOrCreate(act, callback, 12);
        ProgressDialog progressDialog = new ProgressDialog(act);
        progressDialog.setTitle(act.getString(R.string.processing));
        task.setProgressDialog(progressDialog);
        task.run(act, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Runs off the UI thread; it only reads soundFile and the frame bounds captured
                // above.
                File outFile = new File(filename + ".tmp");
                soundFile.WriteFile(outFile,
                        startFrame,
                        endFrame - startFrame);
                SoundFormat.ProgressListener listener
                        = new SoundFormat.ProgressListener() {
                    public boolean reportProgress(double fractionComplete) {

                        return true;
                    }
                };

                SoundFormat.create(filename + ".tmp", listener);

                return true;
            }
        });
    }

    /**
     * Reopens the trimmed take for the last step; a missing file is reported and sends the wizard
     * back through resetFilename.
     */
    private void loadFromFile() {
        if (filename != null) {
            File file = new File(filename);
            if (!file.exists()) {
                Util.showError(act, act.getString(R.string.file_not_exists) + " " + filename, false);
                resetFilename();
            } else {
                try {
                    loadSoundFile();
                    finishOpeningSoundFile();
                } catch (final Exception e) {
                    Util.showError(act, e);
                }
            }
        }
    }

    /**
     * SoundFormat.create returns null for a file it cannot read. The message then names the
     * extension: "record.wav" splits into "record" and "wav", and a name with no dot gives the
     * no-extension error.
     */
    private void loadSoundFile() throws FileNotFoundException, IOException {
        File file = new File(filename);
        soundFile = SoundFormat.create(file.getAbsolutePath(), null);

        if (soundFile == null) {
            String err = "";
            String[] components = file.getName().toLowerCase().split("\\.");
            if (components.length < 2) {
                err = act.getString(R.string.no_extension_error);
            } else {
                err = act.getString(R.string.bad_extension_error) + " " + components[components.length - 1];
            }
            resetFilename();
            Util.showError(act, err, false);
        }
    }

    /**
     * Places the start marker and playback cursor at the lead-in plus shift, converted to pixels,
     * then resets scrolling and computes maxPos for the clamps.
     */
    private void finishOpeningSoundFile() {
        waveformView.setSoundFile(soundFile);
        final int cutBefore = waveformView.secondsToPixels(CUT_BEFORE_START + act.bank.getShift());
        waveformView.setParameters(cutBefore, 0, cutBefore);
        waveformView.setPlayback(cutBefore);

        DisplayMetrics metrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        waveformView.recomputeHeights(metrics.density);

        mOffset = 0;
        mOffsetGoal = 0;

        maxPos = waveformView.maxPos();
        // Both durations are computed only for the debug log.
        final double sampleSeconds = waveformView.pixelsToSeconds(maxPos);
        final float deviceSeconds = act.bank().getLengthSeconds();

        if (ModelSettings.debug) {
            Log.v("Sample duration", sampleSeconds + " sec");
            Log.v("Device duration", deviceSeconds + " sec");
        }
        waveformView.invalidate();
    }

    /**
     * Clamps a scroll position to 0..maxPos; for example -5 becomes 0, and maxPos + 10 becomes
     * maxPos.
     */
    private int trap(int pos) {
        if (pos < 0) {
            return 0;
        }
        if (pos > maxPos) {
            return maxPos;
        }
        return pos;
    }

    /**
     * Ignored while the user drags. Otherwise the goal is kept so the right half of the view stays
     * within maxPos, then floored at 0. With maxPos 1000 and width 400, a goal of 900 becomes 800;
     * if maxPos is below half the width, the goal becomes 0.
     */
    private void setOffsetGoalNoUpdate(int offset) {
        if (mTouchDragging) {
            return;
        }

        mOffsetGoal = offset;
        if (mOffsetGoal + mWidth / 2 > maxPos) {
            mOffsetGoal = maxPos - mWidth / 2;
        }
        if (mOffsetGoal < 0) {
            mOffsetGoal = 0;
        }
    }

    /**
     * Moves the playback cursor to the player position and asks for that position to be centred,
     * then steps the scroll one easing step toward the goal unless a drag is in progress.
     */
    private synchronized void updateWaveForm() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            int now = mPlayer.getCurrentPosition();
            int frames = waveformView.millisecsToPixels(now);
            waveformView.setPlayback(frames);
            setOffsetGoalNoUpdate(frames - mWidth / 2);
        } else {
            waveformView.setPlayback(-1);
        }

        if (!mTouchDragging) {
            int offsetDelta;

            offsetDelta = mOffsetGoal - mOffset;

            // Moves a tenth of the remaining distance with integer division, but at least one
            // pixel: a delta of 55 moves 5, 7 moves 1, -23 moves -2, and -3 moves -1.
            if (offsetDelta > 10)
                offsetDelta = offsetDelta / 10;
            else if (offsetDelta > 0)
                offsetDelta = 1;
            else if (offsetDelta < -10)
                offsetDelta = offsetDelta / 10;
            else if (offsetDelta < 0)
                offsetDelta = -1;
            else
                offsetDelta = 0;

            mOffset += offsetDelta;
        }

        waveformView.setParameters(mStartPos, mEndPos, mOffset);
        waveformView.invalidate();
    }

    @Override
    public void waveformDraw() {
        mWidth = waveformView.getMeasuredWidth();
        if (mOffsetGoal != mOffset) {
            updateWaveForm(); // keep the smooth easing running
        } else if (mPlayer != null && mPlayer.isPlaying()) {
            updateWaveForm(); // keep the playback position moving
        }
    }

    @Override
    public void waveformTouchStart(float x) {
        mTouchDragging = true;
        mTouchStart = x;
        mTouchInitialOffset = mOffset;
        mWaveformTouchStartMsec = System.currentTimeMillis();
    }

    @Override
    public void waveformTouchMove(float x) {
        // Dragging left scrolls right: with a start x of 300, a move to x 250 and an initial
        // offset of 100, the offset becomes 150, clamped by trap.
        mOffset = trap((int) (mTouchInitialOffset + (mTouchStart - x)));
        updateWaveForm();
    }

    @Override
    public void waveformTouchEnd() {
        // Setting the goal to the released position stops the easing from pulling the view back to
        // where it was before the drag.
        mTouchDragging = false;
        mOffsetGoal = mOffset;

        // Treat this as a tap if it occurs very quickly
        long elapsedMsec = System.currentTimeMillis() - mWaveformTouchStartMsec;
        if (elapsedMsec < 300) {
            if (mPlayer != null) {
                mPlayer.isPlaying();
            }
        }
    }
}
