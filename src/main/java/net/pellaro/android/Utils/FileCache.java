/*
 * Keeps a size-bounded directory of downloaded audio files under the app's storage path, one file
 * per track and playback layer, named "<trackId>-<type>.ogg". An object comes only from create,
 * which makes the directory and trims it by deleting the least recently modified files; instance()
 * returns the last one created, or null before create. Writers call reserve or reserveTemp, which
 * check that external storage is mounted and the directory writable before creating an empty file,
 * while readers use get and exists. The clear overloads that take a track, a layer or a name call
 * the registered listener's onCacheCleared when they remove a file.
 */
package net.pellaro.android.Utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Views.ActUnitBase;

public class FileCache {
    /**
     * Activity told through onCacheCleared when a per-track, per-layer or per-name clear removes a
     * file; while null, nobody is told.
     */
    private ActUnitBase listener = null;

    private String		dirname;
    /**
     * Byte budget for the directory: checkSpace trims to it, and checkDir shows it in megabytes
     * (divided by 1,000,000) when the directory is missing.
     */
    private long 		size;
    private File 		dir;
    private Context     context;

    private String currentFile;
    private String nextFile;

    /**
     * Set by each create call, so a second create replaces the object later callers get from
     * instance().
     */
    private static FileCache  instance = null;

    private FileCache(Context cx, long sz) throws ExceptionLoops {
        context = cx;

        dirname =  Util.getPath(cx) + "/.cache";
        size = sz;

        // Make sure directory exists and we can write
        dir = new File(dirname);
        // The result of mkdirs is ignored; if the directory could not be made, checkDir reports it
        // when a file is next reserved.
        dir.mkdirs(); // make directory
        // Trimming here brings the cache within budget before any new download is written.
        checkSpace();
    }

    public static FileCache create(Context cx,  long sz) throws ExceptionLoops {
        instance = new FileCache(cx, sz);
        return instance;
    }

    public static FileCache instance() {
        return instance;
    }

    /**
     * Checks, in order, that storage is mounted, the directory exists and it is writable, throwing
     * ExceptionLoopsInfo with a localized message at the first failure; it then ensures a .nomedia
     * marker so Android's media scanner skips the folder, only printing the error if that file
     * can't be made.
     */
    protected void checkDir() throws ExceptionLoops {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            throw new ExceptionLoopsInfo(context.getString(R.string.sdcard_mounted));
        }

        if (!dir.exists()) {
            throw new ExceptionLoopsInfo(context.getString(R.string.sdcard_free) + " " +
                    size / (1000*1000) + " " + context.getString(R.string.sdcard_free_mb));
        }

        if (!dir.canWrite()) {
            throw new ExceptionLoopsInfo(context.getString(R.string.sdcard_writable) + " " + dirname);
        }

        File nomedia =  new File(dir, ".nomedia");
        if (!nomedia.exists()) {
            try {
               nomedia.createNewFile();
            } catch (IOException e) {
               e.printStackTrace();
            }
        }

    }

    // Delete old files until we are below specified size
    protected void checkSpace() {
        File files[];
        long    lastMod[];
        long    total;

        // Get list of all files in directory along with their last modified times
        files = dir.listFiles();
        // listFiles gives null when the directory is missing or unreadable, leaving nothing to
        // trim.
        if (files == null) {
            return;
        }
        lastMod = new long[files.length];
        total = 0;
        for (int i = 0; i < files.length; i++) {
            lastMod[i] = files[i].lastModified();
            total += files[i].length();
        }

        if (total > size) {
            // Sorting ascending by modification time puts the oldest files first, so they are
            // deleted first.
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File object1, File object2) {
                    return new Long(object1.lastModified()).compareTo(new Long(object2.lastModified()));
                }
            });

            // Delete oldest files until we have enough space - don't delete nomedia file
            for (int i = 0; i < files.length && total >= size; i++) {
                // Any name containing "nomedia" is kept, so the marker survives trimming.
                if (!files[i].getName().contains("nomedia")) {
                    if (ModelSettings.debug)
                        Log.v("cache", "Deleting" + files[i].getName());
                    // The length is read before deleting because a missing file reports length 0;
                    // the total drops even if delete fails.
                    total -= files[i].length();
                    files[i].delete();
                }
            }
        }
    }

    public String getSizeMB() {
        long    total;
        File    files[];

        files = dir.listFiles();
        if (files == null) {
            return "0";
        }
        total = 0;
        for (int i = 0; i < files.length; i++) {
            total += files[i].length();
        }
        // Uses decimal megabytes: 2,500,000 bytes becomes 2.5 before Util formats it.
        return Util.floatToString(total / 1000000f);
    }

    public void dumpDebug() {
        String log = "";
        File files[] = dir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (int i = 0; i < files.length; i++) {
            long t = files[i].length();
            log += files[i].getName() + ": " + t + "\n";
            total += t;
        }
        log += "Total: " + total;
        if (ModelSettings.debug)
            Log.v("Cache", log);
    }

    // Get file if it exists, null otherwise
    public File get(long trackId, int layerId) throws ExceptionLoops {
        // layerId indexes PLAYBACK_TYPES, so an index outside that array throws
        // ArrayIndexOutOfBoundsException; track 42 with type T looks up "42-T.ogg".
        return get(trackId + "-" + BankPlayerParams.PLAYBACK_TYPES[layerId] + ".ogg");
    }

    public File get(String filename) {
        File    f;

        f = new File(dir, filename);

        if (f.exists()) {
            return f;
        } else {
            return null;
        }
    }

    public boolean exists(long trackId, int layerId) throws ExceptionLoops {
        return get(trackId, layerId) != null;
    }

    public boolean exists(String filename) {
        return get(filename) != null;
    }

    // Open the temp file for writing
    public File reserveTemp() throws ExceptionLoops, IOException {
        File    f;

        checkDir();

        // One fixed name, so every call returns the same file, and an existing file keeps its
        // contents because it is created only when absent.
        f = new File(dir, "temp.ogg");
        if (!f.exists()) {
            f.createNewFile();
        }
        return f;
    }

    // Open the file for writing
    public File reserve(long trackId, int layerId) throws IOException, ExceptionLoops {
        String filename = trackId + "-" + BankPlayerParams.PLAYBACK_TYPES[layerId] + ".ogg";
        return reserve(filename);
    }

    // Open the file for writing
    public File reserve(String filename) throws IOException, ExceptionLoops {
        File    f;

        checkDir();

        f = new File(dir, filename);
        // Removing any earlier file means the caller always gets a new, empty file at that name.
        if (f.exists()) {
            if (ModelSettings.debug)
                Log.v("Deleting", f.getAbsolutePath());
            f.delete();
        }

        if (ModelSettings.debug)
            Log.v("Creating", f.getAbsolutePath());

        try {
            f.createNewFile();
        } catch (IOException e) {
            // Any problems creating the file? verify the storage status
            checkDir();
            throw e;
        }
        return f;
    }

    public void clear(long trackId) {
        boolean notify = false;
        // Tries the file for every playback type of the track but notifies the listener at most
        // once, after the loop.
        for (int i = 0; i < BankPlayerParams.PLAYBACK_TYPES.length; ++i) {
            String filename = trackId + "-" + BankPlayerParams.PLAYBACK_TYPES[i] + ".ogg";
            File f = new File(dir, filename);
            if (f.exists()) {
                if (ModelSettings.debug)
                    Log.v("Deleting", f.getAbsolutePath());
                f.delete();
                notify = true;
            }
        }
        if (notify)
            notifyListener();
    }

    public void clear(long trackId, int layerId) {
        String filename = trackId + "-" + BankPlayerParams.PLAYBACK_TYPES[layerId] + ".ogg";
        clear(filename);
    }

    public void clear(String filename) {
        File f = new File(dir, filename);
        if (f.exists()) {
            if (ModelSettings.debug)
                Log.v("Deleting", f.getAbsolutePath());
            f.delete();
            notifyListener();
        }
    }

    /**
     * Deletes every file, the .nomedia marker included, without notifying the listener, then
     * empties the "cache" directory beside it; errors there are only printed.
     */
    public void clear() {
         // delete normal cache
         File[] files = dir.listFiles();
         if (files != null) {
             for (int i = 0; i < files.length; i++) {
                files[i].delete();
             }
         }

        try {
            File dirLegacy = new File(Util.getPath(context) + "/cache");
            File[] filesLegacy = dirLegacy.listFiles();
            if (filesLegacy != null) {
                for (int i = 0; i < filesLegacy.length; i++) {
                    filesLegacy[i].delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyListener() {
        if (listener != null)
            listener.onCacheCleared();
    }

    public void setCurrentFile(String filepath) {
        currentFile = filepath;
    }

    public void setNextFile(String filepath) {
        nextFile = filepath;
    }

    public void registerListener(ActUnitBase activity) {
        // Holds one listener; registering another replaces the previous one.
        listener = activity;
    }

    public void unregisterListener() {
        listener = null;
    }
}
