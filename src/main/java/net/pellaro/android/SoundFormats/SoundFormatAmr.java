/*
 * Indexes an AMR-NB file frame by frame without decoding any audio. readFile loads the whole file
 * into memory and checks the magic header. It then steps through the frames, using each frame
 * header's type to find the frame's length, and records where each frame starts and its bit count
 * as its gain. WriteFile uses those offsets to copy a byte range of whole frames after a fresh
 * header.
 */
package net.pellaro.android.SoundFormats;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * AMR-NB file ("#!AMR\n" and 20 ms frames of 160 samples at 8 kHz). There is no AMR decoder for
 * raw frames here, so the samples are not decoded: a frame's gain is its number of speech bits,
 * which is 0 for no data and low for the silence (SID) frames, so it shows where there is sound,
 * not how loud it is.
 */
public class SoundFormatAmr extends SoundFormat {

	private static final byte[] HEADER = { '#', '!', 'A', 'M', 'R', '\n' };

	/**
	 * Bits after the frame header byte, by frame type: 4.75 to 12.2 kbit/s, the SID types,
	 * reserved, no data.
	 */
	private static final int[] FRAME_BITS = { 95, 103, 118, 134, 148, 159, 204, 244, 39, 43, 38, 37, 0, 0, 0, 0 };

	private byte[] data;
	private int[] frameOffsets; // numFrames + 1 entries, the last is the end of the frames

	@Override
	protected void readFile() throws IOException {
		sampleRate = 8000;
		samplesPerFrame = 160;
		data = new byte[(int) inputFile.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(inputFile));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		if (data.length < HEADER.length || !Arrays.equals(Arrays.copyOf(data, HEADER.length), HEADER)) {
			throw new IOException("Not an AMR-NB file");
		}

		// 13 bytes is the shortest speech frame (1 header byte plus 95 bits rounded up to 12
		// bytes). Shorter SID or no-data frames can outgrow this first guess, and the arrays then
		// double.
		int[] offsets = new int[data.length / 13 + 2];
		int[] gains = new int[offsets.length];
		int count = 0;
		int pos = HEADER.length;
		while (pos < data.length) {
			// The frame type sits in bits 3 to 6 of the header byte. Example: 0x3C >> 3 is 7, so
			// 244 bits and 1 + 31 = 32 bytes. Type 15 has 0 bits and is a single byte.
			int bits = FRAME_BITS[(data[pos] >> 3) & 0x0f];
			int size = 1 + (bits + 7) / 8;
			// a last frame cut short is left out
			if (pos + size > data.length) {
				break;
			}
			// count + 1 keeps a free slot for the closing offset that is set after the loop.
			if (count + 1 >= offsets.length) {
				offsets = Arrays.copyOf(offsets, offsets.length * 2);
				gains = Arrays.copyOf(gains, offsets.length);
			}
			offsets[count] = pos;
			gains[count] = bits;
			count++;
			pos += size;
			// Progress is reported every 256 frames. A false answer ends the scan, and the frames
			// indexed so far are kept.
			if (count % 256 == 0 && !progress((double) pos / data.length)) {
				break;
			}
		}
		offsets[count] = pos;
		numFrames = count;
		frameOffsets = Arrays.copyOf(offsets, count + 1);
		frameGains = Arrays.copyOf(gains, count);
	}

	@Override
	public void WriteFile(File out, int startFrame, int numFrames) throws IOException {
		// Example: with 100 frames, WriteFile(out, 90, 50) clamps to frames 90..99 and copies
		// bytes frameOffsets[90] to frameOffsets[100]. A start past the end writes only the
		// header.
		startFrame = Math.max(0, Math.min(startFrame, this.numFrames));
		numFrames = Math.max(0, Math.min(numFrames, this.numFrames - startFrame));
		int start = frameOffsets[startFrame];
		int end = frameOffsets[startFrame + numFrames];
		FileOutputStream os = new FileOutputStream(out);
		try {
			os.write(HEADER);
			os.write(data, start, end - start);
		} finally {
			os.close();
		}
	}
}
