package net.pellaro.android.Models;

import java.io.IOException;

import net.pellaro.android.Utils.ExceptionLoopsInfo;

import org.xmlpull.v1.XmlSerializer;

/**
 * A song part holds one count per time slot of the song for a single loop, and has a fixed 48
 * slots.
 */
public class ModelBankSongPart extends ModelElement {
	
	private ModelBankSong song;
	private int id;
	private ModelBankLoop loop;
	private int[] events;

	private ModelBankSongPart() {
		super(true);
		startInit();
		reset();
		stopInit();
	}
	
	/* Create a new part of the given song with the given id */
	protected static ModelBankSongPart createNew(ModelBankSong song,int id) {

		// The constructor has already zeroed the 48 event slots, so only the owner and id are set
		// here.
		ModelBankSongPart part = new ModelBankSongPart();
		part.startInit();
		part.song = song;
		part.id = id;
		part.stopInit();
		return part;

	}
	
	/* Generate XML for a given part */
	public void toXml(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag("", "part");
		
		serializer.attribute("", "id", Integer.toString(id));
		// The loop must be set before serializing, since its id is written as "bank".
		serializer.attribute("", "bank", Long.toString(getLoop().id));
		serializer.attribute("", "status", Integer.toString(status));

		// Stores the list of events separated by "|"
		String output = "";
		for (int i=0;i<events.length;i++) {
			output += Integer.toString(events[i]);
			if (i<events.length-1) output += "|";
		}
		
		serializer.attribute("", "events", output);
		serializer.endTag("", "part");
	}

	public String getName() {
		return getLoop().getName();
	}
	
	public void reset() {
		setDirty();
		events = new int[ModelBankSong.UNIT_TIMES];
		for (int i=0;i<ModelBankSong.UNIT_TIMES;i++) events[i] = 0;
	}
	
	public void delete() {
		// The part is only marked with status 3, and toXml still writes it.
		status = STATUS_DELETE;
	}

	public void toggleTime(int number) throws ExceptionLoopsInfo {
		song.toggleTime(this, number);
	}

	public void setLoop(ModelBankLoop bank) {
		setDirty();
		loop = bank;
	}
	
	public ModelBankLoop getLoop() {
		return loop;
	}

	public void setTime(int i,int number) {
		events[i] = number;
		setDirty();
	}
	
	public int getTime(int i) {
		// Reads outside the range return 0, but setTime does no such check.
		return i>=0 && i<events.length ? events[i] : 0;
	}
	
	// Insert a new column
	public void insertColumn(int time) {
		setDirty();
		// Slots from time onward move one place right and the last slot is dropped. events[time]
		// becomes empty, so {a,b,c} with time 0 becomes {0,a,b}.
		for (int i=events.length-1;i>time;i--) {
			events[i] = events[i-1];
		}
		events[time] = 0;
	}
	
	// Delete one column
	public void deleteColumn(int time) {
		setDirty();
		// Slots after time move one place left and the last slot becomes 0. For example, {a,b,c}
		// with time 0 becomes {b,c,0}.
		for (int i=time;i<events.length;i++) {
			if (i<events.length-1) {
				events[i] = events[i+1];
			} else {
				events[i] = 0;
			}
		}
	}	
	
	// Delete all columns from a given position
	public void resetFrom(int time) {
		setDirty();		
		for (int i=time;i<events.length;i++) {
			events[i] = 0;
		}
	}	
	
	public int getTotalRepetitions() {
		int total = 0;
		for (int i=0;i<events.length;i++) total += events[i]; 
		return total;
	}


}
