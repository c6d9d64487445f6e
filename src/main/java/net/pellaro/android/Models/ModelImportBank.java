/*
 * Holds listing metadata for a bank in the remote loops database, read from the attributes of one
 * XML element. It keeps the rating and votes, author, publish flag, and the bank it was cloned
 * from. getUrl joins the stored mp3 path to the configured static URL.
 */
package net.pellaro.android.Models;

import java.io.IOException;

import net.pellaro.android.Utils.ExceptionLoops;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ModelImportBank {
	public boolean published = false;
	public int userRating = 0;
	public boolean previousRated = false;
	
	public long id = -1;			//id in loops database
	public String name = "Name";
	public String songName = "";
	public String author = "Author";
	public float rating = 0.0f;
	public int ratingVotes;
	
	private String url;
	private boolean rated = false; //marked as rated by user
	
	public int bankOriginal;
	public String bankOriginalName;
	public String bankOriginalAuthor;
	
	private ModelImportBank(){}
	
	public static ModelImportBank createFromXml(XmlPullParser xpp) throws XmlPullParserException, IOException, ExceptionLoops{

		ModelImportBank bank = new ModelImportBank();
		// id, rating, rating_votes, person_rating and original are parsed without checks, so they
		// must be present and numeric. public and song_name are optional, and the defaults stay
		// when they are missing or empty.
		bank.id = Long.parseLong(xpp.getAttributeValue(null, "id"));
		bank.name = xpp.getAttributeValue(null, "name");
		String pub = xpp.getAttributeValue(null, "public");
		if(pub != null && pub.length() > 0)
			bank.published = (Integer.parseInt(pub)==1);
		String song = xpp.getAttributeValue(null, "song_name");
		if(song != null && song.length() > 0)
			bank.songName = song;
		bank.url = xpp.getAttributeValue(null, "mp3");
		bank.author = xpp.getAttributeValue(null, "author");
		bank.rating = Float.parseFloat(xpp.getAttributeValue(null, "rating"));
		bank.ratingVotes = Integer.parseInt(xpp.getAttributeValue(null, "rating_votes"));
		bank.userRating = Integer.parseInt(xpp.getAttributeValue(null, "person_rating"));
		bank.bankOriginal = Integer.parseInt(xpp.getAttributeValue(null, "original"));
		bank.bankOriginalName =  xpp.getAttributeValue(null, "original_name");
		bank.bankOriginalAuthor =  xpp.getAttributeValue(null, "original_author");
		return bank;
	}
	
	public boolean canVote(){
		// Voting is allowed only on published banks whose author differs from the current
		// username, ignoring case and surrounding spaces.
		return this.published && !this.author.trim().equalsIgnoreCase(ModelSettings.instance().getUsername().trim());
	}
	
	public String getUrl(){
		return ModelSettings.instance().getStaticUrl()+url;
	}
	
	public void vote(int rating){
		// A userRating of 0 means no vote yet, so only a first vote raises the count, and changing
		// a vote keeps it.
		if(userRating == 0){
			ratingVotes++;
		}
		userRating = rating;
	}
	
	public boolean published(){
		return published;
	}
	
	public boolean isCloned(){
		// An original id of 0 marks a bank that was not cloned.
		return this.bankOriginal != 0;
	}
}
