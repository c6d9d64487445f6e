/*
 * Tests the export menu of the synth editor end to end against the test server. savedSynth logs in
 * an account with chosen feature grants, builds a song whose one loop holds one synth, opens the
 * synth editor on it and waits until the save has finished and playback has started. Each test
 * then opens the export menu and checks the file written to disk, the flags sent with play_bank,
 * the row inserted into the media store, and the share or ringtone results. The feature grants
 * decide the branch: with "export" a list dialog appears, and with no grants the upgrade dialog
 * appears.
 */
package net.pellaro.android.Views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import net.pellaro.android.AppTestBase;
import net.pellaro.android.Models.ModelBank;
import net.pellaro.android.Models.ModelBankLoop;
import net.pellaro.android.Models.ModelBankSong;
import net.pellaro.android.Models.ModelBankSynth;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Exporting a device bank, and the upgrade prompts.
 */
public class ExportTest extends AppTestBase {

	// The app writes the old media store (file paths, no scoped storage); Robolectric's fake
	// media provider models the scoped one, so the plain content resolver records instead.
	@BeforeClass
	public static void plainMediaStore() {
		// Runs once before the tests of this class, so every test here records media-store inserts
		// through the plain shadow content resolver that getInsertStatements reads.
		System.setProperty("robolectric.installFakeMediaProvider", "false");
	}

	@AfterClass
	public static void fakeMediaStore() {
		// Cleared afterwards so that later test classes in the same JVM get the fake media
		// provider again.
		System.clearProperty("robolectric.installFakeMediaProvider");
	}

	/** A new song with a loop holding a synth, open in the synth editor, the synth saved. */
	private ActUnitSynth savedSynth(String... features) {
		// The account and its grants live on the test server. An empty features array gives an
		// account with no grants, which is how aFreeAccountIsOfferedTheUpgrade reaches the upgrade
		// dialog.
		server.addAccount("ana", "pw", "ana@example.org");
		server.grantFeatures("ana", features);
		ActLogin login = start(ActLogin.class);
		type(login, R.id.EditUsername, "ana");
		type(login, R.id.EditPassword, "pw");
		click(login, R.id.ButtonLogin);
		// The login screen finishes itself only after a successful login, so the session exists
		// before the editor sends any request.
		waitFor(() -> login.isFinishing());
		ModelBankSong song = ModelBankSong.createNew();
		ModelBankLoop loop = song.createNewLoop("Loop 1");
		ModelBankSynth synth = (ModelBankSynth) song.createNewBank(2);
		synth.getScaledNotes()[0].press(0, 4);
		loop.addBank(synth);
		// The editor is opened with no intent extras, so the current song, loop and bank must all
		// be set on app before start.
		app.setCurrentSong(song);
		app.setCurrentLoop(loop);
		app.setCurrentBank(synth);
		ActUnitSynth act = start(ActUnitSynth.class);
		click(act, R.id.ButtonSave);
		// All three must hold before export is usable: the server has assigned a positive id, the
		// bank is no longer dirty, and the render is playing. The second test shows that export on
		// a dirty bank stops with device_save_first.
		waitFor(() -> synth.id > 0 && !synth.isDirty() && act.player.isPlaying());
		return act;
	}

	/** Picks a row of the list dialog on screen. */
	private void choose(int row) {
		// Works on whatever dialog is newest, so call it only while a dialog with a ListView is on
		// top. In these tests row 0 leads to an MP3 file, row 1 to the ringtone flow, and row 2 of
		// the dialog after export to sharing.
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListView)).performItemClick(row);
	}

	@Test
	public void exportsASavedSynthAsMp3IntoTheMediaStore() throws Exception {
		ActUnitSynth act = savedSynth("export");
		shadowOf(act).clickMenuItem(R.id.itemExport);
		choose(0);
		String savedAs = act.getString(R.string.saved_as);
		// The toast is null until one has been shown, so the check guards against null before the
		// prefix test.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(savedAs));

		ModelBank synth = app.getCurrentBank();
		// Expected path: app storage path, then "/saved/", then name, id in parentheses and
		// ".mp3". A bank named X with id 7 ends in "/saved/X (7).mp3".
		File file = new File(Util.getPath(app) + "/saved/" + synth.getName() + " (" + synth.getId() + ").mp3");
		try (InputStream in = new URL(server.getUrl() + "/audio/" + synth.getId() + ".wav").openStream()) {
			// The test server serves the render at /audio/<id>.wav. Identical bytes show that the
			// app stores the served audio unchanged and only names it .mp3.
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
		}
		assertEquals("1", server.lastRequest("play_bank").get("render_mp3"));
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
		// The last insert is the one made by this export. The DATA column holds an absolute path,
		// which is the old media-store style set up for this class.
		ContentValues media = inserts.get(inserts.size() - 1).getContentValues();
		assertEquals(file.getAbsolutePath(), media.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(media.getAsBoolean(MediaStore.Audio.AudioColumns.IS_MUSIC));

		choose(2);
		// The started activity is a chooser that wraps the send intent in EXTRA_INTENT, so the
		// inner intent is the one checked.
		Intent share = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void ringtoneExportOffersTheDefaultAndADirtyBankIsSavedFirst() throws Exception {
		ActUnitSynth act = savedSynth("export");
		shadowOf(act).clickMenuItem(R.id.itemExport);
		choose(1);
		// The make-default button exists only in the after-save dialog, so the test waits for that
		// dialog to be on top.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ActUnitAbs.AfterSaveActionDialog);
		assertEquals("1", server.lastRequest("play_bank").get("ogg_loop_android"));
		ShadowDialog.getLatestDialog().findViewById(R.id.button_make_default).performClick();
		// Runs the work posted by the click before the toast and the settings are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(act.getString(R.string.default_ringtone_success_message), ShadowToast.getTextOfLatestToast());
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
		assertTrue(inserts.get(inserts.size() - 1).getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		String ringtone = Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE);
		// The ringtone setting must be a child of the inserted row's URI, meaning it starts with
		// that URI plus "/". The message argument prints the actual value if the check fails.
		assertTrue(ringtone, ringtone.startsWith(inserts.get(inserts.size() - 1).getUri() + "/"));

		// Typing a new name marks the bank dirty again.
		type(act, R.id.EditName, "Renamed");
		Map<String, String> before = server.lastRequest("play_bank");
		shadowOf(act).clickMenuItem(R.id.itemExport);
		assertEquals(act.getString(R.string.device_save_first), ShadowToast.getTextOfLatestToast());
		// Equal maps show that the second export stopped before sending any new play_bank request.
		assertEquals(before, server.lastRequest("play_bank"));
	}

	@Test
	public void aFreeAccountIsOfferedTheUpgrade() {
		// No grants, so export shows the upgrade dialog and no render request is sent.
		ActUnitSynth act = savedSynth();
		shadowOf(act).clickMenuItem(R.id.itemExport);
		Dialog upgrade = ShadowDialog.getLatestDialog();
		assertTrue(upgrade instanceof DialogUpgrade);
		String[] features = act.getResources().getStringArray(R.array.features);
		// Export names the entry at index 3 of the features array. The countdown below names index
		// 1.
		assertEquals(features[3], ((TextView) upgrade.findViewById(R.id.TextFeature)).getText().toString());
		assertNull(server.lastRequest("play_bank"));
		upgrade.findViewById(R.id.ButtonUpgradePaypal).performClick();
		// The buy button opens ActBrowser for a result and passes the buy URL from ModelSettings
		// as the "url" extra.
		Intent buy = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(ModelSettings.instance().getBuyUrl(), buy.getStringExtra("url"));
		assertEquals(ActBrowser.class.getName(), buy.getComponent().getClassName());

		click(act, R.id.ProgressCountdown);
		upgrade = ShadowDialog.getLatestDialog();
		assertEquals(features[1], ((TextView) upgrade.findViewById(R.id.TextFeature)).getText().toString());
	}
}
