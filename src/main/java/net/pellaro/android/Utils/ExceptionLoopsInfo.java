/*
 * Util.showError shows its message alone, with no bug report, and uses the class name when the
 * message is null.
 */
package net.pellaro.android.Utils;

/**
 * Expected condition the user can correct (storage, grid rules, server answers).
 */
public class ExceptionLoopsInfo extends ExceptionLoops {
	private static final long serialVersionUID = 1L;

	public ExceptionLoopsInfo(String message) {
		super(message);
	}
}
