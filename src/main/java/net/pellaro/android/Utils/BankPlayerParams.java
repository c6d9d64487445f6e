/*
 * Collects the playback settings for one server render and writes them as a single player element
 * through an XmlSerializer. The mode is read from ModelSettings at construction and can be
 * replaced with setMode. Duration and volume stay at -1 until set and are then left out of the
 * element. toXml writes only the start tag, its attributes and the end tag, so the caller must
 * already have the document open. It reads the current loop from the App when it writes, not when
 * the object is built.
 */
package net.pellaro.android.Utils;

import java.io.IOException;

import net.pellaro.android.App;
import net.pellaro.android.Models.ModelBank;
import net.pellaro.android.Models.ModelBankLoop;
import net.pellaro.android.Models.ModelSettings;

import org.xmlpull.v1.XmlSerializer;

/**
 * How the server renders a bank for playback: the bank alone (mode 0), as a channel of the
 * current loop (1) or the whole current loop (2), with an optional volume and metronome.
 * Written as the player element that opens the banks document of a save.
 */
public class BankPlayerParams {

	/** One name per mode, used in the names of cached renders. */
	public static final String[] PLAYBACK_TYPES = { "device", "channel", "loop" };

	protected App app;
	protected int mode;
	protected int duration = -1;
	protected int volume = -1;
	protected boolean metronome = false;
	protected int countDown;
	protected int metronomeVolume;
	protected boolean click;

	public BankPlayerParams(App app) {
		this.app = app;
		mode = ModelSettings.instance().getPlaybackMode();
	}

	/**
	 * Renders the given number of compasses, as the recorder's backing track needs.
	 */
	public BankPlayerParams(App app, int duration) {
		this(app);
		this.duration = duration;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public void setMetronome(int countDown, int volume, boolean click) {
		metronome = true;
		this.countDown = countDown;
		metronomeVolume = volume;
		this.click = click;
	}

	public void toXml(XmlSerializer s, ModelBank bank) throws IOException {
		s.startTag(null, "player");
		s.attribute(null, "mode", Integer.toString(mode));
		s.attribute(null, "device", bank.getTypeName());
		s.attribute(null, "bank", Long.toString(bank.getId()));
		ModelBankLoop loop = app.getCurrentLoop();
		if (loop != null) {
			s.attribute(null, "loop", Long.toString(loop.getId()));
		}
		// A negative value, the default -1, leaves the attribute out, while 0 is still written.
		if (duration >= 0) {
			s.attribute(null, "duration", Integer.toString(duration));
		}
		if (volume >= 0) {
			s.attribute(null, "volume", Integer.toString(volume));
		}
		// The metronome attribute is always written, as 0 or 1. Its three detail attributes follow
		// only after setMetronome, and no shown method turns the flag off again.
		s.attribute(null, "metronome", metronome ? "1" : "0");
		if (metronome) {
			s.attribute(null, "metronome_precount", Integer.toString(countDown));
			s.attribute(null, "metronome_vol", Integer.toString(metronomeVolume));
			s.attribute(null, "metronome_click", click ? "1" : "0");
		}
		s.endTag(null, "player");
	}
}
