/*
 * Shows a dialog for choosing the instrument of a bank, with a list of categories beside a list of
 * that category's instruments and a panel for buying a paid category. onCreate builds the views,
 * opens on the category of the bank's current instrument and wires the click handlers. Clicking a
 * category or finishing a purchase calls loadCategory, which refreshes the buy panel and swaps the
 * instrument list. Both adapters read the shared currentCategory to decide highlighting and text
 * colours, so it must be set before their lists are refreshed. Choosing an allowed instrument
 * writes it into the bank and closes the dialog.
 */
package net.pellaro.android.Views.Editor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.pellaro.android.Billing.PellaroPurchaseObserver;
import net.pellaro.android.Models.Bank.ModelInstrument;
import net.pellaro.android.Models.Bank.ModelInstrumentCategory;
import net.pellaro.android.Models.ModelFeatures;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Common.ListsAdapter;

public class CommonInstrumentDialog extends Dialog {
	CommonAct act; 
	ListView listCategory;
	ListCategoryAdapter listCategoryAdapter;
	
	ListView listInstruments;
	ListInstrumentAdapter listInstrumentsAdapter;
	
	ModelInstrument currentInstrument;
	ModelInstrumentCategory currentCategory;
	
	LinearLayout linearPackage;
	TextView textPackageDesc;
	Button buttonPackageBuy;
	
	ModelInstrument.ModelBankWithInstruments bank;
	int title;
	int icon;
	
	/** static inner class **/
    static class InternalURLSpan extends ClickableSpan {
            /**
             * The listener that each click on the span is forwarded to, unchanged.
             */
            View.OnClickListener mListener;
            public InternalURLSpan(View.OnClickListener listener) {
                    mListener = listener;
            }
            public void onClick(View widget) {
                    mListener.onClick(widget);
            }
    }

	/**
	 * title and icon are resource ids; they are only applied to the views in onCreate, once the
	 * layout exists.
	 */
	public CommonInstrumentDialog(CommonAct act, ModelInstrument.ModelBankWithInstruments bank, int title, int icon) {
		super(act, R.style.PellaroThemeDialog);
		this.act = act;
		this.bank = bank;
		this.title = title;
		this.icon = icon;
		this.setCanceledOnTouchOutside(true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// While the dialog is shown, the volume keys adjust the music stream instead of the
		// ringer.
		getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// requestFeature has to come before setContentView, because Android rejects window
		// features once content has been added.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.dialog_instrument);
		
		TextView textTitle = (TextView)findViewById(R.id.title);
		textTitle.setText(title);
		ImageView imageIcon = (ImageView)findViewById(R.id.icon);
		imageIcon.setImageResource(icon);
		
		
		// The dialog opens on the category that holds the bank's current instrument.
		currentInstrument = bank.getInstrument();
		currentCategory = currentInstrument.getCategory();
		TextView textTip = (TextView)findViewById(R.id.TextTipLoadInstruments);
		textTip.setVisibility(View.GONE);
		
		listCategory = (ListView)findViewById(R.id.ListCategory);
		// Uses the same colour as the unselected category rows, so scrolling does not flash
		// another background.
		listCategory.setCacheColorHint(act.getResources().getColor(R.drawable.kilamanjaro));
		listCategory.setVerticalFadingEdgeEnabled(false); 
		
		listCategoryAdapter = new ListCategoryAdapter(getContext(), bank.getCategories());
		listCategory.setAdapter(listCategoryAdapter);
		listCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            	// position indexes bank.getCategories(), the same list given to the adapter;
            	// notifyDataSetChanged redraws the rows so the highlight follows the new
            	// currentCategory.
            	currentCategory = bank.getCategories().get(position);
            	listCategoryAdapter.notifyDataSetChanged();
            	loadCategory();
            }
        });
		
		listInstruments = (ListView)findViewById(R.id.ListInstruments);
		listInstruments.setCacheColorHint(0);
		listInstruments.setVerticalFadingEdgeEnabled(false);
		listInstrumentsAdapter = new ListInstrumentAdapter(getContext(), currentCategory.getInstruments());
		listInstruments.setAdapter(listInstrumentsAdapter);
		
		listInstruments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            	// The checks run in order: clicking the instrument already in use just closes; a
            	// paid category that is not owned ignores the click and leaves buying to the
            	// panel; a restricted instrument without the "restrictions" feature opens an
            	// upgrade prompt; only otherwise is the instrument assigned.
            	ModelInstrument inst = currentCategory.getInstruments().get(position);
            	if(bank.getInstrument() != null && inst.getId().equals(bank.getInstrument().getId())) {
            		dismiss();
            	} else if(currentCategory.isPaid()  && !ModelFeatures.instance().hasFeature(currentCategory.getFeature())) {
            		// category not purchased: nothing to select
            	} else if(inst.isRestricted() && !ModelFeatures.instance().hasFeature("restrictions")) {
            		String message = act.getString(R.string.account_upgrade_inst, inst.getName());
            		ModelFeatures.showUpgrade(act, "restrictions", message);
            	} else {
	            	bank.setInstrument(inst);
	            	dismiss();
            	}
            }
        });
		
		// Records the instrument under keyboard or trackball focus, and null when focus leaves the
		// list.
		listInstruments.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
            	currentInstrument = currentCategory.getInstruments().get(pos);
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            	currentInstrument = null;
            }
        });
		
		linearPackage = (LinearLayout)findViewById(R.id.LinearPackage);
		textPackageDesc = (TextView)findViewById(R.id.TextPackageDesc);
		buttonPackageBuy = (Button)findViewById(R.id.ButtonPackageBuy);
		
		buttonPackageBuy.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) {
 				// Buys the feature of whatever category is current when the button is pressed;
 				// once the purchase completes, loadCategory runs again so the panel hides if the
 				// feature is now owned.
 				ModelFeatures.instance().buyInAppFeature(act, currentCategory.getFeature(), new PellaroPurchaseObserver.OnAfterPurchaseListener() {
 					@Override
 					public void onAfterPurchase() {
 						act.onAfterPurchase();
 						loadCategory();
 					}
 				});
 			}
		});
		
		// Called only after every view above has been looked up, because loadCategory uses the buy
		// button, the description and the instrument adapter.
		loadCategory();
		
		// Applies the app font to the whole window tree, including the views set up above.
		Util.changeFont((ViewGroup)this.getWindow().getDecorView());
	}
	
	/**
	 * Does nothing when no category is set. The buy button and description show only for a paid
	 * category whose feature is not yet owned; for example, a free category, or a paid one just
	 * bought, hides both. Swapping the adapter's list also redraws the rows, which reads
	 * currentCategory for their colour.
	 */
	protected void loadCategory() {
		if(currentCategory != null) {
			if(currentCategory.isPaid() && !ModelFeatures.instance().hasFeature(currentCategory.getFeature())) {
				buttonPackageBuy.setVisibility(View.VISIBLE);
				textPackageDesc.setVisibility(View.VISIBLE);
				textPackageDesc.setText(currentCategory.getDescription());
			} else {
				buttonPackageBuy.setVisibility(View.GONE);
				textPackageDesc.setVisibility(View.GONE);
			}
			listInstrumentsAdapter.setInstruments(currentCategory.getInstruments());
		}
	}
	
	/**
	 * Rows for the instruments of currentCategory, recycling row views through a ViewHolder stored
	 * in each view's tag.
	 */
	class ListInstrumentAdapter extends ListsAdapter {
		private LayoutInflater inflater;
		protected ArrayList<ModelInstrument> instruments;
		
		class ViewHolder {
			TextView name;
			ImageView imageNew;
			ImageView imageRestricted;
		}
		
		public ListInstrumentAdapter(Context act, ArrayList<ModelInstrument> instruments) {
			inflater = LayoutInflater.from(act);
			this.instruments = instruments;
		}
		
		/**
		 * Replaces the list and triggers a redraw, so callers need no further call.
		 */
		public void setInstruments(ArrayList<ModelInstrument> instruments) {
			this.instruments = instruments;
			this.notifyDataSetChanged();
		}

		public int getCount() {
			return instruments.size();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ModelInstrument current = instruments.get(position);
			ViewHolder holder;
			
			// A new row is inflated only when no recycled view is handed in, and the font is
			// changed only then, since a recycled view already has it.
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.dialog_instrument_item, null);
				holder = new ViewHolder();
				holder.name = (TextView)convertView.findViewById(R.id.TextName); 
				holder.imageRestricted = (ImageView)convertView.findViewById(R.id.ImageLock);
				holder.imageNew = (ImageView)convertView.findViewById(R.id.ImageNew);
				convertView.setTag(holder);
				Util.changeFont((ViewGroup)convertView);
			} else {
				// Get the ViewHolder back to get fast access to the TextView
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.name.setText(current.getName());
			if(current.isNew()) {
				holder.imageNew.setVisibility(View.VISIBLE);
			} else {
				holder.imageNew.setVisibility(View.GONE);
			}
			
			// The lock icon appears only for restricted instruments, open or closed depending on
			// whether the "restrictions" feature is owned.
			if(!current.isRestricted()) {
				holder.imageRestricted.setVisibility(View.GONE);
			} else {
				if(ModelFeatures.instance().hasFeature("restrictions")) {
					holder.imageRestricted.setImageResource(R.drawable.unlocked);
				} else {
					holder.imageRestricted.setImageResource(R.drawable.locked);
				}
				holder.imageRestricted.setVisibility(View.VISIBLE);
			}
			
			// Every name in a paid, not yet owned category turns light gray, matching the click
			// handler that ignores them.
			if(currentCategory.isPaid() && !ModelFeatures.instance().hasFeature(currentCategory.getFeature())) {
				holder.name.setTextColor(act.getResources().getColor(R.drawable.gray_light)); 
			} else {
				holder.name.setTextColor(act.getResources().getColor(R.drawable.orange)); 
			}

			return convertView;
		}
	}
	
	
	/**
	 * Rows for the bank's categories; the list itself is set once in the constructor and never
	 * replaced.
	 */
	class ListCategoryAdapter extends ListsAdapter {
		private LayoutInflater inflater;
		protected ArrayList<ModelInstrumentCategory> category;
		
		class ViewHolder {
			TextView name;
			ImageView imagePack;
			LinearLayout linearCategory;
		}
		
		public ListCategoryAdapter(Context act, ArrayList<ModelInstrumentCategory> category) {
			inflater = LayoutInflater.from(act);
			this.category = category;
		}

		public int getCount() {
			return category.size();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ModelInstrumentCategory current = category.get(position);
			ViewHolder holder;
			
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.dialog_instrument_category, null);
				holder = new ViewHolder();
				holder.name = (TextView)convertView.findViewById(R.id.TextName); 
				holder.imagePack = (ImageView)convertView.findViewById(R.id.ImagePack);
				holder.linearCategory = (LinearLayout)convertView.findViewById(R.id.LinearCategory);
				convertView.setTag(holder);
				Util.changeFont((ViewGroup)convertView);
			} else {
				// Get the ViewHolder back to get fast access to the TextView
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.name.setText(current.getName());
			// Compared by identity, so a row is highlighted only when it holds the very object
			// stored in currentCategory.
			if(current == currentCategory) {
				holder.linearCategory.setBackgroundColor(act.getResources().getColor(R.drawable.black));
				holder.name.setTypeface(null, Typeface.BOLD);
				holder.name.setTextColor(act.getResources().getColor(R.drawable.white));
			} else {
				holder.linearCategory.setBackgroundColor(act.getResources().getColor(R.drawable.kilamanjaro));
				holder.name.setTypeface(null, Typeface.NORMAL);
				holder.name.setTextColor(act.getResources().getColor(R.drawable.yellow));
			}
			
			// The pack icon marks every paid category, whether or not it has been bought.
			if(current.isPaid()) {
				holder.imagePack.setVisibility(View.VISIBLE);
			} else {
				holder.imagePack.setVisibility(View.GONE);
			}
			
			return convertView;
		}
	}
}
