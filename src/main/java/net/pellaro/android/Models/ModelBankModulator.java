/*
 * Holds a modulator bank's settings: noise and oscillator volumes, waveforms, and five bends, each
 * with a curve of points plus a modulation waveform, cycles, phase, depth and a table of
 * sample-and-hold values. createNew fills built-in defaults, createFromXml rebuilds a bank from
 * the attributes of the "basics" tag, and toXml writes the same attribute names back. Per-bend
 * attributes are named from bendNames by bend index, so reading and writing must keep that order.
 * Each setter calls setDirty, and the constructor, createNew and createFromXml wrap their setters
 * in startInit/stopInit.
 */
package net.pellaro.android.Models;

import android.graphics.PointF;

import java.io.IOException;
import java.util.ArrayList;

import net.pellaro.android.R;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.ExceptionLoopsError;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.HelpTip;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ModelBankModulator extends ModelBank {

	/**
	 * Number of bends; the loops index bendNames with it, so it must equal that array's length.
	 */
	private static int BENDS = 5;
	/**
	 * Prefixes for per-bend XML attributes; for example, index 3 gives "vcf_res_bend_data",
	 * "vcf_res_bend_cycles" and so on.
	 */
	private static final String[] bendNames = new String[] { "vco_freq", "lfo_depth", "vcf_cutoff", "vcf_res", "vca" };
	
	// Bend data is an array list of points for each bend (vco, lfo, etc)
	// also has waveform type, number of cycles, phase, samples and depth
	private ArrayList<PointF>[] bendData;
	private int[] bendModWaveform;
	private int[] bendModCycles;
	private int[] bendModPhase;
	private int[] bendModDepth;
	/**
	 * Count of sample-and-hold values per bend, kept equal to the table length by setCountSamples
	 * and createFromXml.
	 */
	private int[] bendModSamples;
	/**
	 * One float array per bend, looked up by index rather than appended.
	 */
	private ArrayList<float[]> tableSampleAndHolds;
	
	private int noiseVol;
	private int waveform;
	private int vcoVol;
	private int lfoWaveform;
	private int lfoCycles;
	
	// These are how new points are set when resetPoints is called
	protected float firstPointY = 0.5f;
	protected float lastPointY = 0.5f;

	/**
	 * Private, so banks come only from createNew or createFromXml; bendData entries stay null
	 * until setPoints, resetPoints or createNew fills them.
	 */
	private ModelBankModulator(boolean isNew) {
		super(isNew);
		startInit();
		setType(BANK_TYPE_MODULATOR);
		bendData = new ArrayList[BENDS];
		bendModWaveform = new int[BENDS];
		bendModCycles = new int[BENDS];
		bendModPhase = new int[BENDS];
		bendModDepth = new int[BENDS];
		bendModSamples = new int[BENDS];
		tableSampleAndHolds = new ArrayList<float[]>();
		// Seeds one empty table per bend so that setTableSampleAndHolds can use ArrayList.set,
		// which throws for an index not yet present.
		for (int q = 0; q < BENDS; q++) tableSampleAndHolds.add(new float[0]);
		stopInit();
	}

	/**
	 * Builds the default bank; each bend gets its parameters, a random sample table and a starting
	 * curve whose x runs from 0 to 1.
	 */
	protected static ModelBankModulator createNew() {
		ModelBankModulator bank = new ModelBankModulator(true);
		bank.startInit();
		bank.setDuration(1);
		bank.setNoiseVol(80);
		bank.setVcoVol(80);
		bank.setWaveform(1);
		
		int q = 0;
		bank.setBendModWaveform(q, 0);
		bank.setBendModDepth(q, 30);
		bank.setBendModCycles(q, 32);
		bank.setBendModPhase(q, 0);
		bank.setBendModSamples(q, 16);
		// Overwrites the sample count just set to 16 with 8 and fills a random table of that
		// length; later bends use a count of 1.
		bank.setCountSamples(q, 8);
		bank.bendData[q] = new ArrayList<PointF>();
		bank.bendData[q].add(new PointF(0.0f, 0.0f));
		bank.bendData[q].add(new PointF(1.0f, 0.7f));
	
		q = 1;
		bank.setBendModWaveform(q, 3);
		bank.setBendModDepth(q, 0);
		bank.setBendModCycles(q, 1);
		bank.setBendModPhase(q, 0);
		bank.setBendModSamples(q, 16);
		bank.setCountSamples(q, 1);
		bank.bendData[q] = new ArrayList<PointF>();
		bank.bendData[q].add(new PointF(0.0f, 0.0f));
		bank.bendData[q].add(new PointF(1.0f, 0.0f));
		
		q = 2;
		bank.setBendModWaveform(q, 3);
		bank.setBendModDepth(q, 55);
		bank.setBendModCycles(q, 4);
		bank.setBendModPhase(q, 0);
		bank.setBendModSamples(q, 16);
		bank.setCountSamples(q, 1);
		bank.bendData[q] = new ArrayList<PointF>();
		bank.bendData[q].add(new PointF(0.0f, 0.0f));
		bank.bendData[q].add(new PointF(1.0f, 0.5f));
		
		q = 3;
		bank.setBendModWaveform(q, 2);
		bank.setBendModDepth(q, 0);
		bank.setBendModCycles(q, 4);
		bank.setBendModPhase(q, 0);
		bank.setBendModSamples(q, 16);
		bank.setCountSamples(q, 1);
		bank.bendData[q] = new ArrayList<PointF>();
		bank.bendData[q].add(new PointF(0.0f, 0.0f));
		bank.bendData[q].add(new PointF(0.25f, 0.5f));
		bank.bendData[q].add(new PointF(0.5f, 0.15f));
		bank.bendData[q].add(new PointF(1.0f, 0.3f));
		
		q = 4;
		bank.setBendModWaveform(q, 1);
		bank.setBendModDepth(q, 66);
		bank.setBendModCycles(q, 8);
		bank.setBendModPhase(q, 0);
		bank.setBendModSamples(q, 16);
		bank.setCountSamples(q, 1);
		bank.bendData[q] = new ArrayList<PointF>();
		bank.bendData[q].add(new PointF(0.0f, 0.15f));
		bank.bendData[q].add(new PointF(1.0f, 0.15f));
		bank.stopInit();
		return bank;
	}
	
	@Override
	public HelpTip[] getTips() {
		HelpTip[] tips = {
			new HelpTip(R.string.tips_mod_intro_title, R.string.tips_mod_intro, 0, 80, 80, -100, -100),
			new HelpTip(R.string.tip_mod_curves_title, R.string.tip_mod_curves, 0, 80, 3, 222, 60),
			new HelpTip(R.string.tips_mod_bend_title, R.string.tips_mod_bend, 270, 48, 80, 325, 10),
			new HelpTip(R.string.tip_mod_diagram_title, R.string.tip_mod_diagram, 270, 48, 80, -100, -100),
			new HelpTip(R.string.tips_bank_final_title, R.string.tips_bank_final, 90, 48, 80, -100, -100)
		};
		// Only the fourth tip, index 3, carries an image.
		tips[3].setImage(R.drawable.tutorial_mod);
		return tips;
	}

	/**
	 * Walks parser events from the current position until the end tag "bank", reading only the
	 * "basics" tag; a missing numeric attribute makes Integer.parseInt throw, and reaching the end
	 * of the document first throws ExceptionLoopsError.
	 */
	public static ModelBankModulator createFromXml(XmlPullParser xpp, long id) throws XmlPullParserException, IOException, ExceptionLoops {
		ModelBankModulator bank = new ModelBankModulator(false);
		bank.startInit();
		int eventType;
		String bendSamplesStr, prefix;
		String[] samples;
		float[] tableSampleAndHolds;
		bank.id = id;
		eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
				case XmlPullParser.START_TAG:
					if (xpp.getName().equals("basics")) {
						bank.setName(xpp.getAttributeValue(null, "name"));
						bank.setDuration(Integer.parseInt(xpp.getAttributeValue(null, "duration")));
						bank.setNoiseVol(Integer.parseInt(xpp.getAttributeValue(null, "noise_vol")));
						bank.setVcoVol(Integer.parseInt(xpp.getAttributeValue(null, "vco_vol")));
						bank.setWaveform(Integer.parseInt(xpp.getAttributeValue(null, "vco_waveform")));
						bank.setLfoWaveform(Integer.parseInt(xpp.getAttributeValue(null, "lfo_waveform")));
						bank.setLfoCycles(Integer.parseInt(xpp.getAttributeValue(null, "lfo_cycles")));
						for (int i = 0; i < BENDS; i++) {
							prefix = bendNames[i] + "_";
							bank.setPoints(i, getPointsFromString(xpp.getAttributeValue(null, prefix + "bend_data")));
							bank.setBendModWaveform(i, Integer.parseInt(xpp.getAttributeValue(null, prefix + "bend_waveform")));
							bank.setBendModCycles(i, Integer.parseInt(xpp.getAttributeValue(null, prefix + "bend_cycles")));
							bank.setBendModDepth(i, Integer.parseInt(xpp.getAttributeValue(null, prefix + "bend_depth")));
							bank.setBendModPhase(i, Integer.parseInt(xpp.getAttributeValue(null, prefix + "bend_phase")));
							bendSamplesStr = xpp.getAttributeValue(null, prefix + "bend_samples");
							// A missing or empty attribute yields zero samples; toXml writes an
							// empty string for any bend whose waveform is not 5.
							if (bendSamplesStr != null && bendSamplesStr.length() > 0) {
								samples = Util.fastSplit(bendSamplesStr.trim(), '|');
							} else {
								samples = new String[0];
							}
							// The count comes from the number of pieces; for example, "0.5|-1|0.8"
							// gives 3 samples and a 3-element table.
							bank.setBendModSamples(i, samples.length);
							tableSampleAndHolds = new float[samples.length];
							for (int q = 0; q < samples.length; q++) {
								// Values are stored as read, as getSamplesAsString writes them.
								tableSampleAndHolds[q] = Float.parseFloat(samples[q]);
							}
							bank.setTableSampleAndHolds(i, tableSampleAndHolds);
						}
					}
					break;
					
				case XmlPullParser.END_TAG:
					if (xpp.getName().equals("bank")) {
						// Status is set after all setters have run, so the bank comes back marked
						// clean.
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
	public void toXml(XmlSerializer xml, boolean DEBUG) throws IllegalArgumentException, IllegalStateException, IOException {
		xml.startTag(null, "bank");
		xml.attribute(null, "device", getTypeName());
		xml.attribute(null, "id", Long.toString(id));
		xml.attribute(null, "status", Integer.toString(status));
		xml.startTag(null, "basics");
		xml.attribute(null, "name", getName());
		xml.attribute(null, "music_style", Integer.toString(getSong().getStyle()));
		xml.attribute(null, "bpm", Integer.toString(getSong().getBpm()));
		xml.attribute(null, "audio_profile", Integer.toString(getSong().getAudioProfile()));
		xml.attribute(null, "duration", Integer.toString(getDuration()));
		xml.attribute(null, "noise_vol", Integer.toString(getNoiseVol()));
		xml.attribute(null, "vco_vol", Integer.toString(getVcoVol()));
		xml.attribute(null, "vco_waveform", Integer.toString(getWaveform()));
		xml.attribute(null, "lfo_waveform", Integer.toString(getLfoWaveform()));
		xml.attribute(null, "lfo_cycles", Integer.toString(getLfoCycles()));
		String prefix;
		for (int i = 0; i < BENDS; i++) {
			prefix = bendNames[i] + "_";
			xml.attribute(null, prefix + "bend_data", getPointsAsString(getPoints(i)));
			xml.attribute(null, prefix + "bend_waveform", Integer.toString(getBendModWaveform(i)));
			xml.attribute(null, prefix + "bend_cycles", Integer.toString(getBendModCycles(i)));
			xml.attribute(null, prefix + "bend_phase", Integer.toString(getBendModPhase(i)));
			xml.attribute(null, prefix + "bend_depth", Integer.toString(getBendModDepth(i)));
			// Holds a '|'-joined table only for waveform 5, otherwise an empty string.
			xml.attribute(null, prefix + "bend_samples", getSamplesAsString(i));
		}
		xml.endTag(null, "basics");
		xml.endTag(null, "bank");
	}
	
	// reset points for all bends
	public void resetPoints() {
		for (int q = 0; q < BENDS; q++) {
			resetPoints(q);
		}
	}

	// reset points for specified bend
	public void resetPoints(int v) {
		// Replaces the bend's list with a new two-point line from (0, firstPointY) to (1,
		// lastPointY); any list passed earlier to setPoints is no longer referenced.
		setDirty();
		bendData[v] = new ArrayList<PointF>();
		bendData[v].add(new PointF(0.0f, firstPointY));
		bendData[v].add(new PointF(1.0f, lastPointY));
	}
	
	/**
	 * Sets the bend's sample count and a new random table of that length, and returns the table.
	 */
	public float[] setCountSamples(int bend, int count) {
		setDirty();
		setBendModSamples(bend, count);
		float[] table = new float[count];
		for (int q = 0; q < count; q++) {
			// For r from Util.random, 1 - 2/r gives -1.0 at r=1, 0.0 at r=2 and 0.8 at r=10.
			table[q] = 1.0f - 2.0f / (Util.random(1, 10));
		}
		setTableSampleAndHolds(bend, table);
		return table;
	}
	
	// Return sample and hold values as a '|' separated string for xml saving (empty unless waveform is 5)
	private String getSamplesAsString(int bend) {
		String output = "";
		float[] table = getTableSampleAndHolds(bend);
		if (getBendModWaveform(bend) == 5) {
			for (int i = 0; i < table.length; i++) {
				// Separators go only between values, so a table of 3 gives "a|b|c" with no
				// trailing bar, and an empty table gives "".
				output += Util.floatToString(table[i]);
				if (i != table.length - 1) {
					output += "|";
				}
			}
		}
		return output;
	}

	public void setPoints(int v, ArrayList<PointF> points) {
		setDirty();
		// Stores the caller's list itself, so later changes to that list change this bend.
		bendData[v] = points;
	}

	public ArrayList<PointF> getPoints(int v) {
		return bendData[v];
	}
	
	public void setBendModWaveform(int bend, int waveForm) {
		setDirty();
		this.bendModWaveform[bend] = waveForm;
	}
	
	public int getBendModWaveform(int bend) {
		return bendModWaveform[bend];
	}
	
	public void setBendModDepth(int bend, int depth) {
		setDirty();
		this.bendModDepth[bend] = depth;
	}
	
	public int getBendModDepth(int bend) {
		return bendModDepth[bend];
	}
	
	public void setBendModCycles(int bend, int cycles) {
		setDirty();
		this.bendModCycles[bend] = cycles;
	}
	
	public int getBendModCycles(int bend) {
		return bendModCycles[bend];
	}

	public void setBendModPhase(int bend, int phase) {
		setDirty();
		this.bendModPhase[bend] = phase;
	}
	
	public int getBendModPhase(int bend) {
		return bendModPhase[bend];
	}
	
	public void setTableSampleAndHolds(int bend, float[] tableSampleAndHolds) {
		setDirty();
		// The bend must already be an index in the list (0 to BENDS-1), or set throws.
		this.tableSampleAndHolds.set(bend, tableSampleAndHolds);
	}
	
	public float[] getTableSampleAndHolds(int bend) {
		return this.tableSampleAndHolds.get(bend);
	}
	
	public void setBendModSamples(int bend, int samples) {
		setDirty();
		this.bendModSamples[bend] = samples;
	}
	
	public int getBendModSamples(int bend) {
		return this.bendModSamples[bend];
	}
	
	public void setWaveform(int waveform) {
		setDirty();
		this.waveform = waveform;
	}
	
	public int getWaveform() {
		return this.waveform;
	}
	
	public void setNoiseVol(int progress) {
		setDirty();
		noiseVol = progress;
	}
	
	public int getNoiseVol() {
		return noiseVol;
	}
	
	public void setLfoCycles(int progress) {
		setDirty();
		lfoCycles = progress;
	}
	
	public int getLfoCycles() {
		return lfoCycles;
	}
	
	public void setLfoWaveform(int position) {
		setDirty();
		lfoWaveform = position;
	}
	
	public int getLfoWaveform() {
		return lfoWaveform;
	}
	
	public void setVcoVol(int progress) {
		setDirty();
		vcoVol = progress;
	}

	public int getVcoVol() {
		return vcoVol;
	}

}
