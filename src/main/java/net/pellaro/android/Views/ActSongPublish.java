/*
 * Screen where the user picks a genre and a license for the app's current song before publishing,
 * and may propose a new genre. Both spinners use this activity as their selection listener;
 * onItemSelected writes each choice straight into the current song, and validate checks the stored
 * style. The publish button copies the suggestion text into the song when its field is visible,
 * then returns RESULT_OK. The two inner adapters feed the spinners, one from the genre maps and
 * one from the license string arrays loaded in onCreate.
 */
package net.pellaro.android.Views;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.pellaro.android.App;
import net.pellaro.android.R;
import net.pellaro.android.Utils.ExceptionLoopsError;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;

public class ActSongPublish extends Activity implements OnItemSelectedListener {	
	
	private Button bMoreInfo;
	private Button bPublish;
	private Button bSuggest;
	private EditText editSuggest;
	private TextView textLicense;
	TextView genreInvalid;
	private Spinner spinnerLicenses, spinnerStyles;
	/**
	 * Each map holds a numeric "id" string and a display "name".
	 */
	protected ArrayList<HashMap<String,String>> genres;
	/**
	 * Parallel arrays indexed by license position; the spinner position is also the license value
	 * stored in the song.
	 */
	protected String [] licensesNames, licensesDetails, licensesEffects, licensesUrls;
	/**
	 * Index of the genre whose id is "17"; stays 0 if no such genre exists.
	 */
	int posOther = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setFullscreen(this);
		
		// Without a current song every later step would fail, so the screen closes before any
		// layout is set.
		if (app().getCurrentSong() == null) {
			Util.showToast(this,"Current song not found. Restarting app");
			finish();
			return;
		}
		
		setContentView(R.layout.song_publish);

		licensesNames = getResources().getStringArray(R.array.licenses_names);  
		licensesDetails = getResources().getStringArray(R.array.licenses_desc);
		licensesEffects = getResources().getStringArray(R.array.licenses_effects);
		licensesUrls = getResources().getStringArray(R.array.licenses_urls);

		TextView text = (TextView) findViewById(R.id.Title);
		text.setText(getText(R.string.publish_song)+" \""+app().getCurrentSong().getName()+"\"");

		// Genre selector
		genres = app().getGenres();
		spinnerStyles = (Spinner) findViewById(R.id.SpinnerStyles);
		spinnerStyles.setAdapter(new GenreAdapter(this, genres));		
		int currentGenre = app().getCurrentSong().getStyle();
		int posInit = 0;

		// Both searches keep the last match. Example: ids "3", "17", "5" with current style 5 give
		// posInit 2 and posOther 1; a non-numeric id makes parseInt throw.
		for (int i=0; i < genres.size(); i++) {
			if (Integer.parseInt(genres.get(i).get("id")) == currentGenre)
				posInit = i;
			if (genres.get(i).get("id").equalsIgnoreCase("17"))
				posOther = i;
		}

		spinnerStyles.setPrompt(getText(R.string.genre));
		spinnerStyles.setSelection(posInit);
		spinnerStyles.setOnItemSelectedListener(this);		



		// License info
		textLicense = (TextView) findViewById(R.id.TextLicense);   
		spinnerLicenses = (Spinner) findViewById(R.id.SpinnerLicenses);				    	
		bMoreInfo = (Button) findViewById(R.id.ButtonMoreInfo);
		bMoreInfo.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				Intent intent = Util.openUrl(ActSongPublish.this, licensesUrls[spinnerLicenses.getSelectedItemPosition()]);
				startActivity(intent);
			}
		});

		spinnerLicenses.setOnItemSelectedListener(this);
		spinnerLicenses.setAdapter(new LicenseAdapter(this));
		spinnerLicenses.setPrompt(getText(R.string.license));
		// The song's license number is used directly as the spinner position.
		spinnerLicenses.setSelection(app().getCurrentSong().getLicense());


		// Style Suggestion
		editSuggest = (EditText) findViewById(R.id.EditSuggest);
		editSuggest.setVisibility(View.GONE);
		bSuggest = (Button) findViewById(R.id.ButtonSuggest);
		bSuggest.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				// Showing the suggestion field forces the genre to the id-17 entry and locks the
				// spinner; hiding it unlocks the spinner but keeps that selection.
				if (editSuggest.getVisibility() == View.GONE) {
					editSuggest.setVisibility(View.VISIBLE);
					editSuggest.requestFocus();					
					spinnerStyles.setSelection(posOther);
					spinnerStyles.setEnabled(false);
				} else {
					editSuggest.setVisibility(View.GONE);
					spinnerStyles.setEnabled(true);
				}
			}
		});

		genreInvalid = (TextView) findViewById(R.id.TextInvalidGenre);
		genreInvalid.setVisibility(View.GONE);

		bPublish = (Button) findViewById(R.id.ButtonPublish);		
		bPublish.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {				
				if (validate()) {
					// Text typed into a field that was hidden again is discarded.
					if (editSuggest.getVisibility() == View.VISIBLE)
						app().getCurrentSong().setStyleSuggestion(editSuggest.getText().toString());
					setResult(Activity.RESULT_OK);
					finish();
				}
			}
		});		
		
        if (! app().getCurrentSong().canChangeLicense())
        	spinnerLicenses.setEnabled(false);
        
		Util.changeFont( (ViewGroup)this.getWindow().getDecorView() );
	}
	
	/**
	 * A style of -1 means no genre chosen; the warning is shown and publishing blocked, otherwise
	 * the warning is hidden and true returned.
	 */
	protected boolean validate() {
		boolean valid = true;
		
		if (app().getCurrentSong().getStyle() == -1) {
			genreInvalid.setVisibility(View.VISIBLE);
			return false;
		} else
			genreInvalid.setVisibility(View.GONE);		
		
		return valid;
	}	

	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

		switch (parent.getId()) {

		case R.id.SpinnerStyles :
			String value = genres.get(position).get("id");
			// Re-selecting the genre already stored does nothing; a real change is stored and
			// validate runs again to refresh the warning.
			if (app().getCurrentSong().getStyle() != Integer.parseInt(value)) {
				app().getCurrentSong().setStyle(Integer.parseInt(value));
				validate();
			}
			break;
		case R.id.SpinnerLicenses :			
			// If setLicense throws, the error is shown, yet the effect text and button below still
			// follow the selected position.
			if (app().getCurrentSong().getLicense() != position)
				try {
					app().getCurrentSong().setLicense(position);
				} catch (ExceptionLoopsError e) {
					Util.showError(this, e);
				}
			textLicense.setText(licensesEffects[position]);
			// Positions 0 to 5 show the More info button; position 6 and above hide it.
			if (position < 6)
				bMoreInfo.setVisibility(View.VISIBLE);
			else
				bMoreInfo.setVisibility(View.GONE);
			break;
		}

	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	protected App app() {
		return (App)getApplication();
	}

	@Override
	protected void onDestroy() {
		Task.cancelAll(this);
		super.onDestroy();
	}	
	
	@Override
	protected void onPause() {
		Task.cancelAll(this);		
		super.onPause();
	}	

	/* GenreAdapter */
	public class GenreAdapter extends ListsAdapter implements SpinnerAdapter {

		private LayoutInflater inflater;
		private Activity act;
		private ArrayList<HashMap<String,String>> genres;

		public GenreAdapter(Activity context, ArrayList<HashMap<String,String>> genres){
			act = context;
			inflater = LayoutInflater.from(context);
			this.genres = genres;
		}

		class ViewHolder {
			TextView name;			
		}

		/**
		 * The closed spinner gets a fresh plain TextView on each call; only the drop-down rows are
		 * reused.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			TextView text = new TextView(act);
			text.setText(getItem(position));  
			return text;
		}	

		public int getCount() {
			return genres.size();
		}

		public String getItem(int position) {
			return genres.get(position).get("name");
		}

		public long getItemId(int position) {
			return position;
		}

		public int getItemViewType(int position) {
			return 0;
		}

		/**
		 * A recycled row already carries its ViewHolder in its tag, so lookups run only when a row
		 * is first inflated.
		 */
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_icon_text, null);
				holder = new ViewHolder();
				// Hidden once at inflation; reused rows keep the icon hidden.
				convertView.findViewById(R.id.ImageIcon).setVisibility(View.GONE); // No icons
				holder.name = (TextView) convertView.findViewById(R.id.TextName);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			holder.name.setText( getItem(position) );
			return convertView;
		}

		public int getViewTypeCount() {
			return 0;
		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean isEmpty() {
			return false;
		}

		public void registerDataSetObserver(DataSetObserver observer) {
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
		}
	}
	/* GenreAdapter */


	/* LicenseAdapter */
	public class LicenseAdapter extends ListsAdapter implements SpinnerAdapter {

		private LayoutInflater inflater;
		private Activity act;

		public LicenseAdapter(Activity context){
			act = context;
			inflater = LayoutInflater.from(context);
		}

		class ViewHolder {
			TextView name, details;
			ImageView image;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			TextView text = new TextView(act);
			text.setText(getItem(position));  
			return text;
		}	

		public int getCount() {
			// The count comes from the names array; details, effects and URLs are indexed by the
			// same position.
			return licensesNames.length;
		}

		public String getItem(int position) {
			return licensesNames[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public int getItemViewType(int position) {
			return 0;
		}

		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {  	
				convertView = inflater.inflate(R.layout.row_license, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.TextName);
				holder.image =  (ImageView) convertView.findViewById(R.id.ImageIcon);
				holder.details = (TextView) convertView.findViewById(R.id.TextDetails);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			holder.name.setText( getItem(position) );
			// License icons have consecutive drawable ids, one per license
			holder.image.setImageDrawable( ActSongPublish.this.getResources().getDrawable( R.drawable.lic_0+position ) );
			holder.details.setText( licensesDetails[position] );
			return convertView;
		}

		public int getViewTypeCount() {
			return 0;
		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean isEmpty() {
			return false;
		}

		public void registerDataSetObserver(DataSetObserver observer) {
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
		}
	}
	/* LicenseAdapter */	
}
