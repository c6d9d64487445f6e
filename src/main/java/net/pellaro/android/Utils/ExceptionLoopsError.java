/*
 * Bad data; Util.showError treats it like any unexpected exception and offers a bug report.
 */
package net.pellaro.android.Utils;

/**
 * Bad or unexpected data, such as a malformed XML document or an unknown device.
 */
public class ExceptionLoopsError extends ExceptionLoops {
	private static final long serialVersionUID = 1L;

	public ExceptionLoopsError(String message) {
		super(message);
	}
}
