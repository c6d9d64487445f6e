/*
 * Models a loop bank: a list of channels, each tying another bank (synth, recorder, drums and so
 * on) into the loop, plus two sets of FX values and a base note. createFromXml rebuilds it from a
 * pull parser and toXml writes it back, after first writing the dirty banks its channels point to.
 * Dirty state is spread across the loop, its channels and their banks; isDirty, setClean and the
 * setDirty variants walk that tree. Deleted channels are held aside so the next save can still
 * write them; setClean then drops them and removes their banks from the song when no loop uses
 * those banks any more. startInit/stopInit bracket construction and parsing, and the init flag
 * makes setDirtyDepth and clearCache skip their work on the channels.
 */
package net.pellaro.android.Models;

import android.app.Activity;

import java.io.IOException;
import java.util.ArrayList;

import net.pellaro.android.R;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.ExceptionLoopsError;
import net.pellaro.android.Utils.FileCache;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.HelpTip;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ModelBankLoop extends ModelBank {
    /**
     * Upper bound reported by canAddChannels. addBank does not check it itself.
     */
    private static final int MAX_CHANNELS = 12;
    private static final int MAX_VOCODERS = 2;
    private int baseNote;
    /**
     * Highest channel id handed out or loaded. addBank increments it before use, so a new loop
     * numbers its channels from 1.
     */
    private int lastChannelId=0;
    public ArrayList<ModelBankLoopChannel> channels;
    /**
     * Channels removed since the last setClean. They are written by toXml and emptied by setClean.
     */
    private ArrayList<ModelBankLoopChannel> deletedChannels;
    // FX
    private int fx1Vol;
    private int fx1ParamA;
    private int fx1ParamB;
    private int fx2Vol;
    private int fx2ParamA;
    private int fx2ParamB;    
    
    /**
     * The defaults are assigned between startInit and stopInit, so they count as part of building
     * the object.
     */
    private ModelBankLoop(boolean isNew) {
        super(isNew);
        startInit();
        setType(BANK_TYPE_LOOP);
        channels = new ArrayList<ModelBankLoopChannel>();
        deletedChannels = new ArrayList<ModelBankLoopChannel>();
        setDuration(4);
        // Defaults
        fx1Vol=50;
        fx1ParamA=10;
        fx1ParamB=25;
        fx2Vol=50;
        fx2ParamA=2;
        fx2ParamB=50;
        stopInit();
    }
    
    /**
     * Wraps setBaseNote in its own init bracket, because the constructor's bracket has already
     * closed by then.
     */
    protected static ModelBankLoop createNew() {
        ModelBankLoop l = new ModelBankLoop(true);
        l.startInit();
        l.setBaseNote(0);
        l.stopInit();
        return l;
    }

    /**
     * Picks a help sequence from this loop's position in the song. Positions 0 to 3 each have
     * their own tips and every other position gets an empty array. Position 0 also marks the loop
     * dirty.
     */
    public HelpTip[] getTips() {
        switch (song.getLoopPos(this)) {
            case 0:
                setDirty();
                return new HelpTip[]{
                    new HelpTip(R.string.tips_loop_intro_title,R.string.tips_loop_intro,0,80,3,6,60),
                    new HelpTip(R.string.tips_loop_play_title,R.string.tips_loop_play,180,80,5,85,30),
                    new HelpTip(R.string.tips_loop_channel_title,R.string.tips_loop_channel,270,80,3,120,85),
                    new HelpTip(R.string.tips_loop_fx_title,R.string.tips_loop_fx,270,80,3,55,40),
                    new HelpTip(R.string.tips_loop_bank_synth_title,R.string.tips_loop_bank_synth,90,80,3,100,85).setWaitChange(),
                    new HelpTip(R.string.tips_loop_return_title,R.string.tips_loop_return,90,80,3,-100,-100),
                };
            case 1:
                return new HelpTip[]{
                    new HelpTip(R.string.tips_loop_bank_recorder_title,R.string.tips_loop_bank_recorder,90,80,3,100,240).setWaitChange(),
                    new HelpTip(R.string.tips_loop_return_title,R.string.tips_loop_return,90,80,3,-100,-100),
                };
            case 2:
                return new HelpTip[]{
                    new HelpTip(R.string.tips_loop_bank_drums_title,R.string.tips_loop_bank_drums,90,80,3,100,85).setWaitChange(),
                    new HelpTip(R.string.tips_loop_return_title,R.string.tips_loop_return,90,80,3,-100,-100),
                };
            case 3:
                return new HelpTip[]{
                    new HelpTip(R.string.tips_loop_bank_modulator_title,R.string.tips_loop_bank_modulator,90,80,3,100,180).setWaitChange(),
                    new HelpTip(R.string.tips_loop_return_title,R.string.tips_loop_return,90,80,3,-100,-100),
                };
            default:
                return new HelpTip[]{
                };
        }
    }
    
    /**
     * Reads from the parser's current event until the closing bank tag and returns a loop marked
     * clean. Channels are created with this loop as owner, and their banks are found through the
     * song set just before.
     */
    public static ModelBankLoop createFromXml(ModelBankSong song,XmlPullParser input,long id) throws XmlPullParserException,IOException,ExceptionLoops {
        int event;
        ModelBankLoop b;

        // create
        b = new ModelBankLoop(false);
        b.startInit();
        b.id = id;
        b.setSong(song);
        
        event = input.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event){

                case XmlPullParser.START_TAG:
                    if (input.getName().equals("basics")) {
                        b.setName(input.getAttributeValue(null, "name"));
                        // base_note may be missing or empty and then keeps its default. The fx_
                        // attributes are parsed with no such check, so a missing one throws
                        // NumberFormatException.
                        String tmp = input.getAttributeValue(null, "base_note");
                        if (tmp != null && tmp.length() > 0) b.baseNote = Integer.parseInt(tmp);
                        // fx
                        b.fx1Vol = Integer.parseInt(input.getAttributeValue(null, "fx_1_vol"));
                        b.fx1ParamA = Integer.parseInt(input.getAttributeValue(null, "fx_1_param_a"));
                        b.fx1ParamB = Integer.parseInt(input.getAttributeValue(null, "fx_1_param_b"));
                        b.fx2Vol = Integer.parseInt(input.getAttributeValue(null, "fx_2_vol"));
                        b.fx2ParamA = Integer.parseInt(input.getAttributeValue(null, "fx_2_param_a"));
                        b.fx2ParamB = Integer.parseInt(input.getAttributeValue(null, "fx_2_param_b"));
                    } else if (input.getName().equals("channel")) {
                        // Bank, Loop Channel
                        int lastIdChannel=Integer.parseInt(input.getAttributeValue(null, "id"));
                        // Keeps lastChannelId at the largest id seen. For example, loading ids 3
                        // and 7 leaves it at 7, so the next addBank creates channel 8.
                        ModelBankLoopChannel channel=ModelBankLoopChannel.createFromXml(input, b, lastIdChannel);
                        // Last Channel Id
                        if (lastIdChannel>b.lastChannelId) b.lastChannelId=lastIdChannel;
                        // add
                        b.channels.add(channel);
                    }
                    break;
                    
                case XmlPullParser.END_TAG:
                    // setClean runs while init is still set, then stopInit closes the bracket. The
                    // freshly parsed loop and its channel banks start out clean.
                    if (input.getName().equals("bank")) {
                        b.setClean();
                        b.stopInit();
                        return b;
                    }
                    break;
            }
            event = input.next();
        }
        // Reached when the document ends before a closing bank tag.
        throw new ExceptionLoopsError("Bad XML Format");
    }
    
    /**
     * Child banks are written first, so in the output stream every bank a channel points to comes
     * before the loop that uses it. With full set, every child is written whether or not it is
     * dirty.
     */
    public void toXml(XmlSerializer serializer, boolean full) throws IllegalArgumentException,IllegalStateException,IOException,ExceptionLoops {
        int i;
        // Save Each Channel Dirty and Unsaved Banks
        for (i=0;i<channels.size();i++) {
            ModelBank b=channels.get(i).getBank();
            // Save Banks (recursive)
            if (b.isDirty() || full) b.toXml(serializer,full);
        }
        
        // Save only if necessary
        if (!isDirty()) {
            // This bank's own tag is skipped when neither it nor any channel is dirty, even when
            // full is true.
            return;
        }
        
        // Save Me
        serializer.startTag(null,"bank");
        serializer.attribute(null,"device",getTypeName());
        serializer.attribute(null,"id",Long.toString(id));
        // Raises a clean bank to STATUS_UPDATE when any channel has changed. The field itself is
        // changed, not just the written value.
        if (status==STATUS_CLEAN) {
            // any channel with a non-zero status changes the bank status
            for (i=0;i<channels.size();i++) {
                if (channels.get(i).status!=STATUS_CLEAN) {
                    status=STATUS_UPDATE;
                    break;
                }
            }
        }
        serializer.attribute(null,"status",Integer.toString(status));

        // Basics
        serializer.startTag(null,"basics");
        serializer.attribute(null,"name",getName());
        serializer.attribute(null,"music_style",Integer.toString(getSong().getStyle()));
        serializer.attribute(null,"duration",Integer.toString(getDuration()));
        serializer.attribute(null,"bpm",Integer.toString(getSong().getBpm()));
        serializer.attribute(null,"audio_profile",Integer.toString(getSong().getAudioProfile()));
        serializer.attribute(null,"base_note",Integer.toString(getBaseNote()));
        // fx
        serializer.attribute(null,"fx_1_vol",Integer.toString(fx1Vol));
        serializer.attribute(null,"fx_1_param_a",Integer.toString(fx1ParamA));
        serializer.attribute(null,"fx_1_param_b",Integer.toString(fx1ParamB));
        serializer.attribute(null,"fx_2_vol",Integer.toString(fx2Vol));
        serializer.attribute(null,"fx_2_param_a",Integer.toString(fx2ParamA));
        serializer.attribute(null,"fx_2_param_b",Integer.toString(fx2ParamB));
        serializer.endTag(null,"basics");

        // Loop Channels
        serializer.startTag(null,"channels");
        for (i=0;i<channels.size();i++) {
            channels.get(i).toXml(serializer);
        }
        // Deleted channels are written after the live ones so their status reaches the output.
        // This only works if the save runs before setClean empties the list.
        for (i=0;i<deletedChannels.size();i++) {
            deletedChannels.get(i).toXml(serializer);
        }
        serializer.endTag(null,"channels");

        // End Me
        serializer.endTag(null,"bank");
    }
    
    /**
     * A change to any channel counts as a change to the loop. Changes to the channels' banks do
     * not count here.
     */
    public boolean isDirty() {
        if (super.isDirty()) return true;
        for (int i=0;i<channels.size();i++) {
            if (channels.get(i).isDirty()) return true;
        }
        return false;
    }
    
    /**
     * Goes one level deeper than isDirty by also checking each channel's bank, but not those
     * banks' own children.
     */
    public boolean isDirtyDepth() {
        if (isDirty()) return true;
        for (int i=0;i<channels.size();i++) {
            ModelBank b=channels.get(i).getBank();
            if (b.isDirty()) return true;
        }
        return false;
    }
    
    public ModelBank getParent() {
        return song;
    }
    
    /**
     * One entry per channel, so a bank linked by two channels shows up twice.
     */
    protected ArrayList<ModelBank> getSons() {
        ArrayList<ModelBank> sons=new ArrayList<ModelBank>();
        for (int i=0;i<channels.size();i++) sons.add(channels.get(i).getBank());
        return sons;
    }
    
    /**
     * Cleans the loop, each channel and each channel's bank. It then removes from the song the
     * banks of deleted channels that no loop counts as used, and starts a new deleted list.
     */
    public void setClean() {
        super.setClean();
        // clean channels and their banks
        for (int i=0;i<channels.size();i++) {
            channels.get(i).setClean();
            ModelBank b=channels.get(i).getBank();
            b.setClean();
        }
        // remove unused banks of deleted channels and reset the list
        for (int i=0;i<deletedChannels.size();i++) {
            ModelBank bank=deletedChannels.get(i).getBank();
            if (bank.getCountLoopsUsed()==0) getSong().removeBank(bank);
        }
        deletedChannels = new ArrayList<ModelBankLoopChannel>();
    }
    
    // Deep set
    public void setDirtyDepth() {
        setDirty();
        if (init) return;

        for (int i=0;i<this.channels.size();i++) {
            this.channels.get(i).getBank().setDirty();
        }
    }

  
    
    /**
     * Besides the inherited clearing, drops the file cache entries of each channel's bank. This is
     * skipped during init or when there is no cache instance.
     */
    public void clearCache() {
        super.clearCache();
        if (init) {
            return;
        }
        FileCache c=FileCache.instance();
        if (c == null || channels == null) return;
        for (int i=0;i<channels.size();i++) {
            if (channels.get(i).getBank()!=null) {
                c.clear(channels.get(i).getBank().getId(),2);
            }
        }
    }
    
    /**
     * Creates a channel with the next id, links it to the bank with fresh events, and registers
     * the loop on the bank through addToLoop.
     */
    public ModelBankLoopChannel addBank(ModelBank bank) {
        lastChannelId++;
        ModelBankLoopChannel channel = ModelBankLoopChannel.createNew(this,lastChannelId);
        channel.setBank(bank);
        channel.resetEvents();
        channels.add(channel);
        // new link
        bank.addToLoop(this);
        return channel;
    }
    
    // Channels count
    public int getCountChannels() {
        return channels.size();
    }
    
    /**
     * The index must be valid or ArrayList throws. The removed channel is kept until setClean so
     * it can still be written and its bank handled.
     */
    public void deleteChannel(int i) {
        // remove from current list
        ModelBankLoopChannel toDelete=channels.remove(i);
        // delete link to bank
        toDelete.delete();
        // add to deleted list (bank may be deleted later)
        deletedChannels.add(toDelete);
        // mark dirty for save
        setDirty();
    }
    
    /**
     * Flips solo on channel i, and unmutes it when solo turns on. Solo is cleared on every other
     * channel, so at most one stays soloed. For example, if A is soloed, toggling B turns A off
     * and B on; toggling B again leaves none soloed.
     */
    public void toggleChannelSolo(int i) {
        for (int j=0;j<channels.size();j++) {
            ModelBankLoopChannel channel=channels.get(j);
            if (j==i) {
                channel.setSolo(!channel.isSolo());
                if (channel.isSolo()) channel.setMute(false);
            } else if (channel.isSolo()) {
                channel.setSolo(false);
            }
        }
    }

    public int getBaseNote() {
        return baseNote;
    }

    /**
     * Only synth banks among the channels are marked dirty along with the loop.
     */
    public void setBaseNote(int note) {
        baseNote = note;
        setDirty();
        // also bank
        for (int i=0;i<channels.size();i++) {
            ModelBank b=channels.get(i).getBank();
            if (b.getType()==BANK_TYPE_SYNTH) {
                b.setDirty();
            }
        }
    }

    // getters
    public int getFx1Vol() {
        return fx1Vol;
    }
    public int getFx1ParamA() {
        return fx1ParamA;
    }
    public int getFx1ParamB() {
        return fx1ParamB;
    }
    public int getFx2Vol() {
        return fx2Vol;
    }
    public int getFx2ParamA() {
        return fx2ParamA;
    }
    public int getFx2ParamB() {
        return fx2ParamB;
    }

    // setters
    public void setFx1Vol(int p) {
        setDirty();
        fx1Vol=p;
    }
    public void setFx1ParamA(int p) {
        setDirty();
        fx1ParamA=p;
    }
    public void setFx1ParamB(int p) {
        setDirty();
        fx1ParamB=p;
    }
    public void setFx2Vol(int p) {
        setDirty();
        fx2Vol=p;
    }
    public void setFx2ParamA(int p) {
        setDirty();
        fx2ParamA=p;
    }
    public void setFx2ParamB(int p) {
        setDirty();
        fx2ParamB=p;
    }

    /**
     * After the inherited refresh, each channel checks its times again, since bank changes such as
     * a new duration can affect them.
     */
    public void refresh() {
        super.refresh();
        // bank changes validate for times
        for(int i=0;i<channels.size();i++) channels.get(i).validateTimes();
    }

    public boolean hasActiveChannels() {
        for(int i=0;i<channels.size();i++) if (channels.get(i).isActive()) return true;
        return false;
    }

    /**
     * Compares by reference, not by equals.
     */
    public boolean hasBank(ModelBank bank) {
        for(int i=0;i<channels.size();i++) if (channels.get(i).getBank()==bank) return true;
        return false;
    }

    public boolean canAddChannels() {
        return (channels.size()<MAX_CHANNELS);
    }

    /**
     * Only "vocoder" is limited; every other type is allowed. Vocoders are counted over the
     * non-deleted recorder banks of all channels, and a bank on two channels is counted twice.
     */
    public boolean controlAddEffect(Activity act,String type) {
        if (type.equals("vocoder")) {
            // add count vocoders
            int count=0;
            for(int i=0;i<channels.size();i++){
                ModelBank b=channels.get(i).getBank();
                if (b!=null && b.status!=STATUS_DELETE) {
                    if (b instanceof ModelBankRecord) {
                        count+=((ModelBankRecord)b).getCountEffects("vocoder");
                    }
                }
            }
            // With MAX_VOCODERS at 2, two recorder channels holding one vocoder each give a count
            // of 2, so the error is shown and false returned.
            if (count>=MAX_VOCODERS) {
                Util.showError(act,R.string.loop_vocoder_limit);
                return false;
            }
        }
        return true;
    }
}
