/*
 * Lists products as rows with a thumbnail loaded from a URL, a title, a description, a downloaded
 * indicator and a download icon. Taps on that icon go to an optional listener. newView inflates a
 * row, stores its child views in a ViewHolder kept as the row's tag, and attaches listeners that
 * stay with the row. bindView fills that holder for a position. The download icon's tag holds the
 * position from the latest bindView, so the one click listener made in newView reports the item
 * last bound to the row.
 */
package com.fenravio.library.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenravio.library.R;
import com.fenravio.library.data.model.ProductInfo;
import com.drarerio.android.framework.adapter.BaseArrayAdapter;
import com.drarerio.android.framework.widget.smartimageview.SmartImage;
import com.drarerio.android.framework.widget.smartimageview.SmartImageView;

import java.util.List;

public class ProductInfoAdapter extends BaseArrayAdapter<ProductInfo> {

	/**
	 * Receives download-icon taps. It may stay null, and taps are then ignored.
	 */
	private ProductInfoAdapterListener mListener;

	public ProductInfoAdapter(Context context, List<ProductInfo> data) {
		super(context, data);
	}

	public void setListener(ProductInfoAdapterListener listener) {
		mListener = listener;
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so an id names a slot in the list rather than a product, and it
		// changes when the list is reordered.
		return position;
	}

	@Override
	protected View newView(LayoutInflater inflater, ViewGroup parent) {
		View view = inflater.inflate(R.layout.list_item_download, parent, false);

		ViewHolder holder = new ViewHolder();
		holder.thumbnail = (SmartImageView) view.findViewById(R.id.img_thumb);
		holder.thumbProgressBar = (ProgressBar) view.findViewById(R.id.progress_thumb);
		holder.title = (TextView) view.findViewById(R.id.txt_title);
		holder.description = (TextView) view.findViewById(R.id.txt_desc);
		holder.indicator = (ImageView)view.findViewById(R.id.list_item_indicator);
		holder.actDownload = (ImageView) view.findViewById(R.id.img_download);
		// The spinner is hidden once the thumbnail has loaded or has failed to load, so it shows
		// only while the load is pending.
		holder.thumbnail.setOnLoadImageCompleteListener(new SmartImageView.OnLoadImageCompleteListener() {

			@Override
			public void onLoadComplete(SmartImage image, Bitmap bitmap) {
				holder.thumbProgressBar.setVisibility(View.GONE);
			}

			@Override
			public void onLoadFailed(SmartImage image) {
				holder.thumbProgressBar.setVisibility(View.GONE);
			}
		});
		holder.actDownload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The position comes from the tag written in bindView, not from when this listener
				// was made, because the same row is rebound to other items.
				int position = (Integer) v.getTag();
				if (mListener != null) {
					mListener.onDownloadIconClicked(position);
				}
			}
		});
		view.setTag(holder);
		return view;
	}

	@Override
	protected void bindView(int position, View view) {
		// The holder is the one newView stored as this row's tag.
		final ViewHolder holder = (ViewHolder) view.getTag();
		final ProductInfo product = getItem(position);

		holder.title.setText(product.getDisplayTitle());
		holder.description.setText(product.getDisplayDescription());						
		holder.thumbnail.setImageUrl(product.getFileJPG());	
		// Both branches set the title style and the indicator, so a rebound row keeps none of the
		// look of its previous product. Downloaded items get the plain title and a visible
		// indicator; the others get a bold title and no indicator.
		if (product.isDownloaded()) {
			holder.title.setTextAppearance(view.getContext(), R.style.ListItemText_Title);							
			holder.indicator.setVisibility(View.VISIBLE);
		}
		else {
			holder.title.setTextAppearance(view.getContext(), R.style.ListItemText_Title_Bold);							
			holder.indicator.setVisibility(View.GONE);
		}
		// The boxed position is read back by the click listener set up in newView.
		holder.actDownload.setTag(Integer.valueOf(position));
	}

	/**
	 * Caches the row's child views so bindView does not look them up again.
	 */
	private static class ViewHolder {
		SmartImageView thumbnail;
		ProgressBar thumbProgressBar;
		TextView title;
		TextView description;
		ImageView indicator;
		ImageView actDownload;
	}

	public interface ProductInfoAdapterListener {
		public void onDownloadIconClicked(int position);
	}
}
