/*
 * Holds a recording bank's settings: sample id, metronome precount, time shift, noise reduction
 * and an ordered list of effects. createFromXml reads the "basics" tag and each "effect" tag;
 * toXml writes basics, then the live effects, then the deleted ones, so their removal reaches the
 * saved data until setClean drops them. isDirty, setClean and the status written by toXml all take
 * the effects' state into account alongside the bank's own. New effects get ids counting up from
 * the highest id seen.
 */
package net.pellaro.android.Models;

import java.io.IOException;
import java.util.ArrayList;

import net.pellaro.android.R;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.ExceptionLoopsError;
import net.pellaro.android.Utils.FileCache;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.HelpTip;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ModelBankRecord extends ModelBank implements ModelEffect.ModelEffectContainer {
	
	/**
	 * Chosen by sampleRateIndex; the default index 2 selects 11025.
	 */
	public static final int[] sampleRates = new int[] { 44100, 22050, 11025, 8000 };
	
	protected boolean invertSample = false;
	protected int gain = 0;
	protected boolean noiseReduction = true;
	
	protected boolean isSampleLoaded = false;
	protected int countDown = 1;
	protected long sampleId;
	protected ArrayList<ModelEffect> effects;
	protected ArrayList<ModelEffect> deletedEffects;
	/**
	 * Highest effect id seen; addEffect increments it before use, so after loading ids 2 and 5 the
	 * next new effect gets 6.
	 */
	private int lastEffectId = 0;

	private boolean clickDuringRecord = true;
	private boolean vibrateDuringRecord = false;

	protected boolean isCompressed = false;
	protected int sampleRateIndex = 2; // index into sampleRates
	private float shift;

	private ModelBankRecord(boolean isNew) {
		super(isNew);
		setType(BANK_TYPE_RECORD);
		// Starts from the shift in ModelSettings; createFromXml then replaces it with the saved
		// value.
		shift = ModelSettings.instance().getRecordShift();
		effects = new ArrayList<ModelEffect>();
		deletedEffects = new ArrayList<ModelEffect>();
	}

	public static ModelBankRecord createNew() {
		ModelBankRecord bank = new ModelBankRecord(true);
		bank.setDuration(4);
		return bank;
	}

	@Override
	public HelpTip[] getTips() {
		HelpTip[] tips = {
			new HelpTip(R.string.tips_rec_intro_title, R.string.tips_rec_intro, 0, 80, 80, -100, -100),
			new HelpTip(R.string.tips_rec_playback_title, R.string.tips_rec_playback, 180, 80, 5, 135, 30),
			new HelpTip(R.string.tips_rec_adjust_title, R.string.tips_rec_adjust, 180, 48, 80, 80, 75),
			new HelpTip(R.string.tips_rec_discard_title, R.string.tips_rec_discard, 180, 48, 80, 80, 20),
			new HelpTip(R.string.tips_bank_final_title, R.string.tips_bank_final, 90, 48, 80, -100, -100)
		};
		return tips;
	}

	protected static ModelBankRecord createFromXml(XmlPullParser xpp, long id) throws XmlPullParserException, IOException, ExceptionLoops {
		// Starts from createNew, so duration 4 and the settings shift apply until the XML
		// overrides them; a missing "shift" or "metronome_precount" attribute makes the parse call
		// throw.
		ModelBankRecord bank = createNew();
		bank.startInit();
		int eventType;
		bank.id = id;
		eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
				case XmlPullParser.START_TAG:
					if (xpp.getName().equals("basics")) {
						bank.setName(xpp.getAttributeValue(null, "name"));
						bank.setDuration(Integer.parseInt(xpp.getAttributeValue(null, "duration")));
						bank.setShift(Float.parseFloat(xpp.getAttributeValue(null, "shift")));
						String tmp = xpp.getAttributeValue(null, "audio_sample");
						// A missing or empty "audio_sample" means no sample, and sampleId is left
						// unset.
						bank.isSampleLoaded = tmp != null && tmp.length() > 0;
						if (bank.isSampleLoaded) bank.sampleId = Long.parseLong(tmp);
						bank.countDown = Integer.parseInt(xpp.getAttributeValue(null, "metronome_precount"));
						tmp = xpp.getAttributeValue(null, "noise_reduction");
						// Optional attribute; when absent the default of true stays.
						if (tmp != null && tmp.length() > 0) bank.noiseReduction = tmp.equals("1");
					} else if (xpp.getName().equals("effect")) {
						int effectId = Integer.parseInt(xpp.getAttributeValue(null, "id"));
						ModelEffect effect = ModelEffect.createFromXml(xpp, bank, effectId);
						// Tracks the largest id read, whatever order the effects appear in.
						if (effectId > bank.lastEffectId) bank.lastEffectId = effectId;
						bank.effects.add(effect);
					}
					break;

				case XmlPullParser.END_TAG:
					if (xpp.getName().equals("bank")) {
						bank.status = STATUS_CLEAN;
						bank.stopInit();
						return bank;
					}
					break;
			}
			eventType = xpp.next();
		}
		throw new ExceptionLoopsError("Bad XML Format");
	}

	@Override
	public void toXml(XmlSerializer xml, boolean DEBUG) throws IllegalArgumentException, IllegalStateException, IOException, ExceptionLoops {
		xml.startTag(null, "bank");
		xml.attribute(null, "device", getTypeName());
		xml.attribute(null, "id", Long.toString(id));
		// Raises a clean bank's status to STATUS_UPDATE when any effect is not clean; this changes
		// the status field itself, not only the written attribute.
		if(status == STATUS_CLEAN){
			for (int i = 0; i < effects.size(); i++) {
				if(effects.get(i).status != STATUS_CLEAN)
				{
					status = STATUS_UPDATE;
					break;
				}
			}
		}
		xml.attribute(null, "status", Integer.toString(status));

		// basic attributes
		xml.startTag(null, "basics");
		xml.attribute(null, "name", getName());
		xml.attribute(null, "music_style", Integer.toString(getSong().getStyle()));
		xml.attribute(null, "duration", Integer.toString(getDuration()));
		xml.attribute(null, "bpm", Integer.toString(getSong().getBpm()));
		xml.attribute(null, "audio_profile", Integer.toString(getSong().getAudioProfile()));
		xml.attribute(null, "shift", Util.floatToString(shift, 3));
		xml.attribute(null, "noise_reduction", noiseReduction ? "1" : "0");
		xml.attribute(null, "metronome_precount", countDown + "");
		// Written only when no sample is loaded.
		if (!isSampleLoaded) xml.attribute(null, "reset_sample", "1");
		xml.endTag(null, "basics");

		// effects
		xml.startTag(null, "effects");
		int i;
		for (i = 0; i < effects.size(); i++) {
			// Live effects get their list position; deleted ones all get 0.
			effects.get(i).toXml(xml, i);
		}
		for (i = 0; i < deletedEffects.size(); i++) {
			deletedEffects.get(i).toXml(xml, 0);
		}
		xml.endTag(null, "effects");

		xml.endTag(null, "bank");
	}

	@Override
	public boolean isDirty() {
		if (!super.isDirty()) {
			for (int i = 0; i < effects.size(); i++) {
				if (effects.get(i).isDirty()) return true;
			}
		} else return true;
		return false;
	}

	@Override
	public void setClean() {
		super.setClean();
		for (int i = 0; i < effects.size(); i++) {
			effects.get(i).setClean();
		}
		// Replaces the deleted list, so toXml stops writing those effects.
		deletedEffects = new ArrayList<ModelEffect>();
	}

	public boolean isSampleLoaded() {
		return isSampleLoaded;
	}

	/**
	 * Does not call setDirty; clearing the flag also drops the cached images named after the bank
	 * id.
	 */
	public void setSampleLoaded(boolean isSampleLoaded) {
		this.isSampleLoaded = isSampleLoaded;
		if (!isSampleLoaded) {
			FileCache cache = FileCache.instance();
			if (cache != null) {
				cache.clear(id + ".png");
				cache.clear(id + "_zoom.png");
			}
		}
	}

	public void setCountDown(int countDown) {
		setDirty();
		this.countDown = countDown;
	}

	public int getCountDown() {
		return countDown;
	}

	public void setShift(float time) {
		setDirty();
		shift = time;
	}

	public float getShift() {
		return shift;
	}

	public boolean isCompressed() {
		return isCompressed;
	}

	public void setCompressed(boolean isCompressed) {
		this.isCompressed = isCompressed;
		setDirty();
	}

	public int getSampleRateIndex() {
		return sampleRateIndex;
	}

	public void setSampleRateIndex(int index) {
		sampleRateIndex = index;
		setDirty();
	}

	public void deleteEffect(int position) {
		// An out-of-range position makes remove throw before anything is changed.
		ModelEffect effect = effects.remove(position);
		effect.delete();
		deletedEffects.add(effect);

		// mark the remaining effects dirty so they are saved again
		for (int i = 0; i < effects.size(); i++) {
			effects.get(i).setDirty();
		}
		setDirty();
	}

	public void moveEffect(int position1, int position2) {
		// Removes, then inserts into the shortened list; for [A,B,C], moving 0 to 2 gives [B,C,A].
		// Only the effects are marked dirty, which is enough for isDirty to report true.
		effects.add(position2, effects.remove(position1));
		// mark all effects dirty so they are saved again
		for (int i = 0; i < effects.size(); i++) {
			effects.get(i).setDirty();
		}
	}

	public ArrayList<ModelEffect> getEffects() {
		return effects;
	}

	public void addEffect(String fxId) {
		lastEffectId++;
		effects.add(ModelEffect.createNew(this, lastEffectId, fxId));
		setDirty();
	}

	@Override
	public long getBankId() {
		return id;
	}

	public ModelEffect getEffect(int position) {
		return effects.get(position);
	}

	public int getCountEffects(String fxId) {
		int count = 0;
		for (int i = 0; i < effects.size(); i++) {
			// Counts effects whose getId equals fxId; ids from lastEffectId play no part here.
			if (effects.get(i).getId().equals(fxId)) count++;
		}
		return count;
	}

	public float getCountDownSeconds() {
		// Converts the precount to seconds using the song's bpm.
		return Util.compassToSeconds(song.getBpm(), getCountDown());
	}
	
	public void setInvertSample(boolean invert) {
		invertSample = invert;
		setDirty();
	}
	
	public boolean getInvertSample() {
		return invertSample;
	}
	
	public void setGain(int db) {
		gain = db;
		setDirty();
	}

	public int getGain() {
		return gain;
	}
	
	public void setNoiseReduction(boolean isChecked) {
		this.noiseReduction = isChecked;
		setDirty();
	}
	
	public boolean getNoiseReduction() {
		return noiseReduction;
	}
	
	public boolean getClickRecord() {
		return clickDuringRecord;
	}

	public void setClickDuringRecord(boolean clickDuringRecord) {
		this.clickDuringRecord = clickDuringRecord;
		setDirty();
	}
	
	public boolean getVibrateRecord() {
		return vibrateDuringRecord;
	}

	public void setVibrateDuringRecord(boolean vibrateDuringRecord) {
		this.vibrateDuringRecord = vibrateDuringRecord;
		setDirty();
	}

}
