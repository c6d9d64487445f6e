/*
 * Plays one sound at a time through a single MediaPlayer, either streamed from a URL with
 * asynchronous preparation or from a queued local file prepared synchronously. setSource queues
 * the next file and play() starts it; when looping, onCompletion restarts the same file or
 * switches to a newly queued one, after a gap taken from the settings' loop delay. A Handler sends
 * progress callbacks at evenly spaced points over the sound's duration, and stop() releases the
 * player, cancels pending callbacks and clears the file cache's current and next names. Listeners
 * hear progress, stop, stream start and stream errors.
 */
package net.pellaro.android.Utils;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.pellaro.android.Models.ModelSettings;

public class BankPlayer implements OnCompletionListener, OnErrorListener {
    private MediaPlayer mp;
    private OnPlayerStopListener stopListener;
    private OnPlayerProgressListener progressListener;
    private OnPlayerStreamingListener streamingListener;
    private File currentSource;
    /**
     * play() opens nextSource; onCompletion compares it by reference with currentSource to see
     * whether setSource queued a different file.
     */
    private File nextSource = null;
    private int duration;
    /**
     * Milliseconds between progress callbacks: the duration divided by the listener's point count.
     */
    private int progressDelay;
    private long progressStartTime;
    private int progressCount;
    private boolean loop = false;
    /**
     * Wait before the first progress tick of a local play; setOnPlayerStopListener resets it to 0.
     */
    private long listenerShift;
    /**
     * True from prepareAsync until onPrepared, and during a loop gap.
     */
    private boolean isPreparing;
    
    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public boolean isInLoop() {
        return loop;
    }
    
    public int getDuration() {
        return duration;
    }
    
    public int getCurrentPosition() {
        // Reports 0, not the last position, while preparing, stopped or in the loop gap.
        if (mp == null || !mp.isPlaying())
            return 0;
        else
            return mp.getCurrentPosition();
    }
    
    /**
     * The queued file takes effect at the next play() or loop boundary; a null file only refreshes
     * the delay.
     */
    public void setSource(File file) {
        updateDelay();
        if (file != null) {
            nextSource = file;
            FileCache.instance().setNextFile(file.getAbsolutePath());
        }
    }
    
    public void updateDelay() {
        delay = ModelSettings.instance().getLoopDelay();
    }
    
    /**
     * Does nothing while a sound plays. The listener must be non-null because onPrepared calls
     * startPlaying on it; a bad URL surfaces as ExceptionLoopsUnrechable, later failures through
     * onError.
     */
    public void play(String url, final OnPlayerStreamingListener listener) throws IllegalStateException, IOException, ExceptionLoopsUnrechable {
        streamingListener = listener;
        if (mp == null || !mp.isPlaying()) {
            progressCount = 0;
            // An old player that isn't playing (still preparing, or left by a failed play) is freed
            if (mp != null)
                mp.release();
            mp = new MediaPlayer();
            if (ModelSettings.debug) Log.v("url", url);
            mp.setOnErrorListener(this);
            mp.setOnCompletionListener(this);
            mp.setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (mp != null) {
                        // Inside the callback, mp is the parameter, not the field.
                        duration = mp.getDuration();
                        isPreparing = false;
                        streamingListener.startPlaying();
                        progressStartTime = SystemClock.elapsedRealtime();
                        mp.start();
                        if (progressListener != null) {
                            int points = 0;
                            try {
                                // A NullPointerException from the listener counts as zero points.
                                points = progressListener.getProgressPoints();
                            }
                            catch (NullPointerException e) {};
                            if (points > 0)
                                progressDelay = mp.getDuration()/points;
                            else 
                                progressDelay = 1000;
                            progressHandler.removeCallbacks(mTimerRunnable);
                            // Streaming ticks at once, unlike local play, which waits
                            // listenerShift.
                            progressHandler.postDelayed(mTimerRunnable, 0);
                        }
                    }
                }
            });
            try {
                mp.setDataSource(url);
            }
            catch (IOException e)
            {
                throw new ExceptionLoopsUnrechable("Network failed, please try again");
            }
            mp.prepareAsync();
            // Set after prepareAsync so isPlaying() is true while the stream buffers.
            isPreparing = true;
        }
    }
    
    /**
     * nextSource must have been set through setSource, or this throws NullPointerException;
     * prepare() blocks until the file is ready.
     */
    public void play() throws IllegalStateException, IOException, ExceptionLoops {
        if (mp == null || !mp.isPlaying()) {
            progressCount = 0;
            mp = new MediaPlayer();
            if (ModelSettings.debug) Log.v("playing", nextSource.getAbsolutePath());
            FileCache.instance().setCurrentFile(nextSource.getAbsolutePath());
            FileInputStream fis = new FileInputStream(nextSource);
            try {
                mp.setDataSource(fis.getFD());
                mp.prepare();
            }
            catch (IOException e)
            {
                mp.release();
                mp = null;
                if (!ModelSettings.debug)
                    nextSource.delete();
                throw new ExceptionLoopsUnrechable("Network error. Please try again");
            }
            finally
            {
                // Closing the stream here is allowed because setDataSource(FileDescriptor) lets
                // the caller close the descriptor after the call.
                fis.close();
            }
            duration = mp.getDuration();
            // A zero-length file is treated as a broken download
            if (duration == 0) {
                mp.release();
                mp = null;
                if (!ModelSettings.debug)
                    nextSource.delete();
                throw new ExceptionLoopsUnrechable("Network error. Please try again");
            }
            mp.setOnCompletionListener(this);
            // Recorded before start so onCompletion can tell whether a different file was queued
            // since.
            currentSource = nextSource;
            mp.start();
            progressStartTime = SystemClock.elapsedRealtime();
            if (progressListener != null) {
                int points = progressListener.getProgressPoints();
                if (points > 0)
                    progressDelay = mp.getDuration()/points;
                else 
                    progressDelay = 1000;
                if (ModelSettings.debug) {
                    Log.v("shift", String.valueOf(listenerShift));
                    Log.v("delay", String.valueOf(progressDelay));
                }
                progressHandler.removeCallbacks(mTimerRunnable);
                // With shift 500 and delay 2000, ticks land 500, 2000 and 4000 ms after start,
                // since each tick schedules the next from progressStartTime.
                progressHandler.postDelayed(mTimerRunnable, listenerShift);
            }
        }
    }
    public void setOnPlayerStopListener(OnPlayerStopListener listener) {
        this.stopListener = listener;
        // Zeroes the shift, so this must come before the shifted progress-listener setter to keep
        // that shift.
        listenerShift = 0;
    }
    public void setOnPlayerProgressListener(OnPlayerProgressListener listener, int shift) {
        this.progressListener = listener;
        listenerShift = shift;
    }
    public void setOnPlayerProgressListener(OnPlayerProgressListener listener) {
        // Keeps whatever shift was set before.
        this.progressListener = listener;
    }
    
    public boolean isPlaying() {
        // True during async preparation and the loop gap too, unlike getCurrentPosition.
        return mp != null && (isPreparing || mp.isPlaying());
    }
    
    public void stop() {
        // Also cancels a loop restart still waiting out the gap
        progressHandler.removeCallbacksAndMessages(null);
        isPreparing = false;
        if (mp != null) {
            mp.release();
            mp = null;
            // Progress is reset to 0 only when a player existed.
            if (progressListener != null)
                progressListener.onPlayerProgressChange(0.0f);
        }
        if (stopListener != null)
            stopListener.onPlayerStop();
        FileCache cache = FileCache.instance();
        if (cache != null) {
            FileCache.instance().setCurrentFile("");
            FileCache.instance().setNextFile("");
        }
    }
    
    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // Ticks end by themselves once the player is released or no listener is set.
            if (mp != null && progressListener != null) {
                progressCount++;
                // Aims at start + progressCount × progressDelay, so a late tick shortens the next
                // wait instead of adding drift; a negative diff posts at once.
                long diff = progressStartTime + progressCount*progressDelay - SystemClock.elapsedRealtime();
                // Fraction of the duration, 0 up to about 1.
                float progress = (float)mp.getCurrentPosition() / (float) duration;
                progressListener.onPlayerProgressChange(progress);
                progressHandler.postDelayed(mTimerRunnable, diff);
            }
        }
    };
    private Handler progressHandler = new Handler();// To update the progress indicator
    
    public interface OnPlayerStopListener {
        public void onPlayerStop();
    }
    
    public interface OnPlayerProgressListener {
        public void onPlayerProgressChange(float value);
        public int getProgressPoints();
    }
    
    public interface OnPlayerStreamingListener {
        public void onError();
        public void startPlaying();
    }
    
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion. Stopping releases the player and tells the stop listener, and isPlaying()
        // turns false.
        stop();
        Log.e("MediaPlayerError", "What: "+what+" Extra: "+extra);
        if (streamingListener != null)
            streamingListener.onError();
        return true;
    }
    
    /**
     * Loop gap in milliseconds, refreshed by updateDelay; 0 restarts without a gap.
     */
    protected int delay = 0;
    
    /**
     * Runs at the end of each pass. With looping and a gap, the first call schedules itself again
     * after delay ms, and that second call takes the restart branch because isPreparing is then
     * true; without looping the end stops the player.
     */
    @Override
    public void onCompletion(MediaPlayer otros) {
        if (loop && mp != null && delay > 0 && !isPreparing) {
            // The gap is waited out on the handler, not slept on the UI thread; isPreparing keeps
            // isPlaying() true meanwhile, and the call after the gap takes the branch below.
            isPreparing = true;
            progressHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Refers to the field mp, since this runs inside the Runnable.
                    onCompletion(mp);
                }
            }, delay);
        }
        else if (loop && mp != null) {
            isPreparing = false;
            // A different queued file replaces the current one through a fresh play(); the same
            // file just starts again from its beginning.
            if (currentSource != nextSource) {
                mp.stop();
                mp.release();
                mp = null;
                try {
                    play();
                } catch (IllegalStateException e) {
                    // A failure stops the player, so the stop listener hears that looping ended.
                    e.printStackTrace();
                    stop();
                } catch (IOException e) {
                    e.printStackTrace();
                    stop();
                } catch (ExceptionLoops e) {
                    e.printStackTrace();
                    stop();
                }
            }
            else {
                mp.start();
            }
        }
        else {
            stop();
        }
    }
    
    /**
     * Blocks the calling thread for ms milliseconds; zero or negative returns at once, and an
     * interrupt ends the wait early and is swallowed.
     */
    public static void delay(int ms) {
        if (ms > 0) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
    
            }
        }
    }
}
