/*
 * Lets the user set the record shift by playing a count-in sample in a loop. Each progress tick
 * vibrates the device and advances a counter from -4 up to "Go!" and beyond. The first beat of
 * every four is shown in orange and gets a longer buzz. The slider holds the shift as positive
 * milliseconds, while ModelSettings stores it as negative seconds, with a conversion each way. The
 * sample comes from the file cache or is downloaded into it once, and each stop restarts play at
 * once until onStop sets forceStop.
 */
package net.pellaro.android.Views;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.BankPlayer;
import net.pellaro.android.Utils.FileCache;
import net.pellaro.android.Utils.FileRequest;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;

public class DialogCalibrateRecord extends Dialog {

	BankPlayer player;
	ModelSettings settings;
	TextView textLatency;
	public ImageView bNoteMinus;
	public ImageView bNotePlus;
	SeekBar seekLatency;
	File ogg;
	ProgressDialog downloadDialog;
	private TextView textCount;
	private Vibrator vibrator;

	boolean forceStop = false;
	float delayRatio = 0;
	/**
	 * Ticks counted in the current play. It is reset to 0 on each stop, so the next repeat counts
	 * in from -4 again.
	 */
	int count = 0;
	ActPreferences act;


	public DialogCalibrateRecord(ActPreferences act)  {
		super(act,R.style.PellaroThemeDialog);
		this.act = act;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		player = new BankPlayer();
		settings = ModelSettings.instance();

		this.getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);  
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.dialog_calibrate_recording);
		vibrator = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
		((TextView) findViewById(R.id.title)).setText(R.string.play_latency);

		textCount = (TextView) findViewById(R.id.TextCount);
		textLatency = (TextView) findViewById(R.id.TextLatency);
		seekLatency = (SeekBar) findViewById(R.id.SeekLatency);

		// Set before the listener is attached, so the initial value is not written back. The
		// record shift is in seconds and negative, e.g. -0.045 is 45 ms.
		seekLatency.setProgress(Math.round(settings.getRecordShift() * -1000));
		seekLatency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Converts back to negative seconds: a slider value of 45 is stored as -0.045. The
				// activity is passed along with it.
				settings.setRecordShift(progress / -1000f, act);
				updateUI();
				if(player != null && player.isPlaying()) {
					player.updateDelay();
					delayRatio = (float)progress / player.getDuration();

				}
			}
		});

		bNoteMinus = (ImageView)findViewById(R.id.ButtonMinus);
		bNoteMinus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				int val = seekLatency.getProgress();
				if(val > 0) 
					seekLatency.setProgress(val -1);
			}
		});

		bNotePlus = (ImageView)findViewById(R.id.ButtonPlus);
		bNotePlus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				int val = seekLatency.getProgress();
				if(val < seekLatency.getMax()) 
					seekLatency.setProgress(val +1);
			}
		});
		// The dialog opens on the first count-in value in the accent color, before any tick
		// arrives.
		textCount.setTextColor(Color.parseColor("#FF5E00"));
		textCount.setText("-4");

		// Registered with a second argument of the stored loop delay plus 500. That value is read
		// once here, when the dialog is created.
		player.setOnPlayerProgressListener(new BankPlayer.OnPlayerProgressListener() {

			public void onPlayerProgressChange(float progress) {
				// Progress values at or beyond 0 and 100 are ignored; only values strictly between
				// them advance the count.
				if(progress > 0 && progress < 100) {
					// first beat of each bar is highlighted and vibrates longer
					if(count % 4 == 0 )  {
						textCount.setTextColor(Color.parseColor("#FF5E00"));
						vibrator.vibrate(50);
					} else {
						textCount.setTextColor(Color.parseColor("#FFFFFF"));
						vibrator.vibrate(15);
					}

					// Trace: counts 0 to 3 show -4 to -1, count 4 shows "Go!", count 5 shows 1,
					// and so on. Counts 0, 4 and 8 are the orange first beats.
					int val = count - 4;
					if(val!=0)
						textCount.setText(val + "");
					else
						textCount.setText("Go!");
					count++;

				}
			}

			public int getProgressPoints() {
				return 20;
			}
		},ModelSettings.instance().getLoopDelay() + 500);

		player.setOnPlayerStopListener(new BankPlayer.OnPlayerStopListener() {

			public void onPlayerStop() {
				if(!forceStop) {
					// Restarts right away with no wait, after resetting count so the count-in
					// begins again from -4.
					count = 0;
					startPlayer();
				}
			}
		});
		player.setLoop(false);
		// Uses its own cache name, separate from the playback sample, and the same name is used
		// when downloading.
		ogg = FileCache.instance().get("calibrate_record.ogg");
		if(ogg != null) {
			startPlayer();
		} else {
			downloadDialog = new ProgressDialog(act);
			downloadDialog.setTitle(R.string.processing);
			downloadSound();
		}
		updateUI();
		Util.changeFont((ViewGroup)getWindow().getDecorView());
	}

	private void updateUI() {
		// Shows the stored shift as positive milliseconds: -0.045 becomes 45 ms. Math.round
		// matches how the slider was first set.
		textLatency.setText(Math.round(settings.getRecordShift() * -1000) + " ms");
	}

	/**
	 * A failing play is reported through Util.showError instead of thrown, and no repeat is queued
	 * by this method.
	 */
	private void startPlayer() {
		player.setSource(ogg);
		try {
			player.play();
		} catch (Exception e) {
			Util.showError(act,e);
		} 
	}

	/**
	 * Same flow as onCreate's cache lookup: fetch the file from the server, reserve the cache
	 * entry, write the body into it and assign ogg. startPlayer runs only on success and only
	 * while the dialog has not stopped.
	 */
	private void downloadSound() {
		ProgressDialog progressDialog = new ProgressDialog(act);
		progressDialog.setTitle(R.string.processing);
		Task.TaskListener<FileRequest> callback = new Task.TaskListener<FileRequest>() {
			public void onTaskFinished(Task<FileRequest> task) { 				
				if(task.failed()) {
					task.getError().printStackTrace();
					Util.showError(act,task.getError());
				} else if(!forceStop) {
					// A dialog closed during the download plays nothing.
					startPlayer();
				}
			}
		};
		Task<FileRequest> taskRequest = Task.getOrCreate(act,callback,15);
		taskRequest.setProgressDialog(progressDialog,0);		
		taskRequest.run(act,new Callable<FileRequest>() {
			public FileRequest call() throws Exception {
				FileRequest req = new FileRequest(act,settings.getServerUrl() + "/res/calibrate_record.ogg");
				req.run();
				ogg = FileCache.instance().reserve("calibrate_record.ogg"); 
				req.getContentAsFile(ogg);
				return req;
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// forceStop is raised before the player is stopped, so the stop callback this triggers
		// does not restart playback.
		forceStop = true;
		if(player != null && player.isPlaying()) {
			player.stop();
		}
	}

}
