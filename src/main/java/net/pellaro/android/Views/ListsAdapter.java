package net.pellaro.android.Views;

import android.widget.BaseAdapter;

/**
 * Base of the app's list adapters: rows are addressed by position only.
 */
public abstract class ListsAdapter extends BaseAdapter {

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
