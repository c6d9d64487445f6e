package net.pellaro.android.Views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.pellaro.android.Models.ModelEffect;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;

/**
 * Rows for a list of effects: the name, a bypass toggle (the mute flag, drawn with bypass images)
 * and a solo toggle.
 */
class ListEffectAdapter extends ListsAdapter
{
    protected ArrayList<ModelEffect> effects;
    
    private LayoutInflater inflater;
    
    public ListEffectAdapter(Context act, ArrayList<ModelEffect> effects)
    {
	this.effects = effects; 
	inflater = LayoutInflater.from(act);
    }

    @Override
    public int getCount()
    {
	return effects.size();
    }

 
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
	// A ViewHolder keeps references to children views to avoid unneccessary calls
	// to findViewById() on each row.
	ViewHolder holder;
	final ModelEffect currentEffect;
	
	currentEffect = effects.get(position);

	// When convertView is not null, we can reuse it directly, there is no need
	// to re-inflate it. We only inflate a new View when the convertView supplied
	// by ListView is null.
	if (convertView == null) {
	    convertView = inflater.inflate(R.layout.effect_list_item, null);

	    // Creates a ViewHolder and store references to the children views
	    // we want to bind data to.
	    holder = new ViewHolder();
	    holder.icon = (ImageView) convertView.findViewById(R.id.ImageDrag);
	    holder.name = (TextView) convertView.findViewById(R.id.TextName);
	    
	    holder.toggleMute = (ImageView) convertView.findViewById(R.id.ToggleMute);
	    holder.toggleSolo = (ImageView) convertView.findViewById(R.id.ToggleSolo);
	    
	    convertView.setTag(holder);

	    Util.changeFont((ViewGroup)convertView);
	} else {
	    // Get the ViewHolder back to get fast access to the TextViews.
	    holder = (ViewHolder) convertView.getTag();
	}

	// Asignar datos al row

	// Name
	holder.name.setText(currentEffect.getName());

	


	// Mutes
	holder.toggleMute.setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View v)
	    {
		// Bypassing or restoring an effect clears its solo first.
		if (currentEffect.isSolo())
		    currentEffect.setSolo(false);
		
		currentEffect.setMute(!currentEffect.isMute());
		
		// Only the list is refreshed here; no player is told.
		notifyDataSetChanged();
	    }
	});
	
        holder.toggleSolo.setOnClickListener(new OnClickListener()
        {
	    @Override
	    public void onClick(View v)
	    {
		// Desactivar todos los demas solos
		for (int i=0; i<effects.size(); i++)
		{
		    // At most one effect stays soloed. The pressed one flips and every other one is
		    // cleared.
		    ModelEffect effect = effects.get(i);
		    
		    if (i == position)
		    {
			effect.setSolo(!effect.isSolo());

			// Turning solo on also lifts the bypass of the same effect.
			if (effect.isSolo())
			    effect.setMute(false);
		    }
		    else
		    {
			if (effect.isSolo())
			    effect.setSolo(false);
		    }
		}
		
		notifyDataSetChanged();
	    }        
        });
                

	// On/off

	if (currentEffect.isSolo())
	    holder.toggleSolo.setImageResource(R.drawable.btn_s_on);
	else	    
	    holder.toggleSolo.setImageResource(R.drawable.btn_s_off);

	if (currentEffect.isMute())
	    holder.toggleMute.setImageResource(R.drawable.btn_bypass_on);
	else
	    holder.toggleMute.setImageResource(R.drawable.btn_bypass_off);
	

	
	
	return convertView;
    }

    
    class ViewHolder
    {
	TextView name;
	ImageView icon;
	
	ImageView toggleMute;
	ImageView toggleSolo;	
    }
}
