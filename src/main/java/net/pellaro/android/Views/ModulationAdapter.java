package net.pellaro.android.Views;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;

/**
 * Spinner of modulation waveforms. Labels come from the waveforms array and icons from getImage.
 */
public class ModulationAdapter extends ListsAdapter implements SpinnerAdapter {
	private Context act;
	private boolean withSampleAndHold;
	private boolean completeView;
	private LayoutInflater inflater;

	public String[] modulations;

	public ModulationAdapter(Context act, boolean withSampleAndHold, boolean completeView) {
		this.act = act;
		modulations = act.getResources().getStringArray(R.array.waveforms);
		this.completeView = completeView;
		this.withSampleAndHold = withSampleAndHold;

		inflater = LayoutInflater.from(act);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;

		// this is the view when spinner is in closed state
		if (completeView) {
			// With completeView the closed spinner shows the drop-down row, restyled with a
			// smaller text size and minimum height.
			view = getDropDownView(position, convertView, parent);
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.linear.setMinimumHeight(20);
			holder.name.setTextSize(14f);
			holder.name.setTextColor(act.getResources().getColor(R.drawable.white));
		} else {
			// A new ImageView is made on every call; convertView is not reused on this path.
			ImageView image = new ImageView(act);
			image.setImageResource(getImage(position));
			view = image;
		}

		return view;
	}

	public int getCount() {
		int size = modulations.length;

		// Dropping the last entry assumes sample-and-hold is last in the array, matching position
		// 5 in getImage.
		if (!withSampleAndHold)
			size--;

		return size;
	}

	public String getItem(int position) {
		return this.modulations[position];
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary
		// calls
		// to findViewById() on each row.
		ViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to re-inflate it. We only inflate a new View when the convertView
		// supplied
		// by ListView is null.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_icon_text, null);

			// Creates a ViewHolder and store references to the children
			// views
			// we want to bind data to.
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.TextName);
			holder.image = (ImageView) convertView.findViewById(R.id.ImageIcon);
			holder.linear = (LinearLayout) convertView.findViewById(R.id.Linear);

			convertView.setTag(holder);

			Util.changeFont((ViewGroup) convertView);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolder) convertView.getTag();
		}

		// Fill data

		holder.name.setText(modulations[position]);
		holder.image.setImageResource(getImage(position));

		return convertView;
	}

	public int getImage(int position) {
		int image = 0;

		// Positions must follow the order of the waveforms array. Anything outside 0 to 5 returns
		// 0.
		switch (position) {
		case 0:
			image = R.drawable.ico_mod_sine;
			break;

		case 1:
			image = R.drawable.ico_mod_square;
			break;

		case 2:
			image = R.drawable.ico_mod_sawup;
			break;

		case 3:
			image = R.drawable.ico_mod_sawdown;
			break;

		case 4:
			image = R.drawable.ico_mod_triangle;
			break;

		case 5:
			image = R.drawable.ico_mod_sampleandhold;
			break;
		}

		return image;
	}

	@Override
	public int getViewTypeCount() {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	class ViewHolder {
		TextView name;
		ImageView image;
		LinearLayout linear;
	}
}
