/*
 * Lists the bookmarks of one book in a multiple-selection list, building each row once in newView
 * and filling it in bindView. Each row's delete button keeps the row position as its tag, reset on
 * every bind, so one click listener per view reports the row the view shows at that moment to the
 * EditModeListener.
 */
package com.fenravio.library.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenravio.library.R;
import com.fenravio.library.data.model.BookmarkInfo;
import com.fenravio.library.data.util.FileUtils;

import java.util.List;

/**
 * Bookmarks of one book: title, page and the page's thumbnail. In Edit mode each row has a delete
 * button.
 */
public class BookmarkAdapter extends BaseMultipleSelectionAdapter<BookmarkInfo> {

	private final long mBookId;
	private EditModeListener mEditModeListener;

	public BookmarkAdapter(Context context, List<BookmarkInfo> data, long bookId) {
		super(context, data);
		mBookId = bookId;
	}

	public void setEditModeListener(EditModeListener listener) {
		mEditModeListener = listener;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an id follows a row's place in the list, not the bookmark shown
		// there.
		return position;
	}

	@Override
	protected View newView(LayoutInflater inflater, ViewGroup parent) {
		View view = inflater.inflate(R.layout.list_item_bookmark, parent, false);

		ViewHolder holder = new ViewHolder();
		holder.thumbnail = (ImageView) view.findViewById(R.id.img_thumb);
		holder.title = (TextView) view.findViewById(R.id.txt_title);
		holder.page = (TextView) view.findViewById(R.id.txt_desc);
		holder.delete = (ImageButton) view.findViewById(R.id.btn_delete);
		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the position bindView stored last, so a recycled view reports its current
				// row; while no listener is set, clicks are dropped.
				int position = (Integer) v.getTag();
				if (mEditModeListener != null) {
					mEditModeListener.onDeleteClicked(position);
				}
			}
		});
		view.setTag(holder);
		return view;
	}

	@Override
	protected void bindView(int position, View view) {
		ViewHolder holder = (ViewHolder) view.getTag();
		BookmarkInfo bookmark = getItem(position);

		holder.title.setText(bookmark.getTitle());
		holder.page.setText(view.getContext().getString(R.string.ui_docview_page) + " " + bookmark.getPageNo());
		// The thumbnail file is read on every bind: for book 7 and page 12 the name is
		// THUMBNAIL_FILE_FORMATTED with 7 and then 12 filled in.
		Bitmap thumbBitmap = FileUtils.getBitmapFromFile(view.getContext(),
				String.format(FileUtils.THUMBNAIL_FILE_FORMATTED, mBookId, bookmark.getPageNo()));
		holder.thumbnail.setImageBitmap(thumbBitmap);
		// The delete button shows only in Edit mode, and GONE frees its space in every other mode.
		holder.delete.setVisibility(getMode() == Mode.Edit ? View.VISIBLE : View.GONE);
		holder.delete.setTag(Integer.valueOf(position));
	}

	private static class ViewHolder {
		ImageView thumbnail;
		TextView title;
		TextView page;
		ImageButton delete;
	}

	public interface EditModeListener {
		public void onDeleteClicked(int position);
	}
}
