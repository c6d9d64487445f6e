/*
 * Plays looped audio by handing over between two MediaPlayer instances: setSource prepares a new
 * player, and play starts it and schedules two timed callbacks on handlerNext. Shortly before the
 * loop ends, the current player is moved to mpOld and the pre-completion listener is told. At the
 * end, the post-completion listener is told and mpOld is released one second later. cleanup
 * cancels both callbacks and releases both players, and stop and reloadSource run it first.
 */
package net.pellaro.android.Utils;

import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.pellaro.android.Models.ModelSettings;

public class MusicPlayerMPPool extends MusicPlayer implements MediaPlayer.OnErrorListener {
	private MediaPlayer mp;
	private MediaPlayer mpOld;

	public int getCurrentPosition()
	{
		if(mp != null && mp.isPlaying())
			return mp.getCurrentPosition();
		return 0;
	}

	/**
	 * Releasing mpOld one second after the hand-over keeps the old player alive during that
	 * second.
	 */
	Runnable runnablePlayNext = new Runnable() {
		public void run() {

			Handler handlerRelease = new Handler();
			
			handlerRelease.postDelayed(new Runnable() {
				@Override
				public void run()
				{
					if(mpOld != null)
					{
						mpOld.release();
						mpOld = null;
						System.gc();
					}
					
				}
			}, 1000);
			
			if (completitionListener != null)
				completitionListener.onPlayerPostCompletition();
		}
	};

	Runnable runnablePrepareNext = new Runnable() {
		public void run() {
			// Keeps a reference to the playing player so it can still be released after setSource
			// replaces mp.
			mpOld = mp;
			if (completitionListener != null)
				completitionListener.onPlayerPreCompletition();
		}
	};

	Handler handlerNext = new Handler();

	@Override
	public void setSource(File file) {

		if (file != null && file.exists()) {
			nextSource = file;

			mp = new MediaPlayer();
			mp.setOnErrorListener(this);

			if (ModelSettings.debug)
				Log.v("playing", nextSource.getAbsolutePath());
			try {

				FileInputStream fis = new FileInputStream(nextSource);
				try {
					mp.setDataSource(fis.getFD());
					mp.prepare();
				} finally {
					fis.close();
				}
			} catch (IllegalStateException e) {
				// When loading fails, the file is deleted unless ModelSettings.debug is set, and
				// mp is left unprepared.
				if (!ModelSettings.debug)
					nextSource.delete();
				e.printStackTrace();
			} catch (IOException e) {
				if (!ModelSettings.debug)
					nextSource.delete();
				e.printStackTrace();
			}
		} else {
			// Clearing both fields makes a later play() log "Empty play" and return without
			// starting anything.
			nextSource = null;
			mp = null;
			Log.e("pellaro_player", "File does not exists "
					+ (file != null ? file.getAbsolutePath() : ""));
		}
	}

	@Override
	public void play() throws IllegalStateException, IOException,
			ExceptionLoops {

		if (mp == null) {
			nextSource = null;
			Log.e("pellaro_player", "Empty play");
		} else {
			try {
				// A prepared player that reports zero duration counts as a failed load: the file
				// is removed and ExceptionLoopsUnrechable is thrown.
				if (mp.getDuration() == 0) {
					if (!ModelSettings.debug)
						nextSource.delete();
					throw new ExceptionLoopsUnrechable(
							"Network error. Please try again");
				}
				currentSource = nextSource;

				if (handlerNext != null) {
					handlerNext.removeCallbacks(runnablePlayNext);
					handlerNext.removeCallbacks(runnablePrepareNext);
				}
				// With duration 4000 and loop delay 200, the hand-over runs at 3700 ms and the
				// post-completion call at 4200 ms, so mpOld is released at about 5200 ms.
				handlerNext.postDelayed(runnablePrepareNext, duration
						+ ModelSettings.instance().getLoopDelay() - 500);
				handlerNext.postDelayed(runnablePlayNext, duration
						+ ModelSettings.instance().getLoopDelay());
				mp.start();

			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean isPlaying() {
		try {
			if (mp != null && mp.isPlaying())
				return true;
			return false;
		} catch (IllegalStateException e) {
			return false;
		}
	}

	@Override
	public void reloadSource() {
		cleanup();
		super.reloadSource();
	}

	@Override
	public void stop() {
		cleanup();
		if (stopListener != null)
			stopListener.onPlayerStop();
	}

	protected void cleanup() {
		if (handlerNext != null) {
			handlerNext.removeCallbacks(runnablePlayNext);
			handlerNext.removeCallbacks(runnablePrepareNext);
		}
		if (mp != null) {
			mp.release();
			mp = null;
		}
		if (mpOld != null) {

			mpOld.release();
			mpOld = null;
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp != null)
			mp.release();
		Log.e("MediaPlayerError", "What: " + what + " Extra: " + extra);
		return true;
	}
}
