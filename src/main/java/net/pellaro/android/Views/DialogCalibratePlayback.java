/*
 * Lets the user set the loop delay by ear. A sample sound plays again and again, and each repeat
 * starts only after the configured delay. A wave image shows the playback position, shifted by
 * that delay. The sound comes from the file cache; if it is not there, downloadSound fetches it
 * once into the cache before the first play. The slider, and the minus and plus buttons that move
 * it by one, write the delay into the shared ModelSettings at once. onStop sets forceStop, which
 * both the pending restart and the download callback check before playing.
 */
package net.pellaro.android.Views;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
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

public class DialogCalibratePlayback extends Dialog {

	BankPlayer player;
	ModelSettings settings;
	TextView textLatency;
	public ImageView bNoteMinus;
	public ImageView bNotePlus;
	SeekBar seekLatency;
	File ogg;
	ProgressDialog downloadDialog;
	ViewImageProgress imageSample;
	
	/**
	 * Set only in onStop and never cleared, so once the dialog stops, neither a queued repeat nor
	 * a finished download starts playback.
	 */
	boolean forceStop = false;
	ActPreferences act;
	
	/**
	 * Loop delay divided by the player's duration, subtracted from each progress value sent to the
	 * wave image. It stays 0 until startPlayer, or a slider move during playback, sets it.
	 */
	float delayRatio = 0;

	public DialogCalibratePlayback(ActPreferences act)  {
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

		setContentView(R.layout.dialog_calibrate_playback);
		((TextView) findViewById(R.id.title)).setText(R.string.play_latency);
		
		imageSample = (ViewImageProgress) findViewById(R.id.ImageSample); 
		imageSample.setImageResource(R.drawable.calibrate_play_wave);
		imageSample.setVisibility(View.VISIBLE);

		textLatency = (TextView) findViewById(R.id.TextLatency);
		seekLatency = (SeekBar) findViewById(R.id.SeekLatency);
		// Set before the listener is attached, so loading the stored delay neither writes it back
		// nor touches the player.
		seekLatency.setProgress(ModelSettings.instance().getLoopDelay());
		seekLatency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			// Runs for every change, whether from a drag, a button or code. The stored delay and
			// its label always follow the slider, but the player is told only while it plays.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				settings.setLoopDelay(progress);
				updateUI();
				if(player != null && player.isPlaying()) {
					player.updateDelay();
					// The delay is divided by the player's duration and kept as a ratio. It is
					// updated here while playing, and set from the stored delay on each play.
					delayRatio = (float)progress / player.getDuration();
				}
			}
		});
		
		bNoteMinus = (ImageView)findViewById(R.id.ButtonMinus);
		bNoteMinus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				int val = seekLatency.getProgress();
				// Stops at 0, so the minus button never asks for a negative delay.
				if(val > 0) 
					seekLatency.setProgress(val -1);
			}
		});

		bNotePlus = (ImageView)findViewById(R.id.ButtonPlus);
		bNotePlus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				int val = seekLatency.getProgress();
				// Stops at the slider's maximum, so pressing plus there does nothing.
				if(val < seekLatency.getMax()) 
					seekLatency.setProgress(val +1);
			}
		});

		player.setOnPlayerProgressListener(new BankPlayer.OnPlayerProgressListener() {

			public void onPlayerProgressChange(float progress) {
				// The marker on the wave image lags the player's reported progress by delayRatio,
				// so it lines up with the delayed sound.
				imageSample.onPlayerProgressChange(progress - delayRatio );
			}

			public int getProgressPoints() {
				return 32;
			}
		});
		
		player.setOnPlayerStopListener(new BankPlayer.OnPlayerStopListener() {
			
			public void onPlayerStop() {
				if(!forceStop) {
					// The configured loop delay is waited out on a handler before the next play,
					// not slept on the UI thread, so a slider change takes effect on the next
					// repeat, and a dialog closed meanwhile plays nothing.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							if(!forceStop) startPlayer();
						}
					}, settings.getLoopDelay());
				}
			}
		});
		// Looping is off because the stop listener restarts each play itself, which lets the delay
		// be inserted between repeats.
		player.setLoop(false);
		// A null result means the sample is not cached yet and must be fetched by downloadSound
		// first.
		ogg = FileCache.instance().get("calibrate.ogg");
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
		textLatency.setText(settings.getLoopDelay() + " ms");
	}
	
	/**
	 * Sets the source again on every repeat. A failing play is shown through Util.showError
	 * instead of thrown, and delayRatio is recomputed only after play returns without error.
	 */
	private void startPlayer() {
		player.setSource(ogg);
		try {
			player.play();
			delayRatio = (float)settings.getLoopDelay() / player.getDuration();
		} catch (Exception e) {
			Util.showError(act,e);
		} 
	}
	
	/**
	 * Runs the fetch through Task.getOrCreate with a progress dialog. The Callable requests the
	 * file from the server, reserves a cache entry under the same name onCreate looks up, writes
	 * the body into it and assigns ogg for startPlayer. On failure the error is printed and shown,
	 * and nothing plays.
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
				FileRequest req = new FileRequest(act,settings.getServerUrl() + "/res/calibrate.ogg");
				req.run();
				ogg = FileCache.instance().reserve("calibrate.ogg"); 
				req.getContentAsFile(ogg);
				return req;
			}
		});
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// forceStop is raised before the player is stopped, so the stop callback this call may
		// trigger does not queue another play.
		forceStop = true;
		if(player != null && player.isPlaying()) {
			player.stop();
		}
	}

}
