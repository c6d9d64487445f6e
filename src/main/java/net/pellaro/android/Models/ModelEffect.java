/*
 * Represents one audio effect attached to a container, either a loop channel or a recording, with
 * an effect id, display name, mix, solo and mute flags, and four parameters stored as strings. The
 * constructor looks up the name by the id's position in EFFECT_LOOPS or EFFECT_RECORDER, chosen by
 * the container type, and fills per-effect default parameters. createFromXml reads an effect
 * element's attributes, then advances to its end tag; toXml writes the same attributes. Setters
 * call setDirty, which also marks the container and clears that container's bank from FileCache.
 */
package net.pellaro.android.Models;

import java.io.IOException;

import net.pellaro.android.App;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.ExceptionLoopsError;
import net.pellaro.android.Utils.FileCache;
import net.pellaro.android.Utils.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ModelEffect extends ModelElement {

	/**
	 * Sets both the length of params and the attributes param_1 to param_4 in XML.
	 */
	public static final int EFFECT_COUNT_PARAMS = 4;
	public static final String EFFECT_LOOP_DELAY 			= "delay";
	public static final String EFFECT_LOOP_FLANGER			= "flanger";
	public static final String EFFECT_LOOP_CHORUS 			= "chorus";
	public static final String EFFECT_LOOP_TUBEDISTORTION 	= "tube_distortion";
	public static final String EFFECT_LOOP_TREMOLO 			= "tremolo";
	public static final String EFFECT_LOOP_AUTOWAH 			= "auto_wah";
	public static final String EFFECT_LOOP_REVERB 			= "reverb";
	public static final String EFFECT_LOOP_PHASER 			= "phaser";
	public static final String EFFECT_LOOP_PARAMETRIC_EQ 	= "parametric_eq";
	public static final String EFFECT_LOOP_COMPRESSOR 		= "compressor";

	public static final String EFFECT_RECORDER_VOCODER 		= "vocoder";
	public static final String EFFECT_RECORDER_ALIEN		= "alien";
	
	/**
	 * The position of an id in this array selects its display name in App.effectsLoopNames, so the
	 * two orders must match.
	 */
	public static final String[]EFFECT_LOOPS = new String[]{
		EFFECT_LOOP_DELAY,
		EFFECT_LOOP_FLANGER,
		EFFECT_LOOP_CHORUS,
		EFFECT_LOOP_TUBEDISTORTION,
		EFFECT_LOOP_TREMOLO,
		EFFECT_LOOP_AUTOWAH,
		EFFECT_LOOP_REVERB,
		EFFECT_LOOP_PHASER,
		EFFECT_LOOP_PARAMETRIC_EQ,
		EFFECT_LOOP_COMPRESSOR
	};
	
	public static final String[]EFFECT_RECORDER = new String[]{
		EFFECT_RECORDER_VOCODER,
		EFFECT_RECORDER_ALIEN
	};
	
	/**
	 * Returns a new empty array on each call.
	 */
	public static int[] getLoopLockedEffects(){
		return new int[0];
	}

	//effect model containers (ModelBankRecord, ModelBankLoopChannel)
	public interface ModelEffectContainer {
		public void setDirty();
		public long getBankId();
	}

	protected String name;
	protected String effectId;
	protected int effectPosition;
	
	private int id;
	private String []params;
	private int mix;
	private boolean solo;
	private boolean mute;
	private ModelEffectContainer container;

	public ModelEffect(boolean isNew, ModelEffectContainer container, String effectId) {
		super(isNew);
		this.container = container;
		this.effectId = effectId;
		
		// Mix defaults to 100, and every parameter defaults to "0" unless the effect-specific
		// block below overrides it.
		mix = 100;
		params = new String[EFFECT_COUNT_PARAMS];
		for(int i = 0;i< EFFECT_COUNT_PARAMS;i++){
			params[i] = "0";
		}

		// Any exception during the name lookup sets the name to "Error!"; a container of neither
		// type leaves the name null.
		try {
			if (container instanceof ModelBankLoopChannel) {
				name = App.effectsLoopNames[Util.getStringIndex(ModelEffect.EFFECT_LOOPS, this.effectId)];
			}

			if (container instanceof ModelBankRecord) {
				name = App.effectsRecoderNames[Util.getStringIndex(ModelEffect.EFFECT_RECORDER, this.effectId)];
			}
		} catch (Exception ex){
			name = "Error!";
			ex.printStackTrace();
		}

		// effectId must not be null, because each check below calls equals on it.
		if(effectId.equals(EFFECT_LOOP_FLANGER)){
			params[0] = "15";
			params[1] = "60";
			params[2] = "60";
		}

		if(effectId.equals(EFFECT_LOOP_TREMOLO)){
			params[0] = "16";
			params[1] = "50";
			params[2] = "0";
		}
		
		if(effectId.equals(ModelEffect.EFFECT_LOOP_AUTOWAH)){
			params[0] = "16";
			params[1] = "75";
			params[2] = "100";
			params[3] = "0";
		}
		
		if(effectId.equals(EFFECT_LOOP_CHORUS)){
			params[0] = "20";
			params[1] = "80";
		}
		
		if(effectId.equals(ModelEffect.EFFECT_LOOP_TUBEDISTORTION)){
			params[0] = "50";
			params[1] = "50";
			params[2] = "50";
			params[3] = "50";
		}
		
		if(effectId.equals(ModelEffect.EFFECT_LOOP_PHASER)){
			params[0] = "20";
			params[1] = "80";
		}
		
		if(effectId.equals(ModelEffect.EFFECT_LOOP_REVERB)){
			params[0] = "10";
			params[1] = "25";
			mix = 30;
		}
		
		if(effectId.equals(ModelEffect.EFFECT_LOOP_DELAY)){
			params[0] = "2";
			params[1] = "50";
		}
		
		if(effectId.equals(EFFECT_LOOP_PARAMETRIC_EQ)){
			params[0] = "4000";
			params[1] = "50";
			params[2] = "10";
			params[3] = "0";
		}
		
		if(effectId.equals(EFFECT_LOOP_COMPRESSOR)){
			params[0] = "50";
			params[1] = "50";
			params[2] = "50";
			params[3] = "50";
		}
		
		if(effectId.equals(EFFECT_RECORDER_VOCODER)){
			params[0] = "200"; //low freq
			params[1] = "4500"; //high freq
			params[2] = "0.8"; //sensitivity
			params[3] = "0"; //initial tone
		}
		
		if(effectId.equals(EFFECT_RECORDER_ALIEN)){
			params[0] = "16"; //FREQ
			params[1] = "0"; //WAVE
			params[2] = "50"; //SMOOTH
			params[3] = "10"; //COLOR
		}
	}

	public static ModelEffect createNew(ModelEffectContainer container, int id, String effectId){
		ModelEffect m = new ModelEffect(true, container, effectId);
		m.id = id;
		return m;
	}
	
	/**
	 * The parser must be on the effect start tag, because the attributes are read before it
	 * advances. solo, mute and mix must be present and numeric; the parameter attributes replace
	 * the constructor defaults as they are.
	 */
	protected static ModelEffect createFromXml(XmlPullParser xpp, ModelEffectContainer container, int id) throws XmlPullParserException, IOException, ExceptionLoops{
		String effectId  = xpp.getAttributeValue(null, "effect");
		ModelEffect m = createNew(container, id, effectId);
		int eventType = xpp.getEventType();
		
		m.solo = Integer.parseInt(xpp.getAttributeValue(null, "solo")) == 1;
		m.mute = Integer.parseInt(xpp.getAttributeValue(null, "mute")) == 1;
		m.mix = Integer.parseInt(xpp.getAttributeValue(null, "mix"));

		for(int i=0;i< EFFECT_COUNT_PARAMS;i++){
			m.params[i] = xpp.getAttributeValue(null, "param_"+(i+1));
		}
		
		// Advances until an end tag named effect, in any case, and throws if the document ends
		// first.
		while (eventType != XmlPullParser.END_DOCUMENT) {
		    switch(eventType) {
		        case XmlPullParser.END_TAG:
		        	if(xpp.getName().equalsIgnoreCase("effect")){
			        	// Resets the insert status set by createNew, since a loaded effect is
			        	// unchanged.
			        	m.status = STATUS_CLEAN;
			        	return m;
		        	}
		    }
		    eventType = xpp.next();
		}
		
		throw new ExceptionLoopsError("Bad XML Format");
	}
	
	/**
	 * Writes solo and mute as 1 or 0, the form createFromXml parses back; order and status come
	 * from the caller and the current state.
	 */
	public void toXml(XmlSerializer serializer, int order) throws IllegalArgumentException, IllegalStateException, IOException{
		serializer.startTag(null, "effect");
		
		serializer.attribute(null, "order", Integer.toString(order));
		serializer.attribute(null, "id", Integer.toString(id));
		serializer.attribute(null, "status", Integer.toString(status));
		serializer.attribute(null, "effect", effectId);
		serializer.attribute(null, "solo", isSolo() ? "1" : "0");
		serializer.attribute(null, "mute", isMute() ? "1" : "0");
		serializer.attribute(null, "mix", Integer.toString(mix));
		
		for(int i=0;i< EFFECT_COUNT_PARAMS;i++){
			serializer.attribute(null, "param_"+(i+1), params[i]);
		}
		
		serializer.endTag(null, "effect");
	}
	
	/**
	 * Applies the base status rule, then, outside init, notifies the container and drops cached
	 * files for its bank. If FileCache has no instance, the cache step is skipped.
	 */
	@Override
	public void setDirty() {
		if(!init){
			if(status == ModelElement.STATUS_CLEAN){
				status = ModelElement.STATUS_UPDATE;
			}
		}
		if(!init){
			container.setDirty();
			
			FileCache cache = FileCache.instance();
			if(cache != null){
				cache.clear(container.getBankId());
			}
		}
	}
	
	public String getId(){
		return effectId;
	}
	
	public String getName(){
		return name;
	}
	
	/**
	 * Only changes the status, without notifying the container.
	 */
	public void delete(){
		status = ModelElement.STATUS_DELETE;
	}
	
	public void setSolo(boolean solo){
		setDirty();
		this.solo = solo;
		
	}
	
	public boolean isSolo(){
		return solo;
	}
	
	public void setMute(boolean mute){
		setDirty();
		this.mute = mute;
		
	}
	
	public boolean isMute(){
		return mute;
	}

	public int getMix(){
		return mix;
	}

	//(0-100)
	public void setMix(int depth){
		mix = depth;
		setDirty();
	}
	
	/**
	 * i must be from 0 to EFFECT_COUNT_PARAMS - 1.
	 */
	public void setParam(int i, String progress){
		params[i] = progress;
		setDirty();
	}
	
	public String getParam(int i){
		return params[i];
	}
	
	/**
	 * Copies everything except id, effectId, status and container, and does not mark anything
	 * dirty.
	 */
	public void pasteProperties(ModelEffect original){
		effectPosition = original.effectPosition;
		name = original.name;
		solo = original.solo;
		mute = original.mute;
		mix = original.mix;
		
		for (int i = 0; i < original.params.length; i++) {
		    params[i] = original.params[i];
		}
	}
}
