/*
 * Lists settings entries as rows with a title and a description, and passes each row tap to an
 * optional listener by position. Descriptions are requested in the language of the device's
 * current default locale.
 */
package com.fenravio.library.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenravio.library.R;
import com.fenravio.library.data.model.SettingsObject;
import com.drarerio.android.framework.adapter.BaseArrayAdapter;

import java.util.List;
import java.util.Locale;

public class SettingsAdapter extends BaseArrayAdapter<SettingsObject> {

	/**
	 * May stay null, and taps are then ignored.
	 */
	private SettingsAdapterListener mListener;

	public SettingsAdapter(Context context, List<SettingsObject> data) {
		super(context, data);
	}

	public void setListener(SettingsAdapterListener listener) {
		mListener = listener;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change if entries are reordered.
		return position;
	}

	@Override
	protected View newView(LayoutInflater inflater, ViewGroup parent) {
		View view = inflater.inflate(R.layout.list_item_settings, parent, false);

		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) view.findViewById(R.id.txt_settings_title);
		holder.desc = (TextView) view.findViewById(R.id.txt_settings_desc);
		view.setTag(holder);
		return view;
	}


	@Override
	protected void bindView(final int position, View view) {
		ViewHolder holder = (ViewHolder) view.getTag();
		// A new listener is set on each bind so that it captures the position of this bind, not
		// the position the row was first made for.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onSettingClicked(position);
				}
			}
		});
		SettingsObject settingsObj = getItem(position);
		holder.title.setText(settingsObj.getTitle());
		// The default locale's language code, such as "en", chooses which description text is
		// shown.
		holder.desc.setText(settingsObj.getDesc(Locale.getDefault().getLanguage()));
	}

	private static class ViewHolder {
		TextView title;
		TextView desc;
	}

	/**
	 * Callback for a tapped settings row, given the row's position in the list.
	 */
	public interface SettingsAdapterListener {
		public void onSettingClicked(int position);
	}
}
