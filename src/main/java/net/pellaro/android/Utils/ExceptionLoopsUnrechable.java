/*
 * Thrown by Request.execute on an I/O failure or a 5xx status; it is shown without a bug report.
 */
package net.pellaro.android.Utils;

/**
 * The server or a media source could not be reached.
 */
public class ExceptionLoopsUnrechable extends ExceptionLoops {
	private static final long serialVersionUID = 1L;

	public ExceptionLoopsUnrechable(String message) {
		super(message);
	}
}
