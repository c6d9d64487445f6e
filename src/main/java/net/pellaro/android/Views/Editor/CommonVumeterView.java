package net.pellaro.android.Views.Editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.pellaro.android.R;

/**
 * Show the current VU meter.
 *
 */
public class CommonVumeterView extends ImageView {
	/** progress in percent, 0 to 100 **/
	private int progress = 0;
	private boolean progressIsValid = true;
	private Bitmap bitmap;
	private Paint paintBackground;
	
	public CommonVumeterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setImageResource(R.drawable.vumeter_off);
		paintBackground = new Paint();
	}
	
	/**
	 * Set current progress in percent
	 * @param progress as value between 0 and 100
	 * @param isValid whether the level is shown as valid
	 */
	public void setProgress(int progress, boolean isValid) {
		// A progress of 0 draws no lit part; 100 draws the full width.
		this.progress = progress;
		this.progressIsValid = isValid;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Each draw decodes a fresh bitmap and recycles the previous one, so only one decoded copy
		// is held at a time.
		if(bitmap != null && !bitmap.isRecycled()) {
			// Clean up the previous Bitmap
			bitmap.recycle();
		}
		if(progressIsValid) {
			bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.vumeter_on);
		} else {
			bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.vumeter_on_invalid);
		}
		
		try {
			super.onDraw(canvas);
			// Using the same rect as source and destination reveals the lit image from the left
			// without scaling it. For example, a width of 200 at 30% gives 0–60 px.
			Rect src = new Rect(0, 0, getWidth() * progress / 100, getHeight());
			canvas.drawBitmap(bitmap, src, src, paintBackground);
		} catch(RuntimeException e) {
			// ignore drawing failures
		}
	}
	
	 @Override
     protected void onDetachedFromWindow() {
             super.onDetachedFromWindow();
             // Frees the decoded bitmap once the view leaves the window; a later draw decodes a
             // new one.
             if(bitmap != null && !bitmap.isRecycled()) {
                     bitmap.recycle();
                     bitmap = null;
             }
     }
}
