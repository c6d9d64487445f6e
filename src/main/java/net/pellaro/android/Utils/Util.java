/*
 * Stateless helpers used across the screens, plus two shared values: fontNormal, which changeFont
 * and changeTabs apply, and one Random used by random. The error helpers choose a DialogAlert form
 * by exception type. The number formatters use Locale.US so the output has a '.' whatever the
 * device language. The file helpers build paths under the external storage folder, register
 * exports with the media store and zip a single file.
 */
package net.pellaro.android.Utils;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.pellaro.android.Models.ModelElement;
import net.pellaro.android.R;
import net.pellaro.android.Views.ActBrowser;
import net.pellaro.android.Views.ActMain;
import net.pellaro.android.Views.DialogAlert;

/**
 * Static helpers: error dialogs and toasts, window and font styling, string and number
 * formatting, files and the media store.
 */
public class Util {

	/**
	 * Font the views and grids draw with.
	 */
	public static Typeface fontNormal = Typeface.DEFAULT;

	/**
	 * Folder of the app on external storage.
	 */
	private static final String APP_FOLDER = "net.pellaro.android";

	private static final Random rand = new Random();

	/**
	 * ExceptionLoopsInfo and ExceptionLoopsUnrechable show their message; any other exception
	 * also offers a bug report. A missing message is replaced, so something is always shown.
	 */
	public static void showError(Activity act, Exception e) {
		String title = act.getString(R.string.error);
		DialogAlert dialog;
		if (e instanceof ExceptionLoopsInfo) {
			String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
			dialog = new DialogAlert(act, title, msg);
		} else if (e instanceof ExceptionLoopsUnrechable) {
			String msg = e.getMessage() != null ? e.getMessage() : act.getString(R.string.error_server_unreacheable);
			dialog = new DialogAlert(act, title, msg);
		} else {
			// Raw exception text, so it is escaped for the HTML message view.
			String msg = e.getMessage() != null ? e.getClass().getSimpleName() + ": " + e.getMessage() : e.getClass().getName();
			dialog = new DialogAlert(act, title, TextUtils.htmlEncode(msg));
			// Only this branch attaches the exception, so only unexpected errors,
			// ExceptionLoopsError included, offer a report.
			dialog.setBugReport(e, act);
		}
		dialog.show();
	}

	public static void showError(Activity act, int message) {
		// Passes true in the position the String overload fills with changeFont.
		new DialogAlert(act, act.getString(R.string.error), message, true).show();
	}

	/**
	 * changeFont is passed on to the DialogAlert.
	 */
	public static void showError(Activity act, String message, boolean changeFont) {
		new DialogAlert(act, act.getString(R.string.error), message, changeFont).show();
	}

	public static void showToast(Context ctx, int message) {
		Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context ctx, String message) {
		Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
	}

	public static void showLongToast(Context ctx, int message) {
		Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
	}

	public static void showLongToast(Context ctx, String message) {
		Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Sets fontNormal on every TextView (buttons and edit texts included) under root, keeping
	 * each view's bold or italic style.
	 */
	public static void changeFont(ViewGroup root) {
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			if (v instanceof TextView) {
				TextView t = (TextView) v;
				int style = t.getTypeface() != null ? t.getTypeface().getStyle() : Typeface.NORMAL;
				t.setTypeface(fontNormal, style);
			} else if (v instanceof ViewGroup) {
				changeFont((ViewGroup) v);
			}
		}
	}

	/**
	 * Tab titles in fontNormal, bold and on one line.
	 */
	public static void changeTabs(TabActivity act) {
		TabWidget tabs = act.getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			// A tab view without the standard title id is skipped instead of failing.
			TextView title = (TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title);
			if (title != null) {
				title.setTypeface(fontNormal, Typeface.BOLD);
				title.setSingleLine(true);
			}
		}
	}

	/**
	 * Must come before setContentView.
	 */
	public static void setNoTitle(Activity act) {
		act.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * No title and no status bar. Must come before setContentView.
	 */
	public static void setFullscreen(Activity act) {
		act.requestWindowFeature(Window.FEATURE_NO_TITLE);
		act.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Intent for the app's own browser screen; the caller starts it.
	 */
	public static Intent openUrl(Context ctx, String url) {
		return new Intent(ctx, ActBrowser.class).putExtra("url", url);
	}

	/**
	 * Back to the launcher screen, dropping the activities above it, and closes act.
	 */
	public static void restartApp(Activity act) {
		Intent intent = new Intent(act, ActMain.class);
		// CLEAR_TOP finishes the activities above an existing ActMain instead of stacking a new
		// one on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		act.startActivity(intent);
		act.finish();
	}

	/**
	 * Names the calling (UI) thread after the activity, so thread dumps and logs tell which
	 * screen was in front.
	 */
	public static void registerThreadName(Activity act) {
		Thread.currentThread().setName(act.getClass().getSimpleName());
	}

	/**
	 * Splits on one character without regular expressions. Empty tokens are kept, a trailing
	 * separator included ("1||2|" gives "1", "", "2", ""); null or "" gives an empty array.
	 */
	public static String[] fastSplit(String s, char sep) {
		if (s == null || s.length() == 0) {
			return new String[0];
		}
		// count starts at 1 because n separators give n+1 tokens, so the array is sized exactly
		// before filling.
		int count = 1;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == sep) count++;
		}
		String[] out = new String[count];
		int start = 0;
		int n = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == sep) {
				out[n++] = s.substring(start, i);
				start = i + 1;
			}
		}
		// The last token runs from after the final separator to the end, and is empty when s ends
		// with sep.
		out[n] = s.substring(start);
		return out;
	}

	/**
	 * Always with a '.' and never in exponent form: 0.25f gives "0.25", 3f gives "3.0".
	 */
	public static String floatToString(float f) {
		// BigDecimal cannot parse NaN or Infinity, so these keep Float.toString's text.
		if (Float.isNaN(f) || Float.isInfinite(f)) {
			return Float.toString(f);
		}
		// Float.toString can give exponent form such as "1.0E-4"; toPlainString turns that into
		// "0.00010".
		return new BigDecimal(Float.toString(f)).toPlainString();
	}

	/**
	 * Rounded to the given decimals with a '.', e.g. (6f, 1) gives "6.0".
	 */
	public static String floatToString(float f, int decimals) {
		// Locale.US keeps the decimal point on devices that use a comma; with 0 decimals, 6f gives
		// "6".
		return String.format(Locale.US, "%." + decimals + "f", f);
	}

	public static boolean in_array(int[] arr, int v) {
		if (arr == null) return false;
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == v) return true;
		}
		return false;
	}

	public static boolean in_array(String[] arr, String v) {
		return getStringIndex(arr, v) >= 0;
	}

	/**
	 * Position of v in arr, or -1.
	 */
	public static int getStringIndex(String[] arr, String v) {
		if (arr == null) return -1;
		for (int i = 0; i < arr.length; i++) {
			// A null v matches a null entry instead of throwing.
			if (v == null ? arr[i] == null : v.equals(arr[i])) return i;
		}
		return -1;
	}

	/**
	 * Integer log2: 8 gives 3. Other values round down; 0 and 1 give 0.
	 */
	public static int unPow(int value) {
		int n = 0;
		// Each shift halves the value, rounding down: 10 goes to 5, 2, 1 in three steps, so 10
		// gives 3. Negative values give 0.
		while (value > 1) {
			value >>= 1;
			n++;
		}
		return n;
	}

	/**
	 * Both ends included.
	 */
	public static int random(int min, int max) {
		// A reversed or equal range gives min instead of throwing. Otherwise nextInt(max - min +
		// 1) gives 0 to max - min, so (3, 5) gives 3, 4 or 5.
		if (max <= min) return min;
		return min + rand.nextInt(max - min + 1);
	}

	/**
	 * 4/4 bars: a compas lasts 240/bpm seconds.
	 */
	public static float compassToSeconds(int bpm, int compasses) {
		// Example: 120 bpm and 2 compasses gives 2 * 240 / 120 = 4 seconds. The division is in
		// float, so bpm 0 gives Infinity, or NaN with 0 compasses, rather than an exception.
		return compasses * 240f / bpm;
	}

	/**
	 * prefix plus the first number from 1 that no item's name uses, e.g. "Loop 3".
	 */
	public static String nextNameNumber(List<? extends ModelElement> items, String prefix) {
		int n = 1;
		// The loop always ends, because the items can use at most items.size() numbers, so one of
		// the first size()+1 numbers is free. The check ignores case and surrounding spaces, so an
		// item named " loop 1 " blocks "Loop 1".
		while (true) {
			String name = prefix + n;
			boolean used = false;
			for (ModelElement item : items) {
				String itemName = item.getName();
				if (itemName != null && itemName.trim().equalsIgnoreCase(name.trim())) {
					used = true;
					break;
				}
			}
			if (!used) return name;
			n++;
		}
	}

	/**
	 * Whole seconds as a plain number; the caller adds the unit.
	 */
	public static String formatSeconds(int seconds) {
		return Integer.toString(seconds);
	}

	/**
	 * 65000 ms gives "01:05".
	 */
	public static String msToMMSS(int ms) {
		// Negative input is clamped to 0 and leftover milliseconds are dropped. Minutes do not
		// roll over into hours, so 3,700,000 ms gives "61:40".
		if (ms < 0) ms = 0;
		int seconds = ms / 1000;
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * The app folder on external storage, without a trailing slash. It is not checked for being
	 * mounted or writable; that is left to the caches.
	 */
	public static String getPath(Context ctx) throws ExceptionLoopsInfo {
		File root = Environment.getExternalStorageDirectory();
		// The caller gets an ExceptionLoopsInfo, which is shown to the user without a bug report.
		if (root == null) {
			throw new ExceptionLoopsInfo(ctx.getString(R.string.sdcard_mounted));
		}
		return root.getAbsolutePath() + "/" + APP_FOLDER;
	}

	/**
	 * Replaces the characters file systems refuse with '_'; a plain name is kept as is.
	 */
	public static String quoteFilename(String name) {
		if (name == null) return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Control characters below 32 and the listed characters are each replaced by one '_',
			// so "a/b?" gives "a_b_". The final trim can make the result shorter or empty.
			if (c < 32 || "/\\:*?\"<>|".indexOf(c) >= 0) {
				sb.append('_');
			} else {
				sb.append(c);
			}
		}
		return sb.toString().trim();
	}

	/**
	 * Registers the file in the media store, replacing an earlier entry for the same path, and
	 * returns its content uri. Type 0 and 2 are music, 3 a notification, 1 and any other a
	 * ringtone (as in the export types).
	 */
	public static Uri addToMedia(Context ctx, File file, String title, String artist, int seconds, int type) {
		String path = file.getAbsolutePath();
		String ext = getExtensionFromFilename(path).toLowerCase(Locale.US);
		// Exactly one of music, notification or ringtone ends up true: type 2 is music, and type 5
		// falls through to ringtone.
		boolean music = (type == 0 || type == 2);
		boolean notification = (type == 3);
		boolean ringtone = !music && !notification;

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		// Only the mp3 extension is told apart; any other extension is registered as ogg.
		values.put(MediaStore.MediaColumns.MIME_TYPE, ext.equals("mp3") ? "audio/mpeg" : "audio/ogg");
		values.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
		// DURATION is in milliseconds, and the long literal keeps large second counts from
		// overflowing int.
		values.put(MediaStore.Audio.AudioColumns.DURATION, seconds * 1000L);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, music);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtone);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, notification);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);

		ContentResolver resolver = ctx.getContentResolver();
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		// Deleting by path first keeps one media entry per file when the same export is written
		// again.
		resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		return resolver.insert(contentUri, values);
	}

	/**
	 * Extension without the dot, e.g. "wav"; "" when the name has none.
	 */
	public static String getExtensionFromFilename(String filename) {
		int dot = filename.lastIndexOf('.');
		int slash = filename.lastIndexOf('/');
		// A dot before the last slash belongs to a folder name, so "/a.b/c" gives "", while
		// "x.tar.gz" gives "gz".
		if (dot < 0 || dot < slash) return "";
		return filename.substring(dot + 1);
	}

	/**
	 * Writes a zip archive at zipPath holding the file src under its own name.
	 */
	public static void zip(String src, String zipPath) throws IOException {
		File srcFile = new File(src);
		// The input opens first and closes last; if the zip output cannot be created, the outer
		// finally still closes the input.
		InputStream in = new FileInputStream(srcFile);
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
			try {
				out.putNextEntry(new ZipEntry(srcFile.getName()));
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				out.closeEntry();
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
