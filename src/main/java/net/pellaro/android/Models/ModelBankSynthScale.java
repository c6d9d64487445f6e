/*
 * Holds a named scale as twelve semitone flags, filled from a comma-separated list of semitone
 * indexes; traspose uses the flags to keep matching notes from enabled octaves, in reverse order.
 */
package net.pellaro.android.Models;

import java.util.ArrayList;

import net.pellaro.android.Utils.Util;

public class ModelBankSynthScale {
	
	public boolean[]	flags;	//enabled semitones of the scale
	public String 		name;	//scale name
	
	public ModelBankSynthScale(String name, String shifts){
		this.name = name;
		this.flags = new boolean[12];
		for(int i=0;i<flags.length;i++){
			flags[i] = false;
		}
		setShifts(shifts);
	}
	
	public ModelBankSynthNote[]traspose(ModelBankSynthNote[]notes, int octave, int[]disabledOctaves){
		ArrayList<ModelBankSynthNote>res = new ArrayList<ModelBankSynthNote>();
		int tOctave = octave;
		for(int i=0;i<notes.length;i++){
			int num = i%12;
			// The octave counter rises every 12 notes after the first: with octave 4, note 13 has
			// semitone 1 in octave 5.
			if( (i!=0) && (num==0)){
				tOctave++;
			}
			// Notes in any octave listed in disabledOctaves are dropped whatever their semitone
			// flag.
			boolean enabled = !Util.in_array(disabledOctaves, tOctave);

			if(flags[num] && enabled){
				res.add(notes[i]);
			}
		}
		//return the selected notes in reverse order
		ModelBankSynthNote[] reversed = new ModelBankSynthNote[res.size()];
		int pos = 0;
		for(int j=res.size()-1;j>=0;j--){
			reversed[pos] = res.get(j);
			pos++;
		}
		return reversed;
	}
	
	private void setShifts(String shifts){
		String[]ss = Util.fastSplit(shifts, ',');
		for(int i=0;i<ss.length;i++){
			// Only the first twelve entries are read, and each must parse as an integer from 0 to
			// 11, or an exception is thrown.
			if(i < flags.length){
				int j = Integer.parseInt(ss[i]);
				flags[j] = true;
			}
		}
	}
	

}
