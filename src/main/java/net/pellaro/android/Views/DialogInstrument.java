/*
 * Shows a fullscreen picker for replacing the instrument of a bank, with a list of categories and
 * a list of the instruments in the chosen category. onCreate starts from the bank's current
 * instrument and its category, so both lists open on that category. Tapping a category rebinds the
 * instrument adapter through loadCategory, and tapping an instrument writes it into the bank and
 * closes the dialog. Restricted instruments are blocked with an upgrade prompt unless the quota
 * grants the "restrictions" feature. A tip link, shown only while some instruments are not yet
 * downloaded, opens the preferences screen.
 */
package net.pellaro.android.Views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.pellaro.android.App;
import net.pellaro.android.Models.ModelInstrument;
import net.pellaro.android.Models.ModelInstrument.ModelBankWithInstruments;
import net.pellaro.android.Models.ModelInstrumentCategory;
import net.pellaro.android.Models.ModelQuotas;
import net.pellaro.android.R;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.InstrumentCache;
import net.pellaro.android.Utils.Util;

public class DialogInstrument extends Dialog {

	/**
	 * Owning activity, which supplies strings, resources, the application's instrument cache and
	 * the save or play action of the apply button.
	 */
	ActUnitAbs act;
	
	/**
	 * Category whose instruments are listed. ListCategoryAdapter compares it by reference to
	 * highlight its row, so it must be the same object held in the bank's category list.
	 */
	ModelInstrumentCategory currentCategory;
	/**
	 * Instrument under the list's selection. It is set from the bank at creation, then by the
	 * selection listener, and is null when nothing is selected.
	 */
	ModelInstrument currentInstrument;
	
	/**
	 * The bank that is going to be updated with new instrument
	 */
	ModelBankWithInstruments bank;
	
	ListView listCategory;
	ListCategoryAdapter listCategoryAdapter;
	
	ListView listInstruments;
	ListInstrumentAdapter listInstrumentsAdapter;
	
	Button bApply;
	
	/**
	 * Both are resource ids, a string and a drawable, applied to the header views in onCreate.
	 */
	int title;
	int icon;
	
	public DialogInstrument(ActUnitAbs act, ModelBankWithInstruments bank, int title, int icon) 
	{
		super(act, R.style.PellaroThemeDialog);
		this.act = act;
		this.bank = bank;
		this.title = title;
		this.icon = icon;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// A window feature must be requested before setContentView or the platform throws, so this
		// order cannot change.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.dialog_instrument);
		
		((TextView)findViewById(R.id.title)).setText(title);
		((ImageView)findViewById(R.id.icon)).setImageResource(icon);
		
		// The bank must already hold an instrument whose category is not null, because that
		// category's instrument list feeds the adapter below without a check.
		currentInstrument = bank.getInstrument();
		currentCategory = currentInstrument.getCategory();
		
		bApply = (Button)findViewById(R.id.ButtonApply);
		bApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves the bank when the activity is in save mode and otherwise toggles playback.
				// The button is hidden at the end of onCreate, so this runs only if something
				// makes it visible again.
				if (act.showSave)
					act.saveBank();
				else
					act.togglePlay();
			}
		});
		
		//Instruments tip to download more instruments
		String tipLoad = act.getString(R.string.instrument_tip_load);
		SpannableString tip = new SpannableString(tipLoad);
		// The clickable span runs from index 4 to the end, leaving the first four characters as
		// plain text. The localized string must be at least four characters long or setSpan
		// throws.
		tip.setSpan(new InternalURLSpan(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(act, ActPreferences.class);
				// Extra flag telling the preferences screen to open on instrument downloads.
				intent.putExtra("downloadInstruments", true);
				act.startActivity(intent);
			}
		}), 4, tipLoad.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		TextView textLoadInst = (TextView)findViewById(R.id.TextTipLoadInstruments);
		textLoadInst.setText(tip);
		
		// A ClickableSpan only receives taps when the TextView uses a LinkMovementMethod. One is
		// installed only when none is already in place and links are clickable.
		MovementMethod m = textLoadInst.getMovementMethod();
		if ((m == null || !(m instanceof LinkMovementMethod)) 
			    && textLoadInst.getLinksClickable()) {
			    textLoadInst.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		try {
			InstrumentCache instCache = ((App)act.getApplication()).getInstrumentCache();
			// The tip shows only while fewer instruments are downloaded than exist. For example,
			// 12 of 20 shows it and 20 of 20 hides it.
			if (instCache.getCountDownloaded() < instCache.getCountInstruments())
				textLoadInst.setVisibility(View.VISIBLE);
			else
				textLoadInst.setVisibility(View.GONE);
		} catch (ExceptionLoops e1) {
			// If reading the cache counts fails, the tip keeps the visibility defined by the
			// layout.
			e1.printStackTrace();
		}
		
		//Config list view of categories
		listCategory = (ListView)findViewById(R.id.ListCategory);
		listCategory.setCacheColorHint(act.getResources().getColor(R.drawable.kilamanjaro));
		listCategory.setVerticalFadingEdgeEnabled(false);
		listCategoryAdapter = new ListCategoryAdapter(getContext(), bank.getCategories());
		listCategory.setAdapter(listCategoryAdapter);
		listCategory.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) 
			{				
				// The row position indexes straight into the bank's category list, the same list
				// the adapter draws from.
				currentCategory = bank.getCategories().get(position);
				// Redraws the category rows so the highlight moves to the new category before its
				// instruments are loaded.
				listCategoryAdapter.notifyDataSetChanged();
				loadCategory();
			}
		});
				
		//Config list View of instruments of category
		listInstruments = (ListView)findViewById(R.id.ListInstruments);
		// Zero is transparent, which turns off the list's cached background colour so rows draw
		// over the dialog background.
		listInstruments.setCacheColorHint(0);
		listInstruments.setVerticalFadingEdgeEnabled(false);
		listInstrumentsAdapter = new ListInstrumentAdapter(getContext(), 
				currentCategory.getInstruments());
		listInstruments.setAdapter(listInstrumentsAdapter);
		listInstruments.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) 
			{
				ModelInstrument inst = currentCategory.getInstruments().get(position);
				// A restricted instrument can be chosen only with the "restrictions" feature.
				// Otherwise the upgrade dialog names the instrument and the bank is left
				// unchanged.
				if (inst.isRestricted() 
						&& ! ModelQuotas.instance().hasFeature("restrictions")){
					String message = act.getString(R.string.account_upgrade_inst, 
							inst.getName());
					ModelQuotas.showUpgrade(act, "restrictions", message);
				}else {
					// The choice is committed at once: the bank is updated and the dialog closes
					// without using the apply button.
					bank.setInstrument(inst);
					dismiss();
				}
			}
		});
		// Tracks keyboard or trackball selection, which is separate from a tap.
		listInstruments.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
					long arg3) 
			{
				currentInstrument = currentCategory.getInstruments().get(pos);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				currentInstrument = null;
			}
		});
		
		// Binds the instrument list to currentCategory through the same path that a category tap
		// uses.
		loadCategory();
		bApply.setVisibility(Button.GONE);
		
		//Change font to all views
		Util.changeFont((ViewGroup)getWindow().getDecorView());
	}
	
	/**
	 * Replaces the instrument adapter's list with the current category's list. When no category is
	 * set it does nothing, and the previous list stays shown.
	 */
	protected void loadCategory ()
	{
		if (currentCategory != null)
			listInstrumentsAdapter.setInstruments(currentCategory.getInstruments());
	}
	
	/**
	 * Adapter over the bank's categories that highlights the row whose category is
	 * currentCategory.
	 */
	class ListCategoryAdapter extends ListsAdapter
	{
	    protected ArrayList<ModelInstrumentCategory> category;
		private LayoutInflater mInflater;
		public ListCategoryAdapter(Context act,	ArrayList<ModelInstrumentCategory> category )
		{
			this.mInflater = LayoutInflater.from(act);
			this.category = category;
		}
	

        public int getCount() {
            return category.size();
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
        	ModelInstrumentCategory current = category.get(position);
            ViewHolder holder;
            
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.dialog_instrument_category, null);
                
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.TextName);
                
                convertView.setTag(holder);
                
                // Fonts are applied once, when a row is inflated, and recycled rows keep them.
                Util.changeFont((ViewGroup)convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.name.setText(current.getName());
            
            // Both branches set background, typeface and colour, because a recycled row may still
            // carry another category's highlight.
            if (current == currentCategory){
            	holder.name.setBackgroundColor(act.getResources().getColor(R.drawable.black));
            	holder.name.setTypeface(null, Typeface.BOLD);
            	holder.name.setTextColor(act.getResources().getColor(R.drawable.white));
            }else {
            	holder.name.setTypeface(null, Typeface.NORMAL);
            	holder.name.setBackgroundColor(Color.TRANSPARENT);
            	holder.name.setTextColor(act.getResources().getColor(R.drawable.yellow));
            }

            return convertView;
        }

        class ViewHolder {
            TextView name;
        }
	}
	
	class ListInstrumentAdapter extends ListsAdapter
	{
	    protected ArrayList<ModelInstrument> instruments;
		private LayoutInflater mInflater;
		
		public ListInstrumentAdapter(Context act, ArrayList<ModelInstrument> instruments)
		{
			this.mInflater = LayoutInflater.from(act);
			this.instruments = instruments;
		}
		
		/**
		 * Keeps the given list by reference rather than copying it, then asks the list view to
		 * redraw every row.
		 */
		public void setInstruments(ArrayList<ModelInstrument> instruments)
		{
			this.instruments = instruments;
			notifyDataSetChanged();
		}

		public int getCount() {
            return instruments.size();
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
        	ModelInstrument current = instruments.get(position);
            ViewHolder holder;
            
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.dialog_instrument_item, null);
                
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.TextName);
                holder.imageRestricted = (ImageView)convertView.findViewById(R.id.ImageLock);
                holder.imageNew = (ImageView)convertView.findViewById(R.id.ImageNew);
                
                convertView.setTag(holder);
                Util.changeFont((ViewGroup)convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            holder.name.setText(current.getName());
            
            if (current.isNew())
            	holder.imageNew.setVisibility(View.VISIBLE);
            else
            	holder.imageNew.setVisibility(View.GONE);

            // Unrestricted rows hide the lock. Restricted rows show an open or closed lock
            // depending on whether the quota grants the "restrictions" feature, the same check
            // made on tap.
            if (!current.isRestricted())
            	holder.imageRestricted.setVisibility(View.GONE);
            else {
            	if (ModelQuotas.instance().hasFeature("restrictions"))
            		holder.imageRestricted.setImageResource(R.drawable.unlocked);
            	else
            		holder.imageRestricted.setImageResource(R.drawable.locked);
            	holder.imageRestricted.setVisibility(View.VISIBLE);
            }
           
            return convertView;
        }

        class ViewHolder {
            TextView name;
            ImageView imageRestricted, imageNew;
        }
	}
	
	/**
	 * Clickable text span that forwards its click to a view click listener, so the tip link runs
	 * code inside the app instead of opening a URL.
	 */
	static class InternalURLSpan extends ClickableSpan 
	{
	    View.OnClickListener mListener;
	    public InternalURLSpan(View.OnClickListener listener) {
	        mListener = listener;
	    }

	    public void onClick(View widget) {
	        mListener.onClick(widget);
	    }
	}
}
