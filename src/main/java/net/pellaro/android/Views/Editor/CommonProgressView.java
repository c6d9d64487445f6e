package net.pellaro.android.Views.Editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A very simplified progress view
 *
 */
public class CommonProgressView extends ImageView {
	/** progress between 0.0f and 1.0f **/
	private float progress = 0.0f;
	/**
	 * Fraction of the width the view is scrolled by.
	 */
	private float negativeShift = 0.0f;
	private boolean showLines = false;
	private int bars = 0;
	
	private Paint paintPlayback;
	private Paint paintBar;
	private Paint paintSubBar;
	
	public CommonProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		paintPlayback = new Paint();
		paintPlayback.setAntiAlias(false);
		paintPlayback.setColor(Color.WHITE);
		paintPlayback.setStyle(Paint.Style.STROKE);
		paintBar = new Paint(paintPlayback);
		paintSubBar = new Paint(paintPlayback);
		paintSubBar.setColor(Color.GRAY);
	}
	
	/**
	 * Set current progress as value between 0.0f and 1.0f
	 * @param progress as value between 0.0f and 1.0f
	 */
	public void onPlayerProgressChange(float progress) {
		this.progress = progress;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// If drawing the base image fails, the failure is swallowed so the playback and bar lines
		// still draw.
		try {
			super.onDraw(canvas);
		} catch(RuntimeException e) {
			// ignore failures drawing the image
		}
		
		// For example, a width of 400 and a shift of 0.25 give scrollTo(100, 0).
		int shift = (int)(getWidth() * this.negativeShift);
		scrollTo(shift, 0);
		
		// draw the current line
		if(this.progress > 0.0001) {
			float startX = getWidth() * progress; 
			canvas.drawLine(startX, 0, startX, getHeight(), paintPlayback);
		}
		
		
		if(this.showLines) {
			int height = getHeight();
			// Requires bars of at least 1; zero would divide by zero. For example, a width of 400
			// and 4 bars give 100 px bars and 25 px quarters.
			int barSize = getWidth() / bars;
			int subBarSize = barSize / 4;
			
			// Quarter ticks cover the top and bottom 10% of the height: at a height of 50, that is
			// 0–5 and 45–50.
			final float percentBorder = 0.10f; 
			
			// Bar lines start at the scrolled origin so they move with the shifted content.
			int startX = shift;
			for(int i=0; i<bars; i++) {
				canvas.drawLine(startX, 0, startX, height, paintBar);
				int subX = startX + subBarSize;
				for(int j=0; j<3; j++) {
					canvas.drawLine(subX, 0, subX, height * percentBorder, paintSubBar);
					canvas.drawLine(subX, height * (1.0f - percentBorder), subX, height, paintSubBar);
					subX += subBarSize;
				}
				startX += barSize;
			}
		}
	}

	/**
	 * Shift the view horizontally by a fraction of its width.
	 * @param percent fraction of the width to scroll by
	 */
	public void setNegativeShift(float percent) {
		this.negativeShift = percent;
		invalidate();
	}

	/**
	 * Show lines for the bars in 4quarters.
	 * @param bars number of bars
	 */
	public void setShowLines(int bars) {
		// There is no invalidate here, so the lines appear on the next redraw.
		this.showLines = true;
		this.bars = bars;
	}
}
