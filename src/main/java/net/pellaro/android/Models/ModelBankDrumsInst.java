/*
 * Keeps one drum element's step pattern for a drum bank, together with its mixer values, and
 * writes it out as an XML channel. Steps live in one flat array where compas c, step s sits at
 * c*DRUMS_TIMES+s, and each slot is either DRUMS_INST_EMPTY or DRUMS_INST_PRESSED. Every method
 * that changes the pattern or the settings calls setDirty, which also marks the owning bank dirty.
 * toXml only reads the steps inside the bank's current duration, and it writes nothing when none
 * of those steps is pressed.
 */
package net.pellaro.android.Models;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class ModelBankDrumsInst extends ModelElement {
    /**
     * Cycle used by quickNote: no hits, a hit on every fourth step, then a hit on every other
     * step, written as raw 0/1 step values.
     */
    static public final int[][] quickBits={{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0},
                                           {1,0,0,0,1,0,0,0,1,0,0,0,1,0,0,0},
                                           {1,0,1,0,1,0,1,0,1,0,1,0,1,0,1,0}};
    
    private int element; // drum elem
    private int pan;
    private int fx;
    private int vol;
    /**
     * Sized for every compas of the bank, not just the current duration, so steps beyond a
     * shortened duration keep their values.
     */
    private int[] times;
    private ModelBankDrums bank;
    private int id;
    
    public static int DRUMS_INST_EMPTY     = 0;
    public static int DRUMS_INST_PRESSED      = 1;
    
    /**
     * The bank is stored before resetTimes runs, because each reset calls setDirty and that passes
     * the dirty mark on to the bank.
     */
    private ModelBankDrumsInst(ModelBankDrums bank,int id){
        super(true);
        this.bank=bank;
        this.id=id;
        // times
        times = new int[ModelBankDrums.DRUMS_TIMES_TOTAL];
        for (int i=0;i<ModelBankDrums.DRUMS_COMPASES;i++) resetTimes(i);
    };
    
    public static ModelBankDrumsInst createNew(ModelBankDrums bank,int id,int element) {
        ModelBankDrumsInst i=new ModelBankDrumsInst(bank,id);
        i.setElement(element);
        i.setVol(70);
        i.setFx(0);
        i.setPan(50);
        return i;
    }
    
    public String getName() {
        return Integer.toString(element);
    }
    
    /**
     * Forwards the dirty mark to the owning bank so the bank knows it must be saved again.
     */
    public void setDirty() {
        super.setDirty();
        bank.setDirty();
    }
    
    /**
     * Clears only the DRUMS_TIMES slots of one compas. For example, compas 1 with 16 steps clears
     * slots 16 to 31.
     */
    public void resetTimes(int currentCompas) {
        for (int i=0;i<ModelBankDrums.DRUMS_TIMES;i++) {
            int timeTo=i+currentCompas*ModelBankDrums.DRUMS_TIMES;
            times[timeTo]=DRUMS_INST_EMPTY;
        }
        setDirty();
    }
    
    /**
     * Writes nothing at all when no step is pressed within the bank duration, so empty instruments
     * leave no channel tag behind.
     */
    public void toXml(XmlSerializer serializer) throws IllegalArgumentException,IllegalStateException,IOException{
        // Events empty? (skip)
        if (!hasNotes()) {
            return;
        }
        
        serializer.startTag("","channel");
        serializer.attribute("","id",Integer.toString(getId()));
        serializer.attribute("","drumset_element",Integer.toString(getElement()));
        serializer.attribute("","status",Integer.toString(status));
        serializer.attribute("","vol",Integer.toString(getVol()));
        serializer.attribute("","fx",Integer.toString(getFx()));
        serializer.attribute("","pan",Integer.toString(getPan()));
        // events
        for(int i=0;i<ModelBankDrums.DRUMS_COMPASES;i++) {
            String events="";
            // Compases at or past the bank duration are written as an empty events_N attribute.
            // The others are written as 16 values joined by "|", with "1" for any step that is
            // not DRUMS_INST_EMPTY.
            if (bank.getDuration()>i) { 
                for(int i2=0;i2<ModelBankDrums.DRUMS_TIMES;i2++) {
                    int time=i2+i*ModelBankDrums.DRUMS_TIMES;
                    if (events!="") events+="|";
                    events+=(times[time]!=DRUMS_INST_EMPTY)?"1":"0";
                }
            }
            serializer.attribute(null,"events_"+(i+1),events);
        }
        serializer.endTag("","channel");
    }
    
    /**
     * Any non-negative index inside the times array is accepted, so a caller can reach steps in
     * any compas directly.
     */
    public void setTime(int i, boolean press) {
        setDirty();
        if (press) {
            times[i]=DRUMS_INST_PRESSED;
        } else {
            times[i]=DRUMS_INST_EMPTY;
        }
    }
    
    /**
     * Turns an empty step into a pressed one and any other value into an empty one.
     */
    public void toggleTime(int i) {
        this.setTime(i,times[i]==DRUMS_INST_EMPTY);
    }
    
    public boolean isTimePressed(int i) {
        return (times[i]!=DRUMS_INST_EMPTY);
    }
    
    public void setElement(int element) {
        setDirty();
        this.element=element;
    }
    
    public int getElement() {
        return this.element;
    }
    
    public void setVol(int vol) {
        setDirty();
        this.vol=vol;
    }
    
    public int getVol() {
        return this.vol;
    }
    
    public void setPan(int pan) {
        setDirty();
        this.pan=pan;
    }
    
    public int getPan() {
        return this.pan;
    }
    
    public void setFx(int fx) {
        setDirty();
        this.fx=fx;
    }
    
    public int getFx() {
        return this.fx;
    }
    
    public void setId(int id) {
        this.id=id;
    }
    
    public int getId() {
        return this.id;
    }
    
    /**
     * Only scans compases below bank.getDuration(), so hits stored in later compases do not count.
     */
    public boolean hasNotes() {
        for (int i=0;i<bank.getDuration();i++) {
            for (int j=0;j<ModelBankDrums.DRUMS_TIMES;j++)
                if (times[i*ModelBankDrums.DRUMS_TIMES+j]!=DRUMS_INST_EMPTY)
                    return true;
        }
        return false;
    }
    
    /**
     * Lists every slot, including those past the duration, each followed by a comma. For example,
     * slots {1,0} give "1,0,".
     */
    public String getEventsAsString() {
        String output="";
        for(int i=0;i<times.length;i++) {
            output+=Integer.toString(times[i])+",";
        }
        return output;
    }
    
    /**
     * Copies events from index 0 onward and leaves the slots after events.length unchanged. An
     * array longer than times throws ArrayIndexOutOfBoundsException.
     */
    public void loadEvents(int[] events) {
        setDirty();
        for(int i=0;i<events.length;i++) {
            this.times[i]=events[i];
        }
    }
    
    // Note Time functions
    public void copyCompass(int compasFrom, int compasTo) {
        // Overwrites the target compas with the source's steps. When both are the same compas
        // nothing changes, but the instrument is still marked dirty.
        setDirty();
        for(int i=0;i<ModelBankDrums.DRUMS_TIMES;i++) {
            int timeFrom=i+compasFrom*ModelBankDrums.DRUMS_TIMES;
            int timeTo=i+compasTo*ModelBankDrums.DRUMS_TIMES;
            this.times[timeTo]=this.times[timeFrom];
        }
    }
    
    /**
     * Finds which quickBits row the compas matches exactly and writes the next row. A compas that
     * matches no row leaves num at -1 and so becomes row 0, which clears it.
     */
    public void quickNote(int compas) {
        int start=compas*ModelBankDrums.DRUMS_TIMES;
        int num=-1;
        for(int i=0;i<quickBits.length;i++) {
            boolean hit=true;
            for(int j=0;j<quickBits[i].length;j++) {
                if (times[start+j]!=quickBits[i][j]) {
                    hit=false;
                    break;
                }
            }
            if (hit) {
                num=i;
            }
        }
        // choose next
        num++;
        // Wraps past the last row. A compas matching row 2 gives num 3, which becomes 0, so the
        // compas is cleared again.
        num=num%quickBits.length;
        for(int i=0;i<quickBits[num].length;i++) {
            times[start+i]=quickBits[num][i];
        }
        setDirty();
    }
}
