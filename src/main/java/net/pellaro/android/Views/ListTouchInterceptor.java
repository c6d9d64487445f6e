package net.pellaro.android.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;

import net.pellaro.android.R;

/**
 * List whose rows are reordered by dragging their handle (R.id.ImageDrag) onto another row, and
 * removed by dragging or flinging them sideways. Any other touch works as in a plain ListView, so
 * item clicks and context menus still reach the list.
 */
public class ListTouchInterceptor extends ListView {

	public interface RemoveListener {
		void remove(int which);
	}

	public interface DropListener {
		void drop(int from, int to);
	}

	private RemoveListener removeListener;
	private DropListener dropListener;

	private final int touchSlop;
	private final float flingVelocity;
	private VelocityTracker velocity;

	private float downX;
	private float downY;
	private int downPos = INVALID_POSITION;
	// row held by its handle / row being swiped, INVALID_POSITION when none
	private int dragPos = INVALID_POSITION;
	private int swipePos = INVALID_POSITION;
	private View row;

	public ListTouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 1000 dp per second counts as a fling
		flingVelocity = 1000 * context.getResources().getDisplayMetrics().density;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			endTouch();
		}
		track(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			downPos = pointToPosition((int) downX, (int) downY);
			// a touch on the handle belongs to the drag from the start
			if (dropListener != null && downPos != INVALID_POSITION && onHandle(downPos, downX, downY)) {
				dragPos = downPos;
				row = rowAt(dragPos);
				showRow(0, 0, 0.5f);
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (startSwipe(ev)) {
				return true;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() != MotionEvent.ACTION_DOWN) {
			track(ev);
		}
		if (dragPos != INVALID_POSITION) {
			drag(ev);
			return true;
		}
		// rows without clickable children send their moves here, not to onInterceptTouchEvent
		if (swipePos == INVALID_POSITION && ev.getAction() == MotionEvent.ACTION_MOVE) {
			startSwipe(ev);
		}
		if (swipePos != INVALID_POSITION) {
			swipe(ev);
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * A mostly horizontal move past the touch slop turns the touch into a swipe of the row.
	 */
	private boolean startSwipe(MotionEvent ev) {
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		if (removeListener == null || downPos == INVALID_POSITION || swipePos != INVALID_POSITION
				|| Math.abs(dx) < touchSlop || Math.abs(dx) < 2 * Math.abs(dy)) {
			return false;
		}
		swipePos = downPos;
		row = rowAt(swipePos);
		// the list drops its pressed row and pending long press
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
		return true;
	}

	private void swipe(MotionEvent ev) {
		float dx = ev.getX() - downX;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			showRow(dx, 0, Math.max(0.1f, 1 - Math.abs(dx) / getWidth()));
			break;
		case MotionEvent.ACTION_UP:
			velocity.computeCurrentVelocity(1000);
			float vx = velocity.getXVelocity();
			// off the list: past half its width, or flung the same way it was dragged
			boolean out = Math.abs(dx) > getWidth() / 2
					|| (Math.abs(vx) > flingVelocity && vx * dx > 0);
			int which = swipePos;
			endTouch();
			if (out) {
				removeListener.remove(which);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			endTouch();
			break;
		}
	}

	private void drag(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			showRow(0, ev.getY() - downY, 0.5f);
			break;
		case MotionEvent.ACTION_UP:
			float y = ev.getY();
			int to = pointToPosition(getWidth() / 2, (int) y);
			// above or below the rows: first visible or last row
			if (to == INVALID_POSITION && getChildCount() > 0) {
				if (y < getChildAt(0).getTop()) {
					to = getFirstVisiblePosition();
				} else if (y > getChildAt(getChildCount() - 1).getBottom()) {
					to = getLastVisiblePosition();
				}
			}
			int from = dragPos;
			endTouch();
			if (to != INVALID_POSITION && to != from) {
				dropListener.drop(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			endTouch();
			break;
		}
	}

	private void track(MotionEvent ev) {
		if (velocity == null) {
			velocity = VelocityTracker.obtain();
		}
		velocity.addMovement(ev);
	}

	/**
	 * Puts the touched row back and forgets the gesture.
	 */
	private void endTouch() {
		if (row != null) {
			row.clearAnimation();
		}
		row = null;
		dragPos = INVALID_POSITION;
		swipePos = INVALID_POSITION;
		if (velocity != null) {
			velocity.recycle();
			velocity = null;
		}
	}

	private View rowAt(int position) {
		return getChildAt(position - getFirstVisiblePosition());
	}

	/**
	 * Whether x/y (list coordinates) fall on the drag handle of the row at position.
	 */
	private boolean onHandle(int position, float x, float y) {
		View r = rowAt(position);
		View handle = r == null ? null : r.findViewById(R.id.ImageDrag);
		if (handle == null || handle.getVisibility() != View.VISIBLE) {
			return false;
		}
		int left = 0;
		int top = 0;
		for (View v = handle; v != this && v != null; v = (View) v.getParent()) {
			left += v.getLeft();
			top += v.getTop();
		}
		return x >= left && x < left + handle.getWidth() && y >= top && y < top + handle.getHeight();
	}

	/**
	 * Moves the touched row by dx/dy and fades it; view animations keep this working on old
	 * platforms and leave the row's layout (and so pointToPosition) untouched.
	 */
	private void showRow(float dx, float dy, float alpha) {
		if (row == null) {
			return;
		}
		AnimationSet set = new AnimationSet(false);
		set.addAnimation(new TranslateAnimation(dx, dx, dy, dy));
		set.addAnimation(new AlphaAnimation(alpha, alpha));
		set.setDuration(0);
		set.setFillAfter(true);
		row.startAnimation(set);
	}
}
