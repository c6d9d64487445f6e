/*
 * One channel of a loop: it ties a bank to a loop and holds four beat slots, solo and mute, pan
 * and volume as fixed values or bend curves, an ordered list of effects and a three-point
 * equaliser. Instances come from createNew, or from createFromXml, which reads the channel tag's
 * attributes and then its nested effect and eq tags up to the closing channel tag; toXml writes
 * the same layout back. Almost every setter calls setDirty, which marks the channel changed and
 * clears the loop's cache and the bank's file-cache entry unless the inherited init flag is on.
 * startInit and stopInit bracket construction and parsing to turn those side effects off. Effects
 * removed by deleteEffect stay in deletedEffects and are still serialized until setClean empties
 * that list.
 */
package net.pellaro.android.Models;

import android.graphics.PointF;

import java.io.IOException;
import java.util.ArrayList;

import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.ExceptionLoopsError;
import net.pellaro.android.Utils.FileCache;
import net.pellaro.android.Utils.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Canale in una Loop
 * Ogni canale è una istanza della Traccia utilizzata (ModelBank)
 * Ogni Canale può avere n effetti (ModelEffect)
 **/
public class ModelBankLoopChannel extends ModelElement implements ModelEffect.ModelEffectContainer {

	/**
	 * Owning loop; setDirty calls its clearCache whenever init is off, so it must be assigned
	 * before any setter runs outside init.
	 */
	private ModelBankLoop loop;
	
	private int id;
	private ModelBank bank;
	
	/**
	 * One flag per beat slot, always four long from the constructor; for banks of duration 2 only
	 * slots 0 and 2 are meaningful, for duration 4 only slot 0 (see validateTimes).
	 */
	private boolean [] times;
	private int fx1;
	private int fx2;
	private boolean solo;
	private boolean mute;
	private boolean panIsBend;
	private int pan;
	private boolean volIsBend;
	private int vol;
	
	private ArrayList<PointF> panPoints;
	private ArrayList<PointF> volPoints;

	/**
	 * Highest effect id seen so far; addEffect increments it before use, so new ids do not collide
	 * with ids loaded from XML.
	 */
	private int lastEffectId = 0;
	protected ArrayList<ModelEffect> effects;
	
	private boolean eqBypass = false;
	private ArrayList<ModelEqPoint> eqPoints;
	private boolean eqLowShelf = false;
	private boolean eqHighShelf = false;
	
	// Deleted effects, still written out on save until the channel is cleaned
	protected ArrayList<ModelEffect> deletedEffects; 	
	
	protected ModelBankLoopChannel() {
		super(true);
		
		startInit();
		
		times = new boolean[4];
		for (int i=0; i<4; i++)
			times[i] = false;
		
		panIsBend = false;
		volIsBend = false;
		
		effects = new ArrayList<ModelEffect>();
		deletedEffects = new ArrayList<ModelEffect>();
		
		panPoints = new ArrayList<PointF>();
		// Default pan curve is flat at 0.5 across x from 0 to 1, and the volume curve flat at 0.7,
		// matching the pan 50 and vol 70 that createNew sets.
		panPoints.add( new PointF( 0.f, 0.5f ) );
		panPoints.add( new PointF( 1.f, 0.5f ) );
				
		volPoints = new ArrayList<PointF>();
		volPoints.add( new PointF( 0.f, 0.7f ) );
		volPoints.add( new PointF( 1.f, 0.7f ) );
		
		// resetEq calls setDirty, which does nothing here because init is still on.
		resetEq();
		
		stopInit();
	}
	
	protected static ModelBankLoopChannel createNew( ModelBankLoop loop, int channelId ) {
		ModelBankLoopChannel channel =  new ModelBankLoopChannel();
		// loop is set before the setters below because init has already been turned off by the
		// constructor, so each setter clears the loop's cache.
		channel.loop = loop;
		channel.id = channelId;
		
		channel.setVol( 70 );
		channel.setPan( 50 );
		channel.setSolo( false );
		channel.setMute( false );
		
		return channel;
	}
	
	/**
	 * Expects the parser positioned on the channel start tag; init is switched back on so the many
	 * setters below neither mark the channel dirty nor clear caches.
	 */
	protected static ModelBankLoopChannel createFromXml( XmlPullParser parser, ModelBankLoop aLoop, int aNumber ) 
			throws XmlPullParserException, IOException, ExceptionLoops {
		
		ModelBankLoopChannel channel = createNew( aLoop, aNumber );
		channel.startInit();
		
		long bankId =  Long.parseLong( parser.getAttributeValue( null, "bank" ) );
		channel.setSolo(  Integer.parseInt( parser.getAttributeValue( null, "solo" ) )==1 ? true : false );
		channel.setMute( Integer.parseInt( parser.getAttributeValue( null, "mute" ) )==1 ? true : false );
		channel.setPan( Integer.parseInt( parser.getAttributeValue( null, "pan" ) ) );
		channel.setVol(  Integer.parseInt( parser.getAttributeValue( null, "vol" ) ) );
		channel.setFx1(  Integer.parseInt( parser.getAttributeValue( null, "fx_1" ) ) );
		channel.setFx2(  Integer.parseInt( parser.getAttributeValue( null, "fx_2" ) ) );
		// Type 2 means the value follows a bend curve; any other number means a fixed value,
		// matching the 2 or 1 written by toXml.
		channel.setVolIsBend(  Integer.parseInt( parser.getAttributeValue( null, "vol_type" ) )==2 ? true : false );
		channel.setPanIsBend( Integer.parseInt( parser.getAttributeValue( null, "pan_type" ) )==2 ? true : false );
		
		String data = parser.getAttributeValue( null, "vol_bend_data" );
		// Bend data replaces the default flat curves only when present and non-empty.
		if ( data!=null && data.length()>0 ) {
			ArrayList<PointF> points = ModelElement.getPointsFromString( data );
			channel.setVolPoints( points );
		}

		data = parser.getAttributeValue( null, "pan_bend_data" );
		if ( data!=null && data.length()>0 ) {
			ArrayList<PointF> points = ModelElement.getPointsFromString( data );
			channel.setPanPoints( points );
		}
		
		// Merge Bank 
		ModelBank bank = aLoop.getSong().getBankById( bankId );
		// The bank is registered with this loop before being attached to the channel.
		bank.addToLoop( aLoop );
		channel.setBank( bank );
		
		// Parse events
		String sevents = parser.getAttributeValue( null, "events" );
		// Slots are filled in order from a pipe-separated list, e.g. "1|0|1|0" sets slots 0 and 2.
		String []ev = Util.fastSplit( sevents, '|' );
		for (int i=0;i<ev.length;i++)
			channel.setTime( i, ev[i].equals( "1" ) );
		
		// Clears the status set by the setters; the effects list is still empty at this point.
		channel.setClean();
		
		// Walks from the current event through the nested tags; effects are appended in document
		// order and lastEffectId tracks the largest id read, e.g. ids 3 and 7 leave it at 7.
		int eventType = parser.getEventType();
		while ( eventType !=XmlPullParser.END_DOCUMENT ) {
			switch ( eventType ) {
				case XmlPullParser.START_TAG:
					if ( parser.getName().equals( "effect" ) ) {							
						int efxId = Integer.parseInt( parser.getAttributeValue( null, "id" ) );
						ModelEffect efx = ModelEffect.createFromXml( parser, channel, efxId );
						if (efxId>channel.lastEffectId)
							channel.lastEffectId=efxId;
						channel.effects.add(  efx );
					}
					
					if ( parser.getName().equals( "eq" ) ) {
						
						String bypassVal = parser.getAttributeValue(  null, "bypass" );
						channel.eqBypass = bypassVal.equals( "1" );
						
						// Exactly three points are read, as attributes p1 to p3; values are stored
						// as integer hundredths, e.g. "25" becomes 0.25.
						for (int i=0; i<3; i++) {
							ModelEqPoint p = channel.eqPoints.get( i );
							p.y = Integer.parseInt( parser.getAttributeValue( null, "p"+(i+1)+"_amp" ) ) / 100F;
							p.x = Integer.parseInt( parser.getAttributeValue( null, "p"+(i+1)+"_freq" ) ) / 100F;
							p.q = Integer.parseInt( parser.getAttributeValue( null, "p"+(i+1)+"_q" ) ) / 100F;
						}
						
						String highShelf = parser.getAttributeValue( null, "hs" );
						// The shelf setters run after the points are filled so they set the type
						// of the first and last point.
						channel.setEqHighShelf( highShelf.equals( "1" ) );
						
						String lowShelf = parser.getAttributeValue( null, "ls" );
						channel.setEqLowShelf( lowShelf.equals( "1" ) );
						
					}
					
				break;
				case XmlPullParser.END_TAG:
					if ( parser.getName().equals( "channel" ) ) {
						// Only the closing channel tag ends parsing successfully; reaching the end
						// of the document first raises the error below.
						channel.status = STATUS_CLEAN;
						channel.stopInit();
						return channel;
					}
			}
			eventType = parser.next();
		}
		throw new ExceptionLoopsError( "Bad XML Format" );
	}
	
	/**
	 * A channel that is clean itself is written with update status if any of its live effects is
	 * not clean, so the written status covers effect changes too.
	 */
	public void toXml( XmlSerializer serializer ) throws IllegalArgumentException, IllegalStateException, IOException {
		
		// Status 0 is clean, 2 is dirty
		if ( status==STATUS_CLEAN ) {
			for (int i=0; i<effects.size(); i++) {
				ModelEffect eff = effects.get( i );
				if ( eff.status != STATUS_CLEAN ) {
					status = STATUS_UPDATE;
					break;
				}
			}
		
		}
		
		serializer.startTag( null, "channel" );
		serializer.attribute( null, "id", Integer.toString( id ) );
		serializer.attribute( null, "bank", Long.toString( getBank().id ) );
		serializer.attribute( null, "status", Integer.toString( status ) );
		serializer.attribute( null, "solo", isSolo() ? "1" : "0" );
		serializer.attribute( null, "mute", isMute() ? "1" : "0" );
		serializer.attribute( null, "pan", Integer.toString( getPan() ) );
		serializer.attribute( null, "vol", Integer.toString( getVol() ) );
		serializer.attribute( null, "fx_1", Integer.toString( getFx1() ) );		
		serializer.attribute( null, "fx_2", Integer.toString( getFx2() ) );
		serializer.attribute( null, "vol_type", isVolBend() ? "2" : "1" );
		serializer.attribute( null, "vol_bend_data", getPointsAsString( volPoints ) );
		serializer.attribute( null, "pan_type", isPanBend() ? "2" : "1" );
		serializer.attribute( null, "pan_bend_data", getPointsAsString( panPoints ) );
		
		// Builds the events string in the same pipe form createFromXml reads, e.g. slots
		// {true,false,true,false} give "1|0|1|0".
		String ev = "";
		for ( int i=0; i<times.length; i++ ) {
			if ( times[i] )
				ev += "1";
			else
				ev += "0";
			if (i<times.length-1)
				ev += "|";
		}

		serializer.attribute( null, "events", ev );
		
		serializer.startTag( null, "effects" );
		for ( int i=0; i<effects.size(); i++ ) {
			ModelEffect eff = effects.get( i );
			// Live effects are written with their list position; deleted ones follow with position
			// 0, until setClean drops them.
			eff.toXml( serializer, i );
		}
		
		for ( int i=0; i<deletedEffects.size(); i++ ) {
			ModelEffect eff = deletedEffects.get( i );
			eff.toXml( serializer, 0 );
		}		
		serializer.endTag( null, "effects" );

		serializer.startTag( null, "eq" );
		serializer.attribute( null, "bypass", eqBypass ? "1" : "0" );
		serializer.attribute( null, "hs", eqHighShelf ? "1" : "0" );
		serializer.attribute( null, "ls", eqLowShelf ? "1" : "0" );
		// Point values are written as hundredths truncated to int, e.g. an amplitude of 0.257 is
		// written as 25.
		for ( int i=0; i<eqPoints.size(); i++ ) {
			ModelEqPoint p = eqPoints.get(i);
			serializer.attribute( null, "p"+(i+1)+"_amp", Integer.toString( (int) (p.y * 100f) ) );
			serializer.attribute( null, "p"+(i+1)+"_freq", Integer.toString( (int) (p.x * 100f) ) );
			serializer.attribute( null, "p"+(i+1)+"_q", Integer.toString( (int) (p.q * 100f) ) );
		}
		serializer.endTag( null, "eq" );
		
		serializer.endTag( null, "channel" );
	}
	
	/**
	 * Dirty if the channel or any live effect is dirty; deletedEffects are not consulted.
	 */
	public boolean isDirty() {
		if ( super.isDirty() )
			return true;
		for (int i=0; i<effects.size(); i++) {
			ModelEffect eff = effects.get( i );
			if ( eff.isDirty() )
				return true;
		}
		return false;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public String getName() {
		return bank.getName();
	}
	
	/**
	 * If another loop still uses the bank, only this loop's link is removed; otherwise the bank
	 * itself is deleted.
	 */
	public void delete() {
		status = STATUS_DELETE;

		// Sync with Bank
		if ( getBank().getCountLoopsUsed()>1 )
			getBank().deleteFromLoop( loop );
		else
			getBank().delete();
	}
		
	/**
	 * The slot is snapped to the bank's duration: for duration 2 slots 0 and 1 map to 0 and slots
	 * 2 and 3 to 2, for duration 4 every slot maps to 0, e.g. toggleTime(3) on a duration-2 bank
	 * flips slot 2.
	 */
	public void toggleTime( int aNumber ) {
		setDirty();

		int n = aNumber;
		
		switch (bank.getDuration() ) {
			case 2:
				if (n<2) n=0;
				else n=2;
			break;
				
			case 4:
				n = 0;
			break;
		}
		
		times[n] = !times[n];
	}
	
	public boolean inTime( int aNumber ) {
		return times[aNumber];
	}

	/**
	 * Maps a beat to whether sound plays there; for duration 2, times {true,false,true,false} make
	 * beats 0 to 3 all active, while duration 4 is active on every beat once any slot is set, and
	 * other durations return false.
	 */
	public boolean activeInTime( int aNumber ) {
	
		switch ( bank.getDuration() ) {
			case 1:
				return this.inTime(  aNumber );
				
			case 2:
				switch (aNumber) {
					case 0:
						return this.inTime( 0 );
					case 1:
						return this.inTime( 0 ) || this.inTime( 1 );
					case 2:
						return this.inTime( 1 ) || this.inTime( 2 );
					case 3:
						return this.inTime( 2 );
				}
				// other numbers fall through
			
			case 4:
				return this.isActive();
		}
	
		return false;
	}
	
	public void setFx1( int aFX1 ) {
		setDirty();
		fx1 = aFX1;
	}
	
	public int getFx1() {
		return fx1;
	}
	
	public void setSolo( boolean aSolo ) {
		setDirty();
		solo = aSolo;
	}
	
	/**
	 * Besides resetting its own status, cleans each live effect and discards the deleted ones, so
	 * later saves no longer write them.
	 */
	public void setClean() {
		super.setClean();
		for (int i=0; i<effects.size(); i++) {
			ModelEffect eff = effects.get( i );
			eff.setClean();
		}
		deletedEffects = new ArrayList<ModelEffect>();
	}
	
	/**
	 * Status moves only from clean to update, so a delete status is kept; the caches are cleared
	 * on every call outside init, even when already dirty.
	 */
	public void setDirty() {
		if ( !init && status==STATUS_CLEAN )
			status = STATUS_UPDATE;
		
		if ( !init ) {
			loop.clearCache();
			FileCache cache = FileCache.instance();
			if ( cache!=null && bank!= null ) {
				cache.clear(  bank.id, 1 );
			}
		}
	}
	
	/**
	 * Clears slots that the bank's duration does not use and marks the channel dirty only if a
	 * flag actually changed.
	 */
	public void validateTimes() {
		boolean isDirty = false;
		
		if ( bank.getDuration() == 2 ) {
			if ( times[1] ) {
				isDirty = true;
				times[1] = false;
			}
			
			if ( times[3] ) {
				isDirty = true;
				times[3] = false;
			}
		}

		if ( bank.getDuration() == 4 ) {
			if ( times[1] ) {
				isDirty = true;
				times[1] = false;
			}
			
			if ( times[2] ) {
				isDirty = true;
				times[2] = false;
			}
			
			if ( times[3] ) {
				isDirty = true;
				times[3] = false;
			}
		}
		if ( isDirty ) {
			setDirty();
		}
	}
	
	/**
	 * Sets the starting slots for the duration without clearing others and without calling
	 * setDirty.
	 */
	public void resetEvents() {
		
		if ( bank.getDuration() == 1 ) {
			times[0] = true;
			times[1] = true;
			times[2] = true;
			times[3] = true;
		}		
		
		if ( bank.getDuration() == 2 ) {
			times[0] = true;
			times[2] = true;
		}
		
		if ( bank.getDuration() == 4 ) {
			times[0] = true;
		}
	}

	public boolean isSolo() {
		return solo;
	}
	
	public void setMute( boolean aMute ) {
		setDirty();
		mute = aMute;
	}
	
	public boolean isMute() {
		return mute;
	}
	
	public void setPan( int aPan ) {
		setDirty();
		pan = aPan;
	}
	
	public int getPan() {
		return pan;
	}

	public void setVol( int aVol ) {
		setDirty();
		vol = aVol;
	}
	
	public int getVol() {
		return vol;
	}
	
	public void setVolIsBend( boolean aVolIsBend ) {
		setDirty();
		volIsBend = aVolIsBend;
	}
	
	public void setPanIsBend( boolean aPan ) {
		setDirty();
		panIsBend = aPan;
	}
	
	public boolean isVolBend() {
		return volIsBend;
	}
	
	public boolean isPanBend() {
		return panIsBend;
	}
	
	public void setPanPoints( ArrayList<PointF> pts ) {
		setDirty();
		panPoints = pts;
	}

	public  void setVolPoints(  ArrayList<PointF> pts ) {
		setDirty();
		volPoints = pts;
	}

	public ArrayList<PointF> getPanPoints() {
		return panPoints;
	}

	public ArrayList<PointF> getVolPoints() {
		return volPoints;
	}

	public void setFx2(int fX2) {
		setDirty();
		fx2 = fX2;
	}

	public int getFx2() {
		return fx2;
	}
	
	public void setBank( ModelBank aBank ) {
		setDirty();
		bank = aBank;
	}
	
	public ModelBank getBank() {
		return bank;
	}
	
	/**
	 * The index must be 0 to 3, the size of times.
	 */
	public void setTime( int i, boolean aTime ) {
		times[i] = aTime;
		setDirty();
	}
	
	/**
	 * True as soon as any of the four slots is set.
	 */
	public boolean isActive() {
		// Almeno in un tempo dev'essere settato
		for (int i=0;i<4;i++)
			if ( times[i] )
				return true;
		return false;
	}
	
	// ====================================
	// Effect managment
	// ====================================

	public void deleteEffect( int position ) {

		// The removed effect is marked deleted and kept so toXml still writes it; the remaining
		// effects are dirtied because their written positions shift.
		ModelEffect eff = effects.remove( position );
		eff.delete();
		deletedEffects.add(  eff );
		
		for (int i=0; i<effects.size(); i++) {
			ModelEffect efx = effects.get( i );
			efx.setDirty();
		}
	
		setDirty();
	}
	
	/**
	 * Every effect is dirtied since positions change; the channel's own setDirty is not called
	 * here.
	 */
	public void moveEffect( int from, int to ) {

		ModelEffect efx = effects.remove( from );
		effects.add( to, efx );
		
		for (int i=0; i<effects.size(); i++) {
			efx = effects.get( i );
			efx.setDirty();
		}
	}
	
	public ArrayList<ModelEffect> getEffects() {
		return effects;
	}
	
	public ModelEffect addEffect( String sid ) {
		// Pre-increment gives a fresh id, e.g. 8 after effects with ids up to 7 were loaded.
		lastEffectId ++;
		ModelEffect eff = ModelEffect.createNew( this, lastEffectId, sid );
		effects.add( eff );
		setDirty();
		return eff;
	}
	
	public long getBankId() {
		return loop.id;
	}

	public ModelEffect getEffect(int position) {
		return effects.get( position );
	}

	/**
	 * Copies values from obj; the pan and vol lists are new but hold the same PointF objects,
	 * while effects are rebuilt through addEffect with fresh ids and EQ points are recreated with
	 * this channel as owner; bank and id are not copied.
	 */
	public void pasteProperties( ModelBankLoopChannel  obj ) {

		this.solo = obj.solo;
		this.mute = obj.mute;
		this.panPoints = new ArrayList<PointF>();
		for ( int i=0; i<obj.panPoints.size(); i++ )
			this.panPoints.add( obj.panPoints.get( i ) );
		
		this.panIsBend = obj.panIsBend;
		this.pan = obj.pan;
		this.volPoints = new ArrayList<PointF>();
		for ( int i=0; i<obj.volPoints.size();i++)
			this.volPoints.add( obj.volPoints.get( i ) );
		this.volIsBend = obj.volIsBend;
		this.vol = obj.vol;
		this.times = new boolean[ obj.times.length ];
		for ( int i=0; i<obj.times.length; i++)
			this.times[ i ] = obj.times[i];
		this.fx1 = obj.fx1;
		this.fx2 = obj.fx2;
		this.effects = new ArrayList<ModelEffect>();
		for (int i=0; i<obj.effects.size(); i++) {
			ModelEffect eff = obj.effects.get( i );
			ModelEffect newEff = this.addEffect( eff.getId() );
			newEff.pasteProperties( eff );
		}
		
		this.eqBypass = obj.eqBypass;
		this.eqHighShelf = obj.eqHighShelf;
		this.eqLowShelf = obj.eqLowShelf;
		this.eqPoints = new ArrayList<ModelEqPoint>();
		for (int i=0; i<obj.eqPoints.size(); i++ ) {
			ModelEqPoint point = obj.eqPoints.get( i );
			this.eqPoints.add( new ModelEqPoint( this, point.x, point.y, point.q, point.type ) );
		}
		
		setDirty();
	}

	public boolean isEqBypass() {
		return eqBypass;
	}
	
	public void toggleEqBypass() {
		eqBypass = !eqBypass;
		setDirty();
	}

	public ArrayList<ModelEqPoint> getEqPoints() {
		return eqPoints;
	}
	
	/**
	 * Three peak points at frequencies 0.25, 0.5 and 0.75 with zero amplitude and q 0.5.
	 */
	public void resetEq() {
		eqBypass = false;
		eqPoints = new ArrayList<ModelEqPoint>();
		eqPoints.add( new ModelEqPoint( this, 0.25f, 0, 0.5f, ModelEqPoint.TYPE_PEAK ) );
		eqPoints.add( new ModelEqPoint( this, 0.5f, 0, 0.5f, ModelEqPoint.TYPE_PEAK ) );
		eqPoints.add( new ModelEqPoint( this, 0.75f, 0, 0.5f, ModelEqPoint.TYPE_PEAK ) );
		setEqLowShelf( false );
		setEqHighShelf( false );		
		setDirty();
	}
	
	// Point type 2 marks a high shelf, 0 a plain point
	public void setEqHighShelf( boolean val ) {
		// The high shelf is carried by the last point, switched between high and peak type.
		if ( eqPoints.size()>0 ) {
			if ( val )
				eqPoints.get( eqPoints.size()-1 ).type = ModelEqPoint.TYPE_HIGH;
			else
				eqPoints.get( eqPoints.size()-1 ).type = ModelEqPoint.TYPE_PEAK;			
		}
		eqHighShelf = val;
		setDirty();
	}

	// Point type 1 marks a low shelf, 0 a plain point
	public void setEqLowShelf( boolean val ) {
		// The low shelf is carried by the first point, switched between low and peak type.
		if ( eqPoints.size()>0 ) {
			if ( val )
				eqPoints.get( 0 ).type = ModelEqPoint.TYPE_LOW;
			else
				eqPoints.get( 0 ).type = ModelEqPoint.TYPE_PEAK;			
		}
		eqLowShelf = val;
		setDirty();
	}
	
	public boolean isEqLowShelf() {
		return eqLowShelf;
	}
	
	public boolean isEqHighShelf() {
		return eqHighShelf;
	}
	
	/**
	 * Enabled when any of the first three points has nonzero amplitude; requires at least three
	 * points.
	 */
	public boolean isEqEnabled() {
		return 	eqPoints.get(0).y != 0 ||
				eqPoints.get(1).y != 0 ||
				eqPoints.get(2).y != 0;
	}
}
