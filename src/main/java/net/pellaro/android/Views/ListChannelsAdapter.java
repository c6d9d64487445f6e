/*
 * Binds each channel of a loop to a row that shows its bank, link state, mute and solo toggles,
 * volume and pan knobs, an effects button and a four-step time grid. getView reads the channel at
 * the row's position, reuses or inflates the row through a ViewHolder, attaches fresh click
 * listeners on every call, and then draws the channel's state. Each listener changes the channel
 * or the loop, calls notifyDataSetChanged so every row is redrawn, and in most cases asks the
 * activity to update the player. The activity sets currentTime to choose which grid column is
 * highlighted.
 */
package net.pellaro.android.Views;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.pellaro.android.Models.ModelBank;
import net.pellaro.android.Models.ModelBankLoop;
import net.pellaro.android.Models.ModelBankLoopChannel;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;

public class ListChannelsAdapter extends ListsAdapter
{
    private LayoutInflater inflater;
    ActUnitLoop act;
    
    ModelBankLoop loop;
    /**
     * Holds -1 until setCurrentTime is called; only values 0 to 3 match a grid column, so -1
     * highlights nothing.
     */
    int currentTime = -1;
    
    int colorNormal;
    int colorLink;

    
    
    public ListChannelsAdapter(ActUnitLoop act,	ModelBankLoop loop)
    {
	this.loop = loop;
	this.act = act;
	
	inflater = LayoutInflater.from(act);
	// The name uses colorLink when the channel's bank is used by more than one loop, and
	// colorNormal otherwise.
	colorNormal =  Color.parseColor("#FF5E00"); 
	colorLink = Color.parseColor("#FBB03B");

    }

    @Override
    public int getCount()
    {
	return loop.channels.size();
    }

   
    
    /**
     * Listeners are created again for each call because they capture this row's position and
     * channel, so a recycled row never acts on the channel it showed before.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
	// A ViewHolder keeps references to children views to avoid unneccessary calls
	// to findViewById() on each row.
	ViewHolder holder;
	final ModelBankLoopChannel currentChannel;
	
	
	currentChannel = loop.channels.get(position);


	// When convertView is not null, we can reuse it directly, there is no need
	// to re-inflate it. We only inflate a new View when the convertView supplied
	// by ListView is null.
	if (convertView == null) {
	    convertView = inflater.inflate(R.layout.loop_row, null);

	    // Creates a ViewHolder and store references to the children views
	    // we want to bind data to.
	    holder = new ViewHolder();
	    holder.linear = (LinearLayout) convertView.findViewById(R.id.Linear);
	    holder.name = (TextView) convertView.findViewById(R.id.TextName);
	    holder.image = (ImageView) convertView.findViewById(R.id.Image);
	    holder.imageLink = (ImageView) convertView.findViewById(R.id.ImageLink);
	    holder.imageVol = (ImageView) convertView.findViewById(R.id.ImageVol);
	    holder.imagePan = (ImageView) convertView.findViewById(R.id.ImagePan);
	    holder.imageFx = (ImageButton) convertView.findViewById(R.id.ImageFx);

	    holder.toggleMute = (ImageView) convertView.findViewById(R.id.ToggleMute);
	    holder.toggleSolo = (ImageView) convertView.findViewById(R.id.ToggleSolo);
	    // Four cells are read from ids that follow ImageTime1 in order, so the layout must keep
	    // those ids consecutive.
	    holder.imageTimes = new ImageView[4];
	    
	    // Time views have consecutive ids
	    for (int i=0; i<4; i++)
		holder.imageTimes[i] = (ImageView) convertView.findViewById(R.id.ImageTime1 + i);		
	    
	    convertView.setTag(holder);

	    Util.changeFont((ViewGroup)convertView);
	} else {
	    // Get the ViewHolder back to get fast access to the TextViews.
	    holder = (ViewHolder) convertView.getTag();
	}

	// Edit
	OnClickListener editListener = new OnClickListener() 
	{
	    @Override
	    public void onClick(View v)
	    {
		act.editUnit(position);		
	    }
	};

	
	// Cambiar tiempo
	OnClickListener timeListener = new OnClickListener() 
	{
	    @Override
	    public void onClick(View v)
	    {
		// The column is taken from the view id's offset from ImageTime1, so the third cell
		// (ImageTime1 + 2) toggles time 2.
		int time = v.getId() - R.id.ImageTime1;
		
		currentChannel.toggleTime(time);
		
		notifyDataSetChanged();
		act.updatePlayer();
	    }
	};
	
	

	// This layout is looked up on every call, not held in the ViewHolder; its tag carries the row
	// position so the context menu can tell which channel was long-pressed.
	LinearLayout group = (LinearLayout) convertView.findViewById(R.id.LinearBank);
	group.setOnClickListener(editListener);
	group.setTag(new Integer(position));
	act.registerForContextMenu(group);


	//
	// Fill views
	//

	holder.name.setText(currentChannel.getBank().getName());
	holder.image.setImageResource(ModelBank.getIconSmall(currentChannel.getBank().getType()));

	// Link
	if (currentChannel.getBank().getCountLoopsUsed() > 1)
	{
	    holder.imageLink.setVisibility(View.VISIBLE);
	    holder.name.setTextColor(colorLink);
	}
	else
	{
	    holder.imageLink.setVisibility(View.GONE);	    
	    holder.name.setTextColor(colorNormal);
	}
	   


	// Mutes
	holder.toggleMute.setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View v)
	    {
		// Muting clears solo first, so a channel is not left both soloed and muted by this toggle.
		if (currentChannel.isSolo())
		    currentChannel.setSolo(false);
		
		currentChannel.setMute(!currentChannel.isMute());
		
		notifyDataSetChanged();
		act.updatePlayer();
	    }
	});

	
	
        holder.toggleSolo.setOnClickListener(new OnClickListener()
        {
	    @Override
	    public void onClick(View v)
	    {
		// Solo goes through the loop rather than the channel, with the row's position, so the loop
		// can act on all its channels.
		loop.toggleChannelSolo(position);
		
		notifyDataSetChanged();
		act.updatePlayer();
	    }        
        });
                
        
        
       
        
        
        
        
        //
	// On/off switch views.
	//
        
	if (currentChannel.isSolo())
	    holder.toggleSolo.setImageResource(R.drawable.btn_s_on);
	else	    
	    holder.toggleSolo.setImageResource(R.drawable.btn_s_off);

	if (currentChannel.isMute())
	    holder.toggleMute.setImageResource(R.drawable.btn_m_on);
	else
	    holder.toggleMute.setImageResource(R.drawable.btn_m_off);

	OnClickListener onVolClick = new OnClickListener() 
	{

	    @Override
	    public void onClick(View v)
	    {
		DialogLoopChannelVolPan dialog;

		// The boolean picks the dialog mode: the volume knob passes true and the pan knob passes
		// false, both for the same channel.
		dialog = new DialogLoopChannelVolPan(ListChannelsAdapter.this.act, true, currentChannel);

		dialog.setOnDismissListener(new OnDismissListener() {
		    @Override
		    public void onDismiss(DialogInterface dialog)
		    {
			notifyDataSetChanged();
		    }
		});
		

		dialog.show();
	    }
	};

	

	OnClickListener onPanClick = new OnClickListener() 
	{
	    @Override
	    public void onClick(View v)
	    {
		DialogLoopChannelVolPan dialog;
		dialog = new DialogLoopChannelVolPan(ListChannelsAdapter.this.act, false, currentChannel);
		dialog.setOnDismissListener(new OnDismissListener() {
		    @Override
		    public void onDismiss(DialogInterface dialog)
		    {
			notifyDataSetChanged();
		    }
		});
		dialog.show();
		
	    }
	};

	OnClickListener onFxClick = new OnClickListener() 
	{
	    @Override
	    public void onClick(View v)
	    {
		DialogLoopChannelFx dialog;

		dialog = new DialogLoopChannelFx(act,
			 currentChannel);

		// Closing the effects dialog refreshes the rows and updates the player, because the chosen
		// effects may change what is played.
		dialog.setOnDismissListener(new OnDismissListener() {
		    @Override
		    public void onDismiss(DialogInterface dialog)
		    {
			notifyDataSetChanged();
			
			act.updatePlayer();
		    }
		});
		
		dialog.show();
	    }
	};

	
	
	
	
	holder.imageVol.setOnClickListener(onVolClick);
	holder.imagePan.setOnClickListener(onPanClick);
	holder.imageFx.setOnClickListener(onFxClick);

	
	
	
	// Knob drawables have consecutive ids
	if (currentChannel.isVolBend())
	    holder.imageVol.setImageResource(R.drawable.knob_off);
	else
	{
	    // The knob index is the value divided by 11 and capped at 8, giving nine images from knob1
	    // onward; for example 50 gives 4, and 99 gives 9, which is capped to 8.
	    int count = currentChannel.getVol() / 11;
	    
	    if (count >= 9)
		count = 8;

	    holder.imageVol.setImageResource(R.drawable.knob1 + count);
	}


	if (currentChannel.isPanBend())
	    holder.imagePan.setImageResource(R.drawable.knob_off);
	else
	{
	    int count = currentChannel.getPan() / 11;
	    
	    if (count >= 9)
		count = 8;
	    
	    holder.imagePan.setImageResource(R.drawable.knob1 + count);
	}
	
	    
	// 
	// Times
	// 
	int duration = currentChannel.getBank().getDuration();
	
	// A note drawn across several cells moves time past those cells, so the loop does not test
	// them again; for example, duration 2 at time 1 draws cells 1 and 2, and then the loop
	// continues at 3.
	for (int time=0; time<4; time++)
	{
	    if (currentChannel.inTime(time))
	    {
		// Entonces comparar su duracion y time, hay que tener cuidado en que no se pase
		switch (duration)
		{
		case 1: 
		    holder.imageTimes[time].setImageResource(R.drawable.loop_channel_on); 
		break;
		    
		case 2: 
		    // A two-cell note needs a following cell, so time 3 is only logged. time still
		    // advances, which ends the loop.
		    if (time > 2)
			Log.e("timing", "Note with duration 2 in time " + time);
		    else
		    {
			holder.imageTimes[time].setImageResource(R.drawable.loop_channel_on_start);
			holder.imageTimes[time + 1].setImageResource(R.drawable.loop_channel_on_end);
		    }		    
		    time++;
		break;
		    
		case 4: 
		    // A four-cell note must start at time 0. A start at 0 fills all four cells, and time
		    // += 3 then ends the loop.
		    if (time != 0)
			Log.e("timing", "Note with duration 4 in time " + time);
		    else
		    {
			holder.imageTimes[time].setImageResource(R.drawable.loop_channel_on_start);
			holder.imageTimes[time + 1].setImageResource(R.drawable.loop_channel_on_middle);
			holder.imageTimes[time + 2].setImageResource(R.drawable.loop_channel_on_middle);
			holder.imageTimes[time + 3].setImageResource(R.drawable.loop_channel_on_end);
		    }		    
		    time += 3;
		break;
		}		
	    }
	    else
	    {
		holder.imageTimes[time].setImageResource(R.drawable.loop_channel_off);
	    }
	}
		
	
	
	// Escuchadores de tiempo y efecto en el tiempo actual
	for (int i=0; i<4; i++)
	{
	    holder.imageTimes[i].setOnClickListener(timeListener);
	    
	    // The current-time image replaces whatever the grid pass drew, but only where the channel
	    // is active at that time; otherwise the cell keeps its normal image.
	    if (currentTime == i)
	    {
		if (currentChannel.activeInTime(i))
		    holder.imageTimes[i].setImageResource(R.drawable.loop_channel_on_current);
	    }
	}
	

	return convertView;
    }

    
    
    
    
    
    
    /**
     * This only stores the value. The row highlight changes the next time getView runs, such as
     * after notifyDataSetChanged.
     */
    public void setCurrentTime(int numTime)
    {
	currentTime = numTime;
    }

    
    

    /**
     * Holds the row's child views in the row's tag, so a reused row skips the findViewById
     * lookups.
     */
    class ViewHolder
    {
	TextView name;
	ImageView image;
	ImageView imageLink;
	ImageView imageVol;
	ImageView imagePan;
	ImageButton imageFx;

	ImageView toggleMute;
	ImageView toggleSolo;
	
	ImageView[] imageTimes;	
	
	LinearLayout linear;
    }
}
