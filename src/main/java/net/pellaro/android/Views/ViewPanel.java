/*
 * Collapsible panel: when inflation finishes, the second child is hidden and a click on the first
 * child toggles it. The second child's visibility is the only open state, so isOpen and setOpen
 * read and write the same flag, and the panel needs at least two children.
 */
package net.pellaro.android.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import net.pellaro.android.R;

/**
 * Properties panel: the first child is the handle, which opens and closes the second child.
 */
public class ViewPanel extends LinearLayout {

	public ViewPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Runs after super so the inflated children exist; the panel starts collapsed.
		getChildAt(1).setVisibility(View.GONE);
		getChildAt(0).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setOpen(!isOpen(), true);
			}
		});
	}

	public boolean isOpen() {
		return getChildAt(1).getVisibility() == View.VISIBLE;
	}

	public void setOpen(boolean open, boolean animate) {
		View content = getChildAt(1);
		content.setVisibility(open ? View.VISIBLE : View.GONE);
		// Only opening animates; closing hides the content at once.
		if (open && animate) {
			content.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top));
		}
	}
}
