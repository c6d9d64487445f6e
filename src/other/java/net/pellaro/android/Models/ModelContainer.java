/*
 * Keeps the app's in-memory song list and the song, bank and loop the user is working on, along
 * with notifications, collaboration invitations and a few account values. setExploreSong and
 * setRestoreAfterExplore work as a pair: the first saves the current song, bank and loop before
 * another song is viewed, and the second puts them back. The parse and load methods fill
 * notifications and invitations from an XmlPullParser placed inside the matching list element.
 * createSongRemotely builds the form fields for a song creation request but does not send it.
 */
package net.pellaro.android.Models;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.pellaro.android.Models.Bank.ModelBank;
import net.pellaro.android.Models.Bank.ModelBankLoop;
import net.pellaro.android.Models.Bank.ModelBankSong;
import net.pellaro.android.Models.Collab.ModelCollabInvitationReply;
import net.pellaro.android.Models.Collab.ModelCollabStatus;
import net.pellaro.android.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Model container is responsible for xml communication and model storage
 */
public class ModelContainer {
	/**
	 * Snapshot taken by setExploreSong and put back by setRestoreAfterExplore; null means no
	 * snapshot is held.
	 */
	private ModelBankSong lastEditedSong = null;
	private ModelBankLoop lastEditedLoop = null;
	private ModelBank lastEditedBank = null;
	
	/**
	 * The song, loop and bank currently open; any of them may be null, for example after reset.
	 */
	private ModelBankSong currentSong = null;
	private ModelBankLoop currentLoop = null;
	private ModelBank currentBank = null;
	private boolean moreSongs = false;
	private ArrayList<ModelNotification> notifications = new ArrayList<ModelNotification>();
	private String personImg = null;
	
	private ArrayList<ModelBankSong> songs = new ArrayList<ModelBankSong>();
	public ArrayList<ModelCollabInvitationReply> collabInvitations = new ArrayList<ModelCollabInvitationReply>();
	public ModelCollabStatus collabStatus = new ModelCollabStatus();
	
	public void setCurrentSong(ModelBankSong song) {
		this.currentSong = song;
	}
	
	/**
	 * Each snapshot is taken only when none is held yet, so nested explores keep the first state.
	 * For example, editing A, exploring B and then C leaves lastEditedSong at A and current at C,
	 * and a restore brings back A. Only currentSong is replaced here; the bank and loop stay
	 * current. When no song was current, no song snapshot is made, and a later restore leaves the
	 * explored song current.
	 */
	public void setExploreSong(ModelBankSong song) {
		if (this.currentSong != null && this.lastEditedSong == null) {
			this.lastEditedSong = this.currentSong;
			if (ModelSettings.debug) Log.v("sleeping", "Song " + this.currentSong.id);
		}
		
		if (this.currentBank != null && this.lastEditedBank == null) {
			this.lastEditedBank = this.currentBank;
		}
		
		if (this.currentLoop != null && this.lastEditedLoop == null) {
			this.lastEditedLoop = this.currentLoop;
		}
		
		currentSong = song; 
	}
	
	/**
	 * Puts the snapshot back and clears it; the song, bank and loop are restored only when a
	 * snapshot for them exists.
	 */
	public void setRestoreAfterExplore() {
		if (this.lastEditedSong != null) {
			this.currentSong = this.lastEditedSong;
			this.lastEditedSong = null;
			if (ModelSettings.debug) Log.v("waking_up", "Song " + this.currentSong.id);
		}
		
		if (this.lastEditedBank != null) {
			this.currentBank = this.lastEditedBank;
			this.lastEditedBank = null;
		}
		
		if (this.lastEditedLoop != null) {
			this.currentLoop = this.lastEditedLoop;
			this.lastEditedLoop = null; 
		}
	}
	
    public ModelBankSong getCurrentSong() {
        return this.currentSong;
    }
    
    /**
     * Clears the open song, loop and bank and all snapshots; the song list, notifications,
     * invitations and account values are kept.
     */
    public void reset() {
    	if (ModelSettings.debug) Log.v("Reset", "Reset the model!");
        this.currentSong = null; 
        this.currentLoop = null;
        this.currentBank = null;
        this.lastEditedLoop = null;
        this.lastEditedSong = null;
        this.lastEditedBank = null;
    }

	public ModelBankLoop getCurrentLoop() {
		return this.currentLoop;
	}

	public void setCurrentLoop(ModelBankLoop currentLoop) {
		this.currentLoop = currentLoop;
	}

	public void setCurrentBank(ModelBank currentBank) {
		this.currentBank = currentBank;
	}
	
	public ModelBank getCurrentBank() {
		return this.currentBank;
	}
	
	
	public int getCountSongs() {
		return this.songs.size();
	}
	
	public boolean existsDemoSong() {
		for (int i=0; i < this.songs.size(); i++) {
			if (this.songs.get(i).isDemoSong()) {
				return true;
			}
		}
		
		return false;
	}
	
	public ModelBankSong getSongByPosition(int i) {
		return this.songs.get(i);
	}

	/**
	 * The name is the localized word for song followed by the current month, day and time in the
	 * default locale, cut to its first 40 characters. A song that is added goes to the front of
	 * the list.
	 */
	public ModelBankSong createNewSong(boolean addSong, Activity act) {
		ModelBankSong song = ModelBankSong.createNew();
		SimpleDateFormat format = new SimpleDateFormat("MMM d HH:mm");
		String newName = act.getString(R.string.song) + " " + format.format(new Date());
		if (newName.length() > 40) {
			newName = newName.substring(0, 40);
		}
		song.setName(newName);
		song.setLoaded(false);
		
		if (addSong) this.songs.add(0, song);
		return song;
	}

	public boolean isEmpty() {
		return this.songs.isEmpty();
	}

	/**
	 * Stores the given list itself, so later changes made through the caller's reference show up
	 * here too.
	 */
	public void setSongs(ArrayList<ModelBankSong> result) {
		this.songs = result;
	}

	public void addSongs(ArrayList<ModelBankSong> result) {
		for (int i=0; i < result.size(); i++) {
			this.songs.add(result.get(i));
		}
	}
	
	/**
	 * Writes a UTF-8 XML document through ModelXmlService for "song" with a "create" action. The
	 * action carries the collab flag as "1" or "0" and the song name. The document is returned as
	 * the "parameters" field next to service "song_workflow", and the caller posts it.
	 */
	public HashMap<String,String> createSongRemotely(ModelBankSong song, boolean collab) 
		throws IllegalArgumentException,IllegalStateException,IOException {
		
		  XmlSerializer serializer = Xml.newSerializer();
		  StringWriter writer = new StringWriter();
		  serializer.setOutput(writer);
		  serializer.startDocument("UTF-8", true);
		  
		  HashMap<String, String> extra = new HashMap<String,String>();
		  extra.put("collab", collab ? "1" : "0");
		  extra.put("name", song.getName());
		  
		  ModelXmlService xml = new ModelXmlService(serializer, "song");
		  xml.addAction("create", extra);
		  xml.close();
		  serializer.endDocument();
		  
		  HashMap<String, String> postData = new HashMap<String,String>();
		  postData.put("service", "song_workflow");
		  postData.put("parameters", writer.toString());
		  
		  return postData;
	}

	public void removeSong(int position) {
		this.songs.remove(position);
	}
	/**
	 * Removes the first element equal to song by equals; nothing happens when the song is not in
	 * the list.
	 */
	public void removeSong(ModelBankSong song) {
		this.songs.remove(song);
	}

	/**
	 * Flattens the bank names of every song in list order, keeping duplicates; an empty song list
	 * gives an empty array.
	 */
	public String[] getBankNames() {
		ArrayList<String> names = new ArrayList<String>();
		for (int i=0; i < this.songs.size(); i++) {
			ArrayList<ModelBank> banks = this.songs.get(i).getBanks();
			for (int j=0; j < banks.size(); j++) {
				names.add(banks.get(j).getName());
			}
		}
		
		String[] arr = new String[names.size()];
		names.toArray(arr);
		return arr;
	}

	public ModelBankSong getSongById(long songId) {
		for (int i=0; i < this.songs.size(); i++) {
			if (this.songs.get(i).getId() == songId) {
				return this.songs.get(i);
			}
		}
		
		return null;
	}

	public ArrayList<ModelNotification> getNotifications() {
		return this.notifications;
	}
	
	public void addNotification(ModelNotification note) {
		this.notifications.add(note);
	}

	 /**
	  * Replaces the notification list with a new one, so notifications added earlier are dropped
	  * and lists returned before keep the old entries. Reading stops at the closing notifications
	  * tag or at the end of the document.
	  */
	 public void parseNotifications(XmlPullParser parser, Context context) 
	    	throws XmlPullParserException, IOException {
	    	this.notifications = new ArrayList<ModelNotification>();
	    	
	        int type = parser.getEventType();
	        while (type != XmlPullParser.END_DOCUMENT) {
	            switch(type) {
	                case XmlPullParser.START_TAG:
	                	if (parser.getName().equalsIgnoreCase("notification")) {
	                		ModelNotification note = ModelNotification.createFromXml(parser);
	                		this.notifications.add(note);
	                	}
	    
	                     break;
	                case XmlPullParser.END_TAG:
	                    if (parser.getName().equalsIgnoreCase("notifications")) {
	                        return;
	                    }
	                    
	                    break;
	            }
	            
	            // The event is read again instead of reusing type, because createFromXml is handed
	            // the parser and may move it; next() is skipped at END_DOCUMENT so the loop ends
	            // there.
	            type = parser.getEventType();
	            if (type != XmlPullParser.END_DOCUMENT) {
	            	type = parser.next();
	            }
	        }
	    }

	public ArrayList<ModelCollabInvitationReply> getInvitations() {
		return this.collabInvitations; 
	}
	
	/**
	 * Counts invitations whose resolved() is false; an empty list gives 0.
	 */
	public int getCountInvitationsWithoutResolution() {
		int count = 0;
		for (int i=0; i < this.collabInvitations.size(); i++) {
			if (!this.collabInvitations.get(i).resolved()) {
				count++;
			}
		}
		
		return count;
	}

	/**
	 * A null parser leaves the current invitations untouched. Otherwise the list is cleared in
	 * place, so references from getInvitations or the public field see the new entries. Parsing
	 * stops at the closing invitations tag.
	 */
	public void loadInvitationsFromXml(XmlPullParser parser) 
		throws XmlPullParserException, IOException {
    	
		if (parser == null) {
			return;
		}
		
		this.collabInvitations.clear();
		
        int type = parser.getEventType();
        while (type != XmlPullParser.END_DOCUMENT) {
            switch(type) {
                case XmlPullParser.START_TAG:
                	if (parser.getName().equalsIgnoreCase("invitation")) {
                		this.collabInvitations.add(ModelCollabInvitationReply.loadFromXml(parser));
                	}
    
                     break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equalsIgnoreCase("invitations")) {
                        return;
                    }
                    
                    break;
            }
            
            type = parser.getEventType();
            if (type != XmlPullParser.END_DOCUMENT) {
            	type = parser.next();
            }
        }
	}

	public void setMoreSongs(boolean moreSongs) {
		this.moreSongs = moreSongs;
	}
	
	public boolean moreSongs() {
		return this.moreSongs;
	}

	public void setPersonImg(String personImg) {
		this.personImg = personImg;
	}
	
	public String getPersonImg() {
		return this.personImg;
	}

	public void dumpDebug() {
		for (int i=0; i < this.songs.size(); i++) {
			this.songs.get(i).dumpDebug();
		}
	}	
	
	public String getDebug() {
		String t = "";
		for (int i=0; i < this.songs.size(); i++) {
			t += this.songs.get(i).getDebug() + "\n";
		}
		
		return t;
	}
}
