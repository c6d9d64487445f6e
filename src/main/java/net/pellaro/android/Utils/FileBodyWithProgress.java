/*
 * Wraps a file part of a multipart upload so its progress can be shown while the body streams out.
 * writeTo copies the file in 4096-byte blocks and, after each block, works out the percentage of
 * getContentLength. It passes the last reported value to fire, which drops repeats. The first
 * report comes before any byte is written.
 */
package net.pellaro.android.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.FileBody;

/**
 * A multipart file part that counts the bytes it writes and reports the percentage sent. The
 * listener is called on the uploading thread, once for each new percent.
 */
public class FileBodyWithProgress extends FileBody {

	public static interface IFileUploadProgressEventListener {
		void fileUploadProgressUpdate(FileUploadProgressEvent evt);
	}

	public static class FileUploadProgressEvent {
		private final int percentComplete;

		public FileUploadProgressEvent(int percentComplete) {
			this.percentComplete = percentComplete;
		}

		public int getPercentComplete() {
			return percentComplete;
		}
	}

	private final IFileUploadProgressEventListener listener;

	public FileBodyWithProgress(File file, String mimeType, IFileUploadProgressEventListener listener) {
		super(file, ContentType.create(mimeType));
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		long total = getContentLength();
		long written = 0;
		int percent = fire(written, total, -1);
		InputStream in = getInputStream();
		try {
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				written += read;
				percent = fire(written, total, percent);
			}
			out.flush();
		} finally {
			in.close();
		}
	}

	/**
	 * Tells the listener when the percentage differs from the last one; an empty file is 100%.
	 */
	private int fire(long written, long total, int last) {
		// The product written * 100 is computed in long, so large files do not overflow; 1000 of
		// 4000 bytes gives 25. The -1 passed on the first call never equals a real percent, so the
		// first value is always reported.
		int percent = total > 0 ? (int) (written * 100 / total) : 100;
		if (percent != last && listener != null) {
			listener.fileUploadProgressUpdate(new FileUploadProgressEvent(percent));
		}
		return percent;
	}
}
