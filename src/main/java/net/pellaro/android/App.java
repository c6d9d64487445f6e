/*
 * Holds the state that every screen shares and runs the server calls that fill it. onCreate fills
 * the static name tables and the scale list from resources, then loads the stored settings, so
 * models that read these tables depend on it having run. login, loadSong and cloneBank each build
 * a Request inside a Task. When the task ends, the queued server messages are shown first, then
 * the caller's listener runs or the error is shown. login passes its reply to loadAccount, which
 * rebuilds the quotas and the drum and synth instrument catalogues. The message queue and the
 * render wait are only read and written under the App's lock.
 */
package net.pellaro.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import net.pellaro.android.Models.ModelBank;
import net.pellaro.android.Models.ModelBankDrums;
import net.pellaro.android.Models.ModelBankLoop;
import net.pellaro.android.Models.ModelBankSong;
import net.pellaro.android.Models.ModelBankSynth;
import net.pellaro.android.Models.ModelBankSynthScale;
import net.pellaro.android.Models.ModelInstrument;
import net.pellaro.android.Models.ModelInstrumentCategory;
import net.pellaro.android.Models.ModelQuotas;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.FileCache;
import net.pellaro.android.Utils.InstrumentCache;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.ActUnitDrums;
import net.pellaro.android.Views.ActUnitLoop;
import net.pellaro.android.Views.ActUnitModulator;
import net.pellaro.android.Views.ActUnitRecord;
import net.pellaro.android.Views.ActUnitSong;
import net.pellaro.android.Views.ActUnitSynth;
import net.pellaro.android.Views.DialogAlert;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Application state shared by every screen: the static name tables, the current song, loop and
 * bank, the account data, server messages and the wait before the next render request.
 */
public class App extends Application {

	/**
	 * Static tables filled once in onCreate from string resources; they stay null until it has
	 * run.
	 */
	public static String[] bankNames;
	public static String[] effectsLoopNames;
	public static String[] effectsRecoderNames;
	/**
	 * One scale per entry of scale_names, built with the entry of scale_notes at the same index,
	 * so scale_notes needs at least as many entries as scale_names.
	 */
	public static ModelBankSynthScale[] scales;

	public static interface OnLoginListener {
		void onLoginError(Exception e);
		void onLoginSuccesful();
	}

	public static interface OnLoadSongListener {
		void onLoadSong();
	}

	public static interface OnCloneListener {
		void onCloneFinished(ModelBank clone);
	}

	/** The editor of each bank type. */
	protected static final Class<?>[] EDITORS = { ActUnitSong.class, ActUnitLoop.class, ActUnitSynth.class,
			ActUnitDrums.class, ActUnitModulator.class, ActUnitRecord.class };

	/**
	 * Ids passed to Task.getOrCreate; each of the three background operations uses its own.
	 */
	protected static final int TASK_LOGIN = 20;
	protected static final int TASK_LOAD_SONG = 21;
	protected static final int TASK_CLONE = 23;

	/**
	 * Limits handed to FileCache.create and InstrumentCache.create the first time each cache is
	 * asked for: 50 * 1024 * 1024 is 52,428,800 and 20 * 1000 * 1000 is 20,000,000.
	 */
	protected static final long FILE_CACHE_SIZE = 50 * 1024 * 1024;
	protected static final long INSTRUMENT_CACHE_SIZE = 20 * 1000 * 1000;

	/**
	 * Set by the screens. loadSong and cloneBank read currentSong when they are called and keep
	 * working on that object even if it is replaced before the request ends.
	 */
	private ModelBankSong currentSong;
	private ModelBankLoop currentLoop;
	private ModelBank currentBank;

	/**
	 * Server messages waiting to be shown. addMessage appends under the lock, and handleMessages
	 * swaps the whole list out under the same lock.
	 */
	private ArrayList<String> messages = new ArrayList<String>();
	private ArrayList<HashMap<String, String>> genres = new ArrayList<HashMap<String, String>>();

	// elapsedRealtime of the next allowed render request, and the length of that wait
	private long nextRequest = 0;
	/**
	 * Kept beside nextRequest so getNextRequestProgress can turn the time left into a percentage
	 * of the whole wait.
	 */
	private long nextRequestWait = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		// The tables must be filled before any model is built.
		Resources res = getResources();
		bankNames = res.getStringArray(R.array.bank_names);
		effectsLoopNames = res.getStringArray(R.array.effects_loop_names);
		effectsRecoderNames = res.getStringArray(R.array.effects_recorder_names);
		String[] names = res.getStringArray(R.array.scale_names);
		String[] notes = res.getStringArray(R.array.scale_notes);
		scales = new ModelBankSynthScale[names.length];
		for (int i = 0; i < names.length; i++) {
			scales[i] = new ModelBankSynthScale(names[i], notes[i]);
		}
		ModelSettings.instance().load(this);
	}

	/**
	 * Needs onCreate to have run, since scales is null before it. The names keep the order of
	 * scales, so an index picked from this list selects App.scales[index].
	 */
	public static String[] getScaleNames() {
		String[] names = new String[scales.length];
		for (int i = 0; i < scales.length; i++) {
			names[i] = scales[i].name;
		}
		return names;
	}

	public ModelBankSong getCurrentSong() {
		return currentSong;
	}

	public void setCurrentSong(ModelBankSong song) {
		currentSong = song;
	}

	public ModelBankLoop getCurrentLoop() {
		return currentLoop;
	}

	public void setCurrentLoop(ModelBankLoop loop) {
		currentLoop = loop;
	}

	/**
	 * bankType indexes EDITORS: 0 song, 1 loop, 2 synth, 3 drums, 4 modulator, 5 record. Any other
	 * value throws ArrayIndexOutOfBoundsException.
	 */
	public Intent getIntent(int bankType) {
		return new Intent(this, EDITORS[bankType]);
	}

	/**
	 * Creates the shared cache with FILE_CACHE_SIZE the first time, then returns the same instance
	 * on every later call.
	 */
	public FileCache getFileCache() throws ExceptionLoops {
		if (FileCache.instance() == null) {
			FileCache.create(this, FILE_CACHE_SIZE);
		}
		return FileCache.instance();
	}

	public InstrumentCache getInstrumentCache() throws ExceptionLoops {
		if (InstrumentCache.instance() == null) {
			InstrumentCache.create(this, INSTRUMENT_CACHE_SIZE);
		}
		return InstrumentCache.instance();
	}

	public ModelBank getCurrentBank() {
		return currentBank;
	}

	public void setCurrentBank(ModelBank bank) {
		currentBank = bank;
	}

	/**
	 * Logs in with the username and password held in ModelSettings and loads the account data.
	 */
	public void login(final Activity act, final OnLoginListener listener) {
		// Queued messages are shown before either callback, so they appear whether the login
		// failed or succeeded.
		Task<Boolean> task = Task.getOrCreate(act, new Task.TaskListener<Boolean>() {
			public void onTaskFinished(Task<Boolean> task) {
				handleMessages(act);
				if (task.failed()) {
					listener.onLoginError(task.getError());
				} else {
					listener.onLoginSuccesful();
				}
			}
		}, TASK_LOGIN);
		task.run(act, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				ModelSettings settings = ModelSettings.instance();
				// A login starts with no wait before the next render.
				setNextRequest(0);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("service", "login");
				map.put("username", settings.getUsername());
				map.put("password", settings.getPassword());
				Request req = new Request(act, App.this);
				req.setParameters(map);
				req.run();
				// setLogged is reached only when run and loadAccount did not throw, so a failed
				// login leaves the logged flag as it was. It changes memory only;
				// ModelSettings.save stores it.
				loadAccount(req.getContentAsXml());
				settings.setLogged(true);
				return true;
			}
		});
	}

	/**
	 * Reads the account document of login and register: person, features, quotas and the
	 * instrument catalogue.
	 */
	public void loadAccount(XmlPullParser parser) throws XmlPullParserException, IOException {
		ArrayList<String> features = new ArrayList<String>();
		ModelInstrumentCategory category = null;
		ModelSettings settings = ModelSettings.instance();
		ModelQuotas quotas = ModelQuotas.instance();
		// The quotas and all four catalogue lists are emptied first, so a second login replaces
		// the catalogue instead of adding to it.
		quotas.reset();
		ModelBankSynth.instrumentCategories.clear();
		ModelBankSynth.instruments.clear();
		ModelBankDrums.instrumentCategories.clear();
		ModelBankDrums.instruments.clear();
		// Walks every event from the parser's current one to the end of the document and acts only
		// on start tags. Each known tag is read from its attributes or handed to its model's own
		// parser.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("person")) {
				settings.setEmail(parser.getAttributeValue(null, "mail"));
				settings.setStorageUSed(parser.getAttributeValue(null, "storage_used"));
			} else if (name.equals("feature")) {
				features.add(parser.getAttributeValue(null, "id"));
			} else if (name.equals("quotas")) {
				quotas.loadQuotasFromXml(parser);
			} else if (name.equals("category")) {
				// A category goes to the drum list when its device is "drums" and to the synth
				// list otherwise. It becomes the owner of the instrument tags that follow it.
				category = ModelInstrumentCategory.createFromXml(parser);
				if (category.getDevice().equals("drums")) {
					ModelBankDrums.instrumentCategories.add(category);
				} else {
					ModelBankSynth.instrumentCategories.add(category);
				}
			} else if (name.equals("instrument") && category != null) {
				ModelInstrument inst = ModelInstrument.createFromXml(category, parser);
				if (category.getDevice().equals("drums")) {
					ModelBankDrums.instruments.add(inst);
				} else {
					ModelBankSynth.instruments.add(inst);
				}
			}
		}
		// Features are gathered over the whole document and set once at the end. A document with
		// no feature tags sets an empty array.
		quotas.setFeatures(features.toArray(new String[features.size()]));
	}

	/**
	 * Loads the whole current song (its banks, loops and parts) from the server.
	 */
	public void loadSong(final Activity act, final OnLoadSongListener listener) {
		// Unlike login, a failure is shown here with Util.showError, and the listener only hears
		// of success.
		Task<Boolean> task = Task.getOrCreate(act, new Task.TaskListener<Boolean>() {
			public void onTaskFinished(Task<Boolean> task) {
				handleMessages(act);
				if (task.failed()) {
					Util.showError(act, task.getError());
				} else {
					listener.onLoadSong();
				}
			}
		}, TASK_LOAD_SONG);
		// The song is captured at the call, so the request loads the song that was current then
		// even if setCurrentSong runs before it finishes. A current song must be set before
		// calling.
		final ModelBankSong song = currentSong;
		task.run(act, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Request req = new Request(act, App.this);
				req.setParameters(bankParameters("load_song", song.getTypeName(), song.getId()));
				req.run();
				song.loadFromXml(req.getContentAsXml());
				return true;
			}
		});
	}

	/**
	 * Asks the server for a saved copy of the bank (with copies of its devices) and adds it to the
	 * current song; the listener gets the new bank of the same type.
	 */
	public void cloneBank(final Activity act, final OnCloneListener listener, final long bankId, final int bankType) {
		Task<ModelBank> task = Task.getOrCreate(act, new Task.TaskListener<ModelBank>() {
			public void onTaskFinished(Task<ModelBank> task) {
				handleMessages(act);
				if (task.failed()) {
					Util.showError(act, task.getError());
				} else {
					listener.onCloneFinished(task.getResult());
				}
			}
		}, TASK_CLONE);
		final ModelBankSong song = currentSong;
		task.run(act, new Callable<ModelBank>() {
			public ModelBank call() throws Exception {
				Request req = new Request(act, App.this);
				// bankType picks the device name from ModelBank.BANK_TYPES. The bank returned by
				// song.loadFromXml for that type becomes the task result passed to
				// onCloneFinished.
				req.setParameters(bankParameters("clone_bank", ModelBank.BANK_TYPES[bankType], bankId));
				req.run();
				return song.loadFromXml(req.getContentAsXml(), bankType);
			}
		});
	}

	/**
	 * The service fields for a call about one bank: parameters is <bank device=".." id=".."/>.
	 */
	protected static HashMap<String, String> bankParameters(String service, String device, long id) {
		// Example: bankParameters("load_song", "song", 12) gives service=load_song and
		// parameters=<?xml version='1.0' encoding='UTF-8' ?><bank device="song" id="12" />.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("service", service);
		map.put("parameters", "<?xml version='1.0' encoding='UTF-8' ?><bank device=\"" + device + "\" id=\"" + id + "\" />");
		return map;
	}

	/**
	 * Shares the lock with the swap in handleMessages, so a message added while the queue is being
	 * shown lands in the new list and is shown next time.
	 */
	public synchronized void addMessage(String message) {
		messages.add(message);
	}

	/**
	 * Shows each queued server message once, then forgets them.
	 */
	public void handleMessages(Activity act) {
		ArrayList<String> shown;
		// The list is swapped under the lock and shown outside it, so the dialogs are built
		// without holding the App's lock. Each message gets its own DialogAlert titled with the
		// app name.
		synchronized (this) {
			shown = messages;
			messages = new ArrayList<String>();
		}
		for (String message : shown) {
			new DialogAlert(act, act.getString(R.string.app_name), message).show();
		}
	}

	/**
	 * The server asks to wait the given seconds before the next render request.
	 */
	public synchronized void setNextRequest(int seconds) {
		// Multiplying by 1000L makes the product a long. Example: setNextRequest(30) at
		// elapsedRealtime 100,000 gives nextRequestWait 30,000 and nextRequest 130,000.
		// elapsedRealtime counts from boot, so a change to the wall clock does not move the wait.
		nextRequestWait = seconds * 1000L;
		nextRequest = SystemClock.elapsedRealtime() + nextRequestWait;
	}

	public synchronized long getNextRequestTime() {
		return nextRequest;
	}

	/**
	 * Elapsed part of the wait, 0 to 100.
	 */
	public synchronized int getNextRequestProgress() {
		// Example: with a 10,000 ms wait and 4,000 ms left, 100 - 4000 * 100 / 10000 = 60. Once
		// the time has passed, or when setNextRequest(0) left the wait at 0 and the division would
		// fail, the result is 100.
		long left = nextRequest - SystemClock.elapsedRealtime();
		if (left <= 0 || nextRequestWait == 0) {
			return 100;
		}
		return (int) (100 - left * 100 / nextRequestWait);
	}

	/**
	 * True once elapsedRealtime reaches nextRequest. With nothing set, nextRequest is 0 and a
	 * request is allowed at once.
	 */
	public synchronized boolean canMakeRequest() {
		return SystemClock.elapsedRealtime() >= nextRequest;
	}

	/**
	 * Returns the field itself, so a caller that changes the list changes the App's list.
	 * setGenres replaces it.
	 */
	public ArrayList<HashMap<String, String>> getGenres() {
		return genres;
	}

	public void setGenres(ArrayList<HashMap<String, String>> genres) {
		this.genres = genres;
	}
}
