/*
 * Common checked base for the app's three error kinds, so callers can catch them all together.
 */
package net.pellaro.android.Utils;

/**
 * Base of the app's checked exceptions; the message is shown to the user as is.
 */
public class ExceptionLoops extends Exception {
	private static final long serialVersionUID = 1L;

	public ExceptionLoops(String message) {
		super(message);
	}
}
