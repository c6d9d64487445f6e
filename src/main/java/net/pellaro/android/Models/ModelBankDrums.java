/*
 * Drum machine bank: 17 channels, each a 64-step grid of 4 compasses of 16 steps, plus a drumset
 * instrument and three effect values. Banks come from createNew, which applies defaults, or
 * createFromXml, which reads basics and channel tags from a pull parser; both run inside
 * startInit/stopInit so their setters mark nothing dirty. toXml writes the bank back together with
 * song settings and only the channels that hold notes. The instrument and category lists are
 * static and shared by all drum banks, and the drumset's disabled list decides which channels
 * getElements, and so hasNotes, see.
 */
package net.pellaro.android.Models;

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

public class ModelBankDrums extends ModelBank implements ModelInstrument.ModelBankWithInstruments{
  /**
   * Filled elsewhere and shared by every drum bank; drumset ids read from XML are matched against
   * this list.
   */
  public static ArrayList<ModelInstrumentCategory> instrumentCategories=new ArrayList<ModelInstrumentCategory>();
  public static ArrayList<ModelInstrument> instruments=new ArrayList<ModelInstrument>();
  
  public final static int DRUMS_COMPASES=4;
  public final static int DRUMS_TIMES=16;  //por compas
  public final static int DRUMS_INST=17;
  /**
   * 4 compasses of 16 steps give 64 step slots per channel.
   */
  public final static int DRUMS_TIMES_TOTAL=DRUMS_COMPASES*DRUMS_TIMES;

  private ModelInstrument drumset;
  private int fxTime, fxDecay, fxVol;
  
  /**
   * One entry per channel, created in channel order so the channel id read from XML can be used
   * directly as the list index.
   */
  private ArrayList<ModelBankDrumsElem> elements;

  private ModelBankDrums(boolean isNew){
    super(isNew);
    // Init must start before setType and setInstrument so their setDirty calls leave status and
    // caches alone; elements is still null here, which startInit allows for.
    this.startInit();
    
    this.setType(ModelBank.BANK_TYPE_DRUMS);
    
    // Falls back to a placeholder instrument when the shared list is empty, so get(0) below always
    // finds one.
    if (ModelBankDrums.instruments.size()==0) {
      ModelInstrumentCategory cat=new ModelInstrumentCategory("Please Reload","Please Reload");
      ModelBankDrums.instruments.add(new ModelInstrument("Please Reload","Please Reload",cat));
    } 
    this.setInstrument(ModelBankDrums.instruments.get(0));
    
    this.elements=new ArrayList<ModelBankDrumsElem>();
    // Each channel starts with its id equal to its drumset element number, 0 to 16.
    this.elements.add(ModelBankDrumsElem.createNew(this,0,0));
    this.elements.add(ModelBankDrumsElem.createNew(this,1,1));
    this.elements.add(ModelBankDrumsElem.createNew(this,2,2));
    this.elements.add(ModelBankDrumsElem.createNew(this,3,3));
    this.elements.add(ModelBankDrumsElem.createNew(this,4,4));
    this.elements.add(ModelBankDrumsElem.createNew(this,5,5));
    this.elements.add(ModelBankDrumsElem.createNew(this,6,6));
    this.elements.add(ModelBankDrumsElem.createNew(this,7,7));
    this.elements.add(ModelBankDrumsElem.createNew(this,8,8));
    this.elements.add(ModelBankDrumsElem.createNew(this,9,9));
    this.elements.add(ModelBankDrumsElem.createNew(this,10,10));
    this.elements.add(ModelBankDrumsElem.createNew(this,11,11));
    this.elements.add(ModelBankDrumsElem.createNew(this,12,12));
    this.elements.add(ModelBankDrumsElem.createNew(this,13,13));
    this.elements.add(ModelBankDrumsElem.createNew(this,14,14));
    this.elements.add(ModelBankDrumsElem.createNew(this,15,15));
    this.elements.add(ModelBankDrumsElem.createNew(this,16,16));
    // Ends init on the bank and on all 17 channels, now that elements exists.
    this.stopInit();
  }
  
  protected static ModelBankDrums createNew(){
    ModelBankDrums bank=new ModelBankDrums(true);
    // Defaults are applied inside a second init phase, so a new bank is not marked dirty and its
    // song is not asked to refresh loops.
    bank.startInit();
    bank.setFxTime(50);
    bank.setFxDecay(10);
    bank.setFxVol(50);
    bank.setDuration(1);
    bank.stopInit();
    return bank;
  }
  
  //▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒ TIPS: 
  @Override
  public HelpTip[] getTips(){
    // Builds a fresh array of four drum tips on every call.
    HelpTip[] tips=new HelpTip[]{    
        new HelpTip(R.string.tips_drums_intro_title,R.string.tips_drums_intro,
                    180, 80, 3, 222, 20),
        new HelpTip(R.string.tips_drums_kits_title,R.string.tips_drums_kits,
                    270, 48, 80, 220, 10),
        new HelpTip(R.string.tips_drums_elements_title,R.string.tips_drums_elements,
                    90, 48, 3, 40, 130),
        
        new HelpTip(R.string.tips_drums_sequence_title,R.string.tips_drums_sequence,
                    135, 80, 3, 215, 90)
      };
    return tips;      
  }
  
  //▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒ CONSTRUCTOR FROM XML
  public static ModelBankDrums createFromXml(XmlPullParser xpp, long newId) 
                                      throws XmlPullParserException, IOException, ExceptionLoops
  {
    // Starts from the constructor's 17 default channels and default instrument; channels absent
    // from the XML keep those defaults.
    ModelBankDrums bank=new ModelBankDrums(false);
    bank.startInit();
    bank.id=newId;
    
    // Reads from the parser's current position up to the closing bank tag; reaching the end of the
    // document first throws ExceptionLoopsError.
    int eventType=xpp.getEventType();
    while (eventType!=XmlPullParser.END_DOCUMENT)
    {
      switch (eventType)
      {
        case XmlPullParser.START_TAG:
          if (xpp.getName().equals("basics")) {
            bank.setName(xpp.getAttributeValue(null,"name"));
            bank.setDuration(Integer.parseInt(xpp.getAttributeValue(null,"duration")));
            bank.setFxTime(Integer.parseInt(xpp.getAttributeValue(null,"fx_time")));
            bank.setFxDecay(Integer.parseInt(xpp.getAttributeValue(null,"fx_decay")));
            bank.setFxVol(Integer.parseInt(xpp.getAttributeValue(null,"fx_vol")));
            String inst=xpp.getAttributeValue(null,"drumset");
            // An unknown drumset id leaves the instrument chosen by the constructor.
            for (int i=0;i<ModelBankDrums.instruments.size();i++) {
              if (ModelBankDrums.instruments.get(i).getId().equals(inst)){
                bank.setInstrument(ModelBankDrums.instruments.get(i));
                break;
              }
            }
          }
          else if (xpp.getName().equals("channel")) {
            int channelId=Integer.parseInt(xpp.getAttributeValue(null,"id"));
            int element=Integer.parseInt(xpp.getAttributeValue(null,"drumset_element"));
            // The channel id indexes the element list directly, so it must be 0 to 16.
            ModelBankDrumsElem inst=bank.elements.get(channelId);
            
            inst.setElement(element);
             
            inst.setVol(Integer.parseInt(xpp.getAttributeValue(null,"vol")));
            inst.setPan(Integer.parseInt(xpp.getAttributeValue(null,"pan")));
            inst.setFx(Integer.parseInt(xpp.getAttributeValue(null,"fx")));
            
            // events_1 to events_4 each hold 16 '|'-separated steps, and "1" marks a hit at
            // compas*16+i, so the second entry of events_2 sets step 17; empty strings, written
            // for compasses beyond the saved duration, set nothing.
            for (int compas=0;compas<ModelBankDrums.DRUMS_COMPASES;compas++) {
              String eventString=xpp.getAttributeValue(null,"events_"+(compas+1));
              if (eventString.length()>0) {
                String[] events=Util.fastSplit(eventString,'|');
                for (int i=0;i<events.length;i++) {
                  if (events[i].length()>0){
                    if (events[i].equals("1")) {
                        inst.setTime(compas*DRUMS_TIMES+i, true);
                    }
                  }
                }
              }
            }
            // Loading goes through setters, so each channel is marked clean once its values are
            // in.
            inst.setClean();
          }
          break;
        
        case XmlPullParser.END_TAG:
          if (xpp.getName().equals("bank")) {
            // A loaded bank starts clean; stopInit then turns dirty tracking back on for later
            // edits.
            bank.status=ModelElement.STATUS_CLEAN;
            bank.stopInit();
            return bank;
          }
          break;
      }
      eventType=xpp.next();
    }
    throw new ExceptionLoopsError("Bad XML Format");
  }
  
  
  //▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒ TOXML
  @Override
  public void toXml(XmlSerializer serializer, boolean dumpDebug) 
           throws IllegalArgumentException, IllegalStateException,IOException
  {
    serializer.startTag("","bank");
      serializer.attribute(null, "device",this.getTypeName());
      serializer.attribute(null, "id",    Long.toString(this.id));
      
      // A clean bank that is still flagged dirty is written as an update, and the promoted status
      // stays on the bank.
      if (this.status==ModelElement.STATUS_CLEAN && isDirty()){
        this.status=ModelElement.STATUS_UPDATE;
      }
      serializer.attribute(null, "status",Integer.toString(this.status));
      
      serializer.startTag("","basics");
        serializer.attribute("", "name",             this.getName());
        // Style, tempo and audio profile are copied from the owning song, which must be set before
        // serializing.
        serializer.attribute("", "music_style",      Integer.toString(this.getSong().getStyle()));
        serializer.attribute("", "bpm",              Integer.toString(this.getSong().getBpm()));
        serializer.attribute("", "audio_profile",    Integer.toString(this.getSong().getAudioProfile()));
        serializer.attribute("", "duration",         Integer.toString(this.getDuration()));
        serializer.attribute("", "drumset",          this.getInstrument().getId());
        serializer.attribute("", "fx_time",          Integer.toString(this.getFxTime()));
        serializer.attribute("", "fx_decay",         Integer.toString(this.getFxDecay()));
        serializer.attribute("", "fx_vol",           Integer.toString(this.getFxVol()));
      serializer.endTag("","basics");
      
      serializer.startTag("","channels");
      // Each channel writes itself only if it has notes within the current duration.
      for (int i=0;i<elements.size();i++){
        elements.get(i).toXml(serializer);
      }
      serializer.endTag("","channels");
    
    serializer.endTag("","bank");
  }
  
  public String getEventsAsString(){
    // Produces a brace-wrapped text block headed by the bank name, with one line of all 64 step
    // values per channel, ordered by drumset element number rather than list position.
    String output="{ //" + this.name+"\n";
    String[] events=new String[elements.size()];
    
    for (int i=0;i<elements.size();i++) {
      // Element numbers index the array, so they must be distinct and below the channel count; a
      // number nobody uses leaves its slot null, which prints as null.
      events[elements.get(i).getElement()]="\t{"+elements.get(i).getEventsAsString()+"},\t//" +elements.get(i).getElement()+"\n";
    }
    for (int i=0;i<events.length;i++) {
      output=output+events[i];
    }
    return output+"},\n";
  }
  
  @Override
  public void startInit()
  {
    this.init=true;
    // elements is null when the constructor calls this, before the channels exist.
    if (elements!=null) {
      for (int i=0;i<elements.size();i++) {
        elements.get(i).startInit();
      }
    }
  }
  @Override
  public void stopInit()
  {
    this.init=false;
    if (elements!=null) {
      for (int i=0;i<elements.size();i++) {
        elements.get(i).stopInit();
      }
    }
  }
  
  @Override
  public void setDuration(int duration)
  {
    super.setDuration(duration);
    // Channel XML and hasNotes only look at compasses within the duration, so outside init every
    // channel is marked dirty when it changes.
    if (!init) { 
      for (int i=0;i<elements.size();i++) {
        elements.get(i).setDirty();
      }
    }
  }
  
  @Override
  public void setClean(){
    super.setClean();
    // Channels are cleaned too, since toXml writes a status for each channel.
    for (int i=0;i<elements.size();i++) {
      elements.get(i).setClean();
    }
  }
  
  
  //▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒ ELEMS 
  public void resetEvents(int currentCompas){
    // Clears the steps of one compas, 0 to 3, on every channel, including disabled ones.
    for (int i=0;i<elements.size();i++) {
      elements.get(i).resetTimes(currentCompas);
    }
  }
  
  public void setFxTime(int fxTime)
  {
    this.setDirty();
    this.fxTime=fxTime;
  }
  
  public int getFxTime()
  {
    return this.fxTime;
  }
  
  public void setFxDecay(int fxDecay)
  {
    this.setDirty();
    this.fxDecay=fxDecay;
  }
  
  public int getFxDecay()
  {
    return this.fxDecay;
  }
  
  public void setInstrument(ModelInstrument drumset)
  {
    this.setDirty();
    this.drumset=drumset;
  }
  
  public ModelInstrument getInstrument()
  {
    return this.drumset;
  }
  
  public void setFxVol(int fxVol)
  {
    this.setDirty();
    this.fxVol=fxVol;
  }
  
  public int getFxVol()
  {
    return this.fxVol;
  }
  
  public ArrayList<ModelInstrumentCategory> getCategories(){
    return ModelBankDrums.instrumentCategories;
  }

  public ArrayList<ModelBankDrumsElem> getElements(){
    // When the drumset disables some element numbers, returns a new list without those channels;
    // otherwise returns the bank's own list, so changes to it change the bank.
    int[] notElements=this.drumset.getDisabled();
  
    if (notElements.length==0){ 
      return this.elements;
    } else {
      //list of the elements not disabled in the drumset
      ArrayList<ModelBankDrumsElem> enabledElements=new ArrayList<ModelBankDrumsElem>();
      for(int i=0;i<this.elements.size();i++) {
        if (!Util.in_array(notElements, this.elements.get(i).getElement())){
          enabledElements.add(this.elements.get(i));
        }
      }
      return enabledElements;
    }
  }
  
  public boolean hasNotes(){
    // Only channels the current drumset enables count, and each checks only compasses within the
    // duration.
    ArrayList<ModelBankDrumsElem> elems=this.getElements();
    int count=elems.size();
    
    for(int i=0;i<count;i++) {
      if (elems.get(i).hasNotes()) return true;
    }
    return false;
  }
  
  public void loadPreset(int pos)
  {
    // Preset rows are picked by each channel's element number, not its list position, and each row
    // is copied from step 0 onward.
    int[][] presetEvents=ModelBankDrumsPresets.presetsEvents[pos];
    
    for (int i=0;i<elements.size();i++) {
      ModelBankDrumsElem inst=elements.get(i);
      inst.loadEvents(presetEvents[inst.getElement()]);
    }
  }
  
  public void copyNotes(int compasFrom, int compasTo){
    // Copies the 16 steps of one compas over another on every channel; both values must be 0 to 3.
    for(int i=0;i<elements.size();i++) {
      elements.get(i).copyCompass(compasFrom,compasTo);
    }
  }
  
}
