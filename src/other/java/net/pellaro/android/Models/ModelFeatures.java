/*
 * Tracks, in one shared instance, which features the user has unlocked and the numeric quotas,
 * messages and extras loaded from the server. Other screens call the control methods as gates:
 * owning FEATURE_RESTRICTIONS passes every quota check, an unknown quota also passes, and a failed
 * check shows an upgrade dialog or a toast. buyInAppFeature and the storage methods start an
 * in-app purchase through the activity's BillingService. They fall back to the buy web page when
 * billing cannot be used.
 */
package net.pellaro.android.Models;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

import net.pellaro.android.App;
import net.pellaro.android.Billing.BillingService;
import net.pellaro.android.Billing.ResponseHandler;
import net.pellaro.android.Billing.PellaroPurchaseObserver;
import net.pellaro.android.R;
import net.pellaro.android.Utils.ExceptionLoopsError;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Common.DialogAlert;
import net.pellaro.android.Views.Common.DialogUpgrade;
import net.pellaro.android.Views.Editor.CommonAct;
import net.pellaro.android.Views.Editor.RecorderAct;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Model features is keeping track of if functions are locked or unlocked
 * and of the quotas of the current user.
 */
public class ModelFeatures {
	/**
	 * Created by the first instance() call and reused afterwards; the constructor leaves empty
	 * maps and no unlocked features.
	 */
	private static ModelFeatures singleton = null;
	
	/**
	 * Recorder
	 */
	public static final String FEATURE_RECORDER = "recorder";
	
	/**
	 * Restrictions
	 */
	public static final String FEATURE_RESTRICTIONS = "restrictions";
	 
	/**
	 * Effects on loops
	 */
	public static final String FEATURE_LOOP_EFFECTS = "loop_effects";
	
	/**
	 * Export feature
	 */
	public static final String FEATURE_EXPORT = "export";
	 
	/**
	 * Features that can be unlocked
	 */
	 public static final String[] FEATURES_AVAILABLE = {FEATURE_RECORDER,
		 												FEATURE_RESTRICTIONS,
		 												FEATURE_LOOP_EFFECTS,
		 												FEATURE_EXPORT};
	 
	 
	/**
	 * Features the current user has access to
	 */
	private String[] features; 
	
	/**
	 * Keyed by the quota element's id attribute; a later load of the same id replaces the value.
	 */
	private HashMap<String,Integer> quotas;
	private HashMap<String,String> quotasExtra;
	private HashMap<String,String> quotasMsg;
	 	 
	private ModelFeatures() {
		this.reset();
		this.resetFeatures();
	}
	
	/**
	 * Get singleton instance
	 */
	public static ModelFeatures instance() {
		if (ModelFeatures.singleton == null) {
			ModelFeatures.singleton = new ModelFeatures();
		}
		
		return ModelFeatures.singleton;
	}
	
	public void reset() {
		this.quotas = new HashMap<String,Integer>();
		this.quotasMsg = new HashMap<String,String>();
		this.quotasExtra = new HashMap<String, String>();
	}
	
	public void resetFeatures() {
		this.features = new String[0];
	}
	
	public void setFeatures(String[] features) {
		 this.features = features;
	}
	 
	/**
	 * Returns the position in FEATURES_AVAILABLE, so "loop_effects" gives 2; a name not in that
	 * array throws ExceptionLoopsError.
	 */
	public int getFeatureIndex(String feature) throws ExceptionLoopsError {
        for (int i=0; i < FEATURES_AVAILABLE.length; i++) {
        	if (FEATURES_AVAILABLE[i].equals(feature)) {
        		return i;
        	}
        }
        
        throw new ExceptionLoopsError("Feature " + feature + " does not exists");
	}

	/**
	 * Adds entries without clearing earlier ones, so call reset first for a fresh set. A quota
	 * with a missing or non-numeric value attribute makes Integer.parseInt throw
	 * NumberFormatException. Message and extra are stored only when non-empty; without a message,
	 * getMessage falls back to its default text.
	 */
	public void loadQuotasFromXml(XmlPullParser parser) 
		throws XmlPullParserException, IOException {
	  	  	
	        int type = parser.getEventType();
	        while (type != XmlPullParser.END_DOCUMENT) {
	            switch(type) {
	                case XmlPullParser.START_TAG:
	                	if (parser.getName().equalsIgnoreCase("quota")) {
	                		String name = parser.getAttributeValue(null, "id");
	                		Integer total = Integer.parseInt(parser.getAttributeValue(null, "value"));	   
	                		this.quotas.put(name, total);
	                		if (ModelSettings.debug) Log.v("quota", name + " = " + total);
	                		
	                		String msg = parser.getAttributeValue(null, "message");
	                		if (msg != null && msg.length() > 0) {
	                			this.quotasMsg.put(name, msg);
	                		}
	                		
	                		String extra = parser.getAttributeValue(null, "extra");
	                		if (extra != null && extra.length() > 0) {
	                			this.quotasExtra.put(name, extra);
	                		}
	                	}
	    
	                     break;
	                case XmlPullParser.END_TAG:
	                    if (parser.getName().equalsIgnoreCase("quotas")) {
	                        return;
	                    }
	                    
	                    break;
	            }
	            
	            type = parser.getEventType();
	            if (type != XmlPullParser.END_DOCUMENT) {
	            	type = parser.next();
	            }
	        }
	}
	
	protected String getMessage(String quota) {
		String tmp = "";
		if (this.quotasMsg.containsKey(quota)) {
			tmp += this.quotasMsg.get(quota);
		}  else {
			tmp += "Quota " + quota + " failed";
		}
		
		return tmp;	 
	}
	
	/**
	 * An unknown quota reports Integer.MAX_VALUE, meaning no limit.
	 */
	public int getTotal(String quota) {
		if (!this.quotas.containsKey(quota)) {
			return Integer.MAX_VALUE;
		}
		
		return this.quotas.get(quota);
	}
	
	public String getExtra(String quota) {
		if (!this.quotasExtra.containsKey(quota)) {
			return null;
		}
		
		return this.quotasExtra.get(quota);
	}
	
	/**
	 * Passes when the stored quota is strictly greater than max. With a quota of 5, max 4 passes,
	 * but max 5 fails and shows the upgrade prompt with the quota's message. Nothing is
	 * decremented.
	 */
	public boolean controlTotal(Activity act, String quota, int max) {
		if (Util.inArray(this.features, FEATURE_RESTRICTIONS)) {
			return true;
		}
		
		if (!this.quotas.containsKey(quota)) {
			// Unknown quota is set to ok if not known
			return true;
		}
		
		if (this.quotas.get(quota) > max) {
			return true;
		}
		
		if (ModelSettings.debug) Log.e("quota_fail", quota + " to " + max);
		this.showUpgrade(act, FEATURE_RESTRICTIONS, this.getMessage(quota));
		return false;
	}
	
	/**
	 * Consumes one unit: with a quota of 1 and min 0, the call passes and stores 0, and the next
	 * call fails. A failure here shows nothing; the public overload adds the prompt.
	 */
	protected boolean controlLeft(Context act, String quota, int min) {
		if (Util.inArray(this.features, FEATURE_RESTRICTIONS)) {
			return true;
		}
		
		if (!this.quotas.containsKey(quota)) {
			// Unknown quota is set to ok if not known
			return true;
		}
		
		if (this.quotas.get(quota) > min) {
			int left = this.quotas.get(quota);
			this.quotas.put(quota, left - 1);
			if (ModelSettings.debug) Log.v("quota_" + quota, ((left - 1)) + "");
			return true;
		}
		
		return false;
	}
	
	public boolean hasFeature(String feature) {
		return Util.inArray(this.features, feature);
	}
	
	/**
	 * Uses min 0, so the call passes while at least one unit is left; a failure shows the
	 * FEATURE_RESTRICTIONS upgrade prompt with the quota's message.
	 */
	public boolean controlLeft(Activity act, String quota) {
		if (Util.inArray(this.features, FEATURE_RESTRICTIONS)) {
			return true;
		}
		
		boolean ok = this.controlLeft(act, quota, 0);
	
		if (! ok) {
			if (ModelSettings.debug) Log.e("quota_fail", quota);
			String msg = this.getMessage(quota);
			this.showUpgrade(act, FEATURE_RESTRICTIONS, msg);
		}
		
		return ok;
	}
	
	public boolean controlFeature(Activity act, String feature) {
		return this.controlFeature(act, feature, "");
	}
	
	/**
	 * Fails and shows the upgrade prompt for feature when it is not among the unlocked features;
	 * the two-argument overload passes an empty message.
	 */
	public boolean controlFeature(Activity act, String feature, String message) {
		if (! Util.inArray(this.features, feature)) {
			this.showUpgrade(act, feature, message);
			return false;
		}
		
		return true;
	}
	
	/**
	 * While a demo song is open, only a toast with the free-account text and the message is shown;
	 * otherwise an upgrade dialog for the given feature opens.
	 */
	public static void showUpgrade(Activity act, String upgrade, String msg) {
		App app = (App)act.getApplication();
		
		if (app.modelContainer().getCurrentSong() != null && app.modelContainer().getCurrentSong().isDemoSong()) {
			Util.showToast(app, app.getString(R.string.free_account) + "\n" + msg);
		} else {
			DialogUpgrade alert = new DialogUpgrade(act, upgrade, msg);
			alert.show();
		}
	}

	/**
	 * In debug mode the feature id is swapped for the Play billing static test product. The
	 * observer is registered with ResponseHandler before any request is made. If registration
	 * throws, or billing is not supported, the buy page opens with request code 3 instead.
	 * Otherwise the purchase is requested together with the username.
	 */
	public void buyInAppFeature(final CommonAct act, String feature, PellaroPurchaseObserver.OnAfterPurchaseListener listener) {
		if (ModelSettings.debug) {
			feature = "android.test.purchased";
		}
		
		BillingService mBillingService = act.getBillingService();
		// Handler() binds to the calling thread's Looper, so this has to run on a thread that has
		// one, such as the UI thread.
		Handler mHandler = new Handler();
		
		try {
			PellaroPurchaseObserver mPurchaseObserver = new PellaroPurchaseObserver(act, mHandler, listener);
			ResponseHandler.register(mPurchaseObserver);
		} catch (Throwable ex) {
			// In-app billing can't be set up; fall back to the buy page
			act.startActivityForResult(Util.getOpenUrlIntent(act, ModelSettings.instance().getBuyUrl()), 3);
			return;
		}
		
		if (mBillingService.checkBillingSupported()) {
			mBillingService.requestPurchase(feature, ModelSettings.instance().getUsername());
		} else {
			act.startActivityForResult(Util.getOpenUrlIntent(act, ModelSettings.instance().getBuyUrl()), 3);
		}
	}

	/**
	 * Returns false only when storage1, storage2 and storage3 are all owned.
	 */
	public boolean canBuyStorage() {
		return ! (ModelFeatures.instance().hasFeature("storage1") && ModelFeatures.instance().hasFeature("storage2") && ModelFeatures.instance().hasFeature("storage3"));
	}
	
	/**
	 * Picks the next tier: owning none gives storage1, storage1 gives storage2, and storage1 plus
	 * storage2 gives storage3. Owning only storage2 still gives storage1.
	 */
	public void buyStorage(CommonAct act, PellaroPurchaseObserver.OnAfterPurchaseListener listener) {
		String feature = "storage1";
		if (ModelFeatures.instance().hasFeature("storage1")) {
			if (ModelFeatures.instance().hasFeature("storage2")) {
				feature = "storage3";
			} else {
				feature = "storage2";
			}
		}
		
		this.buyInAppFeature(act, feature, listener);
	}

	/**
	 * The purchase starts only after the dialog is dismissed with confirmed set; act serves as
	 * both the purchasing screen and the after-purchase listener.
	 */
	protected void askBuyStorage(final RecorderAct act, String msg) {
		final DialogAlert dialog = new DialogAlert(act, msg, act.getString(R.string.storage_buy_question), "confirm");
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if (dialog.confirmed) {
					ModelFeatures.instance().buyStorage(act, act);
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * Without FEATURE_RESTRICTIONS, the user gets the upgrade prompt with msg. With it, only an
	 * activity whose class is exactly RecorderAct is offered more storage, or is told the limit is
	 * reached when every tier is owned. Other activities see nothing.
	 */
	public void controlStorage(Activity act, String msg) {
		if (ModelFeatures.instance().controlFeature(act, ModelFeatures.FEATURE_RESTRICTIONS, msg)) {
			if (act.getClass() == RecorderAct.class) {
				if (ModelFeatures.instance().canBuyStorage()) {
					ModelFeatures.instance().askBuyStorage((RecorderAct)act, msg);
				} else {
					Util.showError(act, R.string.storage_limit);
				}
			}
		}
	}
}
