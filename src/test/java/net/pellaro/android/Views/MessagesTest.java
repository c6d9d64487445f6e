/*
 * Tests dialogs driven by the test server. The first test registers an account and checks that a
 * message the server attaches to that request is shown exactly once, even after the main screen
 * loads. The second test uses Util.showError: app-specific errors get no report button, other
 * exceptions can be reported as a numbered bug on the server, and with the server stopped the
 * report falls back to an e-mail share intent.
 */
package net.pellaro.android.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import net.pellaro.android.AppTestBase;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.ExceptionLoopsInfo;
import net.pellaro.android.Utils.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Server messages and error dialogs with a bug report.
 */
public class MessagesTest extends AppTestBase {

	@Test
	public void aServerMessageIsShownOnceAfterItsRequest() {
		ActRegister register = start(ActRegister.class);
		type(register, R.id.EditRegUsername, "bea");
		type(register, R.id.EditRegMail, "bea@example.org");
		type(register, R.id.EditRegPassword, "pw2");
		// Registration goes ahead only with the terms box checked.
		click(register, R.id.CheckTerms);
		click(register, R.id.ButtonRegister);
		waitFor(() -> register.isFinishing());
		String welcome = "Welcome to the studio, bea! Open the tutorial song to start.";
		assertEquals(welcome, lastDialogText());

		ActMain main = start(ActMain.class);
		ListView list = (ListView) main.findViewById(R.id.ListSongs);
		// Waiting for the song list adapter means the main screen's own requests have been
		// answered before the dialogs are counted.
		waitFor(() -> list.getAdapter() != null);
		int shown = 0;
		// Counts every dialog shown during the test with the welcome text. Exactly one proves that
		// the main screen did not show it again.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof DialogAlert && welcome.equals(((DialogAlert) d).message)) {
				shown++;
			}
		}
		assertEquals(1, shown);
	}

	@Test
	public void anInternalErrorIsReportedAndNumbered() {
		loggedIn("ana");
		ActMain main = start(ActMain.class);
		Util.showError(main, new ExceptionLoopsInfo("Bank not found"));
		// An ExceptionLoopsInfo error shows its dialog with the report button hidden.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.ButtonReport).getVisibility());

		Util.showError(main, new IllegalStateException("no player"));
		// Other exceptions show the simple class name, ": " and the message.
		assertEquals("IllegalStateException: no player", lastDialogText());
		click(ShadowDialog.getLatestDialog(), R.id.ButtonReport);
		// The server numbers the reports, and this is the first one, so the toast starts with "Bug
		// #1 ".
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Bug #1 "));
		List<String> bugs = server.bugReports();
		assertEquals(1, bugs.size());
		assertTrue(bugs.get(0), bugs.get(0).contains("no player") && bugs.get(0).contains("ActMain") && bugs.get(0).contains("User: ana"));

		// No server: the report goes by e-mail
		server.stop();
		Util.showError(main, new IllegalStateException("no server"));
		click(ShadowDialog.getLatestDialog(), R.id.ButtonReport);
		// The fallback is started after the report attempt fails, so the test waits for a started
		// activity to appear.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("no server"));
	}

	/**
	 * Unlike the base class click, this works on a dialog's views and does not idle the looper.
	 */
	private void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
	}
}
