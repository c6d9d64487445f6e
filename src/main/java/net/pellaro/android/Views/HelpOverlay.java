/*
 * Adds tutorial layouts on top of an activity and steps through the bank's tips using a cursor.
 * show draws the tip at the cursor either as a single hint button, when minimized, or as a full
 * panel with title, text, optional image, gravity-based position and a blinking arrow rotated for
 * that tip. The Next button advances the cursor. makeChange advances it only for tips that wait
 * for a user action, and start shows the current tip or hides everything once the tips are used
 * up. Because minimized is static, the minimized state carries over to every overlay instance.
 */
package net.pellaro.android.Views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.pellaro.android.Models.ModelBank;
import net.pellaro.android.R;

public class HelpOverlay 
{
	/**
	 * Display density, used to convert tip offsets from dp to pixels.
	 */
	final float scale;
	protected HelpTip[] tips;
	protected ActUnitBase unit;
	
	protected static boolean minimized = false;
	
	protected LinearLayout linear;
	protected LinearLayout linearArrow;
	protected Button bHint;
	
	protected TextView textTipTitle;
	protected TextView textTip;
	
	protected ImageView arrow;
	protected ImageView image;
	protected ImageButton btnClose;
	
	protected Button btnNext;
	/**
	 * Index of the current tip; it can reach tips.length, which show treats as nothing to draw.
	 */
	protected int cursor = 0;
	
	public HelpOverlay(ActUnitBase unit, ModelBank bank)
	{
		this.unit = unit;
		scale = unit.getResources().getDisplayMetrics().density;
		
        LayoutInflater inflater = LayoutInflater.from(unit.getApplicationContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		unit.addContentView(inflater.inflate(R.layout.help_overlay, null),params);

		params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		unit.addContentView(inflater.inflate(R.layout.help_arrow, null),params);
		
		tips = bank.getTips();
        
		linear = (LinearLayout) unit.findViewById(R.id.LinearTips);
		// The empty listener makes the panel clickable, so taps on it are consumed instead of
		// reaching the views beneath.
		linear.setOnClickListener(new View.OnClickListener() 
		{
            public void onClick(View v) 
            {
            }
        });        
        
        linearArrow = (LinearLayout) unit.findViewById(R.id.LinearArrow);
        
        bHint = (Button) unit.findViewById(R.id.ButtonHint);
        bHint.setOnClickListener(new View.OnClickListener() 
        {
	        public void onClick(View v) 
	        {
	        	minimized = false;
	        	show();
	        }
        });
        
        textTipTitle = (TextView) unit.findViewById(R.id.TextTipTitle);
        textTip = (TextView) unit.findViewById(R.id.TextTip);
        arrow = (ImageView) unit.findViewById(R.id.ImageArrow);
        image = (ImageView) unit.findViewById(R.id.ImageTip);
        btnClose = (ImageButton) unit.findViewById(R.id.ButtonTipClose);
        btnClose.setOnClickListener(new View.OnClickListener() 
        {
	        public void onClick(View v)
	        {
	        	minimized = true;
	        	show();	             
	        }
        });
        
        btnNext = (Button) unit.findViewById(R.id.ButtonTipNext);
        btnNext.setOnClickListener(new View.OnClickListener() 
        {
	        public void onClick(View v) 
	        {
	            // When the cursor reaches tips.length, show returns early and leaves the views as
	            // they were.
	            if(cursor < tips.length)
	            {
	            	cursor++;
	            	show();
	            }
	        }
        });
	}
	
	/**
	 * Decodes the drawable resource and rotates it by the given degrees with filtering, so the
	 * arrow can point in each tip's direction.
	 */
	protected BitmapDrawable getImage(int rotate, int res)
	{
		Bitmap bitmapOrg = BitmapFactory.decodeResource(unit.getResources(), res);
		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();
		Matrix matrix = new Matrix();
		matrix.postRotate(rotate);
		Bitmap rotatedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);
		return new BitmapDrawable(rotatedBitmap);
	}
	
	private void show()
	{
		if(cursor < 0 || cursor >= tips.length)
			return;
		
		HelpTip tip = tips[cursor];
		String title = unit.getString(R.string.tutorial) + " - " + unit.getString(tip.title);

		if(minimized)
		{
			linearArrow.setVisibility(View.GONE);
			linear.setVisibility(View.GONE);
	        bHint.setVisibility(View.VISIBLE);
	        bHint.setText(title);
		}
		else
		{
			bHint.setVisibility(View.GONE);
			linear.setVisibility(View.VISIBLE);
			linearArrow.setVisibility(View.VISIBLE);
			
			//Text
			textTipTitle.setText(title);
			
			//Image
			int img = tip.getImage();
			if(img == -1)
				this.image.setVisibility(View.GONE);
			else
			{
				this.image.setVisibility(View.VISIBLE);
				this.image.setImageResource(img);
			}
			this.textTip.setText(tip.getText());	
			
			//Position
			FrameLayout.LayoutParams lay = (FrameLayout.LayoutParams) linear.getLayoutParams();
			lay.gravity = tip.getGravity();
			linear.setLayoutParams(lay);
			
			linearArrow.setGravity(tip.getArrowGrav());
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)arrow.getLayoutParams();
			// Converts dp to pixels with rounding, for example x = 20 at density 1.5 gives 30.5,
			// which becomes 30.
			int x = (int) (tip.getX() * scale + 0.5f);
			int y = (int) (tip.getY() * scale + 0.5f);
			// The same x and y are used as both the left/right and the top/bottom margins of the
			// arrow.
			layoutParams.setMargins(x, y, x, y);
			arrow.setLayoutParams(layoutParams);
			
	        // The two frames alternate every 800 ms and loop, which makes the arrow blink.
	        AnimationDrawable myFrameAnimation = new AnimationDrawable();
	        myFrameAnimation.addFrame(getImage(tip.getRotation(),R.drawable.arrow_on), 800);
	        myFrameAnimation.addFrame(getImage(tip.getRotation(),R.drawable.arrow), 800);
	        myFrameAnimation.setOneShot(false);
	        arrow.setBackgroundDrawable(myFrameAnimation);
	        ((AnimationDrawable)arrow.getBackground()).start();
	        
	        //Buttons
	        if(cursor >= tips.length-1)
	        	btnNext.setVisibility(View.GONE);
	        else
	        {
	        	//If need to wait for change, don't show the next button
	        	if(tip.waitChange)
	        		btnNext.setVisibility(View.GONE);
	        	else
	        		btnNext.setVisibility(View.VISIBLE);
	        }
		}
	}
	
	/**
	 * Advances the cursor without redrawing; the next tip appears the next time show runs, through
	 * the hint, close or Next button or through start.
	 */
	public void makeChange()
	{
		//Proceed to the next tip if waiting for this change action
		if(cursor < tips.length && tips[cursor].waitChange)
		{
			cursor++;
		}
	}
	
	public void start()
	{
        // A cursor already past the last tip hides both the panel and the arrow.
        if(cursor >= tips.length)
        {
        	linear.setVisibility(View.GONE);
        	linearArrow.setVisibility(View.GONE);
        }
        else
        	show();	
	}
}
