/*
 * One channel of a drum bank: a drumset element number, volume, pan, effect amount and 64 step
 * values laid out as compas*16+step. Every setter except setId calls setDirty, which also marks
 * the owning bank dirty, so channel edits reach the bank's dirty tracking and cache clearing.
 * toXml writes a channel element that the bank's XML loader reads back, and quickNote cycles one
 * compas through the quickBits patterns.
 */
package net.pellaro.android.Models;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class ModelBankDrumsElem extends ModelElement
{
  private ModelBankDrums bank;
  private int element;

  private int vol;
  private int pan;
  private int fx;
  private int[] times;
  /**
   * Channel position within the bank, written as the XML id attribute and used by the loader to
   * find this channel.
   */
  private int id;
  
  public static int DRUMS_INST_EMPTY=0;
  public static int DRUMS_INST_PRESSED=1;
  /**
   * Patterns for one 16-step compas, cycled in row order by quickNote.
   */
  public static final int[][] quickBits = new int[][]{
    {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0}, //clear
    {1,0,0,0,1,0,0,0,1,0,0,0,1,0,0,0}, //quarter
    {1,0,1,0,1,0,1,0,1,0,1,0,1,0,1,0},  //8th 
  };
  
  //▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒ CONSTRUCTOR
  
  private ModelBankDrumsElem(ModelBankDrums bank, int id){
    super(true);
    // bank must be set before resetTimes below, because its setDirty call reaches the bank.
    this.bank=bank;
    this.id=id;
    
    this.times=new int[ModelBankDrums.DRUMS_TIMES_TOTAL];
    // Clears all 64 steps.
    for(int compas=0;compas<ModelBankDrums.DRUMS_COMPASES;compas++) {
      this.resetTimes(compas);
    }
  }
  
  /**
   * id is the channel position and element the drumset element number; the bank passes the same
   * value for both.
   */
  public static ModelBankDrumsElem createNew(ModelBankDrums bank,int id,int element){
    ModelBankDrumsElem inst=new ModelBankDrumsElem(bank,id);
    inst.setElement(element);
    inst.setVol(70);
    inst.setFx(0);
    inst.setPan(50);
    return inst;
  }
  
  @Override
  public String getName(){
    return Integer.toString(this.element);
  }
  @Override
  public void setDirty(){
    super.setDirty();
    // Propagates so any channel edit marks the bank dirty and, outside the bank's init phase,
    // clears its caches.
    this.bank.setDirty();
  }
  

  //▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒ XML
  
  public void resetTimes(int currentCompas){
    for (int i=0;i<ModelBankDrums.DRUMS_TIMES;i++) {
      // Compas 1, for example, clears steps 16 to 31.
      int timeTo=i+currentCompas*ModelBankDrums.DRUMS_TIMES;
      this.times[timeTo]=ModelBankDrumsElem.DRUMS_INST_EMPTY;
    }
    this.setDirty();
  }
  
  public void toXml(XmlSerializer serializer) 
           throws IllegalArgumentException, IllegalStateException, IOException
  {
    // Channels with no notes within the duration are left out, and the loader keeps defaults for
    // them.
    if (this.hasNotes())
    {
      serializer.startTag("","channel");
        serializer.attribute("","id",                Integer.toString(this.getId()));
        serializer.attribute("","drumset_element",   Integer.toString(this.getElement()));
        serializer.attribute("", "status",           Integer.toString(this.status));
        serializer.attribute("","vol",               Integer.toString(this.getVol()));
        serializer.attribute("","fx",                Integer.toString(this.getFx()));
        serializer.attribute("","pan",               Integer.toString(this.getPan()));
        for (int compas=0;compas<ModelBankDrums.DRUMS_COMPASES;compas++) {
          String events="";
          // Compasses at or beyond the bank's duration are written as empty strings, which the
          // loader skips; with duration 2, events_3 and events_4 are empty.
          if (this.bank.getDuration()>compas) {
            for (int timeCompas=0;timeCompas<ModelBankDrums.DRUMS_TIMES;timeCompas++) {
              int time=timeCompas+compas*ModelBankDrums.DRUMS_TIMES;
              if (events!=""){events+="|";}
              // Any non-empty value is written as 1, so the XML records hits only.
              events+=this.times[time]!=ModelBankDrumsElem.DRUMS_INST_EMPTY ? "1":"0";
            }
          }
          serializer.attribute(null,"events_"+(compas+1),events); 
        }
      serializer.endTag("","channel");
    }
  }
  
  //▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒ NOTES
  
  public void setTime(int i, boolean isValue){
    this.setDirty();
    if (isValue) {
      this.times[i]=ModelBankDrumsElem.DRUMS_INST_PRESSED;
    } else {
      this.times[i]=ModelBankDrumsElem.DRUMS_INST_EMPTY;
    }
  }
  
  public void toggleTime(int i){
    // Flips the step: empty becomes pressed and any other value becomes empty.
    this.setTime(i,this.times[i]==ModelBankDrumsElem.DRUMS_INST_EMPTY);
  }
  
  public boolean isTimePressed(int i){
    return this.times[i]!=ModelBankDrumsElem.DRUMS_INST_EMPTY;
  }
  
  
  //▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒ SET GET
  
  public void setElement(int element){
    this.setDirty();
    this.element=element;
  }
  
  public int getElement(){
    return this.element;
  }
  
  public void setVol(int vol){
    this.setDirty();
    this.vol=vol;
  }
  
  public int getVol(){
    return this.vol;
  }
  
  public void setPan(int pan){
    this.setDirty();
    this.pan=pan;
  }
  
  public int getPan(){
    return this.pan;
  }
  
  public void setFx(int fx){
    this.setDirty();
    this.fx=fx;
  }
  
  public int getFx(){
    return this.fx;
  }
    
  public void setId(int id){
    this.id=id;
  }
  
  public int getId(){
    return this.id;
  }
  
  public boolean hasNotes(){
      // Scans only the first duration compasses, so hits in later compasses do not count.
      for (int i=0;i<this.bank.getDuration();i++) {
        for (int i2=0;i2<ModelBankDrums.DRUMS_TIMES;i2++) {
          if (this.times[i*ModelBankDrums.DRUMS_TIMES+i2]!=ModelBankDrumsElem.DRUMS_INST_EMPTY) return true;
        }
      }
      return false;
  }
  
  public String getEventsAsString(){
      String output="";
      // All 64 values, each followed by a comma, including the last.
      for (int i=0;i<this.times.length;i++) {
        output=output+Integer.toString(this.times[i])+",";
      }
      return output;
  }
  
  public void loadEvents(int[] events){
    this.setDirty();
    // Copies events.length values from step 0; a shorter array leaves the remaining steps as they
    // were.
    for (int i=0;i<events.length;i++){
      this.times[i]=events[i];
    }
  }
  public void copyCompass(int compasFrom, int compasTo){
    this.setDirty();
    // Overwrites compasTo with compasFrom's 16 steps; equal arguments leave the steps unchanged.
    for (int i=0;i<ModelBankDrums.DRUMS_TIMES;i++) {
      int timeFrom=i+compasFrom*ModelBankDrums.DRUMS_TIMES;
      int timeTo= i+compasTo*ModelBankDrums.DRUMS_TIMES;
      this.times[timeTo]=this.times[timeFrom];
    }
  }
  
  //def:
  // - clear, 1/4, 1/8 
  public void quickNote(int compas){
    int base=compas*ModelBankDrums.DRUMS_TIMES;
    
    //check what
    int actual=-1;
    // Finds the pattern the compas matches exactly, comparing raw step values, and replaces it
    // with the next row, wrapping around: quarter becomes eighth, eighth becomes clear, and a
    // compas matching none gets (-1+1)%3=0, clear.
    for(int i=0; i < ModelBankDrumsElem.quickBits.length; i++) {
        boolean hit=true;
       for(int j=0; j < ModelBankDrumsElem.quickBits[i].length; j++) {
         if (this.times[base+j]!=ModelBankDrumsElem.quickBits[i][j]) {
           hit=false;
           break;
         }
       }
       if (hit) {
         actual=i;
       }
    }
    
    //++
    actual=(actual+1)%ModelBankDrumsElem.quickBits.length;
    
    //set new
    for(int i=0; i < ModelBankDrumsElem.quickBits[actual].length; i++) {
       this.times[base+i]=ModelBankDrumsElem.quickBits[actual][i];
    }
    
    this.setDirty();
    
  }

}
