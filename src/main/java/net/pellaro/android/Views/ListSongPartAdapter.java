package net.pellaro.android.Views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.pellaro.android.Models.ModelBankSong;
import net.pellaro.android.Models.ModelBankSongPart;
import net.pellaro.android.R;
import net.pellaro.android.Utils.ExceptionLoopsInfo;
import net.pellaro.android.Utils.Util;

/**
 * Rows for song parts, eight time cells each. currentCompas picks which block of eight times is
 * shown.
 */
public class ListSongPartAdapter extends ListsAdapter {
	private LayoutInflater inflater;
	ActUnitSong act;

	ModelBankSong song;
	int currentTime = -1;
	int currentCompas = 0;

	public ListSongPartAdapter(ActUnitSong act, ModelBankSong song) {
		this.song = song;
		this.act = act;

		inflater = LayoutInflater.from(act);
	}

	@Override
	public int getCount() {
		return song.getParts().size();
	}

	public void setCurrentTime(int numTime) {
		currentTime = numTime;
	}

	public void setCompas(int numCompas) {
		currentCompas = numCompas;
	}

	public int getCompas() {
		return currentCompas;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary
		// calls
		// to findViewById() on each row.
		ViewHolder holder;
		final ModelBankSongPart part;

		part = song.getParts().get(position);

		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to re-inflate it. We only inflate a new View when the convertView
		// supplied
		// by ListView is null.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.song_row, null);

			// Creates a ViewHolder and store references to the children
			// views
			// we want to bind data to.
			holder = new ViewHolder();
			holder.group = (LinearLayout) convertView.findViewById(R.id.LinearLoop);
			holder.name = (TextView) convertView.findViewById(R.id.TextName);
			holder.textTimes = new TextView[ModelBankSong.UNIT_TIMES_COMPAS];

			// Time views have consecutive ids
			for (int i = 0; i < ModelBankSong.UNIT_TIMES_COMPAS; i++) {
				holder.textTimes[i] = (TextView) convertView.findViewById(R.id.TextTime0 + i);
				// Cells carry -1 to -8 while the row group carries its position, 0 or more, so the
				// two can be told apart by sign.
				holder.textTimes[i].setTag(new Integer((i + 1) * -1));
				// Registered once per inflated view, while the row group is registered again on
				// every bind.
				act.registerForContextMenu(holder.textTimes[i]);
			}

			convertView.setTag(holder);

			Util.changeFont((ViewGroup) convertView);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolder) convertView.getTag();
		}

		// Edit
		OnClickListener editListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				act.editSongPart(part);
			}
		};

		// Cambiar tiempo
		OnClickListener timeListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cell index 0 to 7, relying on the consecutive ids noted above.
				int time = v.getId() - R.id.TextTime0;

				try {
					// Absolute time is compas × 8 + cell. For example, cell 3 in compas 2 is time
					// 19.
					part.toggleTime(currentCompas * ModelBankSong.UNIT_TIMES_COMPAS + time);
					notifyDataSetChanged();
					act.updateCompas(0);
				} catch (ExceptionLoopsInfo e) {
					Util.showToast(act, e.getMessage());
				}
			}
		};

		for (int i = 0; i < ModelBankSong.UNIT_TIMES_COMPAS; i++)
			holder.textTimes[i].setOnClickListener(timeListener);

		LinearLayout group = (LinearLayout) convertView.findViewById(R.id.LinearLoop);
		group.setOnClickListener(editListener);
		group.setTag(new Integer(position));
		act.registerForContextMenu(group);

		holder.name.setText(part.getName());

		// Times
		for (int i = 0; i < ModelBankSong.UNIT_TIMES_COMPAS; i++) {
			int time = part.getTime(currentCompas * ModelBankSong.UNIT_TIMES_COMPAS + i);

			// Values of zero or less show a blank off cell.
			if (time > 0) {
				holder.textTimes[i].setText(Integer.toString(time));
				holder.textTimes[i].setBackgroundResource(R.drawable.song_grid_on);
			} else {
				holder.textTimes[i].setText("");
				holder.textTimes[i].setBackgroundResource(R.drawable.song_grid_off);
			}
		}

		return convertView;
	}

	class ViewHolder {
		LinearLayout group;
		TextView name;
		TextView[] textTimes;
	}
}
