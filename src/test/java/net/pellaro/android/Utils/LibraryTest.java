/*
 * Calls two library pieces directly. First, with a user logged in and a song open, RequestService
 * sends a load_song request whose XML body the callback writes; the callback then parses the
 * reply, counts bank elements, and post hands the count back. Second, ModelImportBank is built
 * from a hand-written XML element and checked for its URL, voting and vote count.
 */
package net.pellaro.android.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import net.pellaro.android.AppTestBase;
import net.pellaro.android.Models.ModelImportBank;
import net.pellaro.android.Models.ModelSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The library calls that nothing in the app calls, used as an activity would.
 */
public class LibraryTest extends AppTestBase {

	@Test
	public void requestServiceLoadsASongAndImportBanksParse() throws Exception {
		loggedIn("ana");
		openFirstSong();
		final long songId = app.getCurrentSong().getId();
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// Holds -1 until post runs, so waitFor can tell a finished call from a pending one.
		final int[] banks = { -1 };
		new RequestService(act).execute("load_song", 1, new RequestServiceCallback() {
			public void prepare(XmlSerializer serializer) throws IOException {
				serializer.startTag(null, "bank").attribute(null, "device", "song")
					.attribute(null, "id", String.valueOf(songId)).endTag(null, "bank");
			}
			public Object execute(Request request) throws XmlPullParserException, IOException {
				int count = 0;
				XmlPullParser parser = request.getContentAsXml();
				// Counts every bank start tag in the reply, at any depth.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG && parser.getName().equals("bank")) {
						count++;
					}
				}
				return count;
			}
			public void post(Task<Object> task) {
				banks[0] = (Integer) task.getResult();
			}
		});
		waitFor(() -> banks[0] >= 0);
		assertEquals(3, banks[0]);

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader("<bank id=\"7\" name=\"Bass\" public=\"1\" mp3=\"audio/7.mp3\" author=\"bea\""
			+ " rating=\"4.5\" rating_votes=\"2\" person_rating=\"0\" original=\"3\"/>"));
		// Moves the parser onto the bank start tag, where createFromXml begins reading.
		parser.nextTag();
		ModelImportBank bank = ModelImportBank.createFromXml(parser);
		assertTrue(bank.canVote());
		// The relative mp3 path is joined to the static URL from the settings.
		assertEquals(ModelSettings.instance().getStaticUrl() + "audio/7.mp3", bank.getUrl());
		bank.vote(5);
		// Voting on a bank that had two votes leaves three.
		assertEquals(3, bank.ratingVotes);
	}
}
