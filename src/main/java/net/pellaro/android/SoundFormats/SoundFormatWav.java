/*
 * Parses a 16-bit PCM RIFF/WAVE file into 128-sample frames, each with a peak gain, and writes a
 * frame range back as a standalone WAV. readFile walks the chunks to "fmt " and "data" and checks
 * the format. It then reads the samples once to compute gains, keeping where they start and how
 * many bytes count. WriteFile seeks into the original file and copies a frame range after a header
 * from writeHeader, which AudioRecorder also uses.
 */
package net.pellaro.android.SoundFormats;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * 16-bit PCM WAV, mono or stereo. A frame is 128 samples (a few ms, so cuts land close to the
 * asked time) and its gain is the peak absolute sample, 0..32768.
 */
public class SoundFormatWav extends SoundFormat {

	private static final int SAMPLES_PER_FRAME = 128;

	private int channels;
	/**
	 * dataOffset is the file position of the first sample byte. dataSize is the number of sample
	 * bytes used, a whole number of sample blocks after readFile.
	 */
	private long dataOffset;
	private long dataSize;

	@Override
	protected void readFile() throws IOException {
		samplesPerFrame = SAMPLES_PER_FRAME;
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(inputFile)));
		try {
			if (!readId(in).equals("RIFF")) {
				throw new IOException("Not a WAV file");
			}
			// The RIFF size is read and ignored; the file length bounds the data instead.
			readInt(in);
			if (!readId(in).equals("WAVE")) {
				throw new IOException("Not a WAV file");
			}
			// pos follows the byte position in the file so dataOffset is known when "data" is
			// found; 12 covers "RIFF", its size and "WAVE".
			long pos = 12;
			int format = 0;
			int bits = 0;
			// chunks up to "data", which holds the samples
			while (true) {
				// A file with no data chunk runs out here, and readFully throws EOFException.
				String id = readId(in);
				long size = readInt(in) & 0xffffffffL;
				pos += 8;
				if (id.equals("data")) {
					dataOffset = pos;
					dataSize = size;
					break;
				}
				if (id.equals("fmt ")) {
					format = readShort(in);
					channels = readShort(in);
					sampleRate = readInt(in);
					in.skipBytes(6); // byte rate, block align
					bits = readShort(in);
					// 16 bytes have been read (2 + 2 + 4 + 6 + 2); any extension after them is
					// skipped.
					skip(in, size - 16);
				} else {
					skip(in, size);
				}
				// chunks are word aligned
				if ((size & 1) != 0) {
					skip(in, 1);
					size++;
				}
				pos += size;
			}
			if (format != 1 || bits != 16 || channels < 1 || channels > 2 || sampleRate <= 0) {
				throw new IOException("Only 16-bit PCM mono or stereo WAV files are supported");
			}
			// a header whose sizes were never fixed means "up to the end of the file"
			long available = inputFile.length() - dataOffset;
			if (dataSize == 0 || dataSize > available) {
				dataSize = available;
			}
			int blockAlign = channels * 2;
			// Drops a trailing partial block. Example: stereo has blockAlign 4, so 1002 bytes
			// become 1000.
			dataSize -= dataSize % blockAlign;

			int frameBytes = SAMPLES_PER_FRAME * blockAlign;
			// Rounded up: with frameBytes 512 and 1000 bytes, numFrames is 2 and the second frame
			// holds 488 bytes.
			numFrames = (int) ((dataSize + frameBytes - 1) / frameBytes);
			frameGains = new int[numFrames];
			byte[] buffer = new byte[frameBytes];
			for (int i = 0; i < numFrames; i++) {
				int length = (int) Math.min(frameBytes, dataSize - (long) i * frameBytes);
				in.readFully(buffer, 0, length);
				int peak = 0;
				for (int j = 0; j < length; j += 2) {
					// Little-endian: the low byte is masked and the high byte keeps the sign.
					// Math.abs runs on an int, so -32768 gives 32768.
					int sample = Math.abs((short) ((buffer[j] & 0xff) | (buffer[j + 1] << 8)));
					if (sample > peak) {
						peak = sample;
					}
				}
				frameGains[i] = peak;
				// Also checked at i = 0. On a stop, frame i is already read and is kept, and
				// dataSize is cut so WriteFile copies nothing past the kept frames.
				if (i % 256 == 0 && !progress((double) i / numFrames)) {
					numFrames = i + 1;
					frameGains = Arrays.copyOf(frameGains, numFrames);
					dataSize = Math.min(dataSize, (long) numFrames * frameBytes);
					break;
				}
			}
		} finally {
			in.close();
		}
	}

	@Override
	public void WriteFile(File out, int startFrame, int numFrames) throws IOException {
		long frameBytes = SAMPLES_PER_FRAME * channels * 2;
		startFrame = Math.max(0, Math.min(startFrame, this.numFrames));
		numFrames = Math.max(0, Math.min(numFrames, this.numFrames - startFrame));
		long start = startFrame * frameBytes;
		// The last frame may be short, so the length stops at dataSize. Example: frameBytes 512
		// and dataSize 1000; WriteFile(out, 1, 5) clamps to 1 frame, start 512, length min(512,
		// 488) = 488.
		int length = (int) Math.min(numFrames * frameBytes, dataSize - start);

		RandomAccessFile in = new RandomAccessFile(inputFile, "r");
		DataOutputStream os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(out)));
		try {
			// The header carries the final length before any samples, so the output never needs
			// patching.
			writeHeader(os, channels, sampleRate, length);

			in.seek(dataOffset + start);
			byte[] buffer = new byte[8192];
			while (length > 0) {
				int read = in.read(buffer, 0, Math.min(buffer.length, length));
				if (read < 0) {
					throw new IOException("Unexpected end of " + inputFile);
				}
				os.write(buffer, 0, read);
				length -= read;
			}
		} finally {
			in.close();
			os.close();
		}
	}

	/**
	 * 44-byte 16-bit PCM WAV header for dataSize bytes of samples.
	 */
	public static void writeHeader(DataOutput out, int channels, int sampleRate, int dataSize) throws IOException {
		out.writeBytes("RIFF");
		// reverseBytes is needed because DataOutput writes big-endian and WAV fields are
		// little-endian. 36 + dataSize is the file length less the 8 bytes of "RIFF" and this
		// field. This layout puts the RIFF size at byte 4 and the data size at byte 40, the
		// offsets AudioRecorder.stop overwrites.
		out.writeInt(Integer.reverseBytes(36 + dataSize));
		out.writeBytes("WAVE");
		out.writeBytes("fmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1)); // PCM
		out.writeShort(Short.reverseBytes((short) channels));
		out.writeInt(Integer.reverseBytes(sampleRate));
		// Byte rate is rate times block align, e.g. 44100 * 2 * 2 = 176400 for stereo.
		out.writeInt(Integer.reverseBytes(sampleRate * channels * 2));
		out.writeShort(Short.reverseBytes((short) (channels * 2)));
		out.writeShort(Short.reverseBytes((short) 16));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(dataSize));
	}

	private static String readId(DataInputStream in) throws IOException {
		byte[] id = new byte[4];
		in.readFully(id);
		return new String(id, "US-ASCII");
	}

	private static int readInt(DataInputStream in) throws IOException {
		return Integer.reverseBytes(in.readInt());
	}

	private static int readShort(DataInputStream in) throws IOException {
		// Masked to 0..65535, so header fields read as unsigned.
		return Short.reverseBytes(in.readShort()) & 0xffff;
	}

	private static void skip(DataInputStream in, long n) throws IOException {
		// skipBytes may skip fewer bytes than asked, so this loops; zero means the stream ended.
		while (n > 0) {
			int skipped = in.skipBytes((int) Math.min(n, Integer.MAX_VALUE));
			if (skipped <= 0) {
				throw new IOException("Unexpected end of WAV file");
			}
			n -= skipped;
		}
	}
}
