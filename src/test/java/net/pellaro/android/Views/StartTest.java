/*
 * Robolectric tests cover the launcher's routing, login, registration with its live name check,
 * opening songs from the list, and a stored login that the server refuses or cannot be reached
 * for. Each test types and clicks through AppTestBase helpers and waits with waitFor for network
 * work. It then checks ModelSettings' login state, the app's current song, the next activity
 * started and the requests the test server recorded.
 */
package net.pellaro.android.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import net.pellaro.android.AppTestBase;
import net.pellaro.android.Models.ModelBankSong;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Request;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The launcher, login, registration and the song list.
 */
public class StartTest extends AppTestBase {

	@Test
	public void startLoggedOutShowsWelcome() {
		ActMain main = start(ActMain.class);
		// With no stored login, the launcher starts ActIntro.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ActIntro.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void loginShowsTheAccountsSongs() {
		server.addAccount("ana", "pw1", "ana@example.org");
		ActLogin login = start(ActLogin.class);
		type(login, R.id.EditUsername, "ana");
		type(login, R.id.EditPassword, "pw1");
		click(login, R.id.ButtonLogin);
		// A successful login finishes the login screen and marks the settings as logged in.
		waitFor(() -> login.isFinishing());
		assertTrue(ModelSettings.instance().isLogged());

		ActMain main = start(ActMain.class);
		ListView list = (ListView) main.findViewById(R.id.ListSongs);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		// A new account comes with one song, "Tutorial", which the launcher lists once its adapter
		// is set.
		assertEquals("Tutorial", list.getAdapter().getItem(0));
	}

	@Test
	public void loginWithEmptyUsernameSendsNothing() {
		ActLogin login = start(ActLogin.class);
		// A name of spaces only counts as empty, so login is refused before any login request goes
		// out.
		type(login, R.id.EditUsername, "  ");
		click(login, R.id.ButtonLogin);
		assertEquals(login.getString(R.string.register_enter_username), lastDialogText());
		assertNull(server.lastRequest("login"));
	}

	@Test
	public void wrongPasswordShowsTheServersError() {
		server.addAccount("ana", "pw1", "ana@example.org");
		ActLogin login = start(ActLogin.class);
		type(login, R.id.EditUsername, "ana");
		type(login, R.id.EditPassword, "nope");
		click(login, R.id.ButtonLogin);
		// Waiting for the recorded request as well as the dialog shows the error came from the
		// server's reply, not from a local check.
		waitFor(() -> server.lastRequest("login") != null && !lastDialogText().isEmpty());
		assertFalse(ModelSettings.instance().isLogged());
		assertFalse(login.isFinishing());
	}

	@Test
	public void registerChecksTheNameLiveAndLogsIn() {
		server.addAccount("ana", "pw1", "ana@example.org");
		ActRegister register = start(ActRegister.class);
		TextView tip = (TextView) register.findViewById(R.id.TextUsernamedTip);
		type(register, R.id.EditRegUsername, "ana");
		// The name check runs after a delay, so one second of looper time is idled before waiting
		// for the tip.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		waitFor(() -> tip.getText().length() > 0);
		assertEquals(register.getString(R.string.username_taken), tip.getText().toString());

		// The tip is cleared while a new name is typed, so this wait sees the reply for the new
		// name, not the old one.
		type(register, R.id.EditRegUsername, "bea");
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		waitFor(() -> tip.getText().length() > 0);
		assertEquals(register.getString(R.string.username_available), tip.getText().toString());

		type(register, R.id.EditRegMail, "bea@example.org");
		type(register, R.id.EditRegPassword, "pw2");
		click(register, R.id.CheckTerms);
		click(register, R.id.ButtonRegister);
		waitFor(() -> register.isFinishing());
		assertTrue(ModelSettings.instance().isLogged());
		// The server stored the typed password for the new account, and registering also logs in.
		assertEquals("pw2", server.account("bea").get("password"));
	}

	@Test
	public void tappingASongLoadsItWhole() {
		loggedIn("ana");
		ActMain main = openFirstSong();
		ModelBankSong song = app.getCurrentSong();
		// Tapping a song loads it whole, parts and loops, before the editor is started.
		assertEquals(1, song.getParts().size());
		assertTrue(song.getCountLoops() > 0);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ActUnitSong.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void aSecondTapWhileASongLoadsIsIgnored() {
		// Adding the account again gives it a second tutorial song.
		server.addAccount("ana", "secret", "ana@example.org");
		loggedIn("ana");
		ActMain main = start(ActMain.class);
		ListView list = (ListView) main.findViewById(R.id.ListSongs);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		// Two taps in a row: the second comes while the first song is still loading. Only one load
		// shows in the current song, which ends with one part.
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(1);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertTrue(app.getCurrentSong().isLoaded());
		assertEquals(1, app.getCurrentSong().getParts().size());
	}

	@Test
	public void aStoredLoginThatTheServerRefusesLeadsToTheWelcome() {
		loggedIn("ana");
		// A changed stored password and a cleared cookie make the launcher log in again, and the
		// server refuses.
		ModelSettings.instance().setPassword("changed elsewhere");
		Request.clearCookie();
		ActMain main = start(ActMain.class);
		waitFor(() -> !lastDialogText().isEmpty());
		// No screen is started while the error dialog is shown. ActIntro follows only when the
		// dialog is dismissed.
		assertNull(shadowOf(main).getNextStartedActivity());
		ShadowDialog.getLatestDialog().dismiss();
		ShadowLooper.idleMainLooper();
		assertEquals(ActIntro.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(ModelSettings.instance().isLogged());

		// An unreachable server keeps the stored login.
		ModelSettings.instance().setPassword("secret");
		ModelSettings.instance().setLogged(true);
		// With the server down, the error is shown but the stored login is kept and no screen is
		// started.
		server.stop();
		ActMain offline = start(ActMain.class);
		waitFor(() -> !lastDialogText().isEmpty());
		ShadowDialog.getLatestDialog().dismiss();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(offline).getNextStartedActivity());
		assertTrue(ModelSettings.instance().isLogged());
	}
}
