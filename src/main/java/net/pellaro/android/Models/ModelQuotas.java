/*
 * Keeps process-wide limits and unlocked features in one lazily created instance.
 * loadQuotasFromXml stores each quota element's integer value, optional message and optional extra
 * text by id, and setFeatures supplies the unlocked feature names. The control methods check a
 * quota or feature before an action and, on refusal, call showUpgrade, which shows a toast during
 * a tutorial song and an upgrade dialog otherwise. Unlocking FEATURE_RESTRICTIONS makes every
 * quota check pass, and a quota id that was never loaded never limits anything.
 */
package net.pellaro.android.Models;

import android.app.Activity;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import net.pellaro.android.App;
import net.pellaro.android.R;
import net.pellaro.android.Utils.ExceptionLoopsError;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.DialogUpgrade;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ModelQuotas {
    public final static String FEATURE_RECORDER = "recorder";
    public final static String FEATURE_RESTRICTIONS = "restrictions";
    public final static String FEATURE_LOOP_EFFECTS = "loop_effects";
    public final static String FEATURE_EXPORT = "export";
    
    /**
     * reset() and resetFeatures() clear this shared instance's contents without replacing it.
     */
    private static ModelQuotas singleton = null;
    private HashMap<String, Integer> quotas;
    private HashMap<String, String> quotasExtra;
    private HashMap<String, String> quotasMsg;
    private String[] features;
    
    /**
     * Positions here are what getFeatureIndex returns, and allFeaturesEnabled compares this length
     * with the unlocked count.
     */
    public final static String[] FEATURES_AVAILABLE = {
        FEATURE_RECORDER, 
        FEATURE_RESTRICTIONS,
        FEATURE_LOOP_EFFECTS,
        FEATURE_EXPORT
    };
    
    private ModelQuotas() {
        reset();
        resetFeatures();
    }
    public static ModelQuotas instance() {
        if (singleton == null) {
            singleton = new ModelQuotas();
        }
        return singleton;
    }
    
    /**
     * Features are kept; since loading only adds entries, calling this before a reload keeps old
     * ids from lingering.
     */
    public void reset() {
        quotas = new HashMap<String, Integer>();
        quotasMsg = new HashMap<String, String>();
        quotasExtra = new HashMap<String, String>();
    }
    
    public void resetFeatures()
    {
        features = new String[0];
    }
    
    public void setFeatures(String[] features) {
        this.features = features;
    }
    
    /**
     * Returns a position in FEATURES_AVAILABLE, e.g. "loop_effects" gives 2; an unknown name
     * throws ExceptionLoopsError instead of returning a sentinel.
     */
    public int getFeatureIndex(String feature) throws ExceptionLoopsError {
        for (int i = 0; i < FEATURES_AVAILABLE.length; i++) {
            if (FEATURES_AVAILABLE[i].equals(feature))
                return i;
        }
        throw new ExceptionLoopsError("Feature "+feature+" does not exists");
    }
    
    /**
     * Starts at the parser's current event and stops at the closing quotas tag or the end of the
     * document, so it can read a quotas block inside a larger document.
     */
    public void loadQuotasFromXml(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                if (parser.getName().equalsIgnoreCase("quota")) {
                    String id = parser.getAttributeValue(null, "id");
                    // A missing or non-numeric value throws NumberFormatException out of the load,
                    // keeping the quotas already stored.
                    Integer value = Integer.parseInt(parser.getAttributeValue(null, "value"));
                    quotas.put(id, value);
                    if (ModelSettings.debug) {
                        Log.v("quota", id+" = "+value);
                    }
                    String message = parser.getAttributeValue(null, "message");
                    // Empty messages are skipped so getMessage falls back to its generic text.
                    if (message != null && message.length() > 0)
                        quotasMsg.put(id, message);
                    String extra = parser.getAttributeValue(null, "extra");
                    if (extra != null && extra.length() > 0)
                        quotasExtra.put(id, extra);
                }
                break;
            case XmlPullParser.END_TAG:
                // Returning here leaves the parser on the quotas end tag for the caller.
                if (parser.getName().equalsIgnoreCase("quotas"))
                    return;
                break;
            }
            eventType = parser.getEventType();
            // Guards against calling next() once the document has ended.
            if (eventType != XmlPullParser.END_DOCUMENT)
                eventType = parser.next();
        }
    }
    
    /**
     * With no stored message, name "tracks" yields "Quota tracks failed".
     */
    protected String getMessage(String name) {
        String message = "";
        if (quotasMsg.containsKey(name))
            message += quotasMsg.get(name);
        else {
            message += "Quota "+name+" failed";
        }
        return message;
    }
    
    public int getTotal(String name) {
        // An unknown quota reports Integer.MAX_VALUE, so callers see it as unlimited.
        if (!quotas.containsKey(name))
            return Integer.MAX_VALUE;
        return quotas.get(name);
    }
    
    public String getExtra(String quota) {
        if (!quotasExtra.containsKey(quota))
            return null;
        else
            return quotasExtra.get(quota);
    }
    
    /**
     * Passes when restrictions are unlocked, the quota is unknown, or the stored limit is strictly
     * above value: limit 8 allows 7 but refuses 8 and shows the prompt. Nothing is consumed here.
     */
    public boolean controlTotal(Activity act, String name, int value) {
        if (Util.in_array(features, FEATURE_RESTRICTIONS))
            return true;
        if (!quotas.containsKey(name))
            return true;
        if (quotas.get(name) > value)
            return true;
        
        if (ModelSettings.debug) {
            Log.e("quota_fail", name+" to "+value);
        }
        ModelQuotas.showUpgrade(act, FEATURE_RESTRICTIONS, getMessage(name));
        return false;
    }
    
    /**
     * Consumes one unit when the stored count exceeds limit, e.g. count 3 with limit 0 becomes 2;
     * a refusal shows nothing, leaving the prompt to the public overload.
     */
    protected boolean controlLeft(Activity act, String name, int limit) {
        if (Util.in_array(features, FEATURE_RESTRICTIONS))
            return true;
        if (!quotas.containsKey(name))
            return true;
        if (quotas.get(name) > limit) {
            int actual = quotas.get(name);
            quotas.put(name, actual - 1);
            if (ModelSettings.debug) {
                Log.v("quota_"+name, ""+(actual - 1));
            }
            return true;
        }
        return false;
    }
    
    public boolean hasFeature(String feature)
    {
        return Util.in_array(features, feature);
    }
    
    /**
     * Uses a floor of 0, so a quota loaded as 3 allows three calls (3→2→1→0) and refuses the
     * fourth with the upgrade prompt.
     */
    public boolean controlLeft(Activity act, String name) {
        boolean result;
        if (Util.in_array(features, FEATURE_RESTRICTIONS))
            return true;
        result = controlLeft(act, name, 0);
        if (!result) {
            if (ModelSettings.debug) {
                Log.e("quota_fail", name);
            }
            ModelQuotas.showUpgrade(act, FEATURE_RESTRICTIONS, getMessage(name));
        }
        return result;
    }
    
    public boolean controlFeature(Activity act, String feature) {
        return controlFeature(act, feature, "");
    }
    
    public boolean controlFeature(Activity act, String feature, String extraMessage) {
        // Feature checks ignore FEATURE_RESTRICTIONS: only the named feature being unlocked lets
        // this pass, and the prompt names that feature.
        if (!Util.in_array(features, feature)) {
            showUpgrade(act, feature, extraMessage);
            return false;
        }
        return true;
    }
    
    public static void showUpgrade(Activity act, String feature, String extraMessage) {
        // The cast requires the activity's Application to be App, or it throws ClassCastException.
        App app = ((App)act.getApplication());

        if (app.getCurrentSong() != null && app.getCurrentSong().isTutorial()) {
            Util.showToast(act, act.getString(R.string.free_account)+"\n"+extraMessage);
        }
        else
        {
            DialogUpgrade dialog = new DialogUpgrade(act, feature, extraMessage);
            dialog.show();
        }
    }
    
    /**
     * Compares counts only, so it relies on features holding distinct names taken from
     * FEATURES_AVAILABLE; four such names give true.
     */
    public boolean allFeaturesEnabled() {
        return FEATURES_AVAILABLE.length == features.length;
    }
    
    /**
     * Keeps FEATURES_AVAILABLE order; with only "export" unlocked it returns recorder,
     * restrictions and loop_effects.
     */
    public String[] getLockedFeatures() {
        ArrayList<String> locked = new ArrayList<String>();
        int i;
        for (i = 0; i < FEATURES_AVAILABLE.length; i++) {
            if (!Util.in_array(features, FEATURES_AVAILABLE[i]))
                locked.add(FEATURES_AVAILABLE[i]);
        }
        String[] output = new String[locked.size()];
        for (i = 0; i < locked.size(); i++) {
            output[i] = locked.get(i);
        }
        return output;
    }
}
