/*
 * Holds login, server and engine settings in one instance created with the class, so instance()
 * never returns null, though every field keeps its field default until load runs. load and save
 * move nine keys between memory and the private "settings" preferences file; packageName is taken
 * from the context and never stored. The url getters build the site, bank, help, forum, buy and
 * market links from the stored server url.
 */
package net.pellaro.android.Models;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import net.pellaro.android.R;

/**
 * Process-wide user and engine settings, kept in SharedPreferences. App.onCreate calls load once;
 * setters only change memory until save, except the record shift and the playback mode, which
 * are written at once.
 */
public class ModelSettings {
	/**
	 * Build switch for logging and the debug menu; false in production.
	 */
	public static boolean debug = false;
	/**
	 * With debug also set, the preferences screen shows the server row.
	 */
	public static boolean debugSelectServer = false;

	/**
	 * Name of the preferences file used by load, save and the two setters that commit at once.
	 * Renaming it makes load find none of the stored values and fall back to the defaults.
	 */
	private static final String PREFS_NAME = "settings";

	private static final ModelSettings singleton = new ModelSettings();

	private boolean loaded = false;
	private boolean logged = false;
	private String username = "";
	private String password = "";
	private String email = "";
	private String storageUsed = "0";
	private String serverUrl = "";
	private String packageName = "";
	/**
	 * Gap in ms between loop repetitions and between song loops.
	 */
	private int loopDelay = 0;
	/**
	 * Default shift in seconds for new record banks, e.g. -0.045.
	 */
	private float recordShift = 0f;
	/**
	 * 0 device, 1 channel, 2 loop.
	 */
	private int playbackMode = 0;

	private ModelSettings() {
	}

	public static ModelSettings instance() {
		return singleton;
	}

	/**
	 * Reads every value from the stored preferences; whatever is not stored gets its default.
	 * The default server is the first entry of the serverUrl array.
	 */
	public void load(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String[] urls = ctx.getResources().getStringArray(R.array.serverUrl);
		packageName = ctx.getPackageName();
		logged = prefs.getBoolean("logged", false);
		// Goes through setUsername and setServerUrl, so stored values get the same null handling
		// and trailing slash trimming as values set later.
		setUsername(prefs.getString("username", ""));
		password = prefs.getString("password", "");
		email = prefs.getString("email", "");
		storageUsed = prefs.getString("storageUsed", "0");
		// The fallback is urls[0], so the serverUrl array needs at least one entry.
		setServerUrl(prefs.getString("serverUrl", urls[0]));
		loopDelay = prefs.getInt("loopDelay", 0);
		recordShift = prefs.getFloat("recordShift", 0f);
		playbackMode = prefs.getInt("playbackMode", 0);
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void save(Context ctx) {
		SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean("logged", logged);
		editor.putString("username", username);
		editor.putString("password", password);
		editor.putString("email", email);
		editor.putString("storageUsed", storageUsed);
		editor.putString("serverUrl", serverUrl);
		editor.putInt("loopDelay", loopDelay);
		editor.putFloat("recordShift", recordShift);
		editor.putInt("playbackMode", playbackMode);
		// commit writes the file before it returns, so every value is stored once save has
		// returned.
		editor.commit();
	}

	/**
	 * Set by a successful login or registration, cleared by clearLoginInfo.
	 */
	public boolean isLogged() {
		return logged;
	}

	public void setLogged(boolean logged) {
		this.logged = logged;
	}

	/**
	 * Logging out keeps the username for the login form but drops the password.
	 */
	public void clearLoginInfo(Context ctx) {
		// Goes through save, so any other in-memory changes made since the last save are stored
		// too.
		logged = false;
		password = "";
		save(ctx);
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		// null is kept as "", so getUsername never returns null; setPassword and setEmail keep
		// null as given.
		this.username = username == null ? "" : username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * In MB, as the server sends it.
	 */
	public String getStorageUsed() {
		return storageUsed;
	}

	public void setStorageUSed(String storageUsed) {
		this.storageUsed = storageUsed;
	}

	/**
	 * Service and resource base, without a trailing slash.
	 */
	public String getServerUrl() {
		return serverUrl;
	}

	/**
	 * Trailing slashes are dropped, so "http://host/" is kept as "http://host".
	 */
	public void setServerUrl(String url) {
		if (url != null) {
			while (url.endsWith("/")) {
				url = url.substring(0, url.length() - 1);
			}
		}
		this.serverUrl = url;
	}

	/**
	 * Web site base, with a trailing slash.
	 */
	public String getSiteUrl() {
		return serverUrl + "/";
	}

	/**
	 * Prefix of the relative media urls the server sends.
	 */
	public String getStaticUrl() {
		return serverUrl + "/";
	}

	public String getBankUrl(long id) {
		return getSiteUrl() + "bank/" + id;
	}

	public String getHelpUrl() {
		return getSiteUrl() + "help";
	}

	public String getForumUrl() {
		return getSiteUrl() + "forum";
	}

	public String getBuyUrl() {
		return getSiteUrl() + "buy";
	}

	/**
	 * Market page of this app. act may be null; the package read at load is used then.
	 */
	public String getMarketLink(Activity act) {
		String pkg = act != null ? act.getPackageName() : packageName;
		return "market://details?id=" + pkg;
	}

	public int getLoopDelay() {
		return loopDelay;
	}

	/**
	 * Kept in memory; save persists it.
	 */
	public void setLoopDelay(int ms) {
		this.loopDelay = ms;
	}

	public float getRecordShift() {
		return recordShift;
	}

	/**
	 * Stored at once.
	 */
	public void setRecordShift(float seconds, Context ctx) {
		this.recordShift = seconds;
		// Writes only this key with its own commit, so other unsaved changes stay in memory.
		ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putFloat("recordShift", seconds).commit();
	}

	public int getPlaybackMode() {
		return playbackMode;
	}

	/**
	 * Stored at once.
	 */
	public void setPlaybackMode(int mode, Context ctx) {
		this.playbackMode = mode;
		ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("playbackMode", mode).commit();
	}
}
