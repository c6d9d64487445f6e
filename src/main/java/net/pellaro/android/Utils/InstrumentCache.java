/*
 * Keeps a size-bounded directory ".inst_cache" of instrument sound files, each stored at the
 * relative path the ModelInstrument reports. An object comes only from create, which makes the
 * directory and deletes the least recently modified files until under budget, and instance()
 * returns the last one created. reserve checks storage and yields a new empty file to download
 * into, and get and exists test whether an instrument is already on disk. Progress queries walk
 * the static instrument lists of the synth and drum banks and test each against the disk: how many
 * there are, how many are downloaded and which are still missing.
 */
package net.pellaro.android.Utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import net.pellaro.android.Models.ModelBankDrums;
import net.pellaro.android.Models.ModelBankSynth;
import net.pellaro.android.Models.ModelInstrument;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Views.ActUnitBase;

public class InstrumentCache {
    private ActUnitBase listener = null;

    private String		dirname;
    private long 		size;
    private File 		dir;
    private Context     context;

    /**
     * Set by each create call, so a second create replaces the object later callers get.
     */
    private static InstrumentCache  instance = null;

    private InstrumentCache(Context cx, long sz) throws ExceptionLoops {
        context = cx;

        dirname =  Util.getPath(cx) + "/.inst_cache";
        size = sz;

        // Make sure directory exists and we can write
        dir = new File(dirname);
        // The result of mkdirs is ignored; a directory that could not be made is reported by
        // checkDir on the next reserve.
        dir.mkdirs(); // make directory

        // Brings the cache within budget before new instruments are downloaded.
        checkSpace();
    }

    public static InstrumentCache create(Context cx,  long sz) throws ExceptionLoops {
        instance = new InstrumentCache(cx, sz);
        return instance;
    }

    public static InstrumentCache instance() {
        return instance;
    }

    /**
     * Checks, in order, that storage is mounted, the directory exists and it is writable, throwing
     * ExceptionLoopsInfo at the first failure, then ensures the .nomedia marker that keeps
     * Android's media scanner out; a failure to make the marker is only printed.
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
        // A null listing means the directory is missing or unreadable, so nothing is trimmed.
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
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File object1, File object2) {
                    return new Long(object1.lastModified()).compareTo(new Long(object2.lastModified()));
                }
            });

            // Delete oldest files until we have enough space - don't delete nomedia file
            for (int i = 0; i < files.length && total >= size; i++) {
                // Names containing "nomedia" are never deleted here, keeping the marker.
                if (!files[i].getName().contains("nomedia")) {
                    if (ModelSettings.debug)
                        Log.v("cache", "Deleting" + files[i].getName());
                    // The length is read before deleting, since a deleted file reports length 0.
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
        if (files != null) {
            total = 0;
            for (int i = 0; i < files.length; i++) {
                total += files[i].length();
            }
            // Decimal megabytes: 1,200,000 bytes becomes 1.2 before formatting.
            return Util.floatToString(total / 1000000f);
        } else {
            return "0";
        }
    }

    public int getCountInstruments() {
        // Adds the sizes of both bank lists, with a null list counting as zero.
        int total = 0;
        if (ModelBankSynth.instruments != null) {
            total += ModelBankSynth.instruments.size();
        }

        if (ModelBankDrums.instruments != null) {
            total += ModelBankDrums.instruments.size();
        }
        return total;
    }

    public int getCountDownloaded() {
        // Tests each instrument on disk, so the count reflects files present now; with 3 synth
        // instruments of which 2 are on disk and 2 drum instruments with none, it returns 2, while
        // getCountInstruments returns 5.
        int total = 0;
        if (ModelBankSynth.instruments != null) {
            for (int i = 0; i < ModelBankSynth.instruments.size(); ++i) {
                ModelInstrument inst = ModelBankSynth.instruments.get(i);
                if (exists(inst)) {
                    ++total;
                }
            }
        }

        if (ModelBankDrums.instruments != null) {
            for (int i = 0; i < ModelBankDrums.instruments.size(); ++i) {
                ModelInstrument inst = ModelBankDrums.instruments.get(i);
                if (exists(inst)) {
                    ++total;
                }
            }
        }
        return total;
    }

    public void dumpDebug() {
        String log = "";
        // The log text is built every call but written only when debug logging is on.
        File files[] = dir.listFiles();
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
    public File get(ModelInstrument inst) {
        File    f;

        // The instrument's path is resolved inside the cache directory.
        f = new File(dir, inst.getPath());

        if (f.exists()) {
            return f;
        } else {
            return null;
        }
    }

    public boolean exists(ModelInstrument inst) {
        return get(inst) != null;
    }

    // Open the file for writing
    public File reserve(ModelInstrument inst) throws IOException, ExceptionLoops {
        File    f;

        checkDir();

        // Any earlier file at this path is removed so the download starts from an empty file.
        f = new File(dir, inst.getPath());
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
     * Deletes every file, .nomedia included, without notifying the listener, then empties the
     * "cache" directory beside it, printing any error.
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

    /**
     * Holds one listener; a new registration replaces the old one.
     */
    public void registerListener(ActUnitBase activity) {
        listener = activity;
    }

    public void unregisterListener() {
        listener = null;
    }

    public ArrayList<ModelInstrument> getInstrumentsLeft() {
        // Lists synth instruments first, then drums, in bank order; if no files change between
        // calls, its size equals getCountInstruments minus getCountDownloaded.
        ArrayList<ModelInstrument> insts = new ArrayList<ModelInstrument>();
        if (ModelBankSynth.instruments != null) {
            for (int i = 0; i < ModelBankSynth.instruments.size(); ++i) {
                ModelInstrument inst = ModelBankSynth.instruments.get(i);
                if (!exists(inst)) {
                    insts.add(inst);
                }
            }
        }

        if (ModelBankDrums.instruments != null) {
            for (int i = 0; i < ModelBankDrums.instruments.size(); ++i) {
                ModelInstrument inst = ModelBankDrums.instruments.get(i);
                if (!exists(inst)) {
                    insts.add(inst);
                }
            }
        }
        return insts;
    }
}
