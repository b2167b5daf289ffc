/*
 * Declares text search over a book, either in its PDF by pattern or through a product's XML by
 * query. It also covers stopping pending searches and reading, counting, clearing and adding
 * stored search results, keyed by book id. Progress is reported through the nested listener, which
 * each search call receives.
 */
package com.fenravio.library.data.service;

import com.fenravio.library.data.model.BookInfo;
import com.fenravio.library.data.model.ProductInfo;
import com.fenravio.library.data.model.SearchResultInfo;

import java.util.List;

import pdftron.PDF.Highlights;

public interface ISearchService {
    /**
     * Callbacks named for the stages of an asynchronous search: before start with a start page,
     * start, per-page progress against an end page, each found result with highlights, and finish
     * with highlights and the pattern. getAccumulateHighlights returns a Highlights object from
     * the listener.
     */
    public interface ISearchServiceSearchListner {
        void searchTextAsyncBeforeStart(ISearchService searchService, int startPageNo);
        void searchTextAsyncStart(ISearchService searchService);
        void searchTextAsyncPage(ISearchService searchService, int pageNo, int endPageNo);
        void searchTextAsyncFound(ISearchService searchService, SearchResultInfo searchResult, Highlights highlights);
        void searchTextAsyncFinish(ISearchService searchService, Highlights highlights, String pattern);

        Highlights getAccumulateHighlights();
    }

    void searchTextAsync(BookInfo book, String pattern, ISearchServiceSearchListner searchListner);
    void searchTextAsyncUsingXML(ProductInfo product, BookInfo book, String query, ISearchServiceSearchListner searchListner);
    void stopPendingSearchTextAsync();

    String getLastSearchQuery(long bookId);
    boolean hasLastSearchResults(long bookId);
    int getLastSearchResultsCount(long bookId);
    List<SearchResultInfo> getLastSearchResults(long bookId);
    public void clearLastSearchResults(long bookId);
    public long addSearchResult(SearchResultInfo searchResult);


}
