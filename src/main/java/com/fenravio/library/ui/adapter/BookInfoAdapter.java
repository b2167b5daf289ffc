/*
 * Shows BookInfo rows and passes taps on their controls to two listeners. newView inflates a row
 * once and wires its check box and its up and down buttons to handlers that read the row position
 * from the view's tag. bindView rewrites those tags on each bind, so a recycled row reports its
 * current position. The base class mode decides whether check boxes show, and AdapterActionMode
 * decides whether the move buttons show. The adapter only reports taps; updating the selection or
 * the order is left to the listeners.
 */
package com.fenravio.library.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenravio.library.R;
import com.fenravio.library.data.model.BookInfo;
import com.drarerio.android.framework.widget.smartimageview.SmartImageView;

import java.util.List;

/**
 * Books on the shelf: thumbnail, title and description. Sortable rows get up and down buttons;
 * Edit mode rows get a check box.
 */
public class BookInfoAdapter extends BaseMultipleSelectionAdapter<BookInfo> {

	public enum AdapterActionMode {
		None,
		Sortable
	}

	/**
	 * None hides the up and down buttons on every row. Sortable shows them wherever a move is
	 * possible.
	 */
	private AdapterActionMode mActionMode = AdapterActionMode.None;
	private ActionListener mActionListener;
	private SelectionChangedListener mSelectionChangedListener;

	public BookInfoAdapter(Context context, List<BookInfo> data) {
		super(context, data);
	}

	public void setActionMode(AdapterActionMode actionMode) {
		mActionMode = actionMode;
		notifyDataSetChanged();
	}

	public void setActionListener(ActionListener listener) {
		mActionListener = listener;
	}

	public void setSelectionChangedListener(SelectionChangedListener listener) {
		mSelectionChangedListener = listener;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so an id follows the slot, not the book, when rows are
		// reordered or removed.
		return position;
	}

	@Override
	protected View newView(LayoutInflater inflater, ViewGroup parent) {
		View view = inflater.inflate(R.layout.list_item_book, parent, false);

		ViewHolder holder = new ViewHolder();
		holder.check = (CheckBox) view.findViewById(R.id.chk_selected);
		holder.thumbnail = (SmartImageView) view.findViewById(R.id.img_thumb);
		holder.title = (TextView) view.findViewById(R.id.txt_title);
		holder.description = (TextView) view.findViewById(R.id.txt_desc);
		holder.up = (ImageButton) view.findViewById(R.id.btn_action_up);
		holder.down = (ImageButton) view.findViewById(R.id.btn_action_down);
		// These handlers are made once per inflated view, not per bind. They learn their row only
		// from the tag, which bindView sets.
		holder.check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSelectionChangedListener != null) {
					// A CheckBox toggles before its click listener runs, so isChecked is already
					// the new state.
					mSelectionChangedListener.onSelectionChanged((Integer) v.getTag(), ((CheckBox) v).isChecked());
				}
			}
		});
		holder.up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mActionListener != null) {
					mActionListener.onActionUpClicked((Integer) v.getTag());
				}
			}
		});
		holder.down.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mActionListener != null) {
					mActionListener.onActionDownClicked((Integer) v.getTag());
				}
			}
		});
		view.setTag(holder);
		return view;
	}

	@Override
	protected void bindView(int position, View view) {
		ViewHolder holder = (ViewHolder) view.getTag();
		BookInfo book = getItem(position);

		holder.title.setText(book.getTitle());
		holder.description.setText(book.getDisplayDescription());
		// Each bind starts a fresh load, and SmartImageView drops a slower earlier load for the
		// same view. A recycled row therefore does not end up with the previous book's cover.
		holder.thumbnail.setImageUrl(book.getFileJPG());

		// The first row cannot move up and the last cannot move down.
		boolean sortable = mActionMode == AdapterActionMode.Sortable;
		holder.up.setVisibility(sortable && position > 0 ? View.VISIBLE : View.GONE);
		// With 5 rows, row 0 shows only down, row 4 only up, and rows 1 to 3 both. A single row
		// shows neither.
		holder.down.setVisibility(sortable && position < getCount() - 1 ? View.VISIBLE : View.GONE);
		holder.up.setTag(Integer.valueOf(position));
		holder.down.setTag(Integer.valueOf(position));

		holder.check.setVisibility(getMode() == Mode.Edit ? View.VISIBLE : View.GONE);
		// The box is reset from the selection on every bind, because a recycled row's box still
		// holds the last row's checked state.
		holder.check.setChecked(isPositionChecked(position));
		holder.check.setTag(Integer.valueOf(position));
	}

	private static class ViewHolder {
		CheckBox check;
		SmartImageView thumbnail;
		TextView title;
		TextView description;
		ImageButton up;
		ImageButton down;
	}

	public interface ActionListener {
		public void onActionUpClicked(int position);

		public void onActionDownClicked(int position);
	}

	public interface SelectionChangedListener {
		public void onSelectionChanged(int position, boolean isChecked);
	}
}
