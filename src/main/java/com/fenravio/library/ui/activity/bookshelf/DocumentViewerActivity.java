/*
 * Shows one stored book's PDF in a PDFNet viewer, with a bottom toolbar for bookmarks, search,
 * table of contents and index, and action-bar items that print the book or email the visible page.
 * onCreate looks the book up by the id in the launching intent and clears its "newly" flag. It
 * then initializes PDFNet, builds the layout, configures the viewer and loads the file. Bookmark
 * management and search run as separate activities whose results come back through
 * onActivityResult by request code. Search state is kept in fields so the next search can resume.
 * A single tap toggles the action bar, bottom toolbar and second-row title together.
 */
package com.fenravio.library.ui.activity.bookshelf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenravio.library.R;
import com.fenravio.library.data.model.BookInfo;
import com.fenravio.library.data.model.CatalogEntryInfo;
import com.fenravio.library.data.model.CatalogInfo;
import com.fenravio.library.data.service.PDFDocService;
import com.fenravio.library.data.service.ProductService;
import com.fenravio.library.data.util.FileUtils;
import com.fenravio.library.pdfnet.FenraVioPDFViewCtrl;
import com.fenravio.library.pdfnet.FenraVioToolManager;
import com.fenravio.library.pdfnet.controls.SeekbarPageIndicator;
import com.fenravio.library.ui.activity.BaseActivity;
import com.fenravio.library.ui.activity.CloudPrintActivity;
import com.fenravio.library.ui.dialog.AddBookmarkDialog;
import com.fenravio.library.ui.dialog.TOCDialog;
import com.fenravio.library.ui.util.DisplayUtils;
import com.drarerio.android.framework.util.SystemUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Highlights;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFNet;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Print;
import pdftron.PDF.Tools.ToolManager;

/**
 * Acts as its own tool-manager touch listener, document-load listener and page-change listener, so
 * the viewer reports loading, paging and taps straight back here.
 */
public class DocumentViewerActivity extends BaseActivity implements ToolManager.PreToolManagerListener,
		PDFViewCtrl.DocumentLoadListener, PDFViewCtrl.PageChangeListener {
	private final String LOG_TAG = DocumentViewerActivity.class.getSimpleName();

	private static final String EXTRA_BOOK_ID = "bookId";
	private static final String TAG_FRAGMENT_DLG_ADD_BOOKMARK = "fragment_dlg_add_bookmark";
	private static final String TAG_FRAGMENT_DLG_TOC = "fragment_dlg_toc";

	/**
	 * Request codes passed to startActivityForResult; onActivityResult branches on them to tell
	 * search, bookmark and share results apart.
	 */
	private static final int REQ_SEARCH_DOCUMENT = 1;
	private static final int REQ_MANAGE_BOOKMARK = 2;
	private static final int REQ_SENT_EMAIL = 3;

	private FenraVioPDFViewCtrl mPDFViewer; // The main rendering view

	private ProductService mProdService;
	private PDFDocService mDocService;
	private FenraVioToolManager mToolManager;
	/**
	 * State of the previous search, with null or -1 meaning "none". onActivityResult fills it, and
	 * searchInDocument sends it back to the search screen.
	 */
	private String mLastSearchQuery = null;
	private int mLastSearchSelectionIndex = -1;
	private int mLastSearchSelectionTop = -1;

	// UI elements
	private SeekbarPageIndicator mSeekBar; // Page indicators.
	private TextView mTitleView = null;
	private View mBottomToolbarContainer;

	/**
	 * Stores the id under EXTRA_BOOK_ID; onCreate and every button handler read it back with -1 as
	 * the default.
	 */
	public static Intent createIntent(Context context, long bookId) {
		Intent intent = new Intent(context, DocumentViewerActivity.class);
		intent.putExtra(EXTRA_BOOK_ID, bookId);

		return intent;
	}

	@Override
	protected boolean useCustomViewInActionbar() {
		return true;
	}

	@Override
	protected String getDisplayTitle() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view is set, so this comes ahead of
		// super.onCreate and initLayout.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);

		mProdService = new ProductService(getContentResolver());
		mDocService = new PDFDocService(getContentResolver());
		mDocService.setContext(this);

		long bookId = getIntent().getLongExtra(EXTRA_BOOK_ID, -1);

		final BookInfo book = mProdService.getBook(bookId);

		// A book marked as new loses the flag the first time it is opened, and the change is
		// written back through the product service.
		if (book.isNewly()) {
			book.setNewly(false);
			mProdService.updateBook(book);
		}

		try {
			// The license key comes from string resources. The viewer cache is capped at 100 *
			// 1024 * 1024 = 104,857,600 bytes. A failure here is only logged, and the screen still
			// builds.
			PDFNet.initialize(this, R.raw.pdfnet, getResources().getString(R.string.pdfnet_key));
			PDFNet.setViewerCache(100 * 1024 * 1024, false);
		} catch (PDFNetException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}

		// initLayout must run before updateViewMode, because updateViewMode uses mSeekBar and
		// mTitleView, which initLayout looks up.
		initLayout(savedInstanceState);
		setTitle(book.getTitle());
		mTitleView.setText(book.getTitle());

		updateViewMode();
		// With no catalog, updateLayout is skipped and the toolbar keeps the weights and
		// visibility from the layout XML.
		CatalogInfo catalog = mDocService.getCatalogFromBookId(bookId);
		if (catalog != null) {
			updateLayout(catalog);
		}

		// Setup the tool manager on the PDF view.
		mToolManager = new FenraVioToolManager(mPDFViewer);
		mToolManager.setPreToolManagerListener(this);
		mPDFViewer.setToolManager(mToolManager);

		mPDFViewer.setPageSpacing(0, 0, 0, 0);

		mPDFViewer.setDocumentLoadListener(this);
		mPDFViewer.setPageChangeListener(this);

		// A missing or unreadable file is only logged, which leaves the viewer with no document.
		try {
			File filePath = new File(book.getFileUrl());
			InputStream is = new BufferedInputStream(new FileInputStream(filePath));

			// Set the doc for the viewer immediately. The document is read into memory, so the
			// stream is closed once it is built.
			PDFDoc doc;
			try {
				doc = new PDFDoc(is);
			} finally {
				is.close();
			}
			mPDFViewer.setDoc(doc);
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}

	}

	/**
	 * Inflates the viewer layout and wires each toolbar button. Each handler re-reads the book id
	 * from the intent when clicked.
	 */
	private void initLayout(Bundle savedInstanceState) {
		setContentView(R.layout.activity_document_viewer);
		mTitleView = (TextView) findViewById(R.id.bookTitleView);

		mBottomToolbarContainer = findViewById(R.id.container_bottom);

		ImageButton addBookmarkBtn = (ImageButton) findViewById(R.id.action_add_bookmark);
		addBookmarkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long bookId = DocumentViewerActivity.this.getIntent().getLongExtra(EXTRA_BOOK_ID, -1);
				addBookMark(bookId);
			}
		});

		ImageButton manageBookmarkBtn = (ImageButton) findViewById(R.id.action_manage_bookmarks);
		manageBookmarkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long bookId = DocumentViewerActivity.this.getIntent().getLongExtra(EXTRA_BOOK_ID, -1);
				manageBookMarks(bookId);
			}
		});

		ImageButton searchkBtn = (ImageButton) findViewById(R.id.action_search);
		searchkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long bookId = DocumentViewerActivity.this.getIntent().getLongExtra(EXTRA_BOOK_ID, -1);
				searchInDocument(bookId);
			}
		});

		Button catalogBtn = (Button) findViewById(R.id.action_catalog);
		catalogBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long bookId = DocumentViewerActivity.this.getIntent().getLongExtra(EXTRA_BOOK_ID, -1);
				viewCatalog(bookId);
			}
		});

		Button indexBtn = (Button) findViewById(R.id.action_index);
		indexBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long bookId = DocumentViewerActivity.this.getIntent().getLongExtra(EXTRA_BOOK_ID, -1);
				goToIndex(bookId);
			}
		});

		// Page indicator
		mSeekBar = (SeekbarPageIndicator) findViewById(R.id.seekbar_bottom);
	}

	@Override
	protected BaseActivity.ActionBarMenuItemType getActionBarMenu1Type() {
		return ActionBarMenuItemType.Icon;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Drawable getActionBarMenu1Drawable() {
		return getResources().getDrawable(R.drawable.action_print);
	}

	@Override
	protected BaseActivity.ActionBarMenuItemType getActionBarMenu2Type() {
		return ActionBarMenuItemType.Icon;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Drawable getActionBarMenu2Drawable() {
		return getResources().getDrawable(R.drawable.ic_action_email);
	}

	@Override
	protected View.OnClickListener getActionBarMenu1OnClickListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Below KitKat the file is handed to CloudPrintActivity as a PDF URI with the
				// title as an extra. From KitKat on, PDFNet's print job is given the document from
				// the doc service. Any exception shows the share-failure toast.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
					long bookId = DocumentViewerActivity.this.getIntent().getLongExtra(EXTRA_BOOK_ID, -1);
					final BookInfo book = DocumentViewerActivity.this.mProdService.getBook(bookId);
					File filePath = new File(book.getFileUrl());
					Intent printIntent = new Intent(DocumentViewerActivity.this, CloudPrintActivity.class);
					printIntent.setDataAndType(Uri.fromFile(filePath), "application/pdf");
					printIntent.putExtra("title", book.getTitle());
					startActivity(printIntent);
				} else {
					try {
						long bookId = DocumentViewerActivity.this.getIntent().getLongExtra(EXTRA_BOOK_ID, -1);
						final BookInfo book = DocumentViewerActivity.this.mProdService.getBook(bookId);
						Print.startPrintJob(DocumentViewerActivity.this, "PrintJobName",
								DocumentViewerActivity.this.mDocService.getPDFDoc(book));
					} catch (PDFNetException e) {
						Toast.makeText(
								DocumentViewerActivity.this,
								DocumentViewerActivity.this.getResources().getString(R.string.ui_docview_share_fail),
								Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(
								DocumentViewerActivity.this,
								DocumentViewerActivity.this.getResources().getString(R.string.ui_docview_share_fail),
								Toast.LENGTH_SHORT).show();
					}
				}
			}

		};
	}

	@Override
	protected View.OnClickListener getActionBarMenu2OnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long bookId = DocumentViewerActivity.this.getIntent().getLongExtra(EXTRA_BOOK_ID, -1);
				final BookInfo book = DocumentViewerActivity.this.mProdService.getBook(bookId);

				try {
					// Empty document that receives copies of the pages to send.
					final PDFDoc sentDoc = new PDFDoc();
					// Retrieve the PDF document that is currently being viewed
					final PDFDoc origin = DocumentViewerActivity.this.mDocService.getPDFDoc(book);

					int curPage = DocumentViewerActivity.this.mPDFViewer.getCurrentPage();

					sentDoc.pagePushBack(origin.getPage(curPage));

					Configuration config = DocumentViewerActivity.this.mPDFViewer.getContext().getResources()
							.getConfiguration();
					int currentOrientation = config.orientation;
					// Set email subject
					String emailSubject = book.getTitle() + " - "
							+ DocumentViewerActivity.this.getResources().getString(R.string.ui_docview_page);
					// In landscape two pages show side by side, so the next page is added too,
					// except on page 1 or the last page. Example: page 4 of 10 in landscape sends
					// pages 4 and 5, and the subject gets "s 4 & 5" after the page label. Page 1
					// sends only page 1 and appends " 1".
					if (curPage != 1 && currentOrientation == Configuration.ORIENTATION_LANDSCAPE
							&& curPage != DocumentViewerActivity.this.mPDFViewer.getPageCount()) {
						sentDoc.pagePushBack(origin.getPage(curPage + 1));
						emailSubject += "s " + curPage + " & " + (curPage + 1);
					} else {
						emailSubject += " " + curPage;
					}

					// The path comes from the book title, so onActivityResult can rebuild the same
					// path to delete the file after sharing.
					String tempFilePath = getTempFilePath(book);
					sentDoc.save(tempFilePath, 0, null);
					sentDoc.close();
					origin.close();
					final File tempFile = new File(tempFilePath);

					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("application/pdf");
					shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tempFile));
					// Started for a result so that REQ_SENT_EMAIL in onActivityResult can remove
					// the temporary PDF when the chooser returns.
					startActivityForResult(
							Intent.createChooser(shareIntent,
									DocumentViewerActivity.this.getResources().getString(R.string.ui_docview_share)),
							REQ_SENT_EMAIL);
				} catch (PDFNetException e) {
					Toast.makeText(DocumentViewerActivity.this,
							DocumentViewerActivity.this.getResources().getString(R.string.ui_docview_share_fail),
							Toast.LENGTH_LONG).show();
				}
			}
		};
	}

	/**
	 * Returns a temp-file path named after the book title with "_.pdf" appended, or null when the
	 * book is null.
	 */
	private String getTempFilePath(BookInfo book) {
		if (book != null) {
			return FileUtils.pathToTempFile(this, book.getTitle() + "_.pdf");
		}
		return null;
	}

	/**
	 * Sizes the bottom toolbar from the catalog. The bookmark, manage-bookmarks and search buttons
	 * stay in place. Catalog appears only when it has entries, and index only when its page number
	 * is not -1. visibleButtonCount can therefore only be 3, 4 or 5, and each case is handled.
	 */
	private void updateLayout(CatalogInfo catalog) {
		if (mBottomToolbarContainer == null) {
			mBottomToolbarContainer = findViewById(R.id.container_bottom);
		}
		Button catalogBtn = (Button) findViewById(R.id.action_catalog);
		Button indexBtn = (Button) findViewById(R.id.action_index);
		ImageButton addBookmarkBtn = (ImageButton) findViewById(R.id.action_add_bookmark);
		ImageButton manageBookmarkBtn = (ImageButton) findViewById(R.id.action_manage_bookmarks);
		ImageButton searchBtn = (ImageButton) findViewById(R.id.action_search);

		LinearLayout.LayoutParams catalogBtnLP = (LinearLayout.LayoutParams) catalogBtn.getLayoutParams();
		LinearLayout.LayoutParams indexBtnLP = (LinearLayout.LayoutParams) indexBtn.getLayoutParams();
		LinearLayout.LayoutParams addBookmarkBtnLP = (LinearLayout.LayoutParams) addBookmarkBtn.getLayoutParams();
		LinearLayout.LayoutParams manageBookmarkBtnLP = (LinearLayout.LayoutParams) manageBookmarkBtn
				.getLayoutParams();
		LinearLayout.LayoutParams searchBtnLP = (LinearLayout.LayoutParams) searchBtn.getLayoutParams();

		boolean isCatalogAvailable = false;
		boolean isIndexAvailable = false;
		int visibleButtonCount = 3;// Bookmark, Manage Bookmark and search buttons
									// are always visible

		if (catalog.getEntries().size() > 0) {
			visibleButtonCount++;
			isCatalogAvailable = true;
		}

		if (catalog.getIndexPageNo() != -1) {
			visibleButtonCount++;
			isIndexAvailable = true;
		}

		switch (visibleButtonCount) {
		case 3:
			addBookmarkBtnLP.weight = 0.3f;
			manageBookmarkBtnLP.weight = 0.3f;
			searchBtnLP.weight = 0.3f;

			catalogBtnLP.weight = 0.0f;
			indexBtnLP.weight = 0.0f;
			break;
		// All five weights are set, including the hidden button's. A GONE view takes no space, so
		// the four shown buttons split the width equally at 0.25 each.
		case 4:
			addBookmarkBtnLP.weight = 0.25f;
			manageBookmarkBtnLP.weight = 0.25f;
			searchBtnLP.weight = 0.25f;
			catalogBtnLP.weight = 0.25f;
			indexBtnLP.weight = 0.25f;
			break;
		case 5:
			addBookmarkBtnLP.weight = 0.2f;
			manageBookmarkBtnLP.weight = 0.2f;
			searchBtnLP.weight = 0.2f;
			catalogBtnLP.weight = 0.2f;
			indexBtnLP.weight = 0.2f;
			break;
		}

		catalogBtn.setLayoutParams(catalogBtnLP);
		indexBtn.setLayoutParams(indexBtnLP);
		addBookmarkBtn.setLayoutParams(addBookmarkBtnLP);
		manageBookmarkBtn.setLayoutParams(manageBookmarkBtnLP);
		searchBtn.setLayoutParams(searchBtnLP);

		if (isCatalogAvailable) {
			catalogBtn.setVisibility(View.VISIBLE);
		} else {
			catalogBtn.setVisibility(View.GONE);
		}

		if (isIndexAvailable) {
			indexBtn.setVisibility(View.VISIBLE);
		} else {
			indexBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * The first call finds and configures the viewer. Later calls, from configuration changes,
	 * find mPDFViewer set and only rearrange the title.
	 */
	private void updateViewMode() {
		if (mPDFViewer == null) {
			mPDFViewer = (FenraVioPDFViewCtrl) findViewById(R.id.pdf_view_ctrl);

			mPDFViewer.setClientBackgroundColor(0xff, 0xff, 0xff, true);
			mPDFViewer.setUrlExtraction(true);
			mPDFViewer.setPageViewMode(0);
			mPDFViewer.setPageRefViewMode(0);

			mPDFViewer.setZoomLimits(2, 1.0, 20.0);
			// Allow the rendered content cache a quarter of the heap, in MB
			long allowedMax = Runtime.getRuntime().maxMemory() / 1048576L;
			long permittedMax = (long) (allowedMax * 0.25);
			mPDFViewer.setRenderedContentCacheSize(permittedMax);

			// Connects the page seek bar to the viewer so it can follow and drive paging.
			mSeekBar.setPDFViewCtrl(mPDFViewer);
		}

		int currentOrientation = getOrientation();
		float avw = DisplayUtils.getAvailableWidthOnCustomActionBar(this);

		boolean isTabletDevice = SystemUtils.isTablet(this);

		// auto resize the title text in order to completely display in the
		// title bar
		// if the device is a handset device which have a limited width
		// otherwise put the title text on the second row, which have more space
		if (!isTabletDevice && currentOrientation != Configuration.ORIENTATION_LANDSCAPE) {
			mTitleView.setVisibility(View.VISIBLE);
			// hide the custom title on the action bar
			setTitleVisibility(View.INVISIBLE);
		} else {

			TextView titleTextView = getTitleTextView();
			DisplayUtils.autoResizeTextViewGivenWidth(this, (int) avw, titleTextView);
			mTitleView.setVisibility(View.GONE);
			setTitleVisibility(View.VISIBLE);
		}
	}

	/**
	 * Pauses rendering and frees cached render memory while the activity is in the background.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (mPDFViewer != null) {
			mPDFViewer.pause();
			mPDFViewer.purgeMemory();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mPDFViewer != null) {
			mPDFViewer.resume();
		}
	}

	/**
	 * The viewer is released before super.onDestroy and nulled, so the null checks in the other
	 * lifecycle callbacks skip it.
	 */
	@Override
	protected void onDestroy() {
		if (mPDFViewer != null) {
			mPDFViewer.destroy();
			mPDFViewer = null;
		}

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mPDFViewer != null) {
			mPDFViewer.purgeMemory();
		}
	}

	/**
	 * Only the title placement depends on orientation here. The viewer was already created, so
	 * updateViewMode does not rebuild it.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		updateViewMode();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The last query is saved whenever data is returned, even when the search was cancelled.
		if (requestCode == REQ_SEARCH_DOCUMENT) {
			if (data != null) {
				mLastSearchQuery = data.getStringExtra("key_last_query");
			}

			if (resultCode == RESULT_OK) {
				mPDFViewer.clearHighlightSelection();
				// Get the result when selecting one result
				int targetPage = data.getIntExtra("key_target_page", -1);
				if (targetPage != -1) {
					mPDFViewer.setCurrentPage(targetPage);

					// The search screen leaves its hits in a temp file named by "key_hlst_file".
					// They are loaded and walked page by page, and only hits on the target page
					// get highlighted.
					String hlstFileName = data.getStringExtra("key_hlst_file");
					String hlsTempFile = FileUtils.pathToTempFile(this, hlstFileName);
					Highlights hls = new Highlights();
					hls.load(hlsTempFile);

					hls.begin(mPDFViewer.getDoc());

					// In landscape the facing page is also highlighted
					int change = targetPage % 2 == 0 ? 1 : -1;
					int currentOrientation = getOrientation();
					while (hls.hasNext()) {
						if (hls.getCurrentPageNumber() == targetPage) {
							mPDFViewer.setSearchHighlightSelection(hls.getCurrentPageNumber(), hls.getCurrentQuads());
						} else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE && targetPage != 1) {
							if (hls.getCurrentPageNumber() == targetPage + change) {
								mPDFViewer.setSearchHighlightSelection(hls.getCurrentPageNumber(),
										hls.getCurrentQuads());
							} else if (hls.getCurrentPageNumber() >= targetPage + 2) {
								break;
							}
						}

						hls.next();
					}

					mPDFViewer.update(true);
				}
				// Get the result when selecting all results
				int selectionIndex = data.getIntExtra("key_selection_index", -1);
				if (selectionIndex != -1) {

					Log.d(LOG_TAG, "selectionIndex = " + selectionIndex);
					mLastSearchSelectionIndex = selectionIndex;
				}

				int selectionTop = data.getIntExtra("key_selection_top", -1);
				if (selectionTop != -1) {

					Log.d(LOG_TAG, "selectionTop = " + selectionTop);
					mLastSearchSelectionTop = selectionTop;
				}
			}
		} else if (requestCode == REQ_MANAGE_BOOKMARK) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					// Jumps to the page chosen in the bookmark manager.
					int jumpToPage = data.getIntExtra("key_page_no", -1);
					mPDFViewer.setCurrentPage(jumpToPage);
				}
			}
		} else if (requestCode == REQ_SENT_EMAIL) {
			// Runs whatever the share result code is, deleting the single-page PDF written by the
			// email action. The path is rebuilt from the title exactly as when it was saved.
			long bookId = DocumentViewerActivity.this.getIntent().getLongExtra(EXTRA_BOOK_ID, -1);
			final BookInfo book = DocumentViewerActivity.this.mProdService.getBook(bookId);

			if (book != null) {
				String tempFilePath = getTempFilePath(book);
				File file = new File(tempFilePath);
				if (file.exists()) {
					file.delete();
				} else {
					Log.d(LOG_TAG, "Couldn't delete temp book?");
				}
			}
		}
	}

	/**
	 * Toggles the action bar, bottom toolbar and second-row title together, keyed off the action
	 * bar's current state. Returns false.
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (isNavbarVisible()) {
			setNavbarVisible(false);
			setToolbarVisible(false);
			setDisplayTitleVisible(false);
		} else {
			setNavbarVisible(true);
			setToolbarVisible(true);
			setDisplayTitleVisible(true);
		}

		return false;
	}

	@Override
	public boolean onMove(MotionEvent e1, MotionEvent e2, float x_dist, float y_dist) {
		return false;
	}

	@Override
	public boolean onUp(MotionEvent e, int prior_event_type) {
		return false;
	}

	@Override
	public boolean onScaleBegin(float x, float y) {
		return false;
	}

	/**
	 * Gives the seek bar its page total once the document has loaded.
	 */
	@Override
	public void onDocumentLoaded() {
		mSeekBar.setTotalPageNo(mPDFViewer.getPageCount());
		mSeekBar.refreshPageCount();
	}

	@Override
	public void onPageChange(int oldPage, int currentPage, int state) {
		// Only state 1 updates the indicator. When the presentation mode is 5, an odd page is
		// shown as the page before it, for example 7 as 6, and even pages are shown as they are.
		if (state == 1) {
			if (mPDFViewer.getPagePresentationMode() == 5) {
				if (currentPage % 2 == 0) {
					mSeekBar.setCurrentPageNo(currentPage);
				} else {
					mSeekBar.setCurrentPageNo(currentPage - 1);
				}
			} else {
				mSeekBar.setCurrentPageNo(currentPage);
			}
		}
	}

	/**
	 * Acts only when updateViewMode has hidden the action-bar title (INVISIBLE), meaning the
	 * handset-portrait layout. Otherwise the second-row title stays GONE.
	 */
	private void setDisplayTitleVisible(boolean visible) {
		if (mTitleView != null) {
			int customTitleVisibility = getTitleVisibility();

			if (View.INVISIBLE == customTitleVisibility) {
				if (visible) {
					mTitleView.setVisibility(View.VISIBLE);
				} else {
					mTitleView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Any exception, such as the action bar being unavailable, counts as hidden.
	 */
	private boolean isNavbarVisible() {
		boolean isVisible = false;
		try {
			isVisible = getActionBar().isShowing();
		} catch (Exception e) {
		}

		return isVisible;
	}

	private void setNavbarVisible(boolean visible) {
		if (visible) {
			getActionBar().show();
		} else {
			getActionBar().hide();
		}
	}

	/**
	 * On show, the toolbar becomes VISIBLE when the slide-in starts so it can be seen moving in.
	 * On hide, it becomes GONE only when the slide-out ends, so the animation is still visible.
	 */
	private void setToolbarVisible(boolean visible) {
		if (mBottomToolbarContainer == null) {
			mBottomToolbarContainer = findViewById(R.id.container_bottom);
		}

		if (visible) {
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.push_up_in);

			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
					mBottomToolbarContainer.setVisibility(View.VISIBLE);
				}
			});

			mBottomToolbarContainer.startAnimation(anim);
		} else {
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);

			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					mBottomToolbarContainer.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});

			mBottomToolbarContainer.startAnimation(anim);
		}
	}

	/**
	 * The dialog gets the current page and the doc service, so it can save a bookmark for that
	 * page.
	 */
	private void addBookMark(long bookId) {
		AddBookmarkDialog dialog = new AddBookmarkDialog();
		dialog.setBookId(bookId);
		dialog.setCurrentPageNo(mPDFViewer.getCurrentPage());
		dialog.setDocService(mDocService);
		dialog.show(getSupportFragmentManager(), TAG_FRAGMENT_DLG_ADD_BOOKMARK);
	}

	private void manageBookMarks(long bookId) {
		Intent manageBookmarkIntent = ManageBookmarkActivity.createIntent(this, bookId);
		startActivityForResult(manageBookmarkIntent, REQ_MANAGE_BOOKMARK);
	}

	/**
	 * Sends back the previous query and list position, so the search screen can reopen where the
	 * user left off.
	 */
	private void searchInDocument(long bookId) {
		Intent seachDocIntent = SearchDocumentActivity.createIntent(this, bookId);
		if (StringUtils.isNotBlank(mLastSearchQuery)) {
			seachDocIntent.putExtra("key_last_query", mLastSearchQuery);
		}
		if (mLastSearchSelectionIndex != -1) {
			seachDocIntent.putExtra("key_selection_index", mLastSearchSelectionIndex);
		}
		if (mLastSearchSelectionTop != -1) {
			seachDocIntent.putExtra("key_selection_top", mLastSearchSelectionTop);
		}
		startActivityForResult(seachDocIntent, REQ_SEARCH_DOCUMENT);
	}

	/**
	 * Reloads the catalog on every click. Picking an entry jumps the viewer to that entry's page.
	 */
	private void viewCatalog(long bookId) {
		CatalogInfo catalog = mDocService.getCatalogFromBookId(bookId);
		TOCDialog dialog = new TOCDialog();
		dialog.setCatalog(catalog);
		dialog.setListener(new TOCDialog.TOCDialogListner() {
			@Override
			public void onEntrySelected(CatalogEntryInfo entry) {
				mPDFViewer.setCurrentPage(entry.getPageNo());
			}
		});
		dialog.show(getSupportFragmentManager(), TAG_FRAGMENT_DLG_TOC);
	}

	/**
	 * An index page number of -1 means there is no index, and the click does nothing.
	 */
	private void goToIndex(long bookId) {
		CatalogInfo catalog = mDocService.getCatalogFromBookId(bookId);
		int indexPageNo = catalog.getIndexPageNo();
		if (indexPageNo != -1) {
			mPDFViewer.setCurrentPage(indexPageNo);
		}
	}
}
