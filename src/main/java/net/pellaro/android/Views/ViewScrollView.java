/*
 * Adds nothing to ScrollView; it keeps only the two-argument constructor that layout inflation
 * calls.
 */
package net.pellaro.android.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Plain vertical scroll view, the base of the app's scrolling grids.
 */
public class ViewScrollView extends ScrollView {

	public ViewScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
