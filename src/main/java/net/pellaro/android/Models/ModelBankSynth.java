/*
 * Models a synth bank as 37 note rows over four compases of 16 times each, plus three per-compas
 * bend curves (LFO depth, VCF cutoff, VCF resonance) and shared static lists of instruments and
 * their categories. Raw notes live in notes, indexed by note number, while scaledNotes is rebuilt
 * from them through the current scale, octave and the instrument's disabled notes each time
 * setScale or setOctave runs. createNew gives defaults; createFromXml starts from those defaults
 * and overwrites them from the "basics" tag, and toXml writes the scaled notes back in the same
 * attribute layout. Bend curves are point lists over an x range of 0 to 1 per compas, and setting
 * one compas pulls the touching ends of its neighbours to the same y.
 */
package net.pellaro.android.Models;

import android.graphics.PointF;

import java.io.IOException;
import java.util.ArrayList;

import net.pellaro.android.App;
import net.pellaro.android.R;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.ExceptionLoopsError;
import net.pellaro.android.Utils.ExceptionLoopsInfo;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.HelpTip;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ModelBankSynth extends ModelBank implements ModelInstrument.ModelBankWithInstruments {
	
	public static final int NOTE_C = 0;
	public static final int NOTE_CS = 1;
	public static final int NOTE_D = 2;
	public static final int NOTE_EB = 3;
	public static final int NOTE_E = 4;
	public static final int NOTE_F = 5;
	public static final int NOTE_FS = 6;
	public static final int NOTE_G = 7;
	public static final int NOTE_GS = 8;
	public static final int NOTE_A = 9;
	public static final int NOTE_BB = 10;
	public static final int NOTE_B = 11;
	
	public static final String NOTES_NAMES[] = {"C","C#","D","D#","E","F","F#","G","G#","A","A#","B"};
	public static final boolean NOTES_WHITE[] = { true, false, true, false, true, true, false, true, false, true, false, true };
	
	public static final int COUNT_NOTES = 37;
	public static final int SYNTH_COMPASES = 4;
	public static final int SYNTH_NOTES_MAX = 48;
	public static final int SYNTH_TIMES_COMPAS = 16;
	/**
	 * 16 times per compas times 4 compases gives 64 song times; song time t belongs to compas t/16
	 * at position t%16.
	 */
	public static final int SYNTH_TIMES = SYNTH_TIMES_COMPAS*SYNTH_COMPASES;
	private static final int OCTAVES = 3;
	
	private int scale;
	private int octave;
	private boolean portamento;
	private int portamentoTime;
	private int lfoWaveform;
	private int lfoCycles;
	private ModelInstrument instrument;
	private ModelBankSynthNote notes[];
	private ModelBankSynthNote scaledNotes[];
	private int noteDuration;
	private int vcfType = 0;

	// Predefined bendings (points), one set of points per compas
	// vcf = voltage controlled filter
	private ArrayList<PointF> pointsLfo[];  
	private ArrayList<PointF> pointsVcfCutoff[];
	private ArrayList<PointF> pointsVcfRes[];
	
	public static ArrayList<ModelInstrumentCategory> instrumentCategories = new ArrayList<ModelInstrumentCategory>(); 
	public static ArrayList<ModelInstrument> instruments = new ArrayList<ModelInstrument>();

	/**
	 * Builds every note row and the default bend curves; scaledNotes stays null until a scale is
	 * set, which createNew does.
	 */
	private ModelBankSynth(boolean isNew) {
		super(isNew);
		startInit();
		setType(BANK_TYPE_SYNTH);
		notes = new ModelBankSynthNote[COUNT_NOTES];
		for (int i=0;i<COUNT_NOTES;i++) notes[i] = new ModelBankSynthNote(this,i);
		resetBendsPoints();
		stopInit();
	}
	
	public HelpTip[] getTips() {
		HelpTip[] t = new HelpTip[7];
		t[0] = new HelpTip(R.string.tips_synth_intro_title,R.string.tips_synth_intro,135,80,3,215,90);
		t[1] = new HelpTip(R.string.tips_synth_panel_title,R.string.tips_synth_panel,180,80,3,222,20);
		t[2] = new HelpTip(R.string.typs_synth_instrument_title,R.string.typs_synth_instrument,270,48,80,180,10);
		t[3] = new HelpTip(R.string.tips_synth_views_title,R.string.tips_synth_views,270,48,80,285,10);
		t[4] = new HelpTip(R.string.tips_synth_curves_title,R.string.tips_synth_curves,270,48,80,285,10);
		t[5] = new HelpTip(R.string.tips_synth_zoom_title,R.string.tips_synth_zoom,90,48,80,50,10);
		t[6] = new HelpTip(R.string.tips_bank_final_title,R.string.tips_bank_final,90,48,80,-100,-100);
		return t;
	}	

	/**
	 * The instrument is assigned before setScale because setScale calls refreshScale, which reads
	 * instrument.getDisabled().
	 */
	public static ModelBankSynth createNew() {
		
		ModelBankSynth bank = new ModelBankSynth(true);
		bank.startInit();
		bank.setDuration(1);
		
		// With no instruments loaded a placeholder is added so instruments.get(0) below has an
		// element.
		if (instruments.size() == 0) {
			ModelInstrumentCategory cat = new ModelInstrumentCategory("Please Reload","Please Reload");
			instruments.add(new ModelInstrument("Please Reload", "Please Reload", cat));
		}

		bank.instrument = instruments.get(0);
		bank.octave = 1;
		bank.setScale(0);
		bank.noteDuration = 2;
		bank.portamento = false;
		bank.portamentoTime = 60;
		bank.lfoWaveform = 0;
		bank.lfoCycles = 64;
		bank.vcfType = 0;
		
		bank.stopInit();
		return bank;
	}

	// Create from XML
	protected static ModelBankSynth createFromXml(XmlPullParser xpp,long id) throws XmlPullParserException,IOException,ExceptionLoops {

		String s,s2;
		int i,compas;
		
		// Starts from createNew so fields not carried in the XML keep their defaults, including
		// the flat bend curves.
		ModelBankSynth bank = ModelBankSynth.createNew();
		bank.startInit();
		bank.id = id;
		
		int eventType = xpp.getEventType();
	    // Only the "basics" start tag is read; the closing "bank" tag returns the bank, and
	    // reaching the end of the document without it throws.
	    while (eventType != XmlPullParser.END_DOCUMENT) {
		    switch (eventType){
		        case XmlPullParser.START_TAG:
		    		if(xpp.getName().equalsIgnoreCase("basics")){
		    			bank.setName(xpp.getAttributeValue(null,"name"));
		    			bank.setDuration(Integer.parseInt(xpp.getAttributeValue(null,"duration")));
		    			
		    			s = xpp.getAttributeValue(null,"bank_synth_instrument");
		    			// If no instrument id matches, the default first instrument from createNew
		    			// stays in place.
		    			for (i=0;i<instruments.size();i++) {
		    				if (instruments.get(i).getId().equals(s)) {
		    					bank.setInstrument(instruments.get(i));
		    					break;
		    				}
		    			}

		    			// setScale and setOctave recompute the scaled notes. setInstrument does
		    			// not.
		    			bank.setScale(Integer.parseInt(xpp.getAttributeValue(null,"scale")));
		    			bank.setOctave(Integer.parseInt(xpp.getAttributeValue(null,"octave")));
		    			bank.setPortamento(Integer.parseInt(xpp.getAttributeValue(null,"portamento"))==1);
		    			bank.setPortamentoTime(Integer.parseInt(xpp.getAttributeValue(null,"portamento_time")));

		    			s = xpp.getAttributeValue(null,"lfo_waveform");
		    			// An empty lfo_waveform is read back as -1, the value toXml writes as "".
		    			if (s.length()>0) {
		    				bank.setLFoWaveform(Integer.parseInt(s));
		    			} else {
		    				bank.setLFoWaveform(-1);
		    			}
		    			bank.setLfoCycles(Integer.parseInt(xpp.getAttributeValue(null,"lfo_cycles")));
		    			
		    			// Each event is time:note:duration with time local to the compas. For
		    			// example "3:14:2:0" in events_2 gives song time 16+3=19 and sets
		    			// notes[14].times[19] to 2; any fourth field is not read.
		    			for (compas=0;compas<SYNTH_COMPASES;compas++) {
			    			s2 = xpp.getAttributeValue(null,"events_"+(compas+1));
			    			String[] events = Util.fastSplit(s2, '|');
			    			for (i=0;i<events.length;i++) if (events[i].length()>0) {
			    				String[] event = Util.fastSplit(events[i], ':');
			    				int time = compas*SYNTH_TIMES_COMPAS+Integer.parseInt(event[0]);
			    				int note = Integer.parseInt(event[1]);
			    				int duration = Integer.parseInt(event[2]);
			    				// Only the upper bounds are checked here.
			    				if (note>=bank.notes.length) throw new ExceptionLoopsError("The note "+note+" is out of range");
			    				if (time>=ModelBankSynth.SYNTH_TIMES) throw new ExceptionLoopsError("The time "+time+" is out of range");					
			    				bank.notes[note].times[time] = duration;						
			    			}
		    			}
		    			
		    			// An empty curve string, as written for compases beyond the duration,
		    			// leaves that compas on its default curve.
		    			for (compas=0;compas<SYNTH_COMPASES;compas++) {
			    			s2 = xpp.getAttributeValue(null,"lfo_depth_bend_data_"+(compas+1));
			    			if (s2.length()>0) bank.pointsLfo[compas] = getPointsFromString(s2);
			    			s2 = xpp.getAttributeValue(null,"vcf_cutoff_bend_data_"+(compas+1));
			    			if (s2.length()>0) bank.pointsVcfCutoff[compas] = getPointsFromString(s2);			    			
			    			s2 = xpp.getAttributeValue(null,"vcf_res_bend_data_"+(compas+1));
			    			if (s2.length()>0) bank.pointsVcfRes[compas] = getPointsFromString(s2);			    			
		    			}

		    			s2 = xpp.getAttributeValue(null,"vcf_type");
		    			// vcf_type may be absent, in which case the type stays 0; it is assigned
		    			// directly, so setVcfType's curve reset does not run.
		    			if (s2 != null) bank.vcfType = Integer.parseInt(s2);
		    			
		    		}
			        break;
		        	
		        case XmlPullParser.END_TAG:
		    		if(xpp.getName().equalsIgnoreCase("bank")){
		    			// The freshly parsed bank is marked clean so loading does not count as an
		    			// unsaved change.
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

	// Creates the XML for this bank
	public void toXml(XmlSerializer serializer,boolean debug) throws IllegalArgumentException, IllegalStateException, IOException, ExceptionLoops {
	
		serializer.startTag(null, "bank");
		serializer.attribute(null, "device", getTypeName());
		serializer.attribute(null, "id", Long.toString(id));
		serializer.attribute(null, "status", Integer.toString(status));
		
		serializer.startTag(null, "basics");
		serializer.attribute(null, "name", getName());
		serializer.attribute(null, "music_style", Integer.toString(getSong().getStyle()));
		serializer.attribute(null, "duration", Integer.toString(getDuration()));
		serializer.attribute(null, "bpm", Integer.toString(getSong().getBpm()));
		serializer.attribute(null, "audio_profile", Integer.toString(getSong().getAudioProfile()));
		serializer.attribute(null, "base_note", Integer.toString(getBaseNote()));
		serializer.attribute(null, "bank_synth_instrument", instrument.getId());
		serializer.attribute(null, "scale", Integer.toString(scale));
		serializer.attribute(null, "octave", Integer.toString(octave));
		serializer.attribute(null, "portamento", portamento ? "1" : "0");
		serializer.attribute(null, "portamento_time", Integer.toString(portamentoTime));
		
		if (lfoWaveform > -1) {
			serializer.attribute(null, "lfo_waveform", Integer.toString(lfoWaveform));
		} else {
			serializer.attribute(null, "lfo_waveform", "");
		}
		
		serializer.attribute(null, "lfo_cycles", Integer.toString(lfoCycles));
		serializer.attribute(null, "vcf_type", Integer.toString(vcfType));
		// Events are taken from the scaled notes, so each event carries the scaled note's number
		// rather than its index in this array.
		ModelBankSynthNote notes[] = getScaledNotes(); 		
		
		int compas;
		for (compas=0;compas<SYNTH_COMPASES;compas++) {		
			
			String events = "";
			int countNotes = 0;
			
			// Compases at or beyond the duration are written as empty event strings.
			if (getDuration() > compas) {			

				for (int timeCompas=0;timeCompas<SYNTH_TIMES_COMPAS;timeCompas++) {

					int time = timeCompas+compas*SYNTH_TIMES_COMPAS;
					
					for (int i=0;i<notes.length;i++) {
						
						// A note at song time 19 with duration 2 and number 14 falls in compas 1
						// at timeCompas 3 and is written into events_2 as "3:14:2:0".
						int duration = notes[i].getDuration(time);
						if (duration>0) {

							countNotes++;
							
							if (events != "") events += "|"; // The separator is |
							
							// Each event is time:note:duration:0, separated by :
							// the time must be in compas time, not song time
							events += timeCompas+":"+notes[i].number+":"+duration+":0";
							
						}
						
					}
				}
			}

			// The limit is checked per compas after collecting it; attributes for earlier compases
			// have already been sent to the serializer when this throws.
			if (countNotes>SYNTH_NOTES_MAX) {
				throw new ExceptionLoopsInfo("Compas "+(compas+1)+": The limit is "+SYNTH_NOTES_MAX+" notes in one compas");
			}

			serializer.attribute(null, "events_"+(compas+1), events);
		}
		
		
		for (compas=0;compas<SYNTH_COMPASES;compas++) {		

			String lfoBendData = "";
			String vcfCutoffBendData = "";
			String vcfResBendData = "";
			
			// Curves for unused compases are written empty, which createFromXml treats as "keep
			// the default".
			if (getDuration() > compas) {
				lfoBendData =  getPointsAsString(pointsLfo[compas]);
				vcfCutoffBendData = getPointsAsString(pointsVcfCutoff[compas]);
				vcfResBendData =  getPointsAsString(pointsVcfRes[compas]);
			}
			
			serializer.attribute(null, "lfo_depth_bend_data_"+(compas+1), lfoBendData);
			serializer.attribute(null, "vcf_cutoff_bend_data_"+(compas+1), vcfCutoffBendData);
			serializer.attribute(null, "vcf_res_bend_data_"+(compas+1), vcfResBendData);
			
		}
		
		serializer.endTag(null, "basics");
		
		serializer.endTag(null, "bank");
		
	}
	
	public void resetBendsPoints() {

		// Each compas starts as a flat line at y 0 from x 0 to x 1.
		pointsLfo = new ArrayList[SYNTH_COMPASES];
		for (int i=0;i<SYNTH_COMPASES;i++) { 
			pointsLfo[i] = new ArrayList<PointF>();
			pointsLfo[i].add(new PointF(0,0));
			pointsLfo[i].add(new PointF(1,0));
		}
		
		resetVcfRes();
		resetVcfCutOff();
		
	}	

	/**
	 * Type 0 gives a top line (1), type 1 a bottom line (0); any other type falls back to 0.
	 */
	public float getVcfPointY() {
		float y = 0;
		switch (vcfType) {
			case 0:
				y = 1;
				break;
				
			case 1:
				y = 0;
				break;

		}
		return y;
	}
	
	public void resetVcfCutOff() {

		// Uses the current vcfType, so the cutoff default follows the filter type.
		float y = getVcfPointY();
		
		pointsVcfCutoff = new ArrayList[SYNTH_COMPASES];
		for (int i=0;i<SYNTH_COMPASES;i++) {
			pointsVcfCutoff[i] = new ArrayList<PointF>();
			pointsVcfCutoff[i].add(new PointF(0,y));
			pointsVcfCutoff[i].add(new PointF(1,y));
		}		
		
	}

	public void resetVcfRes() {
		pointsVcfRes = new ArrayList[SYNTH_COMPASES];
		for (int i=0;i<SYNTH_COMPASES;i++) {
			pointsVcfRes[i] = new ArrayList<PointF>();
			pointsVcfRes[i].add(new PointF(0,0));
			pointsVcfRes[i].add(new PointF(1,0));
		}
	}
	
	// Clear all notes in all compases
	public void resetNotes() {
		setDirty();
		for (int i=0;i<COUNT_NOTES;i++) {
			notes[i].reset();
		}
	}
	
	// Clear the notes in one compas
	public void resetNotes(int currentCompas) {
		for (int i=0;i<COUNT_NOTES;i++) {
			notes[i].reset(currentCompas);
		}
	}

	public int getBaseNote() {
		
		// Returns on the first iteration, so this is the first loop's base note, or 0 when there
		// are no loops.
		for (int i=0;i<loops.size();i++) {
			return loops.get(i).getBaseNote();
		}
		
		return 0;
	}
	
	/**
	 * Reads scaledNotes, so it needs a scale to have been set at least once, which createNew
	 * ensures.
	 */
	public boolean isEmpty() {
		for (int i=0;i<scaledNotes.length;i++) {
			if (!scaledNotes[i].isEmpty()) return false; 
		}
		return true;
	}

	public void setNoteDuration(int duration) {
		this.noteDuration = duration;
	}
	
	public int getNoteDuration() {
		return noteDuration;
	}

	public void refreshScale() {
		// Rebuilds the scaled view from the raw notes; callers that change notes, octave, scale or
		// instrument rely on this being rerun to see the change.
		scaledNotes = App.scales[scale].traspose(notes,octave,instrument.getDisabled());
	}	
	
	public ModelBankSynthNote[] getScaledNotes() {
		return scaledNotes;
	} 
	
	public int getScale() {
		return scale;
	}

	public void setScale(int position) {
		setDirty();
		this.scale = position;
		refreshScale();
	}	

	public ArrayList<ModelInstrumentCategory> getCategories() {
		return instrumentCategories;
	}
	
	public ModelInstrument getInstrument() {
		return instrument;
	}

	public void setInstrument(ModelInstrument instrument) {
		this.instrument = instrument;
		setDirty();
	}
	
	public void setOctave(int octave) {
		setDirty();
		this.octave = octave;
		refreshScale();
	}

	public void setPortamento(boolean isChecked) {
		setDirty();
		portamento = isChecked;
	}

	public int getPortamentoTime() {
		return portamentoTime;
	}
	
	public void setPortamentoTime(int progress) {
		setDirty();
		portamentoTime = progress;
	}
	
	public int getOctave() {
		return octave;
	}
	
	public boolean getPortamento() {
		return portamento;
	}
	
	public void setLfoCycles(int cycles) {
		setDirty();
		this.lfoCycles = cycles;
	}
	
	public int getLfoCycles() {
		return lfoCycles;
	}
	
	public void setLFoWaveform(int waveform) {
		setDirty();
		lfoWaveform = waveform;
	}

	public int getLFoWaveform() {
		return lfoWaveform;
	}

	// Get compas points

	public ArrayList<PointF> getPointsLfo(int currentCompas) {
		return pointsLfo[currentCompas];
	}

	public ArrayList<PointF> getPointsVcfCutoff(int currentCompas) {
		return pointsVcfCutoff[currentCompas];
	}
	
	public ArrayList<PointF> getPointsVcfRes(int currentCompas) {
		return pointsVcfRes[currentCompas];
	}
	
	// Set compas points

	public void setPointsLfo(int compas,ArrayList<PointF> points) {
		// The passed list is stored as is, not copied, so later edits to it by the caller change
		// this bank's curve.
		setDirty();
		pointsLfo[compas] = points;
		normalizeBend(compas,points,pointsLfo);
	}

	public void setPointsVcfCutoff(int compas,ArrayList<PointF> points) {
		setDirty();
		pointsVcfCutoff[compas] = points;
		normalizeBend(compas,points,pointsVcfCutoff);
	}	

	public void setPointsVcfRes(int compas,ArrayList<PointF> points) {
		setDirty();
		pointsVcfRes[compas] = points;
		normalizeBend(compas,points,pointsVcfRes);
	}	
	
	// Joins the bend of the neighbour compases to the ends of the given points
	private void normalizeBend(int compas,ArrayList<PointF> points,ArrayList<PointF> bend[]) {
		
		// Example: setting compas 1 with a last point at y 0.7 and a first point at y 0.2 moves
		// compas 2's first point to 0.7 and compas 0's last point to 0.2; the edge compases have
		// only one neighbour.
		if (compas<SYNTH_COMPASES-1) {
			float y = points.get(points.size()-1).y;
			// Changes the neighbour's PointF in place, so the neighbour list itself is not
			// replaced.
			bend[compas+1].get(0).y = y;
		}
		
		if (compas>0) {
			float y = points.get(0).y;
			bend[compas-1].get(bend[compas-1].size()-1).y = y;
		}		
		
	}

	/**
	 * Works on the raw notes for every row; scaledNotes is not rebuilt here.
	 */
	public void copyNotes(int from, int to) {
		for (int i=0;i<notes.length;i++) {
			notes[i].copyCompass(from, to);
		}
	}

	public void setVcfType(int type) {
		
		boolean reset = true;
		// The y for the old type is taken before vcfType changes, so the check below compares
		// against the old default line.
		float y = getVcfPointY();
		
		if (pointsVcfCutoff != null) {
		
			// The cutoff curves are reset only if every compas is still exactly the old default:
			// two points, at x 0 and 1, both at the old y. Any edited compas keeps all curves as
			// they are.
			for (int i=0;i<SYNTH_COMPASES;i++) {
				
				if (pointsVcfCutoff[i].size()!=2) {
					reset = false;
					break;
				}

				if (pointsVcfCutoff[i].get(0).x!=0 || pointsVcfCutoff[i].get(0).y!=y) {
					reset = false;
					break;
				}
				
				if (pointsVcfCutoff[i].get(1).x!=1 || pointsVcfCutoff[i].get(1).y!=y) {
					reset = false;
					break;
				}
				
			}
			
		}
		
		vcfType = type;
		
		// Example: switching from type 0 to 1 with untouched curves turns the flat line at y 1
		// into a flat line at y 0.
		if (reset) {
			resetVcfCutOff();
		}
		
		setDirty();

	}

	public int getVcfType() {
		return vcfType;
	}

}
