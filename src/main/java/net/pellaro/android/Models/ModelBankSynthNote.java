/*
 * Models one note row of a synth step grid as an int per time step, holding the duration of a note
 * that starts there, or zero for none. The editing methods (press, release, toggle, copyCompass,
 * reset, quickNote) write into that array and call setDirty, which marks both the owning bank and
 * this element. pressTemp shortens a new note so it ends at the next started note or at the end of
 * its compass. press also stores the duration on the bank, and toggle later reuses it as the
 * default. The naming methods combine the row number with a base-note offset, taken modulo 12.
 */
package net.pellaro.android.Models;

public class ModelBankSynthNote extends ModelElement {
	
	/**
	 * Twelve 16-step patterns that quickNote cycles through; each 1 is written directly as a
	 * one-step note and each 0 as an empty step.
	 */
	public final static int[][]quickBits = {
		{1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1},
		{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0},
		{1,1,1,1,0,0,0,0,1,1,1,1,0,0,0,0},
		{0,0,0,0,1,1,1,1,0,0,0,0,1,1,1,1},
		{1,0,1,0,1,0,1,0,1,0,1,0,1,0,1,0},
		{0,1,0,1,0,1,0,1,0,1,0,1,0,1,0,1},
		{1,1,0,0,1,1,0,0,1,1,0,0,1,1,0,0},
		{0,0,1,1,0,0,1,1,0,0,1,1,0,0,1,1},
		{1,1,1,0,1,1,1,0,1,1,1,0,1,1,1,0},
		{1,1,0,1,1,1,0,1,1,1,0,1,1,1,0,1},
		{1,0,1,1,1,0,1,1,1,0,1,1,1,0,1,1},
		{1,0,0,1,1,0,0,1,1,0,0,1,1,0,0,1},
	};
	
	public int number;
	ModelBankSynth bank;
	/**
	 * Indexed by absolute time step across all compasses, SYNTH_TIMES entries long; a value is the
	 * length in steps of a note starting there.
	 */
	int[]times;
	
	protected ModelBankSynthNote(ModelBankSynth bank, int number) {
		super(true);
		this.bank = bank;
		this.number = number;
		times = new int[ModelBankSynth.SYNTH_TIMES];
		
		reset();
	}
	
	//clear all results
	public void reset(){
		for(int i=0;i<ModelBankSynth.SYNTH_TIMES;i++){
			times[i] = 0;
		}
		setDirty();
	}
	
	//clear a compass
	public void reset(int currentCompas){
		for(int i=0;i<ModelBankSynth.SYNTH_TIMES_COMPAS;i++){
			// Compass c covers indices c*SYNTH_TIMES_COMPAS up to the start of the next compass;
			// with 16 steps per compass, compass 2 would be 32..47.
			int timeTo = i+(currentCompas*ModelBankSynth.SYNTH_TIMES_COMPAS);
			times[timeTo] = 0;
		}
		setDirty();
	}
	
	/**
	 * Marks the bank before applying ModelElement's rule to this note.
	 */
	public void setDirty(){
		bank.setDirty();
		super.setDirty();
	}
	
	public String getName(){
		return ModelBankSynth.NOTES_NAMES[getNoteNumberRelative(0)];
	}
	
	public String getNoteName(int baseNote){
		String s;
		if(isWhite(baseNote)){
			// Only white keys get an octave suffix: bank octave 3 and row 14 give 3 + 1 + 1 = 5.
			int octave = bank.getOctave()+number/12+1;
			s =  ModelBankSynth.NOTES_NAMES[getNoteNumberRelative(baseNote)]+" "+octave;
		}else{
			s = ModelBankSynth.NOTES_NAMES[getNoteNumberRelative(baseNote)];
		}
		return s;
	}
	
	//get note = 0,1,...,11
	public int getNoteNumberRelative(int baseNote){
		// Row 10 with base note 3 gives 13 % 12 = 1.
		return (number+baseNote)%12;
	}
	
	//absolute note number
	public int getNoteNumberAbsolute(int baseNote){
		// No modulo here, so bank octave 2, base 3 and row 14 give 24 + 3 + 14 = 41.
		return (bank.getOctave()*12)+baseNote+number;
	}
	
	/**
	 * Both strong checks use only the row number and ignore any base-note offset.
	 */
	public boolean isStrong1(){
		return ((number%12)==0);
	}
	
	public boolean isStrong5(){
		return ((number%12)==7);
	}
	
	//pressed in time
	public boolean isPressed(int time){
		return times[time]!=0;
	}
	
	//white
	public boolean isWhite(int baseNote){
		return ModelBankSynth.NOTES_WHITE[getNoteNumberRelative(baseNote)];
	}
	
	//Press a note
	//If the duration reaches past the next pressed note, the note duration is reduced.
	public void press(int time, int duration){
		pressTemp(time,duration);
		// Only a positive duration replaces the bank's remembered default, so pressing with zero
		// keeps the previous default.
		if(duration > 0){
			bank.setNoteDuration(duration);
		}
		setDirty();
	}
	
	public void pressTemp(int time, int duration){
		//Make sure you don't interfere in the next note...
		int nextTime = (time/ModelBankSynth.SYNTH_TIMES_COMPAS)*ModelBankSynth.SYNTH_TIMES_COMPAS + ModelBankSynth.SYNTH_TIMES_COMPAS;
		for(int i=time+1;i<nextTime;i++){
			if(times[i] > 0){
				nextTime = i;
				break;
			}
		}
		
		int newDuration = duration;		
		if((time+duration) > nextTime){
			newDuration = nextTime-time;
		}
		// A duration of zero leaves the step released.
		times[time] = newDuration;
	}
	
	//release
	public void release(int time){
		times[time] = 0;
		setDirty();
	}
	
	//toggle, returns true if the note is now pressed
	public boolean toggle(int time){
		setDirty();
		if(times[time] == 0){
			// Uses the bank's remembered duration, which pressTemp still clips.
			press(time,bank.getNoteDuration());
			return true;
		}else{
			// Clears the step directly; setDirty already ran above.
			times[time] = 0;
			return false;
		}
	}
	
	//get the duration of note in current vertical line
	public int getDuration(int currentTime){
		return times[currentTime];
	}
	
	//copy compasFrom to compasTo, overwriting the target compass
	public void copyCompass(int compasFrom, int compasTo){
		setDirty();
		for(int i=0;i<ModelBankSynth.SYNTH_TIMES_COMPAS;i++){
			int timeFrom = i+(compasFrom*ModelBankSynth.SYNTH_TIMES_COMPAS);
			int timeTo = i+(compasTo*ModelBankSynth.SYNTH_TIMES_COMPAS);
			// If both compasses are the same, the loop copies each value onto itself and nothing
			// changes.
			times[timeTo] = times[timeFrom];
		}
	}
	
	/**
	 * Returns the absolute step of the earliest note, started at relative t (absolute t+shift),
	 * that lasts past relTime, or -1 if none does. For shift 16, relTime 3 and times[17] = 4: at t
	 * = 1, 4 + 1 > 3, so the result is 17. Steps outside the array are skipped.
	 */
	public int getOriginalTime(int relTime, int shift){
		int originalTime = -1;
		for(int t=0;t<relTime;t++){
			if(t+shift>=0 && t+shift<times.length){
				if(times[t+shift]+t > relTime){
					originalTime = t+shift;
					break;
				}
			}
		}
		return originalTime;
	}
	
	public boolean isEmpty(){
		for(int i=0;i<times.length;i++){
			if(times[i]!=0){
				return false;
			}
		}
		return true;
	}
	
	public void quickNote(int compas){
		
		int base = compas*ModelBankSynth.SYNTH_TIMES_COMPAS;
		
		int actual = -1;
		// Finds the pattern the compass matches exactly, and keeps -1 when none matches.
		for(int i=0;i<quickBits.length;i++){
			boolean same = true;
			for(int j=0;j<quickBits[i].length;j++){
				if(times[base+j] != quickBits[i][j]){
					same = false;
					break;
				}
			}
			if(same){
				actual = i;
			}
		}
		
		// No match (-1) starts at pattern 0, and the last pattern (11) wraps back to 0.
		actual = (actual+1)%quickBits.length;
		
		for(int i=0;i<quickBits[actual].length;i++){
			times[base+i] = quickBits[actual][i];
		}
	
		setDirty();
	}
}
