/*
 * Image view that draws a playback position line, and optionally bar and sub-bar tick lines, over
 * its image. Progress and shift are fractions of the view width that onDraw turns into pixels.
 */
package net.pellaro.android.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * simple image view with player progress bar
 *
 */
public class ViewImageProgress
extends ImageView
{
	/**
	 * Fraction of the width where the playback line is drawn; at or below 0.0001 no line is drawn.
	 */
	private float	progress		= 0;
	/**
	 * Fraction of the width passed to scrollTo; for example 0.25 on a 400 pixel view scrolls to x
	 * 100.
	 */
	private float	negativeShift	= 0;
	private boolean	showLines		= false;
	private int		bars		= 0;

	private Paint	paintPlayback	= new Paint();
	private Paint	paintBar;
	private Paint	paintSubBar;
	
	public ViewImageProgress(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// colors
		paintPlayback.setAntiAlias(false);
		paintPlayback.setColor(Color.WHITE);
		paintPlayback.setStyle(Paint.Style.STROKE);
		paintBar = new Paint(paintPlayback);
		paintSubBar = new Paint(paintPlayback);
		paintSubBar.setColor(Color.GRAY);
	}
	
	public void onPlayerProgressChange(float progress){
		this.progress = progress;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		try{
			super.onDraw(canvas);
		}catch (RuntimeException e){
			// empty drawable
		}
		
		// potential negative shift
		int topLeftX = (int)(getWidth() * negativeShift);
		scrollTo(topLeftX, 0);
		
		if(progress > 0.0001)
		{
			float x = getWidth() * progress;
			canvas.drawLine(x, 0, x, getHeight(), paintPlayback);
		}
		
		if(showLines){
			int y = getHeight();
			int spaceGroup = getWidth() / bars;
			int spaceSubGroup = spaceGroup / 4;
			
			// Lines start at topLeftX, the same offset passed to scrollTo.
			int x = topLeftX;
			
			// bar lines
			for(int i=0; i<bars; i++){
				canvas.drawLine(x, 0, x, y, paintBar);
				// Each bar is split into four parts, with three inner ticks; for example a 400
				// pixel width with two bars gives ticks at 50, 100 and 150.
				int xSub = x + spaceSubGroup;
				// sub_bar lines
				for(int j=0; j<3;j++){
					canvas.drawLine(xSub, 0, xSub, y*0.1f, paintSubBar);
					canvas.drawLine(xSub, y*0.9f, xSub, y, paintSubBar);
					xSub+=spaceSubGroup;
				}
				x += spaceGroup;
			}
		}
	}
	
	public void setNegativeShift(float value){
		negativeShift = value;
		invalidate();
	}
	
	public void setShowLines(int bars){
		showLines = true;
		this.bars = bars;
	}
}
