/*
 * Base model for every kind of bank (song, loop, synth, drums, modulator, record): it holds the
 * id, name, type, duration, owning song and the loops the bank is placed in, while subclasses
 * supply XML output and help tips. Each setter calls setDirty first. Outside the init phase,
 * setDirty moves a clean bank to update status, asks the owning song to drop cached loops that use
 * the bank, and clears the bank's file cache. New banks get negative temporary ids from a shared
 * counter, and setClean logs any bank that still has one.
 */
package net.pellaro.android.Models;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import net.pellaro.android.App;
import net.pellaro.android.R;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.FileCache;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.HelpTip;

import org.xmlpull.v1.XmlSerializer;

public abstract class ModelBank extends ModelElement
{
  /**
   * Shared counter for temporary ids; it is decremented for each new bank, so ids go -1, -2, -3,
   * and a negative value is what isIdTemp tests for.
   */
  static int nextTempId = -1;
  public static final int BANK_TYPE_SONG         = 0;
  public static final int BANK_TYPE_LOOP         = 1;
  public static final int BANK_TYPE_SYNTH        = 2;
  public static final int BANK_TYPE_DRUMS        = 3;
  public static final int BANK_TYPE_MODULATOR    = 4;
  public static final int BANK_TYPE_RECORD       = 5;

  /**
   * Indexed by the BANK_TYPE_ constants, so getTypeName on a drums bank (type 3) yields "drums";
   * BANK_TYPES_PLU follows the same order.
   */
  public static final String[] BANK_TYPES=     {"song",  "loop",  "synth",   "drums",   "modulator",   "record"};
  public static final String[] BANK_TYPES_PLU= {"songs", "loops", "synths",  "drums",   "modulators",  "recordings"};
  
  /**
   * Small icons of the four device types, in the same order as their type constants, from synth to
   * record.
   */
  public static final int[]    BANK_ICONS_DEVICES={
        R.drawable.ico_synth_sm,     R.drawable.ico_drums_sm, 
        R.drawable.ico_modulator_sm, R.drawable.ico_record_sm,  
        };

  public long   id;
  private int   duration;
  protected String name;
  private int   type;
  /**
   * Loops this bank is placed in; add and remove only change this list, so the same loop can be
   * held twice and getCountLoopsUsed counts each entry.
   */
  protected ArrayList<ModelBankLoop> loops;
  
  //refs al dueño
  protected ModelBankSong song;
  
  /**
   * Only new banks draw a temporary id; banks built from stored data have their id assigned by the
   * code that creates them.
   */
  public ModelBank(boolean isNew)
  {
    super(isNew);
    if (isNew) {
      this.id=nextTempId;
      nextTempId--;
    }
    
    this.loops=new ArrayList<ModelBankLoop>();
  }
  
  /**
   * Treats the first loop the bank was added to as its parent, or null when the bank is in no
   * loop.
   */
  public ModelBank getParent(){
    if (loops.size()>0) {
      return loops.get(0);
    } else {
      return null;
    }
  }
  
  /**
   * Expects the bank to be in a loop and to appear exactly once among that loop's sons, matched by
   * id, because the result array is one shorter than the sons list; with sons A, this, B it
   * returns A and B.
   */
  public ModelBank[] getSiblings(){
    ArrayList<ModelBank> sons=this.getParent().getSons();
    ModelBank[] siblings=new ModelBank[sons.size()-1];
    int i2=0;
    for(int i=0;i<sons.size();i++) {
      if (sons.get(i).getId()!=this.getId()){
        siblings[i2]=sons.get(i);
        i2++;
      }
    } 
    return  siblings;
  }
  
  protected ArrayList<ModelBank> getSons(){
    //used in override
    return new ArrayList<ModelBank>(); 
  }
  
  
  //▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒ TIPS: 
  public abstract HelpTip[] getTips();
  
  
  //▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒ ICONS: 
  public static int getIcon(int bankType)
  {
    int iconRes;
    // Song and loop map to small icons while the device types map to large ones; any other value
    // gives -1, which is not a drawable id.
    switch (bankType) {
      case ModelBank.BANK_TYPE_SONG:
        iconRes=R.drawable.ico_song_sm;
        break;
      case ModelBank.BANK_TYPE_LOOP:
        iconRes=R.drawable.ico_loop_sm;
        break;
      case ModelBank.BANK_TYPE_SYNTH:
        iconRes=R.drawable.ico_synth_l;
        break;
      case ModelBank.BANK_TYPE_DRUMS:
        iconRes=R.drawable.ico_drums_l;
        break;
      case ModelBank.BANK_TYPE_MODULATOR:
        iconRes=R.drawable.ico_modulator_l;
        break;
      case ModelBank.BANK_TYPE_RECORD:
        iconRes=R.drawable.ico_record_l;
        break;
      default :
        iconRes=-1;
    }
    return iconRes;
  }
  public static int getIconSmall(int bankType)
  {
    int iconRes;
    // Same mapping as getIcon but with the small icon for every type; unknown types give -1.
    switch (bankType) {
      case ModelBank.BANK_TYPE_SONG:
        iconRes=R.drawable.ico_song_sm;
        break;
      case ModelBank.BANK_TYPE_LOOP:
        iconRes=R.drawable.ico_loop_sm;
        break;
      case ModelBank.BANK_TYPE_SYNTH:
        iconRes=R.drawable.ico_synth_sm;
        break;
      case ModelBank.BANK_TYPE_DRUMS:
        iconRes=R.drawable.ico_drums_sm;
        break;
      case ModelBank.BANK_TYPE_MODULATOR:
        iconRes=R.drawable.ico_modulator_sm;
        break;
      case ModelBank.BANK_TYPE_RECORD:
        iconRes=R.drawable.ico_record_sm;
        break;
      default :
        iconRes=-1;
    }
    return iconRes;
  }

  public void setSong(ModelBankSong song){
    this.song=song;
  }
  
  public ModelBankSong getSong(){
    return this.song;
  }
  
  /**
   * Wraps the subclass's toXml output, with its debug flag on, in an indented debug element; the
   * text is logged only when ModelSettings.debug is set, and any failure is printed, not thrown.
   */
  public void dumpDebug()
  {
    XmlSerializer serializer= Xml.newSerializer();
    StringWriter writer= new StringWriter();
    try
    {
      serializer.setOutput(writer);
      serializer.startDocument("UTF-8", true);
      serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
      serializer.startTag("", "debug");
      this.toXml(serializer,true);
      serializer.endTag("", "debug");
      serializer.endDocument();
      if (ModelSettings.debug) {
       Log.v("Bank", "\n\n"+writer.toString()+"\n\n");
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  //▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒ STATUS
  public boolean isDeleted(){
    return this.status==ModelElement.STATUS_DELETE;
  }
  @Override
  public void setDirty()
  {
    // While init is set no status change or song cache clearing happens, so loading and default
    // setup leave the status to whoever builds the bank.
    if (!init) { 
      
      //only a clean bank becomes dirty
      if (this.status==ModelElement.STATUS_CLEAN)
      {
        this.status=ModelElement.STATUS_UPDATE;
        // Loops that use this bank hold cached data built from it, so the song drops them on the
        // first change after the bank was clean.
        if (this.song!=null) {this.song.clearCacheLoopsWithBank(this);}
      }
    }
    
    //clean cache data
    this.clearCache();
  }
  
  public void clearCache()
  {
    // Does nothing during init; otherwise removes the cached files keyed by this bank's id, if a
    // cache instance exists.
    if (!init) { 
      FileCache cache=FileCache.instance();
      if (cache!=null)
      {
        cache.clear(this.id);
      }
    }
  }
  
  //▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒ ID
  public long getId()
  {
    return this.id;
  }
  public boolean isIdTemp()
  {
    return this.id<0;
  }
  
  //▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒ DELETE
  public void delete()
  {
    this.status=ModelElement.STATUS_DELETE;
  }
  
  //▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒ NAME
  public void setName(String name)
  {
    this.setDirty();
    this.name=name;
  }
  public String getName()
  {
    return this.name;
  }

  //▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒ TYPE
  public void setType(int type)
  {
    this.setDirty();
    this.type=type;
    // Changing the type also replaces the name with the default name for that type from
    // App.bankNames, discarding any earlier name.
    this.name=App.bankNames[type];
  }
  public int getType()
  {
    return this.type;
  }
  public String getTypeName()
  {
    return ModelBank.BANK_TYPES[this.type];
  }
  public String getBankTypeName()
  {
    return App.bankNames[this.type];
  }
  public float getLengthSeconds() {
    // Needs the owning song for its tempo; duration is counted in compasses and converted at the
    // song's bpm.
    return Util.compassToSeconds(this.song.getBpm(),this.getDuration());
  }
  
  //▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒ DURATION
  public void setDuration(int duration)
  {
    this.setDirty();
    this.duration=duration;
    // Loops built on this bank depend on its length, so the song refreshes them, except while
    // loading or setting defaults.
    if (!init && this.song!=null) { 
      this.song.refreshLoopsWithBank(this);
    }
  }
  public int getDuration()
  {
    return this.duration;
  }
  
  //▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒ OVERRIDE FETAURES
  
  public void setClean(){
    // A negative id means the bank never received a stored id, so marking it clean is logged as a
    // possible sync error, though the status still changes.
    if (this.id<0){
      Log.e("PellaroModelBank","Possible bank sync error, id:"  + this.id + " type: " + this.type + ", name:"+this.name);
    }
    super.setClean();
  }
  
  public boolean isDirtyDepth()
  {
   return this.isDirty();
  }
  
  //▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒ XML
  
  public void refresh(){
    
  }
  
  /**
   * Subclasses write one bank element; dumpDebug passes true for the debug flag.
   */
  abstract public void toXml(XmlSerializer serializer, boolean dumpDebug) 
           throws IllegalArgumentException, IllegalStateException, IOException,
                  ExceptionLoops;
  
  
  //▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒ ABS RELATIONS
  
  public void addToLoop(ModelBankLoop loop){
    this.loops.add(loop);
  }
  
  public int getCountLoopsUsed(){
    return this.loops.size();
  }
  
  public void deleteFromLoop(ModelBankLoop loop){
    // Removes only the first matching entry, so a loop added twice still counts once afterwards.
    this.loops.remove(loop);
  }
  
}
