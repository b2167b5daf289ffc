/*
 * Searches the text of one book, picked by the id in the launching intent, and returns the picked
 * hit to DocumentViewerActivity. A query from the SearchView or the action bar button goes to
 * searchTextAsyncUsingXML with mSearchListener, which buffers hits, posts them to the adapter in
 * growing batches, moves the list footer from progress to a summary and stores the results for the
 * book. Tapping a hit runs a page-range searchTextAsync with mPDFListener, which saves the
 * collected highlights to a temp file and finishes with a result intent naming that file, the page
 * and the list's scroll position.
 */
package com.fenravio.library.ui.activity.bookshelf;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.fenravio.library.R;
import com.fenravio.library.data.model.BookInfo;
import com.fenravio.library.data.model.SearchResultInfo;
import com.fenravio.library.data.service.ISearchService;
import com.fenravio.library.data.service.PDFDocService;
import com.fenravio.library.data.service.ProductService;
import com.fenravio.library.data.util.FileUtils;
import com.fenravio.library.ui.activity.BaseActivity;
import com.fenravio.library.ui.adapter.SearchResultAdapter;
import com.drarerio.android.framework.util.AlertCreator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pdftron.PDF.Highlights;

/**
 * The footer and temp-file code call String.format without a Locale; the annotation silences
 * lint's warning about that.
 */
@SuppressLint("DefaultLocale")
public class SearchDocumentActivity extends BaseActivity {

	/**
	 * Every reader of this extra falls back to -1 when it is missing.
	 */
	private static final String EXTRA_BOOK_ID = "bookId";

	/**
	 * Set true by the result listener's start and found callbacks, false by its finish callback
	 * and by onResume; updateSearchFooterState picks the footer row from it.
	 */
	private boolean mIsSearchInProgress;
	private SearchResultAdapter mAdapter;
	private ProductService mProdService;
	private PDFDocService mDocService;
	private Dialog mLoadingDialog;
	private SearchView mSearchView;
	private View mSearchFooterView;

	/**
	 * Receives callbacks for a whole-book query and fills the result list.
	 */
	private ISearchService.ISearchServiceSearchListner mSearchListener;
	/**
	 * Receives callbacks for the page-range search started by tapping a hit, and ends the activity
	 * when it finishes.
	 */
	private ISearchService.ISearchServiceSearchListner mPDFListener;
	
	//DB Lock
	private static volatile int key = 0;

	/**
	 * Callers must pass the id of a book that mProdService can find, since performSearch and item
	 * clicks use the returned book without a null check.
	 */
	public static Intent createIntent(Context context, long bookId) {
		Intent intent = new Intent(context, SearchDocumentActivity.class);
		intent.putExtra(EXTRA_BOOK_ID, bookId);

		return intent;
	}

	@Override
	protected String getDisplayTitle() {
		return getString(R.string.ui_seach_title);
	}

	@Override
	protected boolean hasParentActivity() {
		return true;
	}

	@Override
	protected ActionBarMenuItemType getActionBarMenu1Type() {
		return ActionBarMenuItemType.Text;
	}

	@Override
	protected String getActionBarMenu1Text() {
		return getString(R.string.action_search);
	}

	@Override
	protected View.OnClickListener getActionBarMenu1OnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same path as submitting from the keyboard, plus hiding the keyboard.
				String query = mSearchView.getQuery().toString();
				performSearch(query);
				hideSoftKeyboard(mSearchView);
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search_document);

		setBackButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stopping the search first keeps its callbacks from posting into an activity that
				// is finishing.
				mDocService.stopPendingSearchTextAsync();
				hideSoftKeyboard(mSearchView);
				// With a null file name and page -1, the result carries only the current query,
				// with no highlight file, page or selection extras.
				setResult(RESULT_CANCELED, createBackToParentIntent(null, -1));
				finish();
			}
		});

		mProdService = new ProductService(getContentResolver());
		mDocService = new PDFDocService(getContentResolver());
		mDocService.setContext(this);

		// create a listener to handle search result
		mSearchListener = new ISearchService.ISearchServiceSearchListner() {
			// Batch threshold: the first hit is flushed alone, and each flush raises the limit, so
			// later batches need 2, then 3, and so on. It is raised on the UI thread and reset to
			// 1 in searchTextAsyncFinish.
			int limit = 1;
			// Filled on the search thread and drained on the UI thread, so both sides lock it.
			final List<SearchResultInfo> resultBuffer = Collections
					.synchronizedList(new ArrayList<SearchResultInfo>());

			@Override
			public Highlights getAccumulateHighlights() {
				// The result list does not collect highlights, so it hands the service none.
				return null;
			}

			@Override
			public void searchTextAsyncBeforeStart(ISearchService service,
					final int totalPages) {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// clear adapter data
						mAdapter.clearData(true);

						// clear footer view content
						resetSearchFooterState();
						// prepare footer view for search progress
						initSearchFooter(totalPages);
					}
				});
			}

			@Override
			public void searchTextAsyncStart(ISearchService service) {
				mIsSearchInProgress = true;

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// kill focus from SearchView, hence won't trigger
						// OnQueryTextChangeListener
						mSearchView.clearFocus();

						updateSearchFooterState();
					}
				});
			}

			@Override
			public void searchTextAsyncFound(ISearchService service,
					final SearchResultInfo searchResult,
					Highlights accumulateHighlights) {

				if (!mIsSearchInProgress) {
					mIsSearchInProgress = true;
				}

				synchronized (resultBuffer) {
					resultBuffer.add(searchResult);
				}

				// With limit 2, the second buffered hit posts one runnable that moves both hits
				// into the adapter and raises limit to 3.
				if (resultBuffer.size() >= limit) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							synchronized (resultBuffer) {
								mAdapter.addAll(resultBuffer);
								mAdapter.notifyDataSetChanged();

								resultBuffer.clear();
							}

							limit++;
						}

					});
				}
			}

			@Override
			public void searchTextAsyncPage(ISearchService service,
					final int currentPage, final int totalPages) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateSearchFooterWithProgress(currentPage, totalPages);
					}
				});
			}

			@Override
			public void searchTextAsyncFinish(ISearchService service,
					Highlights allHighlights, final String searchQuery) {
				// Reset so the next query's batching starts again with single hits.
				limit = 1;

				// Hits still under the threshold are flushed here so none stay in the buffer.
				if (resultBuffer.size() > 0) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mAdapter.addAll(resultBuffer);
							mAdapter.notifyDataSetChanged();

							resultBuffer.clear();
						}

					});
				}

				mIsSearchInProgress = false;

				// Read here because the runnable below needs a final copy.
				final long bookId = getIntent().getLongExtra(EXTRA_BOOK_ID, -1);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						endSearchFooter();

						// backup search result, on the UI thread after the results posted above
						// have reached the adapter
						backupLastSearchResult(mAdapter.getData(), bookId, searchQuery,
								1);
					}
				});
			}
		};

		mPDFListener = new ISearchService.ISearchServiceSearchListner() {
			// Most recent accumulated highlights passed to searchTextAsyncFound; returned to the
			// service on request and cleared before each run.
			Highlights accHLT;
			// Last page reported by the service, used as the page sent back to the viewer.
			int page = 0;
			@Override
			public Highlights getAccumulateHighlights() {
				return accHLT;
			}

			@Override
			public void searchTextAsyncBeforeStart(ISearchService service,
					int totalPages) {
				accHLT = null;
			}

			@Override
			public void searchTextAsyncStart(ISearchService service) {
			}

			@Override
			public void searchTextAsyncFound(ISearchService service,
					SearchResultInfo searchResult, Highlights accumulateHighlights) {
				accHLT = accumulateHighlights;
			}

			@Override
			public void searchTextAsyncPage(ISearchService service,
					int currentPage, int totalPages) {
				page = currentPage;
			}

			@Override
			public void searchTextAsyncFinish(ISearchService service,
					final Highlights allHighlights, String searchQuery) {
				final long bookId = getIntent().getLongExtra(EXTRA_BOOK_ID, -1);
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The temp file name is built from the book id, so each book reuses one
						// file; only the name, not the full path, goes into the result.
						String tempFileName = String.format(FileUtils.RECENT_SEARCH_HIGHLIGHT_TEMP_FILE_FORMATTED, bookId);
						String hlsTempFile = FileUtils.pathToTempFile(SearchDocumentActivity.this, tempFileName);
						// Highlights are written before finish so the viewer can load the file it
						// is given.
						allHighlights.save(hlsTempFile);
						
						int targetPageNo = page;
						
						ListView searchResultListView = (ListView) findViewById(R.id.list_search_result);
						int selectionIndex = searchResultListView.getFirstVisiblePosition();
						// The first visible row gives the scroll offset; with no rows the offset
						// is 0.
						View v = searchResultListView.getChildAt(0);
						int top = (v == null) ? 0 : v.getTop();
						
						Intent intent = createBackToParentIntent(tempFileName, targetPageNo, selectionIndex, top);
						setResult(RESULT_OK, intent);
						finish();
					}
				});
				
				// backup search result
				backupLastSearchResult(mAdapter.getData(), bookId, searchQuery,
						2);
			}
		};

		long bookId = getIntent().getLongExtra(EXTRA_BOOK_ID, -1);

		// create an empty adapter
		mAdapter = new SearchResultAdapter(this,
				new ArrayList<SearchResultInfo>());

		ListView searchResultListView = (ListView) findViewById(R.id.list_search_result);

		// add footer
		mSearchFooterView = getLayoutInflater().inflate(
				R.layout.list_footer_search_result, null);
		// Added as not selectable, and hidden until a search starts.
		searchResultListView.addFooterView(mSearchFooterView, null, false);
		resetSearchFooterState();

		// set adapter
		searchResultListView.setAdapter(mAdapter);
		searchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				long bookId = getIntent().getLongExtra(EXTRA_BOOK_ID, -1);
				BookInfo book = mProdService.getBook(bookId);
                
				// Taps on the footer are ignored because it was added as not selectable, so
				// position always maps to an adapter item.
				int targetPage = mAdapter.getItem(position).getPageNo();
				int endPage = targetPage;
				
				// In landscape the range covers a pair of pages: a hit on page 4 searches 4 to 5,
				// a hit on page 7 searches 6 to 7, and page 1 stays alone.
				if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE
                        && targetPage != 1) {
                    if (targetPage % 2 == 0) {
                        endPage += 1;
                    } else {
                        targetPage -= 1;
                    }
                }
				
				// Stays up until mPDFListener's finish calls finish; onDestroy dismisses it.
				mLoadingDialog.show();
				mDocService.searchTextAsync(book, mAdapter.getQuery(), mPDFListener, 
						targetPage, endPage);
			}
		});

		// create a loading progress dialog
		mLoadingDialog = AlertCreator.createLoadingIndicator(
				getString(R.string.common_loading), true, this, null);

		// setup SearchView
		mSearchView = (SearchView) findViewById(R.id.searchview);
		// Keeps the SearchView from taking focus, and opening the keyboard, when the screen opens.
		mSearchView.setFocusable(false);
		
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				performSearch(query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// no action on text change
				return true;
			}
		});

		// restore last search result
		if (mDocService.hasLastSearchResults(bookId)) {
			// A query passed back by the viewer wins; otherwise the stored query for the book is
			// used.
			String lastQuery = getIntent().getStringExtra("key_last_query");
			if (StringUtils.isBlank(lastQuery)) {
				lastQuery = mDocService.getLastSearchQuery(bookId);
			}
			// false means the query is shown without being submitted, so no new search starts.
			mSearchView.setQuery(lastQuery, false);

			restoreLastSearchResult(bookId, lastQuery);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A search still running would call back into this finished activity.
		mDocService.stopPendingSearchTextAsync();

		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Clears a flag a search callback may have left set, so the footer shows its summary row.
		mIsSearchInProgress = false;
	}
	
	@Override
	public void onBackPressed() {
		if (mDocService != null) {
			mDocService.stopPendingSearchTextAsync();
		}
		// Like the up button, the system back returns the last query to the viewer.
		setResult(RESULT_CANCELED, createBackToParentIntent(null, -1));
		super.onBackPressed();
	}

	/**
	 * The adapter's query is set before the search starts, because backupLastSearchResult compares
	 * the stored query with it.
	 */
	private void performSearch(String query) {
		long bookId = getIntent().getLongExtra(EXTRA_BOOK_ID, -1);
		BookInfo book = mProdService.getBook(bookId);

		mAdapter.setQuery(query);
		mDocService.searchTextAsyncUsingXML(mProdService.getProduct(book
				.getProductId()), book, query, mSearchListener);
	}

	/**
	 * Shows progress as page 1 of the total, then picks footer rows from the flag.
	 */
	private void initSearchFooter(int totalPageCount) {

		// update footer view content
		View searchProgressContainer = mSearchFooterView
				.findViewById(R.id.container_search_result_progress);
		if (searchProgressContainer != null) {
			TextView txtSearchProgress = (TextView) searchProgressContainer
					.findViewById(R.id.txt_search_progress);

			txtSearchProgress
					.setText(String.format(
							getString(R.string.ui_search_footer_progress), 1,
							totalPageCount));
		}

		updateSearchFooterState();
	}

	private void updateSearchFooterWithProgress(int pageSearchSoFar,
			int totalPages) {
		// update footer view content
		View searchProgressContainer = mSearchFooterView
				.findViewById(R.id.container_search_result_progress);
		if (searchProgressContainer != null) {
			TextView txtSearchProgress = (TextView) searchProgressContainer
					.findViewById(R.id.txt_search_progress);

			txtSearchProgress.setText(String.format(
					getString(R.string.ui_search_footer_progress),
					pageSearchSoFar, totalPages));
		}
	}

	/**
	 * Shows the adapter's item count as the summary, then switches rows from the flag.
	 */
	private void endSearchFooter() {
		// update footer view content
		View searchFinalContainer = mSearchFooterView
				.findViewById(R.id.container_search_result_final);
		if (searchFinalContainer != null) {
			int itemCount = mAdapter.getCount();

			TextView txtSearchSummary = (TextView) searchFinalContainer
					.findViewById(R.id.txt_search_summary);

			txtSearchSummary.setText(String.format(
					getString(R.string.ui_search_footer_format), itemCount));
		}

		updateSearchFooterState();
	}

	/**
	 * The progress row shows only while a search runs and the summary row only when none does; the
	 * footer itself is always made visible here.
	 */
	private void updateSearchFooterState() {
		View searchProgressContainer = mSearchFooterView
				.findViewById(R.id.container_search_result_progress);
		View searchFinalContainer = mSearchFooterView
				.findViewById(R.id.container_search_result_final);

		if (searchProgressContainer != null) {
			if (mIsSearchInProgress) {
				searchProgressContainer.setVisibility(View.VISIBLE);
			} else {
				searchProgressContainer.setVisibility(View.GONE);
			}
		}

		if (searchFinalContainer != null) {
			if (mIsSearchInProgress) {
				searchFinalContainer.setVisibility(View.GONE);
			} else {
				searchFinalContainer.setVisibility(View.VISIBLE);
			}
		}

		// let mSearchFooterView display
		if (mSearchFooterView.getVisibility() != View.VISIBLE) {
			mSearchFooterView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the whole footer; updateSearchFooterState shows it again.
	 */
	private void resetSearchFooterState() {
		if (mSearchFooterView != null) {
			mSearchFooterView.setVisibility(View.GONE);
		}
	}

	private Intent createBackToParentIntent(String tempHlstFileName, int pageNum,
	        int selectionIndex, int selectionTop) {
		Intent intent = new Intent(this, DocumentViewerActivity.class);
		Bundle bundle = new Bundle();

		// The current query is always returned, so the viewer can reopen this screen with it.
		String lastQuery = mSearchView.getQuery().toString();
		bundle.putString("key_last_query",
				lastQuery);

		if (!StringUtils.isBlank(tempHlstFileName)) {
			bundle.putString("key_hlst_file",
					tempHlstFileName);
		}

		// Page numbers of 0 or below, such as the -1 from the back paths, add no page extra.
		if (pageNum > 0) {
			bundle.putInt("key_target_page",
					pageNum);
		}
		
		if (selectionIndex >= 0) {
	        bundle.putInt("key_selection_index", selectionIndex);
	    }
		
		// -1 means absent; a top of 0 is still sent.
		if (selectionTop != -1) {
	        bundle.putInt("key_selection_top", selectionTop);
	    }

		intent.putExtras(bundle);

		return intent;
	}

	private Intent createBackToParentIntent(String tempHlstFileName, int pageNum) {
	    return createBackToParentIntent(tempHlstFileName, pageNum, -1, -1);
	}

	/**
	 * Called on the UI thread after a whole-book search and on the search callback's thread after
	 * a page-range search, so two calls can overlap.
	 */
	private void backupLastSearchResult(List<SearchResultInfo> searchResults,
			long bookId, String searchQuery, int debugKey) {
		// The stored results are rewritten only when their count or query differs from the
		// adapter's, so a second finish of the same search leaves storage as it is.
		if (mDocService.getLastSearchResultsCount(bookId) != searchResults.size()
				|| !StringUtils.equals(mDocService.getLastSearchQuery(bookId), mAdapter.getQuery())) {
			// Each backup takes a new key; if another backup starts, the static key moves on and
			// this loop stops at its next item. For example, a write holding key 5 stops once a
			// later write takes key 6.
			int threadKey = getDBKey();
			// Stored results are cleared before the rewrite, so an interrupted write leaves only
			// the items it reached.
			mDocService.clearLastSearchResults(bookId);
			for (SearchResultInfo info : searchResults) {
				if (key == threadKey) {
					// Items missing a query or a book id get the ones of this search before they
					// are stored.
					if (StringUtils.isEmpty(info.getQuery())) {
						info.setQuery(searchQuery);
					}
					if (info.getBookId() <= 0) {
						info.setBookId(bookId);
					}
					mDocService.addSearchResult(info);
				} else {
					break;
				}
			}
		}
	}
	
	/**
	 * The method is synchronized on the class, as key is static and shared by all instances of this
	 * activity.
	 */
	private static synchronized int getDBKey() {
		// Incremented only here, under the class lock, so no two backups get the same key.
		key++;
		Log.d("DBKEY", "The key is " + key);
		return key;
	}

	/**
	 * Reloads the stored results with the given query and shows the summary footer, as if a search
	 * had just finished.
	 */
	private void restoreLastSearchResult(long bookId, String searchQuery) {
		List<SearchResultInfo> lastSearchResults = mDocService
				.getLastSearchResults(bookId);

		mAdapter.setQuery(searchQuery);
		mAdapter.setData(lastSearchResults, true);

		endSearchFooter();

		// jump to the right selection item
		int searchSelectionIndex = getIntent().getIntExtra(
				"key_selection_index", -1);
		int searchSelectionTop = getIntent().getIntExtra(
				"key_selection_top", -1);

		// The list is scrolled only when the launching intent carries both the index and the top
		// offset.
		if ((searchSelectionIndex != -1) && (searchSelectionTop != -1)) {
			ListView searchResultListView = (ListView) findViewById(R.id.list_search_result);
			searchResultListView.setSelectionFromTop(searchSelectionIndex,
					searchSelectionTop);
		}
	}
}
