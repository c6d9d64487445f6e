/*
 * Plays clips cut from one audio file. The constructor prepares a MediaPlayer synchronously, play
 * seeks to offset plus the start, and the seek callback starts playback and schedules a pause
 * after the clip length in milliseconds. For example, with offset 1000, play(500, 2000) seeks to
 * 1500 and pauses about 2000 ms after the seek completes.
 */
package net.pellaro.android.Utils;

import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import net.pellaro.android.Models.ModelSettings;

public class SoundPlayer implements MediaPlayer.OnSeekCompleteListener {

	private MediaPlayer mp;
	private Handler progressHandler;
	private Runnable mTimerRunnable;

	private int duration;
	private int offset = 0;

	public SoundPlayer(File file, int offset)
			throws IllegalArgumentException, IllegalStateException, IOException {
		this.offset = offset;
		mp = new MediaPlayer();
		mp.setVolume(0.35f, 0.35f);
		mp.setOnSeekCompleteListener(this);
		try {
			mp.setDataSource(file.getAbsolutePath());

			// The Handler binds to the constructing thread's Looper, so the pause runs on that
			// thread.
			progressHandler = new Handler();

			mTimerRunnable = new Runnable() {
				@Override
				public void run() {

					try {
						if (mp != null)
							mp.pause();
					} catch (Exception e) {
						Log.w("SoundPlayer", "Error stoping");
					}
				}
			};
			mp.prepare();
		} catch (IOException e) {
			// The caller gets no object to release, so the player is released here
			mp.release();
			throw e;
		}
		if (ModelSettings.debug)
			Log.v("sound_player", "Duration: " + mp.getDuration());
	}

	public void play(int from, int duration) {
		// Drops a pending pause from an earlier clip so it cannot cut this one short.
		progressHandler.removeCallbacks(mTimerRunnable);
		this.duration = duration;
		try {
			mp.seekTo(this.offset + from);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		progressHandler.postDelayed(mTimerRunnable, this.duration);
		mp.start();
	}

	public void release() {
		progressHandler.removeCallbacks(mTimerRunnable);
		if (mp != null) {
			try {
				if (mp.isPlaying())
					mp.stop();
			} catch (Exception e) {
			}
			mp.release();
		}
	}
}
