/*
 * Shows text search results from one book as rows with a page title, a text excerpt with the query
 * bolded, and the page's thumbnail read from a file. Each result carries only a page number, so
 * the book id is fixed at construction and combined with that page number to name the thumbnail
 * file. The query set by setQuery applies to every row. While it is null, excerpts appear without
 * highlighting.
 */
package com.fenravio.library.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenravio.library.R;
import com.fenravio.library.data.util.FileUtils;
import com.drarerio.android.framework.adapter.BaseArrayAdapter;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pdftron.PDF.TextSearchResult;

@SuppressLint("DefaultLocale")
public class TextSearchResultAdapter extends
		BaseArrayAdapter<TextSearchResult> {
	/**
	 * Id of the book that all results belong to. It is used only to name thumbnail files.
	 */
	private long mBookId;
	/**
	 * Null means no highlighting.
	 */
	String query = null;

	public TextSearchResultAdapter(Context context,
			List<TextSearchResult> data, long bookId) {
		super(context, data);
		mBookId = bookId;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, not identifiers of the results.
		return position;
	}

	public void setQuery(String searchQuery) {
		query = searchQuery;
	}

	@Override
	protected View newView(LayoutInflater inflater, ViewGroup parent) {
		View view = inflater.inflate(R.layout.list_item_search_result, parent,
				false);
		view.setBackgroundResource(R.drawable.selector_list_item);
		ViewHolder holder = new ViewHolder();
		holder.thumbnail = (ImageView) view.findViewById(R.id.img_thumb);
		holder.title = (TextView) view.findViewById(R.id.txt_title);
		holder.description = (TextView) view.findViewById(R.id.txt_desc);
		view.setTag(holder);
		return view;
	}

	@Override
	protected void bindView(int position, View view) {
		ViewHolder holder = (ViewHolder) view.getTag();
		final TextSearchResult srs = getItem(position);
		// The title is a string resource formatted with the result's page number.
		holder.title.setText(String.format(view.getContext().getString(R.string.ui_search_result_title_format), srs.getPageNum()));

		if (query != null) {
			// Highlight every case-insensitive occurrence of the query
			String str = srs.getAmbientStr();
			// Pattern.quote makes the query match literally, so regex symbols in it match as
			// ordinary characters.
			Pattern pattern = Pattern.compile("(?i)" + Pattern.quote(query));
			Matcher m = pattern.matcher(str);
			// The text around the hits is escaped, so only the added tags are read as markup
			StringBuffer buf = new StringBuffer();
			int end = 0;
			// Each match is wrapped in strong tags and the text between matches is escaped, so "AB
			// < ab" with the query "ab" becomes <strong>AB</strong> &lt; <strong>ab</strong>.
			while (m.find()) {
				buf.append(TextUtils.htmlEncode(str.substring(end, m.start())))
						.append("<strong>" + TextUtils.htmlEncode(m.group()) + "</strong>");
				end = m.end();
			}
			buf.append(TextUtils.htmlEncode(str.substring(end)));

			// A fixed set of characters is replaced with other text or removed after the markup is
			// built.
			String searchText = buf.toString().replaceAll("\u041A", "x").replaceAll("\u0419","\"").replaceAll("\u0411", "USA").replaceAll("\u0418","'").replaceAll("\u2714", "").replaceAll("\ue033", "");
			holder.description.setText(Html.fromHtml(searchText));
		} else {
			holder.description.setText(srs.getAmbientStr());
		}		
		// The file name pairs the book id from the constructor with this result's page number.
		String thumbFileName = String.format(FileUtils.THUMBNAIL_FILE_FORMATTED, mBookId, srs.getPageNum());
		 Bitmap thumbBitmap = FileUtils.getBitmapFromFile(view.getContext(), thumbFileName);
		 if (thumbBitmap != null) {
		 holder.thumbnail.setImageBitmap(thumbBitmap);
		 } else {
		 // Clearing the image stops a rebound row from keeping the previous page's thumbnail.
		 holder.thumbnail.setImageDrawable(null);
		 }
	}

	private static class ViewHolder {
		ImageView thumbnail;
		TextView title;
		TextView description;
	}
}
