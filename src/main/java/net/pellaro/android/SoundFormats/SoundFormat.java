/*
 * Turns a recorded sound file into a coarse frame view and cuts ranges of it back out. create
 * chooses a subclass from the lower-cased extension, sets the listener and file, then calls
 * readFile. readFile fills numFrames, sampleRate, samplesPerFrame and frameGains. WriteFile copies
 * a frame range into a new file, and subclass reads report through progress().
 */
package net.pellaro.android.SoundFormats;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

/**
 * A recorded sound file seen as frames, blocks of samples with one gain each: enough to draw its
 * waveform and to cut it. create() picks the reader from the file extension.
 */
public abstract class SoundFormat {

	/**
	 * Called while the file is read; returning false stops reading, and the frames read so far
	 * are kept.
	 */
	public interface ProgressListener {
		boolean reportProgress(double fractionComplete);
	}

	protected File inputFile;
	protected ProgressListener listener;
	protected int numFrames;
	protected int sampleRate;
	protected int samplesPerFrame;
	/**
	 * Starts as an empty array, so getFrameGains never returns null.
	 */
	protected int[] frameGains = new int[0];

	/**
	 * Reads a .wav or .amr file; any other extension gives null.
	 */
	public static SoundFormat create(String path, ProgressListener listener) throws FileNotFoundException, IOException {
		// Lower-casing with Locale.US makes "A.WAV" match ".wav" whatever the device's language.
		String name = new File(path).getName().toLowerCase(Locale.US);
		SoundFormat sound;
		if (name.endsWith(".wav")) {
			sound = new SoundFormatWav();
		} else if (name.endsWith(".amr")) {
			sound = new SoundFormatAmr();
		} else {
			return null;
		}
		sound.listener = listener;
		sound.inputFile = new File(path);
		sound.readFile();
		return sound;
	}

	protected abstract void readFile() throws FileNotFoundException, IOException;

	/**
	 * Writes frames startFrame .. startFrame + numFrames - 1 to a new file of the same format.
	 * The range is clipped to the frames there are.
	 */
	public abstract void WriteFile(File out, int startFrame, int numFrames) throws IOException;

	protected boolean progress(double fractionComplete) {
		// With no listener, reading always goes on.
		return listener == null || listener.reportProgress(fractionComplete);
	}

	public int getNumFrames() {
		return numFrames;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getSamplesPerFrame() {
		return samplesPerFrame;
	}

	public int[] getFrameGains() {
		// Returns the array itself; after a read it has numFrames entries.
		return frameGains;
	}
}
