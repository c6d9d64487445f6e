/*
 * Shows a fullscreen list of string options under a title and reports the tapped row's position to
 * a listener before closing. The constructor and setters must run before the dialog is shown,
 * because onCreate and the adapter read the title, items, icons, paid rows and initial selection
 * from fields. Paid rows get a lock icon, and one flag sets whether every such lock is shown open
 * or closed.
 */
package net.pellaro.android.Views;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;

public class DialogList extends Dialog
{
	public interface DialogListListener
	{
		void onOptionSelected(int option);
	};
	
	String title;
	DialogListListener listener;
	String items[];
	/**
	 * -1 means no initial selection. Any non-negative value scrolls the list to that row on
	 * creation.
	 */
	int selected = -1;
	
	ListView listView;
	/**
	 * Positions of the rows that get a lock icon. The default is an empty array rather than null.
	 */
	int paidItems[] = {};
	/**
	 * One flag for every paid row: true shows the unlocked icon, false the locked one.
	 */
	boolean arePaid = false;
	
	int itemsIcons[] = null;
	
	public DialogList(Context context, String title, String items[])
	{
		super(context, R.style.PellaroThemeDialog);
		this.title = title;
		this.items = items;
	}
	
	public DialogList(Context context, String title, String items[], int selection)
	{
		super(context, R.style.PellaroThemeDialog);
		this.title = title;
		this.items = items;
		this.selected = selection;
	}
	
	
	/**
	 * Must be set before the user can tap a row, because the click handler calls the listener
	 * without a null check.
	 */
	public void setListener(DialogListListener listener)
	{
		this.listener = listener;
	}
	
	public void setPaidItems(int items[], boolean areUnlocked)
	{
		paidItems = items;
		arePaid = areUnlocked;
	}
	
	/**
	 * Set the icons of items
	 * @param icons
	 */
	public void setIcons (int icons[])
	{
		// Indexed by row position, so it needs at least one entry per item. Null hides every icon.
		itemsIcons = icons;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.dialog_list);
		
		((TextView)findViewById(R.id.alertTitle)).setText(title);
		
		listView = (ListView) findViewById(R.id.ListView);
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) 
			{
				// The listener receives the index into items, then the dialog closes, so a single
				// tap makes the choice.
				listener.onOptionSelected(position);
				dismiss();
			}
		});
		listView.setFastScrollEnabled(true);
		listView.setAdapter(new DialogListAdapter());
		// Applied after the adapter is set, so the list has rows to scroll to.
		if (selected >= 0)
			listView.setSelection(selected);
	}
	
	/**
	 * Adapter over items that reuses row views through a ViewHolder stored in each row's tag.
	 */
	public class DialogListAdapter extends ListsAdapter
	{
		private LayoutInflater inflater;

		public DialogListAdapter()
		{
			this.inflater = LayoutInflater.from(getContext());
		}

		@Override
		public int getCount()
		{
			return items.length;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
            if (convertView == null) 
            {
                convertView = inflater.inflate(R.layout.dialog_list_item, null);
                
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.ImageIcon);
                holder.name = (TextView) convertView.findViewById(R.id.TextName);
                holder.lock = (ImageView)convertView.findViewById(R.id.ImageLock);
                
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            if (itemsIcons == null)
            	holder.icon.setVisibility(View.GONE);
            else
            	holder.icon.setImageResource( itemsIcons[position] );
            
            // Both branches set the lock's visibility, because a recycled row may previously have
            // shown a paid item.
            if (Util.in_array(paidItems, position))
            {
            	holder.lock.setVisibility(View.VISIBLE);
            	if (arePaid)
            		holder.lock.setImageResource(R.drawable.unlocked);
            	else
            		holder.lock.setImageResource(R.drawable.locked);
            }
            else{
            	holder.lock.setVisibility(View.GONE);
            }
            
            holder.name.setText(items[position]);
            
            return convertView;
		}
		
		class ViewHolder {
			ImageView icon;
			ImageView lock;
            TextView name;
		}

	}
}
