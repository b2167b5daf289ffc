package com.fenravio.library.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.fenravio.library.R;
import com.fenravio.library.data.model.BookInfo;
import com.fenravio.library.data.service.ProductService;
import com.fenravio.library.ui.activity.BaseActivity;
import com.fenravio.library.ui.activity.bookshelf.DocumentViewerActivity;
import com.fenravio.library.ui.activity.bookshelf.ManageBookshelfActivity;
import com.fenravio.library.ui.util.DisplayUtils;
import com.drarerio.android.framework.util.AlertCreator;
import com.drarerio.android.framework.util.SystemUtils;
import com.drarerio.android.framework.widget.smartimageview.SmartImage;
import com.drarerio.android.framework.widget.smartimageview.SmartImageView;

import java.util.List;

public class BookShelfFragment extends Fragment implements CustomABMenuFragment {

	private static final int ITEM_TAG_DUMMY = 101; // Tag marking invisible placeholder items

	private Dialog mLoadingDialog;

	private ProductService mProdService;

	public static BookShelfFragment newInstance() {
		return new BookShelfFragment();
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		// The service is built on attach, so the resume and layout code that follows can use it.
		mProdService = new ProductService(getActivity().getContentResolver());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// No options menu for this fragment
		setHasOptionsMenu(false);
	}

	@Override
	public void onResume() {

		super.onResume();
		updateActionBarState();
		layoutBookShelf();
	}

	@Override
	public void onPause() {

		super.onPause();
		// Dismissing here stops the loading dialog from outliving the fragment while the viewer is
		// open.
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Initialize stuff that require context
		mLoadingDialog = AlertCreator.createLoadingIndicator(getString(R.string.common_loading), true, getActivity(), null);
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_book_shelf, container, false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	    super.onConfigurationChanged(newConfig);
	    // Re-position the bookshelf
	    layoutBookShelf();
	}

    protected void layoutBookShelf() {

    	layoutBookShelf(null);
	}

	protected void layoutBookShelf(final ViewGroup container) {

        // Populate rows

		// Inflate the base bookshelf view to be populated with rows & books
        LayoutInflater inflater = (LayoutInflater)getActivity().getApplicationContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        // The view is inflated without a parent and built up fully before it replaces the content
        // on screen.
        View newView = inflater.inflate(R.layout.fragment_book_shelf, null); // Will be added to give effect to all children layout params loaded from xml

        // Obtain Display layout dimension settings (Phone and Tablet optimized)
        BookShelfDisplay display = SystemUtils.isTablet(getActivity()) ? new BookShelfDisplayTablet(this.getResources().getDisplayMetrics()) : new BookShelfDisplay(this.getResources().getDisplayMetrics());
        int numRow = display.getDisplayRowsNumber(inflater); // Minimum number of rows to populate the layout
        int numCol = display.getMaximumColumnsNumber(); // Maximum columns to fit in the layout for a single row

    	// Populate items based on actual data
        List<BookInfo> allBooks = mProdService.getBooks(false, true);
        int counter = 0;

        // Rows needed for the data, rounded up: 13 books at 4 per row gives ceil(3.25) = 4.
        int numActualRow = display.getActualRowsNumber(allBooks.size(), numCol);

        // Use whichever is larger, so a short list still fills the screen with empty shelves and a
        // long list gets every row it needs.
        numRow = (numActualRow > numRow) ? numActualRow : numRow;

        // Calculate remaining width spacing (centered alignment)
        // Data cells with left and right margin - excess width needs to be distributed evenly.
        // Distribute excess width space evenly among items so that the first item won't have too much margin.
        int excessWidthPerRow = display.getExcessWidthDPPerRow(numCol);
        // Split the leftover width evenly so the first item does not get all the extra margin. For
        // example, 19 dp left over across 4 columns gives 4.75 dp per item, half on each side.
        float excessWidthPerItem = 0;
        if (excessWidthPerRow > 0) {
        	excessWidthPerItem = (float) excessWidthPerRow / numCol;
        }

        TableLayout tblLayout = (TableLayout) newView.findViewById(R.id.tbl_layout);
        // Clipping is off so the scale animation on a clicked item can draw outside its cell.
        tblLayout.setClipChildren(false);
        for (int i=0; i<numRow; i++) {

        	TableRow tblRow = new TableRow(getActivity());
            TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
            tblRow.setLayoutParams(lp);
            tblRow.setBackgroundResource(R.drawable.bookshelf_bg2);
            tblRow.setClipChildren(false);
            tblRow.setClipToPadding(false);

            for (int j=0; j<numCol; j++) {
            	// Book item
            	if (counter <= allBooks.size() - 1) {

                    final BookInfo book = allBooks.get(counter);

            		counter++;

            		final View bookshelfItemView;
                    if (display instanceof BookShelfDisplayTablet) {
                    	bookshelfItemView = inflater.inflate(R.layout.bookshelf_item_large, null);
                    } else {
                    	bookshelfItemView = inflater.inflate(R.layout.bookshelf_item, null);
                    }

                    SmartImageView thumbnail = (SmartImageView) bookshelfItemView.findViewById(R.id.img_thumbnail);
                    final ProgressBar thumbProgressBar = (ProgressBar) bookshelfItemView.findViewById(R.id.progress_thumb);
                    ImageView indicator = (ImageView) bookshelfItemView.findViewById(R.id.img_tag);

    				TableRow.LayoutParams trLP = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                    if (display instanceof BookShelfDisplayTablet) {
                    	// On tablets each side gets a fixed 8 dp plus half the per-item excess, so
                    	// the margins stay symmetric.
                    	trLP.rightMargin = DisplayUtils.convertDPtoPX(getActivity(), 8 + (excessWidthPerItem / 2));
                    	trLP.leftMargin = DisplayUtils.convertDPtoPX(getActivity(), 8 + (excessWidthPerItem / 2));
                    	trLP.bottomMargin = DisplayUtils.convertDPtoPX(getActivity(), 5);
                    } else {
                    	trLP.rightMargin = DisplayUtils.convertDPtoPX(getActivity(), (excessWidthPerItem / 2));
                    	trLP.leftMargin = DisplayUtils.convertDPtoPX(getActivity(), (excessWidthPerItem / 2));
                    }

                    // Set layout parameters to the bookshelf item
    				bookshelfItemView.setLayoutParams(trLP);

    				thumbnail.setOnLoadImageCompleteListener(new SmartImageView.OnLoadImageCompleteListener() {
    					@Override
    					public void onLoadComplete(SmartImage image, Bitmap bitmap) {
    						thumbProgressBar.setVisibility(View.GONE);
    					}
    					@Override
    					public void onLoadFailed(SmartImage image) {
    						thumbProgressBar.setVisibility(View.GONE);
    					}
    				});
    				thumbnail.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    					    // Start action and show dialog to prevent multiple clicks on viewer open
    					    mLoadingDialog.show();
    					    // Start scaling animation on this item
    					    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.action_scale);
    					    bookshelfItemView.startAnimation(anim);
    					    // Open the document viewer for this book
    					    startActivity(DocumentViewerActivity.createIntent(getActivity(), book.getId()));
    					}
                    });

    				thumbnail.setImageUrl(book.getThumbnailUrl());
                    if (book.isNewly()) {
                    	indicator.setVisibility(View.VISIBLE);
                    } else {
                    	indicator.setVisibility(View.GONE);
                    }

                    tblRow.addView(bookshelfItemView, j);

            	} else {

                    // The placeholder uses the same layout as a real item and a sample thumbnail,
                    // so the row keeps the height of a filled row.
                    View dBookshelfItemView;
                    if (display instanceof BookShelfDisplayTablet) {
                    	dBookshelfItemView = inflater.inflate(R.layout.bookshelf_item_large, null);
                    } else {
                    	dBookshelfItemView = inflater.inflate(R.layout.bookshelf_item, null);
                    }
                    dBookshelfItemView.setTag(ITEM_TAG_DUMMY); // Set dummy tag to indicate this item...
                    SmartImageView dThumbnail = (SmartImageView) dBookshelfItemView.findViewById(R.id.img_thumbnail);
                    dThumbnail.setImageResource(R.drawable.sample_book_thumb);
                    dBookshelfItemView.setVisibility(View.INVISIBLE); // ...and set invisible so it will not show

                    tblRow.addView(dBookshelfItemView, j); // So empty display will not occur
                    // Only one placeholder is added per row. Later rows that hold no books get a
                    // single invisible item, which keeps their height.
                    break;
            	}
            }
            tblLayout.addView(tblRow, i);
        }

		// Update display
		ViewGroup rootView = (ViewGroup)getView();
        // A given container replaces the fragment's own view as the target, and its current
        // children are removed.
        if (container != null) {
        	rootView = container;
        }
		// Old rows are removed before the new layout is added, so calling this again on resume or
		// on a rotation does not stack shelves.
		rootView.removeAllViews();
		rootView.addView(newView);
	}

	protected class BookShelfDisplay {

		static final int LR_PADDING_DP = 40;
		static final int ITEM_WIDTH_DP = 102;

		protected DisplayMetrics dm;

		public BookShelfDisplay(DisplayMetrics adm) {

			dm = adm;
		}

		public int getMinimumRowsNumber() {

			return 8;
		}

		public int getActualRowsNumber(int totalItemsNo, int itemsPerRow) {

			float rowsNo = (float) totalItemsNo / (float) itemsPerRow;
			return (int) Math.ceil(rowsNo);
		}

		public int getDisplayRowsNumber(LayoutInflater inflater) {

			int i;
			// Determine remaining screen height considering application theme header
			View customABView = getActivity().getActionBar().getCustomView();

			if (customABView != null) {

				float actualH = DisplayUtils.getRemainingScreenHeightAfterSubstract(getActivity(), customABView);

				// Measure actual thumbnail size by building a dummy view - some extra steps are needed to properly inflate the view and get dimensions
				TableRow dRow = new TableRow(getActivity());
	            TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
	            dRow.setLayoutParams(lp);
	            dRow.setBackgroundResource(R.drawable.bookshelf_bg2);
	            View dBookshelfItemView;
	                dBookshelfItemView = inflater.inflate(R.layout.bookshelf_item, null);
	            SmartImageView dThumbnail = (SmartImageView) dBookshelfItemView.findViewById(R.id.img_thumbnail);
	            dThumbnail.setImageResource(R.drawable.sample_book_thumb);
	            dRow.addView(dBookshelfItemView);
	            // The item is only measured properly once it has been added to the row
	            dRow.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
	            int rowH = dRow.getMeasuredHeight();

	            // Rows to fill the remaining height, rounded up so a partial row still shows: 600
	            // px over a 140 px row gives 5.
	            i = (int) Math.ceil(actualH / rowH);

			} else {
				// Without a custom action bar view, the height cannot be measured, so a fixed
				// minimum is used.
				i = getMinimumRowsNumber();
			}

			return i;
		}

		public int getMaximumColumnsNumber() {

			// Screen width in dp, minus the total side padding. 1080 px at density 3 is 360 dp,
			// and 360 - 40 leaves 320 dp.
			int widthDP = Math.round(dm.widthPixels / dm.density) - LR_PADDING_DP;
			// Integer division already truncates, so this gives 320 / 102 = 3 columns. A width
			// under 102 dp gives 0 columns, and the row count then divides by zero.
			return (int) Math.floor(widthDP / ITEM_WIDTH_DP);
		}

		public int getExcessWidthDPPerRow(int itemsPerRow) {

			int widthDP = Math.round(dm.widthPixels / dm.density) - LR_PADDING_DP;
			int occupiedWidthDP = itemsPerRow * ITEM_WIDTH_DP;
			// Width left unused by whole items: 320 - 3 * 102 = 14 dp. It is never negative when
			// itemsPerRow comes from getMaximumColumnsNumber.
			return widthDP - occupiedWidthDP;
		}
	}

	protected class BookShelfDisplayTablet extends BookShelfDisplay {

		static final int LR_PADDING_DP = 40; // Total of both left and right
		static final int ITEM_WIDTH_DP = 152; // Total of wrap content element width, padding, and left and right margin separately accounted for
		static final int ITEM_PADDING_DP = 10; // Padding around the bookshelf item

		public BookShelfDisplayTablet(DisplayMetrics adm) {

			super(adm);
		}

		@Override
		public int getMinimumRowsNumber() {

			return 8;
		}

		@Override
		public int getDisplayRowsNumber(LayoutInflater inflater) {

			int i;
			// Determine remaining screen height considering application theme header
			View customABView = getActivity().getActionBar().getCustomView();

			if (customABView != null) {

				float actualH = DisplayUtils.getRemainingScreenHeightAfterSubstract(getActivity(), customABView);

				// Measure actual thumbnail size by building a dummy view - some extra steps are needed to properly inflate the view and get dimensions
				TableRow dRow = new TableRow(getActivity());
	            TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
	            dRow.setLayoutParams(lp);
	            dRow.setBackgroundResource(R.drawable.bookshelf_bg2);
	            View dBookshelfItemView;
                    dBookshelfItemView = inflater.inflate(R.layout.bookshelf_item_large, null);
	            SmartImageView dThumbnail = (SmartImageView) dBookshelfItemView.findViewById(R.id.img_thumbnail);
	            dThumbnail.setImageResource(R.drawable.sample_book_thumb);
	            dRow.addView(dBookshelfItemView);
	            // The item is only measured properly once it has been added to the row
	            dRow.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
	            int rowH = dRow.getMeasuredHeight();

	            i = (int) Math.ceil(actualH / rowH);

			} else {
				i = getMinimumRowsNumber();
			}

			return i;
		}

		@Override
		public int getMaximumColumnsNumber() {

			int widthDP = Math.round(dm.widthPixels / dm.density) - LR_PADDING_DP;
			// Each tablet item takes 152 dp plus 10 dp of padding on both sides, 172 dp in all. So
			// 800 dp - 40 = 760 dp holds 4 items.
			return (int) Math.floor(widthDP / (ITEM_WIDTH_DP+(ITEM_PADDING_DP*2)));
		}

		@Override
		public int getExcessWidthDPPerRow(int itemsPerRow) {

			int widthDP = Math.round(dm.widthPixels / dm.density) - LR_PADDING_DP;
			// Must use the same 172 dp per item as getMaximumColumnsNumber, otherwise the leftover
			// is wrong. 760 - 4 * 172 = 72 dp.
			int occupiedWidthDP = itemsPerRow * (ITEM_WIDTH_DP+(ITEM_PADDING_DP*2));
			return widthDP - occupiedWidthDP;
		}
	}

	/*
	 * CustomABMenuFragment Methods
	 */

	private void updateActionBarState() {

		Button editButton = getActionBarMenu1Button();
        if (editButton != null) {
        	// The edit button shows only while there is at least one book to manage.
        	if (mProdService.getBooksCount() > 0) {
        		editButton.setVisibility(View.VISIBLE);
        	} else {
        		editButton.setVisibility(View.GONE);
        	}
        }
	}

	/**
	 * @see com.fenravio.library.ui.fragment.CustomABMenuFragment#getActionBarMenu1Type()
	 */
	@Override
	public BaseActivity.ActionBarMenuItemType getActionBarMenu1Type() {
		return BaseActivity.ActionBarMenuItemType.Text;
	}

	/**
	 * @see com.fenravio.library.ui.fragment.CustomABMenuFragment#getActionBarMenu1Drawable()
	 */
	@Override
	public Drawable getActionBarMenu1Drawable() {
		return null;
	}

	/**
	 * @see com.fenravio.library.ui.fragment.CustomABMenuFragment#getActionBarMenu1Text()
	 */
	@Override
	public String getActionBarMenu1Text() {
		return getString(R.string.action_edit);
	}

	/**
	 * @see com.fenravio.library.ui.fragment.CustomABMenuFragment#getActionBarMenu1OnClickListener()
	 */
	@Override
	public View.OnClickListener getActionBarMenu1OnClickListener() {

		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().startActivity(ManageBookshelfActivity.createIntent(getActivity()));
			}
		};
	}

	protected Button getActionBarMenu1Button() {

		// Returns null unless the menu type is Text. It assumes the action bar has a custom view
		// that holds btn_txt_action1.
		return (getActionBarMenu1Type() == BaseActivity.ActionBarMenuItemType.Text) ? (Button) getActivity().getActionBar().getCustomView().findViewById(R.id.btn_txt_action1) : null;
	}
}
