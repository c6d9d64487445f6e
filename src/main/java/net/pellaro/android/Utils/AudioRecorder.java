/*
 * Puts two Android recording paths behind one phase-driven API. Each call checks the phase the
 * previous step should have left and switches to ERROR when it is called out of order, so callers
 * test getPhase instead of catching exceptions. Compressed, every step forwards to MediaRecorder,
 * which writes the AMR file itself. Uncompressed, prepare writes a placeholder WAV header, a
 * background thread appends samples from AudioRecord, and stop joins that thread and patches the
 * two size fields.
 */
package net.pellaro.android.Utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

import net.pellaro.android.R;
import net.pellaro.android.SoundFormats.SoundFormatWav;

/**
 * Records the microphone into a file: AMR-NB through MediaRecorder, or (uncompressed) 16-bit PCM
 * read from an AudioRecord on a thread and written as WAV. Nothing throws: on any failure the
 * phase becomes ERROR.
 * Order of use: constructor, setOutputFile, prepare, start, stop, release.
 */
public class AudioRecorder {

	public enum Phase { INITIALIZING, READY, RECORDING, ERROR, STOPPED }

	private final boolean uncompressed;
	private volatile Phase phase;
	private String outputFile;

	// compressed
	private MediaRecorder mediaRecorder;

	// uncompressed
	private AudioRecord audioRecord;
	private int sampleRate;
	private short channels;
	private short[] buffer;
	private RandomAccessFile wavFile;
	private Thread thread;
	/**
	 * Shared with the recording thread: recording tells it to keep going, and writeFailed carries
	 * an error back.
	 */
	private volatile boolean recording;
	private volatile boolean writeFailed;
	/**
	 * Sample bytes written. Only the recording thread changes it while it runs, and stop reads it
	 * after join.
	 */
	private int dataSize;

	/**
	 * The source, rate, channels and encoding are only used uncompressed; AMR always records the
	 * microphone at 8 kHz. Only 16-bit PCM is accepted.
	 */
	public AudioRecorder(boolean uncompressed, int audioSource, int sampleRate, int channelConfig, int audioFormat) {
		this.uncompressed = uncompressed;
		try {
			if (uncompressed) {
				if (audioFormat != AudioFormat.ENCODING_PCM_16BIT) {
					throw new IllegalArgumentException("Only 16-bit PCM can be recorded");
				}
				this.sampleRate = sampleRate;
				// Both the current and the older stereo constant give 2 channels; any other config
				// is treated as mono.
				channels = (short) (channelConfig == AudioFormat.CHANNEL_IN_STEREO
						|| channelConfig == AudioFormat.CHANNEL_CONFIGURATION_STEREO ? 2 : 1);
				int minSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
				// getMinBufferSize returns a negative error code when the rate, channels or
				// encoding are not supported.
				if (minSize <= 0) {
					// the device does not take this rate
					phase = Phase.ERROR;
					return;
				}
				// The recorder's own buffer is four times the minimum size, in bytes, which leaves
				// slack while the thread writes to the file.
				audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, minSize * 4);
				if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
					throw new IllegalStateException("AudioRecord not initialized at " + sampleRate + " Hz");
				}
				// one read is the minimum buffer, in samples
				buffer = new short[minSize / 2];
			} else {
				mediaRecorder = new MediaRecorder();
				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			}
			phase = Phase.INITIALIZING;
		} catch (Exception e) {
			fail(e);
		}
	}

	public Phase getPhase() {
		return phase;
	}

	public void setOutputFile(String path) {
		// In any other phase, including after a failed constructor, the call only sets ERROR.
		if (phase != Phase.INITIALIZING) {
			phase = Phase.ERROR;
			return;
		}
		try {
			outputFile = path;
			if (!uncompressed) {
				mediaRecorder.setOutputFile(path);
			}
		} catch (Exception e) {
			fail(e);
		}
	}

	/**
	 * Uncompressed, opens the file and writes a WAV header whose sizes are fixed on stop.
	 */
	public void prepare() {
		// Example: calling prepare before setOutputFile sets ERROR and opens nothing.
		if (phase != Phase.INITIALIZING || outputFile == null) {
			phase = Phase.ERROR;
			return;
		}
		try {
			if (uncompressed) {
				wavFile = new RandomAccessFile(outputFile, "rw");
				// Truncating drops any older contents of the file, so no stale bytes follow the
				// new samples.
				wavFile.setLength(0);
				dataSize = 0;
				// With dataSize 0, the header describes an empty recording until stop fills in the
				// sizes.
				SoundFormatWav.writeHeader(wavFile, channels, sampleRate, dataSize);
			} else {
				mediaRecorder.prepare();
			}
			phase = Phase.READY;
		} catch (Exception e) {
			fail(e);
		}
	}

	/**
	 * On failure the recorder is released and the context gets a toast, since the caller only
	 * checks the phase.
	 */
	public void start(Context ctx) {
		try {
			if (phase != Phase.READY) {
				throw new IllegalStateException("start() in phase " + phase);
			}
			if (uncompressed) {
				audioRecord.startRecording();
				if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
					throw new IllegalStateException("AudioRecord did not start");
				}
				// Both flags are set before the thread starts, so its first check already sees
				// recording as true.
				recording = true;
				writeFailed = false;
				thread = new Thread(new Runnable() {
					public void run() {
						record();
					}
				}, "AudioRecorder");
				thread.start();
			} else {
				mediaRecorder.start();
			}
			phase = Phase.RECORDING;
		} catch (Exception e) {
			release();
			fail(e);
			Util.showToast(ctx, R.string.recorder_error);
		}
	}

	/**
	 * Recording thread: reads the microphone until stop() and appends little-endian samples.
	 */
	private void record() {
		byte[] bytes = new byte[buffer.length * 2];
		while (recording) {
			int read = audioRecord.read(buffer, 0, buffer.length);
			if (read < 0) {
				Log.e("AudioRecorder", "read failed: " + read);
				writeFailed = true;
				return;
			}
			// Each sample becomes its low byte then its high byte, the order WAV needs. A read of
			// 0 writes nothing and the loop goes on.
			for (int i = 0; i < read; i++) {
				bytes[i * 2] = (byte) buffer[i];
				bytes[i * 2 + 1] = (byte) (buffer[i] >> 8);
			}
			try {
				wavFile.write(bytes, 0, read * 2);
				dataSize += read * 2;
			} catch (IOException e) {
				Log.e("AudioRecorder", "write failed", e);
				writeFailed = true;
				return;
			}
		}
	}

	/**
	 * Uncompressed, waits for the thread, then writes the RIFF and data sizes and closes the file.
	 */
	public void stop() {
		if (phase != Phase.RECORDING) {
			phase = Phase.ERROR;
			return;
		}
		try {
			if (uncompressed) {
				// The flag is cleared and audioRecord stopped so a blocked read returns and the
				// loop ends. join then makes dataSize final before it is written.
				recording = false;
				audioRecord.stop();
				thread.join();
				thread = null;
				// Offsets 4 and 40 match the layout of writeHeader. Example: 2 s mono at 44100 Hz
				// is 176400 bytes, written as 176436 and 176400.
				wavFile.seek(4);
				wavFile.writeInt(Integer.reverseBytes(36 + dataSize));
				wavFile.seek(40);
				wavFile.writeInt(Integer.reverseBytes(dataSize));
				wavFile.close();
				wavFile = null;
				// The file is completed even after a write failure, but the phase then reports
				// ERROR.
				phase = writeFailed ? Phase.ERROR : Phase.STOPPED;
			} else {
				mediaRecorder.stop();
				phase = Phase.STOPPED;
			}
		} catch (Exception e) {
			// MediaRecorder.stop throws when nothing was recorded
			fail(e);
		}
	}

	/**
	 * Frees the recorder; a running recording is stopped first.
	 */
	public void release() {
		// stop runs first so the WAV sizes are written before the file is closed below.
		if (phase == Phase.RECORDING) {
			stop();
		}
		recording = false;
		if (thread != null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
			thread = null;
		}
		// Each resource is set to null after release, so a second call to release does nothing
		// more.
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
		if (mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
		}
		if (wavFile != null) {
			try {
				wavFile.close();
			} catch (IOException e) {
			}
			wavFile = null;
		}
	}

	/**
	 * Logs the phase the failure happened in, before switching it to ERROR.
	 */
	private void fail(Exception e) {
		Log.e("AudioRecorder", "phase " + phase, e);
		phase = Phase.ERROR;
	}
}
