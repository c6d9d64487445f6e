/*
 * Robolectric tests of the site browser screens and of song publishing. The import screen loads
 * the account's loops page in a WebView with the session cookie. The tests fetch that page over
 * plain HTTP, read its first play_handler.play(...) call, and replay it on the JavaScript bridge
 * as the page would. The chosen id goes back to the song editor as an activity result, and the
 * editor clones that bank into the song unless the free quota is full. openPublish and publish
 * pass results between the editor and the publish screen and return the saved song XML, with
 * publishIntent linking the two.
 */
package net.pellaro.android.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pellaro.android.AppTestBase;
import net.pellaro.android.Models.ModelBankSong;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/**
 * Importing a loop from the site and publishing a song.
 */
public class SiteTest extends AppTestBase {

	/**
	 * Set by openPublish and read by publish, so the result goes back under the same request
	 * intent.
	 */
	private Intent publishIntent;

	/** A new song open in the song editor. */
	private ActUnitSong newSong() {
		app.setCurrentSong(ModelBankSong.createNew());
		return start(ActUnitSong.class);
	}

	/** The arguments of the first play_handler.play(...) link of the page, as the page reads them. */
	private Matcher firstPlayLink(String url) throws Exception {
		// Sends the cookie the WebView's cookie manager holds for the URL, so the server sees the
		// logged-in session.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
		try (InputStream in = c.getInputStream()) {
			String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// Captures five arguments: a numeric id, two quoted strings, a word and one digit.
			// Group 2 is later used as a media source.
			Matcher m = Pattern.compile("play_handler\\.play\\((\\d+), '([^']*)', '([^']*)', '(\\w+)', (\\d)\\)").matcher(html);
			// Fails with the whole page as its message when no call is found. After a successful
			// find, the returned matcher has its groups set.
			assertTrue(html, m.find());
			return m;
		}
	}

	@Test
	public void importPlaysALoopOfTheSiteAndClonesItIntoTheSong() throws Exception {
		loggedIn("ana");
		ActUnitSong song = newSong();
		shadowOf(song).clickMenuItem(R.id.itemImport);
		Intent intent = shadowOf(song).getNextStartedActivityForResult().intent;
		ActImport browser = Robolectric.buildActivity(ActImport.class, intent).setup().get();
		ShadowWebView web = shadowOf((WebView) browser.findViewById(R.id.webview));
		String url = web.getLastLoadedUrl();
		// The import screen opens the user's loops page with the umc=1 query.
		assertEquals(server.getUrl() + "/loops/me?umc=1", url);
		// The session cookie reaches the WebView's cookie manager as sid.
		assertTrue(CookieManager.getInstance().getCookie(url).contains("sid=" + Request.cookie.getValue()));

		Matcher link = firstPlayLink(url);
		ActBrowser.WebPlayHandler bridge = (ActBrowser.WebPlayHandler) web.getJavascriptInterface("play_handler");
		// Calls the bridge exactly as the page's link would.
		bridge.play(Integer.parseInt(link.group(1)), link.group(2), link.group(3), link.group(4), Integer.parseInt(link.group(5)));
		waitFor(() -> browser.player.isPlaying());
		assertEquals("Tutorial loop", ((TextView) browser.findViewById(R.id.TextBankName)).getText().toString());
		assertEquals(View.VISIBLE, browser.findViewById(R.id.ButtonImport).getVisibility());

		click(browser, R.id.ButtonImport);
		assertTrue(browser.isFinishing());
		Intent result = shadowOf(browser).getResultIntent();
		// The result carries the played id as a long extra.
		assertEquals(Long.parseLong(link.group(1)), result.getLongExtra("id", -1));
		shadowOf(song).receiveResult(intent, Activity.RESULT_OK, result);
		// The clone runs in the background, and the imported loop takes the played bank's name.
		waitFor(() -> app.getCurrentSong().getCountLoops() == 1);
		assertEquals("Tutorial loop", app.getCurrentSong().getParts().get(0).getName());
		assertTrue(server.lastRequest("clone_bank").get("parameters").contains("id=\"" + link.group(1) + "\""));
	}

	@Test
	public void aFullSongRefusesTheImportWithTheQuotasMessage() {
		loggedIn("ana");
		ActUnitSong song = newSong();
		// Four new loops fill the song up to the free limit.
		for (int i = 0; i < 4; i++) {
			click(song, R.id.ButtonNew);
		}
		shadowOf(song).clickMenuItem(R.id.itemImport);
		Intent intent = shadowOf(song).getNextStartedActivityForResult().intent;
		// Any id: the quota refuses before the server is asked
		shadowOf(song).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("id", 1002L).putExtra("unitType", 1));
		Dialog upgrade = ShadowDialog.getLatestDialog();
		assertTrue(upgrade instanceof DialogUpgrade);
		assertEquals("Free accounts are limited to 4 loops per song", ((TextView) upgrade.findViewById(R.id.TextUpgradeTitle)).getText().toString());
		assertEquals(4, app.getCurrentSong().getCountLoops());
		// The song keeps 4 loops and no clone request is sent.
		assertNull(server.lastRequest("clone_bank"));
	}

	@Test
	public void theBridgePlaysOnlyOnTheSiteAndASecondTapStops() throws Exception {
		loggedIn("ana");
		ActImport browser = Robolectric.buildActivity(ActImport.class, new Intent().putExtra("unitType", 1)).setup().get();
		WebView webview = (WebView) browser.findViewById(R.id.webview);
		ActBrowser.WebPlayHandler bridge = (ActBrowser.WebPlayHandler) shadowOf(webview).getJavascriptInterface("play_handler");
		Matcher synth = firstPlayLink(server.getUrl() + "/synths/me");
		int id = Integer.parseInt(synth.group(1));
		View bar = browser.findViewById(R.id.LinearPlay);

		webview.loadUrl("http://elsewhere.example/synths/me");
		// On a page of another host the bridge does nothing and the play bar stays hidden.
		bridge.play(id, synth.group(2), synth.group(3), synth.group(4), 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, bar.getVisibility());

		webview.loadUrl(server.getUrl() + "/synths/me");
		bridge.play(id, synth.group(2), synth.group(3), synth.group(4), 1);
		waitFor(() -> browser.player.isPlaying());
		// A synth cannot be imported as a loop
		assertEquals(View.INVISIBLE, browser.findViewById(R.id.ButtonImport).getVisibility());
		click(browser, R.id.ButtonDetails);
		// Details loads the bank's page on the site.
		assertEquals(server.getUrl() + "/bank/" + id, shadowOf(webview).getLastLoadedUrl());
		// A second play of the same id stops playback and hides the bar.
		bridge.play(id, synth.group(2), synth.group(3), synth.group(4), 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, bar.getVisibility());
		assertFalse(browser.player.isPlaying());
	}

	@Test
	public void aRetriedPlayFreesThePlayerOfTheFailedOne() throws Exception {
		loggedIn("ana");
		ActImport browser = Robolectric.buildActivity(ActImport.class, new Intent().putExtra("unitType", 1)).setup().get();
		WebView webview = (WebView) browser.findViewById(R.id.webview);
		ActBrowser.WebPlayHandler bridge = (ActBrowser.WebPlayHandler) shadowOf(webview).getJavascriptInterface("play_handler");
		Matcher synth = firstPlayLink(server.getUrl() + "/synths/me");
		// The first player throws when given this data source, and the create listener records
		// every player made.
		ShadowMediaPlayer.addException(DataSource.toDataSource(synth.group(2)), new IOException("refused"));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
		for (int i = 0; i < 2; i++) {
			// The failure's javascript: call counts as a page here, so the page is loaded again
			webview.loadUrl(server.getUrl() + "/synths/me");
			bridge.play(Integer.parseInt(synth.group(1)), synth.group(2), synth.group(3), synth.group(4), 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Two plays make two players, and the failed one has been released to END.
		assertEquals(2, players.size());
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}

	/** A new song with a loop, Publish tapped: the publish screen the editor opens. */
	private ActSongPublish openPublish(ActUnitSong song) {
		type(song, R.id.EditName, "First song");
		click(song, R.id.ButtonNew);
		click(song, R.id.ButtonPublish);
		// Publish first saves the song, so the test waits until the publish screen has been
		// started for a result.
		waitFor(() -> shadowOf(song).peekNextStartedActivityForResult() != null);
		publishIntent = shadowOf(song).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(ActSongPublish.class, publishIntent).setup().get();
	}

	/** OK on the publish screen, its result back in the editor, until the published dialog shows. */
	private String publish(ActUnitSong song, ActSongPublish publish) {
		click(publish, R.id.ButtonPublish);
		assertTrue(publish.isFinishing());
		// Passes the publish screen's result code to the editor with no data.
		shadowOf(song).receiveResult(publishIntent, shadowOf(publish).getResultCode(), null);
		String pending = song.getString(R.string.song_publish_pending);
		// The editor then publishes and shows the pending message.
		waitFor(() -> lastDialogText().equals(pending));
		return server.bankXml(app.getCurrentSong().getId());
	}

	@Test
	public void publishSavesTheSongWithGenreAndLicence() {
		loggedIn("ana");
		ActUnitSong song = newSong();
		ActSongPublish publish = openPublish(song);
		// Seven genres are listed.
		assertEquals(7, ((Spinner) publish.findViewById(R.id.SpinnerStyles)).getAdapter().getCount());
		((Spinner) publish.findViewById(R.id.SpinnerStyles)).setSelection(1);
		((Spinner) publish.findViewById(R.id.SpinnerLicenses)).setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		String saved = publish(song, publish);
		// Genre position 1 is saved as music_style 2 and licence position 3 as licence 3, with
		// public set to 1.
		assertTrue(saved, saved.contains("music_style=\"2\"") && saved.contains("license=\"3\"") && saved.contains("public=\"1\""));
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// Dismissing the published dialog closes the editor.
		assertTrue(song.isFinishing());
	}

	@Test
	public void aSuggestedGenreIsPublishedAsOther() {
		loggedIn("ana");
		ActUnitSong song = newSong();
		ActSongPublish publish = openPublish(song);
		click(publish, R.id.ButtonSuggest);
		type(publish, R.id.EditSuggest, "Sea shanty");
		shadowOf(Looper.getMainLooper()).idle();
		String saved = publish(song, publish);
		// A typed suggestion is saved as music_style 17 with its text in music_style_suggestion.
		assertTrue(saved, saved.contains("music_style=\"17\"") && saved.contains("music_style_suggestion=\"Sea shanty\""));
	}

	@Test
	public void theTutorialCannotBePublished() {
		loggedIn("ana");
		openFirstSong();
		ActUnitSong song = start(ActUnitSong.class);
		click(song, R.id.ButtonPublish);
		// The tutorial song is refused with a dialog, and no pre_publish_song request is sent.
		assertEquals(song.getString(R.string.tutorial_cant_publish), lastDialogText());
		assertNull(server.lastRequest("pre_publish_song"));
	}
}
