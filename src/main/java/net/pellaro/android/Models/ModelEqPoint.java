/*
 * Holds one EQ curve point with normalized position, gain, width and filter type, belonging to a
 * loop channel; setQ reports changes through that channel.
 */
package net.pellaro.android.Models;

import net.pellaro.android.Utils.Util;

public class ModelEqPoint {

	public static final int TYPE_PEAK 	= 0;
	public static final int TYPE_LOW 	= 1;
	public static final int TYPE_HIGH 	= 2;
	
	public float x, y, q;
	public int type;
	ModelBankLoopChannel channel;
	
	public ModelEqPoint(ModelBankLoopChannel channel, float x, float y, float q, int type){
		this.channel = channel;
		this.x = x;
		this.y = y;
		this.q = q;
		this.type = type;
	}
	
	//maps x in [0,1] exponentially to a frequency in Hz
	public int getFrequency(){
		// Truncates toward zero: x = 0 gives about 56 Hz and x = 1 about 12000 Hz.
		return (int)Math.pow(1.956005578, 8.0*x + 6.0);
	}
	
	public String getGain(){
		// y is scaled by 12 before one-decimal formatting, so y = 0.5 becomes 6.
		return Util.floatToString(y * 12.0f, 1);
	}
	
	public String getQ(){
		// q from 0 to 1 maps to 1 to 15.
		return Util.floatToString(q * 14.0f + 1,1); 
	}
	
	public void setQ(float q){
		this.q = q;
		setDirty();
	}
	
	public void setDirty(){
		channel.setDirty();
	}
}
