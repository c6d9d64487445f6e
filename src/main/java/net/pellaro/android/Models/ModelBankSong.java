/*
 * Models a song: tempo, style, audio profile, license and visibility, a list of every bank it
 * owns, and an ordered list of parts, each tying one loop to a grid of UNIT_TIMES slots that hold
 * repetition counts. createFromXml builds a summary shell from attributes. loadFromXml later walks
 * bank tags, adds device banks to banks, and hands the song's own tag to doLoadFromXml to read
 * basics and parts. Parts look up their loop by id, so loop banks must be read before the song
 * tag, which is why toXml writes loops first. sincIds then swaps temporary ids for server ids, and
 * the grid methods edit all parts column by column.
 */
package net.pellaro.android.Models;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Map;

import net.pellaro.android.R;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.ExceptionLoopsError;
import net.pellaro.android.Utils.ExceptionLoopsInfo;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.HelpTip;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ModelBankSong extends ModelBank {

	/**
	 * Upper bound on parts, checked by canAddLoops; addLoop and createNewLoop do not test it
	 * themselves.
	 */
	public final static int MAX_LOOPS = 24; 
	
	// Internal constats
	public final static int TIME_MAX = 4; // Maximun amount of loops repetitions
	public final static int UNIT_COMPASES = 6;
	public final static int UNIT_TIMES_COMPAS = 8;
	/**
	 * Length of every part's grid; fillEvents and isEmptyTime treat slots 0 to 47 as the whole
	 * song.
	 */
	public final static int UNIT_TIMES = UNIT_COMPASES * UNIT_TIMES_COMPAS; // 6 * 8 = 48 times
	
	// Fields
	private int bpm;
	private int style;
	private int audioProfile;
	/**
	 * Starts at 1 in the constructor and is overwritten by the basics tag; setLicense refuses
	 * changes when canChangeLicense is false.
	 */
	private int license;
	private boolean canChangeLicense;
	private boolean isPublic;
	/**
	 * Relative path read from the mp3 attribute; getUrl prefixes the static base URL from
	 * ModelSettings.
	 */
	private String url;
	private boolean isTutorial = false;
	
	/**
	 * Filled only by createFromXml; comments and remixes keep 0 when their attributes are missing
	 * or empty.
	 */
	public boolean isLocked = false;
	public int comments = 0;
	public int remixes = 0;
	
	public float rating;
	public int ratingVotes;
	
	public boolean ratingChanged = false;
	public boolean commentsChanged = false;
	public boolean remixesChanged = false;

	/* Internal fields */
	
	// Marks if the song has been fully loaded
	private boolean loaded;
	
	// Internal references
	private ArrayList<ModelBank> banks;
	/**
	 * Order here is the order used by getLoopPos, getSons, getActivePartAt and toXml.
	 */
	private ArrayList<ModelBankSongPart> parts;
	/**
	 * Parts removed by deletePart wait here so toXml still writes them; setCleanNonDepth removes
	 * their loops from banks and empties the list.
	 */
	private ArrayList<ModelBankSongPart> deletedParts;
	
	// Internal system counter
	private int lastPartId = 0;
	
	// Data property
	public boolean bpmWarningOk = false;
	/**
	 * Sent as music_style_suggestion only when non-empty; setStyleSuggestion marks the song dirty.
	 */
	private String styleSuggestion = "";
	
	// Clipboard
	protected ModelBankLoopChannel clipboardBank;
	
	// Creation constructor
	private ModelBankSong(boolean isNew) {
		super(isNew);
		startInit();
		// A song is its own song, so code that asks any bank for its song also works on the root.
		setSong(this);
		setType(BANK_TYPE_SONG); // Song
		banks = new ArrayList<ModelBank>();
		parts = new ArrayList<ModelBankSongPart>();
		deletedParts = new ArrayList<ModelBankSongPart>();
		license = 1;
		canChangeLicense = true;
		url = "";
		setLoaded(false);
		stopInit();
		
	}

	/**
	 * Use this to create a new, non saved yet, song
	 */
	public static ModelBankSong createNew() {
		// The defaults are set between startInit and stopInit. setBpm therefore takes its init
		// branch and skips marking loops dirty; with no parts yet there would be nothing to mark.
		ModelBankSong model = new ModelBankSong(true);
		model.startInit();
		model.setBpm(120);
		model.setStyle(-1);
		model.setAudioProfile(0);
		model.setPublic(false);
		// The duration starts at UNIT_COMPASES, 6 compasses.
		model.setDuration(UNIT_COMPASES);
		model.stopInit();
		return model;
	}

	@Override
	public HelpTip[] getTips() { 
		
		// A new array is built on every call; the four loop tips carry setWaitChange.
		HelpTip[] tips = new HelpTip[] {
			
			new HelpTip(R.string.tips_song_tutorial_title, R.string.tips_song_tutorial, 180, 80, 85, 20, 35),
			new HelpTip(R.string.tips_song_engine_title, R.string.tips_song_engine, 180, 80, 3, -100, -100),
			new HelpTip(R.string.tips_song_intro_title, R.string.tips_song_intro, 0, 80, 3, 80, 50),
			new HelpTip(R.string.tips_song_play_title, R.string.tips_song_play, 180, 80, 5, 20, 30),
			new HelpTip(R.string.tips_song_sequence_title, R.string.tips_song_sequence, 135, 80, 3, 185, 85),
			new HelpTip(R.string.tips_song_panel_title, R.string.tips_song_panel, 180, 80, 3, 222, 20),
			new HelpTip(R.string.tips_song_loop_1_title, R.string.tips_song_loop_1, 100, 80, 3, 100, 85).setWaitChange(),
			new HelpTip(R.string.tips_song_loop_2_title, R.string.tips_song_loop_2, 100, 80, 3, 100, 115).setWaitChange(),
			new HelpTip(R.string.tips_song_loop_3_title, R.string.tips_song_loop_3, 100, 80, 3, 100, 145).setWaitChange(),
			new HelpTip(R.string.tips_song_loop_4_title, R.string.tips_song_loop_4, 100, 80, 3, 100, 175).setWaitChange(),
			new HelpTip(R.string.tips_song_publish_title, R.string.tips_song_publish, 180, 80, 3, -100, -100),
			new HelpTip(R.string.tips_song_final_title, R.string.tips_song_final, 180, 80, 3, -100, -100),
			
	    };
	    
		return tips;
		
	}
		
	/* Internal loading */
	
	public static ModelBankSong createFromXml(XmlPullParser xpp) {

		// Builds only the summary shell from a listing tag; no banks or parts are read, so
		// isLoaded stays false until loadFromXml reaches the closing parts tag.
		ModelBankSong model = ModelBankSong.createNew();
		model.startInit();
		
		model.id = Long.parseLong(xpp.getAttributeValue(null, "id"));
		model.setName(xpp.getAttributeValue(null, "name"));
		String isPublic = xpp.getAttributeValue(null, "public");
		// The locked attribute is required; Integer.parseInt throws NumberFormatException when it
		// is absent.
		model.isLocked = Integer.parseInt(xpp.getAttributeValue(null, "locked")) == 1;
		// The public attribute is optional; when missing, the false set by createNew stays.
		if (isPublic != null && isPublic.length() > 0) {
			model.setPublic(Integer.parseInt(isPublic) == 1);
		}
		// rating and rating_votes are required; a missing rating makes Float.parseFloat throw.
		model.rating = Float.parseFloat(xpp.getAttributeValue(null, "rating"));
		model.ratingVotes = Integer.parseInt(xpp.getAttributeValue(null, "rating_votes"));
		
		String tempComments = xpp.getAttributeValue(null, "comments");
		
		if (tempComments != null && tempComments.length() > 0) {
			model.comments = Integer.parseInt(tempComments);
		}
		
		String tempRemixes = xpp.getAttributeValue(null, "remixes");
		
		if (tempRemixes != null && tempRemixes.length() > 0) {
			model.remixes = Integer.parseInt(tempRemixes);
		}
		
		// Requires the tutorial attribute to be present, since equalsIgnoreCase is called on its
		// value directly.
		model.isTutorial = xpp.getAttributeValue(null, "tutorial").equalsIgnoreCase("1");
		
		model.setUrl(xpp.getAttributeValue(null, "mp3"));
		
		// Clears the dirty state raised by setStyle in createNew, so values just read from the
		// server are not counted as edits.
		model.setClean();
		
		model.stopInit();

		return model;
			
	}

	private void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return ModelSettings.instance().getStaticUrl() + url;
	}
	
	public String getUrlBrowser() {
		return ModelSettings.instance().getBankUrl(id);
	}

	/**
	 * Used to load the song real data from XML,
	 * returning the first new bank of the given type
	 * 
	 * @throws IOException 
	 * @throws XmlPullParserException 
	 * @throws ExceptionLoops 
	 */
	public ModelBank loadFromXml(XmlPullParser xpp, int returnType) throws XmlPullParserException, IOException, ExceptionLoops {

		// Returns the first newly read bank whose type equals returnType, in document order. It
		// throws when nothing new was read or no new bank has that type; the song tag itself is
		// never among the new banks.
		ArrayList<ModelBank> newBanks = loadFromXml(xpp);
		
		if (newBanks.size() == 0) {
			throw new ExceptionLoopsError("No new bank created");
		} else {

			for (int i = 0; i < newBanks.size(); i++) {
				
				if (newBanks.get(i).getType() == returnType ) {
					return newBanks.get(i);
				}
			}
			
			throw new ExceptionLoopsError("Bank type " + BANK_TYPES[returnType] + " not founded in new banks");
			
		}
		
	}
	
	/**
	 * Used to load the song real data from XML
	 * Returning the whole new banks loaded
	 * 
	 * @throws IOException 
	 * @throws XmlPullParserException 
	 * @throws ExceptionLoops 
	 */
	public ArrayList<ModelBank> loadFromXml(XmlPullParser xpp) throws XmlPullParserException, IOException, ExceptionLoops {

		// Collects only the banks created by this call, while every one of them is also appended
		// to the song's banks.
		ArrayList<ModelBank> newBanks = new ArrayList<ModelBank>();
		
		int eventType = xpp.getEventType();
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			
			switch(eventType){

			case XmlPullParser.START_TAG:
				
				ModelBank newBank = null;
				
				// Each bank tag is dispatched on its device attribute. The checks are separate
				// ifs, so a device that matches no type leaves bankTypeFound false.
				if (xpp.getName().equalsIgnoreCase("bank")) {

					boolean bankTypeFound = false;
					
					long id = Long.parseLong(xpp.getAttributeValue(null, "id"));
					String deviceType = xpp.getAttributeValue(null, "device");
					
					if (deviceType.equalsIgnoreCase(BANK_TYPES[BANK_TYPE_MODULATOR])) {
						newBank = ModelBankModulator.createFromXml(xpp, id);
						bankTypeFound = true;
					}
					
					if (deviceType.equalsIgnoreCase(BANK_TYPES[BANK_TYPE_DRUMS])) {
						newBank = ModelBankDrums.createFromXml(xpp, id);
						bankTypeFound = true;
					}
					
					if (deviceType.equalsIgnoreCase(BANK_TYPES[BANK_TYPE_SYNTH])) {
						newBank = ModelBankSynth.createFromXml(xpp, id);
						bankTypeFound = true;
					}
					
					if (deviceType.equalsIgnoreCase(BANK_TYPES[BANK_TYPE_RECORD])) {
						newBank = ModelBankRecord.createFromXml(xpp, id);
						bankTypeFound = true;
					}
					
					if (deviceType.equalsIgnoreCase(BANK_TYPES[BANK_TYPE_LOOP])) {
						// Unlike the device banks, a loop receives the song in its factory call.
						newBank = ModelBankLoop.createFromXml(this, xpp, id);
						bankTypeFound = true;
					}
					
					// A created bank goes into both lists and is parented to this song before any
					// later tag is read.
					if (newBank != null) {
						newBanks.add(newBank);
						banks.add(newBank);
						newBank.setSong(this);
					}
					
					// The song itself
					if (deviceType.equalsIgnoreCase(BANK_TYPES[BANK_TYPE_SONG])) {
						doLoadFromXml(xpp);
						bankTypeFound = true;
					}
					
					// An unknown device aborts the whole load with ExceptionLoopsError; banks
					// already added stay in banks.
					if (!bankTypeFound) {
						throw new ExceptionLoopsError("Device not found: " + deviceType);
					}
					
				} 
				break;
				
			default:
				break;
				
			}
			
			// The event type is read again because the factories or doLoadFromXml may have moved
			// the parser. next is called only when not yet at the end, so the while test sees
			// END_DOCUMENT.
			eventType = xpp.getEventType();
			
			if (eventType != XmlPullParser.END_DOCUMENT) {
				eventType = xpp.next();
			}
			
		}
		
		return newBanks;

	}
	
	/**
	 * Used to load the song real data from XML
	 * 
	 * @throws ExceptionLoops 
	 * @throws IOException 
	 * @throws XmlPullParserException 
	 */
	private void doLoadFromXml(XmlPullParser xpp) throws ExceptionLoops, XmlPullParserException, IOException {

		startInit();
		
		// The parser still sits on the song's bank tag, so id comes from that tag.
		this.id = Long.parseLong(xpp.getAttributeValue(null, "id"));
		
		int eventType = xpp.getEventType();
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			
			switch(eventType){

			case XmlPullParser.START_TAG:
				
				if (xpp.getName().equalsIgnoreCase("basics")) {

					// Fields are assigned directly, not through setBpm or setAudioProfile, so no
					// loop is marked dirty and no cache is cleared while loading.
					name = xpp.getAttributeValue(null, "name");
					bpm = Integer.parseInt(xpp.getAttributeValue(null, "bpm"));
					audioProfile  = Integer.parseInt(xpp.getAttributeValue(null, "audio_profile"));
					
					String tempMusicStyle = xpp.getAttributeValue(null, "music_style");
					
					if (tempMusicStyle != null && tempMusicStyle.length() > 0) {
						setStyle(Integer.parseInt(tempMusicStyle));
					}
					
					license  = Integer.parseInt(xpp.getAttributeValue(null, "license"));
					
					canChangeLicense  = Integer.parseInt(xpp.getAttributeValue(null, "can_change_license")) == 1;
					
					String isPublic = xpp.getAttributeValue(null, "public");
					
					if (isPublic != null && isPublic.length() > 0) {
						setPublic(Integer.parseInt(isPublic) == 1);
					}
					
				} else if (xpp.getName().equalsIgnoreCase("part")) {
					
					// A part names its loop by bank id. getBankById ignores banks flagged new, so
					// the loop must be an already saved bank read earlier; otherwise the load
					// fails.
					int part = Integer.parseInt(xpp.getAttributeValue(null, "id"));
					long loop = Long.parseLong(xpp.getAttributeValue(null, "bank"));
					
					ModelBankLoop modelLoop = (ModelBankLoop) getBankById(loop);
					
					if (modelLoop == null)
						throw new ExceptionLoopsError("Error loading song " + getName() + ": Loop " + loop + " does not exists");
					
					ModelBankSongPart modelPart = ModelBankSongPart.createNew(this, part);
					modelPart.startInit();
					modelPart.setLoop(modelLoop);
					// Overwritten by each part read, so it ends as the last part's id, and addLoop
					// numbers new parts from there.
					lastPartId = part;
					
					String events = xpp.getAttributeValue(null, "events");
					
					// The events string is split on '|' into per-slot counts; for example "2|1|0"
					// sets slot 0 to 2, slot 1 to 1 and slot 2 to 0.
					String[] values = Util.fastSplit(events, '|');
					
					
					for (int i = 0 ; i < values.length ; i++) {
						modelPart.setTime(i, Integer.parseInt(values[i]));
					}
					
					// The part is marked clean while still in init, so the counts just set are not
					// treated as edits.
					modelPart.setClean();
					modelPart.stopInit();
					parts.add(modelPart);

				} 
				break;
				
			case XmlPullParser.END_TAG:
				
				// The closing parts tag ends the song: it is marked clean and loaded, and control
				// returns to loadFromXml with the parser on that end tag.
				if (xpp.getName().equalsIgnoreCase("parts")) {
					setClean();
					setLoaded(true);
					stopInit();
					return;
				}
				
				break;
				
			default:
				break;

			}
			
			eventType = xpp.next();

		}
		
		// Hitting the end of the document before the closing parts tag means the song block was
		// incomplete.
		throw new ExceptionLoopsError("Bad XML Format");
		
	}
	
	@Override
	public void toXml(XmlSerializer serializer, boolean debug) throws IllegalArgumentException, IllegalStateException, IOException, ExceptionLoops {

		// Loops must be before the parts
		for (int i = 0 ; i < parts.size() ; i++) {
			ModelBankLoop loop = parts.get(i).getLoop();
			loop.toXml(serializer, debug);
		}
		
		// Once the loops are out, an unchanged song is skipped unless debug output is requested.
		if (!isDirty() && !debug) return;

		serializer.startTag(null, "bank");
		
		serializer.attribute(null, "device", getTypeName());
		serializer.attribute(null, "id", Long.toString(id));
		
		// Mark the song as updated when any part has changed
		if (status == STATUS_CLEAN) {
			for (int i = 0 ; i < parts.size() ; i++) {
				if (parts.get(i).status != STATUS_CLEAN) {
					status = STATUS_UPDATE;
					break;
				}
			}
		}
		serializer.attribute(null, "status", Integer.toString(status));

		serializer.startTag(null, "basics");

		serializer.attribute(null, "name", getName());
		
		serializer.attribute(null, "bpm", Integer.toString(getBpm()));
		serializer.attribute(null, "audio_profile", Integer.toString(getAudioProfile()));
		serializer.attribute(null, "music_style", Integer.toString(getStyle()));
		if (styleSuggestion.length() > 0) {
			serializer.attribute(null, "music_style_suggestion", styleSuggestion);
		}
		serializer.attribute(null, "license", Integer.toString(getLicense()));
		// Visibility is written as "1" or "0"; canChangeLicense is not written back.
		serializer.attribute(null, "public", isPublic ? "1" : "0");
		
		serializer.endTag(null, "basics");

		serializer.startTag(null, "parts");

		for (int i = 0 ; i < parts.size() ; i++) {
			parts.get(i).toXml(serializer);
		}

		// Deleted parts follow the live ones inside the same parts element, so their removal is
		// sent too.
		for (int i = 0 ; i < deletedParts.size() ; i++) {
			deletedParts.get(i).toXml(serializer);
		}
		
		serializer.endTag(null, "parts");

		serializer.endTag(null, "bank");

	}

	/**
	 * doubleIds maps temporary ids to final ids. Only banks whose id is still temporary and
	 * present in the map are changed, each then marked clean; a bank with temp id 7 and the entry
	 * 7 to 120 ends with id 120.
	 */
	public void sincIds(Map<Long, Long> doubleIds) {
		
		for (int i = 0 ; i < banks.size() ; i++ ) {
			ModelBank bank = banks.get(i);
			if (bank.isIdTemp() && doubleIds.containsKey(bank.id)) {
				Long oldId = bank.id;
				Long newId = doubleIds.get(bank.id);
				if (ModelSettings.debug) Log.v("Mapping", oldId + " to " + newId);
				bank.id = newId;
				bank.setClean();
			}
		}
		
		// The song goes last. Its setClean also cleans parts and loops and drops deletedParts.
		if (isIdTemp()  && doubleIds.containsKey(getId())) {
			Long oldId = getId();
			Long newId = doubleIds.get(getId());
			if (ModelSettings.debug) Log.v("Mapping Song", oldId + " to " + newId);
			id = newId;
			setClean();
		}
	
	}
	
	@Override
	public void dumpDebug() {
		
		// Calls toXml with debug true so a clean song is still written; the output is logged only
		// when ModelSettings.debug is on, and any exception is printed and swallowed.
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
        try {
        	    
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag("", "debug");
            toXml(serializer, true);
            serializer.endTag("", "debug");
            serializer.endDocument();
            if (ModelSettings.debug) {
            	Log.v("Model", "\n\n" + writer.toString());
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
		
	}
	
	/**
	 * Same serialization as dumpDebug, but the text is returned. If anything throws, the result is
	 * the initial empty string, because debug is assigned only after endDocument.
	 */
	public String getDebug() {
		
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		String debug = "";
		
        try {
        	    
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag("", "debug");
            toXml(serializer, true);
            serializer.endTag("", "debug");
            serializer.endDocument();
            debug = writer.toString();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
		
		return debug;
	}
	
	/**
	 * The song is the root of the bank tree, so it has no parent and no siblings.
	 */
	@Override
	public ModelBank getParent() {
		return null;
	}

	@Override
	public ModelBank[] getSiblings() {
		return new ModelBank[]{};
	}

	@Override
	protected ArrayList<ModelBank> getSons() {
		ArrayList<ModelBank> sons = new ArrayList<ModelBank>();
		for (int i = 0 ; i < parts.size() ; i++) {
			sons.add(parts.get(i).getLoop());
		}
		return sons;
	}

	/**
	 * Cleans the song and its parts but not the loops. It also removes the loops of deleted parts
	 * from banks and starts a new empty deletedParts, so the next toXml no longer writes those
	 * parts.
	 */
	public void setCleanNonDepth() {
		super.setClean();
		for (int i = 0 ; i < parts.size() ; i++) {
			parts.get(i).setClean();
		}
		for (int i = 0 ; i < deletedParts.size() ; i++) {
			// Remove deleted loops from the song banks
			removeBank(deletedParts.get(i).getLoop());
		}
		deletedParts = new ArrayList<ModelBankSongPart>();
	}

	/**
	 * Runs setCleanNonDepth first; deleted parts are gone by the time the loops are cleaned, so
	 * only live loops are visited.
	 */
	@Override
	public void setClean() {
		setCleanNonDepth();
		// Loop parts
		for (int i = 0 ; i < parts.size() ; i++) {
			ModelBankLoop loop = parts.get(i).getLoop();
			loop.setClean();
		}
	}

	/**
	 * Used to change the style param directly
	 * 
	 * @param style
	 */
	public void setStyle(int style) {
		// Marks the song dirty even during loading; both XML readers call setClean afterward.
		setDirty();
		this.style = style;
	}

	public int getStyle() {
		return style;
	}

	/**
	 * Changes visibility without marking the song dirty, unlike the other setters.
	 */
	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}
	
	public boolean getPublic() {
		return isPublic;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
	
	public boolean isLoaded() {
		return this.loaded;
	}

	@Override
	public long getId() {
		return id;
	}

	/**
	 * Sums each part's total repetitions and multiplies by 4 to get compasses for
	 * Util.compassToSeconds. Two parts with 3 and 2 repetitions give 20 compasses at the current
	 * bpm.
	 */
	@Override
	public float getLengthSeconds() {

		int amountLoopsRepetitions = 0;
		
		for (int i = 0 ; i < parts.size() ; i++) {
			amountLoopsRepetitions += parts.get(i).getTotalRepetitions();
		}
		
		return Util.compassToSeconds(getBpm(), amountLoopsRepetitions * 4);
		
	}

	public int getBpm() {
		return bpm;
	}

	/**
	 * Outside init, each part's loop is marked dirty in depth unless that loop is itself
	 * initializing, so a tempo change reaches every loop's saved state.
	 */
	public void setBpm(int bpm) {
		
		this.bpm = bpm;
		
		// If not loading, mark all the part loops as dirty
		if (!init) {
			for (int i = 0 ; i < parts.size() ; i++) {
				if (!parts.get(i).getLoop().init) {
					parts.get(i).getLoop().setDirtyDepth();
				}
			}
		}
		
		setDirty();
	
	}

	/**
	 * Outside init, each part's loop has its cache cleared instead, unless that loop is
	 * initializing.
	 */
	public void setAudioProfile(int audioProfile) {
		
		this.audioProfile = audioProfile;
		
		// If not loading, clean the cache on all the part loops
		if (!init) {
			for (int i = 0 ; i < parts.size() ; i++) {
				if (!parts.get(i).getLoop().init) {
					parts.get(i).getLoop().clearCache();
				}
			}
		}
	

		setDirty();
		
	}

	public int getAudioProfile() {
		return audioProfile;
	}

	/**
	 * Throws ExceptionLoopsError and keeps the old license when canChangeLicense was loaded as
	 * false.
	 */
	public void setLicense(int license) throws ExceptionLoopsError {
		if (canChangeLicense) {
			this.license = license;
			setDirty();
		} else {
			throw new ExceptionLoopsError("Can't change the license because it's based in a share-alike license");
		}
	}

	public int getLicense() {
		return license;
	}
	
	public boolean canChangeLicense() {
		return canChangeLicense;
	}

	public void setStyleSuggestion(String styleSuggestion) {
		this.styleSuggestion = styleSuggestion;
		setDirty();
	}
	
	/**
	 * Only creates the part, numbered lastPartId plus one. Registering the loop in banks is left
	 * to the caller, as createNewLoop does.
	 */
	public void addLoop(ModelBankLoop bankLoop) {
		setDirty();
		lastPartId++;
		ModelBankSongPart bankLoopPart = ModelBankSongPart.createNew(this, lastPartId);
		bankLoopPart.setLoop(bankLoop);
		parts.add(bankLoopPart);
	}

	public int getCountLoops() {
		return parts.size();
	}

	/**
	 * Loops still flagged new are skipped, so an unsaved loop is never found by id; null means no
	 * match.
	 */
	public ModelBankLoop getLoopById(long loopId) {
		for (int i = 0 ; i < parts.size() ; i++) {
			ModelBankLoop bankLoop = parts.get(i).getLoop();
			if (bankLoop.id == loopId && !bankLoop.isNew()) {
				return bankLoop;
			}
		}

		return null;
	}

	/**
	 * Song, name and bank registration come before addLoop, which wraps the loop in a new part.
	 */
	public ModelBankLoop createNewLoop(String name) {

		ModelBankLoop modelLoop = ModelBankLoop.createNew();
		
		modelLoop.setSong(this);
		
		modelLoop.setName(name);

		banks.add(modelLoop);
		
		addLoop(modelLoop); // This set the song as dirty
		
		return modelLoop;
	}
	
	/**
	 * A bank missing from the list only logs a warning; nothing is thrown.
	 */
	public void removeBank(ModelBank bank) {
		boolean removed = banks.remove(bank);
		if (!removed)
			Log.w("Removing", "Not founded bank " + bank.getId());
		
	}

	public void addBank(ModelBank bank) {
		banks.add(bank);
	}

	public int getCountBanks() {
		return banks.size();
	}

	public ModelBank getBankByPosition(int position) {
		return banks.get(position);
	}

	/**
	 * Matches by id among banks not flagged new and returns the first hit, or null.
	 */
	public ModelBank getBankById(long id) {
		
		for (int i = 0 ; i < banks.size() ; i++) {
			
			ModelBank bank = banks.get(i);
			
			if (bank.id == id && !bank.isNew()) {
				return banks.get(i);
			}
			
		}

		return null;
	}

	/**
	 * Only synth, drums, modulator and record banks can be made here; loops go through
	 * createNewLoop, and any other type throws.
	 */
	public ModelBank createNewBank(int type) {
		
		ModelBank bank = null;
		
		switch (type) {
		case BANK_TYPE_SYNTH: // Synth
			bank = ModelBankSynth.createNew();
			break;
		case BANK_TYPE_DRUMS: // Drums
			bank = ModelBankDrums.createNew();
			break;
		case BANK_TYPE_MODULATOR: // Modulator
			bank = ModelBankModulator.createNew();
			break;
		case BANK_TYPE_RECORD: // Record
			bank = ModelBankRecord.createNew();
			break;
		default:
			throw new RuntimeException("Wrong bank type: " + type);
		}

		// Set default parent and name
		bank.setSong(this);
		// The name comes from Util.nextNameNumber, given every existing bank of the same type and
		// the bank's default name followed by a space.
		bank.setName(Util.nextNameNumber(getBanks(bank.getType()), bank.getName() + " "));

		// Add the new bank to the song
		addBank(bank);

		return bank;
		
	}

	/**
	 * The filter checks type only, so deleted and new banks are included.
	 */
	private ArrayList<ModelBank> getBanks(int type) {
		ArrayList<ModelBank> list = new ArrayList<ModelBank>();
		for (int i = 0 ; i < banks.size() ; i++) {
			ModelBank bank = banks.get(i);
			if (bank.getType() == type) {
				list.add(bank);
			}
		}
		return list;
	}

	/**
	 * Clear the cache for all the loops that has
	 * this bank
	 * 
	 * @param bank
	 */
	public void clearCacheLoopsWithBank(ModelBank bank) {
		// Only loops of current parts are visited; loops of deleted parts keep their caches.
		for (int i = 0 ; i < parts.size() ; i++) {
			ModelBankLoop loop = parts.get(i).getLoop();
			if (loop.hasBank(bank)) {
				loop.clearCache();
			}
		}
	}

	/**
	 * Same scan as clearCacheLoopsWithBank, but each matching loop is refreshed.
	 */
	public void refreshLoopsWithBank(ModelBank bank) {
		for (int i = 0 ; i < parts.size() ; i++) {
			ModelBankLoop loop = parts.get(i).getLoop();
			if (loop.hasBank(bank)) {
				loop.refresh();
			}
		}
	}

	/**
	 * Used to check for max parts creation
	 * 
	 * @return true if there is less than MAX_LOOPS
	 */
	public boolean canAddLoops() {
		// With 24 parts this returns false.
		return parts.size() < ModelBankSong.MAX_LOOPS;
	}
	
	@Override
	public boolean isDirty() {

		// The song counts as dirty when it or any part is dirty; loop contents are checked only by
		// isDirtyDepth.
		if (!super.isDirty()) {
			
			for (int i = 0 ; i < parts.size() ; i++) {
				if (parts.get(i).isDirty()) {
					return true;
				}
			}
			
			return false;
			
		} else {
			return true;
		}

	}

	@Override
	public boolean isDirtyDepth() {

		// Adds the depth check of each part's loop to isDirty.
		if (!isDirty()) {
			
			for (int i = 0 ; i < parts.size() ; i++) {
				ModelBankLoop loop = parts.get(i).getLoop();
				if (loop.isDirtyDepth()) {
					return true;
				}
			}
			
			return false;
			
		} else {
			return true;
		}

	}

	public void deletePart(int position) {
		
		// Out-of-range positions are ignored.
		if (position >= 0 && position < parts.size()) {
			
			setDirty();
	
			// The part is removed before fillEvents, so its slots no longer count as filled when
			// gaps are closed.
			ModelBankSongPart part = parts.remove(position);
			
			// Delete the empty columns left behind
			this.fillEvents();
	
			// Delete bank loop
			part.getLoop().delete();
				
			// The deleted part keeps its loop, which stays in banks until setCleanNonDepth removes
			// it.
			part.delete();
			deletedParts.add(part);
	
		}

	}

	/**
	 * Delete every empty column that lies before
	 * the last non empty one
	 */
	private void fillEvents() {
		
		// Find holes (right to left) and save them to delete
		ArrayList<Integer> columnsToFill = new ArrayList<Integer>();
		
		// Stays true once any filled column has been seen; columns after the last filled one are
		// never collected.
		boolean foundNotEmpty = false;
		
		// Scans from slot 47 down to 0. For example, with slots 0 and 2 filled and slot 1 empty,
		// only 1 is collected.
		for (int i = ModelBankSong.UNIT_TIMES - 1 ; i >= 0 ; i--) {
		
			int currentColumnNotEmpty = -1;
			
			for (int j = 0 ; j < parts.size() ; j++) {
				if (parts.get(j).getTime(i) > 0) {
					currentColumnNotEmpty = i;
					foundNotEmpty = true;
					break;
				}
			}
			
			// An empty column is recorded only after a filled one has been seen to its right, so
			// only gaps before the last filled column are removed.
			if (foundNotEmpty && currentColumnNotEmpty == -1) {
				columnsToFill.add(i); // Save this one to delete
			}
				
		}
			
		// Indices are stored from high to low and deleted in that order across all parts.
		for (int i = 0 ; i < columnsToFill.size() ; i++) {
			int column = columnsToFill.get(i);
			deleteColumn(column);
		}
		
	}

	/**
	 * Returns the live list, not a copy, so changes by the caller alter the song.
	 */
	public ArrayList<ModelBankSongPart> getParts() {
		return parts;
	}

	/**
	 * Increase the repetitions of the part at the given time,
	 * clearing that time on the other parts
	 * 
	 * @param part
	 * @param time
	 * @throws ExceptionLoopsInfo when the previous time is empty
	 */
	public void toggleTime(ModelBankSongPart part, int time) throws ExceptionLoopsInfo {

		// canAdd turns true when time is 0 or any part fills time minus 1; canDelete turns false
		// when any part fills time plus 1.
		boolean canDelete = true;
		boolean canAdd = false;
		
		int partsCount = parts.size();

		for (int i = 0 ; i < partsCount ; i++) {
			ModelBankSongPart currentPart = parts.get(i);
			int currentPartTimeValue = currentPart.getTime(time);
			
			if (time - 1 < 0 || currentPart.getTime(time - 1) > 0) {
				canAdd = true;
			}
			
			if (time + 1 < ModelBankSong.UNIT_TIMES && currentPart.getTime(time + 1) > 0) {
				canDelete = false;
			}
			
			// Any other part's count at this slot is zeroed, so only the toggled part stays active
			// there.
			if (currentPart != part && currentPartTimeValue > 0) {
				currentPart.setTime(time, 0);
			}
		}
		
		// A slot cannot be started while the one before it is empty.
		if (!canAdd) {
			throw new ExceptionLoopsInfo("Please, fill previous times before");
		}
		
		// Counts cycle upward. Past TIME_MAX they go to 0 when the next slot is empty, or to 1
		// when it is filled so no gap opens: 4 becomes 0 or 1.
		int repetitions = part.getTime(time) + 1;
		
		if (repetitions > ModelBankSong.TIME_MAX) {
			if (canDelete) {
				repetitions = 0;
			} else {
				repetitions = 1;
			}
		}
		part.setTime(time, repetitions);
		
	}
	
	public void resetGrid() {
		for (int i = 0 ; i < parts.size() ; i++) {
			parts.get(i).reset();
		}		
	}

	public boolean isEmptyTime(int position) {
		
		// Positions at or past UNIT_TIMES always count as empty.
		if (position < UNIT_TIMES) {
			
			for (int i = 0 ; i < parts.size() ; i++) {
				if (parts.get(i).getTime(position) > 0) {
					return false;
				}
			}
			
			return true;
			
		} else {
			return true;
		}
		
	}

	public ModelBankLoop getActiveLoopAt(int time) throws ExceptionLoops {
		return getActivePartAt(time).getLoop();
	}

	/**
	 * Returns the first part, in part order, with a count at that slot, and throws
	 * ExceptionLoopsInfo when none has one.
	 */
	public ModelBankSongPart getActivePartAt(int time) throws ExceptionLoops {
		for (int i = 0 ; i < parts.size() ; i++) {
			if (parts.get(i).getTime(time) > 0) {
				return parts.get(i);
			}
		}
		
		throw new ExceptionLoopsInfo("No looop at " + time);
	}

	/**
	 * Empty means no parts; banks may still hold device banks.
	 */
	public boolean isEmpty() {
		return parts.isEmpty();
	}

	/**
	 * Return all the song banks, loops included
	 * @return
	 */
	public ArrayList<ModelBank> getBanks() {
		return this.banks;
	}

	/**
	 * True only for a record bank not marked deleted whose sample is loaded.
	 */
	public boolean hasSample() {
		
		for (int i = 0 ; i < banks.size() ; i++) {
			ModelBank bank = banks.get(i);
			// Not deleted record banks
			if (bank.getStatus() != STATUS_DELETE) {
				if (bank.getType() == BANK_TYPE_RECORD && ((ModelBankRecord) bank).isSampleLoaded) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Compares by reference and returns the part index, or -1 when no part uses the loop.
	 */
	public int getLoopPos(ModelBankLoop loop) {
		
		for (int i = 0 ; i < parts.size() ; i++) {
			if (parts.get(i).getLoop() == loop) {
				return i;
			}
		}
		
		return -1;

	}

	/**
	 * Each column operation is applied to every part at the same position, keeping all grids
	 * aligned.
	 */
	public void insertColumn(int position) {
		for (int i = 0 ; i < parts.size() ; i++) {
			parts.get(i).insertColumn(position);
		}
	}

	public void resetFromColumn(int position) {
		for (int i = 0 ; i < parts.size() ; i++) {
			parts.get(i).resetFrom(position);
		}
	}

	public void deleteColumn(int position) {
		for (int i = 0 ; i < parts.size() ; i++) {
			parts.get(i).deleteColumn(position);
		}
	}

	public void clipboardCopy(ModelBankLoopChannel bank) {
		// Keeps the given reference; nothing is copied here.
		clipboardBank = bank;
	}

	public ModelBankLoopChannel clipboardGet() {
		return clipboardBank;
	}

	public boolean clipboardIsEmpty() {
		// Also treated as empty when the copied channel's bank has since been deleted.
		return clipboardBank == null || clipboardBank.getBank().isDeleted();
	}

	public boolean isTutorial() {
		return isTutorial;
	}
	
}
