package net.pellaro.android.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * prohibits vertical scrolling in favor of playing note touches
 */
public class ViewGridSynthScroll extends ViewScrollView{

	private boolean allowScroll;
	
	public ViewGridSynthScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
		allowScroll = true;
	}
	
	public void allowScroll(boolean status){
		allowScroll = status;
		setVerticalScrollBarEnabled(allowScroll);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With scrolling off, touches skip the scroll view and go straight to its first child, so
		// drags edit notes. They are moved into the child's coordinates, as a dispatch would.
		if (allowScroll) return super.onTouchEvent(ev);
		final float dx = getScrollX() - getChildAt(0).getLeft(), dy = getScrollY() - getChildAt(0).getTop();
		ev.offsetLocation(dx, dy);
		final boolean handled = getChildAt(0).onTouchEvent(ev);
		ev.offsetLocation(-dx, -dy);
		return handled;
	}
}
