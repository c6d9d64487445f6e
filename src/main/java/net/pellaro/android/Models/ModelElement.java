/*
 * Serves as the base for models that track a persistence status (clean, insert, update, delete)
 * and share helpers that encode points as x:y pairs joined by "|". Between startInit and stopInit,
 * setDirty changes nothing, so loading can fill fields without marking them as changed.
 */
package net.pellaro.android.Models;

import android.graphics.PointF;

import java.util.ArrayList;

import net.pellaro.android.Utils.Util;

public abstract class ModelElement {
	public static final int STATUS_CLEAN = 0;
	public static final int STATUS_INSERT = 1;
	public static final int STATUS_UPDATE = 2;
	public static final int STATUS_DELETE = 3;
	
	protected boolean init = false;
	protected int status = STATUS_CLEAN;
	
	public abstract String getName();
	
	public ModelElement(boolean isNew){
		if(isNew){
			status = STATUS_INSERT;
		}
	}
	
	public boolean isNew(){
		return status == STATUS_INSERT;
	}
	
	public void startInit(){
		init = true;
	}
	
	public void stopInit(){
		init = false;
	}
	
	public boolean isDirty(){
		return !(status == STATUS_CLEAN);
	}
	
	/**
	 * Only clean becomes update; an insert or delete status is kept.
	 */
	public void setDirty(){
		if(!init){
			if(status == ModelElement.STATUS_CLEAN){
				status = ModelElement.STATUS_UPDATE;
			}
		}	
	}
	
	public void setClean(){
		status = ModelElement.STATUS_CLEAN;
	}
	
	public int getStatus(){
		return status;
	}
	
	/**
	 * Two points give x1:y1|x2:y2, with no trailing separator.
	 */
	protected static String getPointsAsString(ArrayList<PointF> points){
		String s = "";
		int l = points.size(); 
		for(int i=0;i<l;i++){
			PointF p = points.get(i);
			s += Util.floatToString(p.x)+":"+Util.floatToString(p.y);
			if(i != l-1){
				s += "|";
			}
		}
		return s;
	}
	
	/**
	 * text must contain ':', or substring throws.
	 */
	protected static PointF createPoint(String text){
		int i = text.indexOf(':');
		return new PointF(Float.parseFloat(text.substring(0,i)),Float.parseFloat(text.substring(i+1)));
	}
	
	protected static ArrayList<PointF> getPointsFromString(String s){
		ArrayList<PointF>points = new ArrayList<PointF>();
		if(s != null && s.length()>0){
			int s0 = 0;
			int s1 = s.indexOf('|');
			while(s1>=0){
				String sPoint = s.substring(s0,s1);
				points.add(createPoint(sPoint));
				s0 = s1+1;
				s1 = s.indexOf('|',s0);
			}
			// The part after the last '|' is parsed only if at least two characters remain, so a
			// trailing "|" adds no point.
			if(s0<s.length()-1){
				String sPoint = s.substring(s0);
				points.add(createPoint(sPoint));
			}
		}
		return points;
	}
}
