/*
 * Declares book-level operations: storing a catalog with its entries, reading a book's catalog,
 * adding, changing, removing and listing bookmarks by book or bookmark id, and opening a book as a
 * PDFDoc.
 */
package com.fenravio.library.data.service;

import com.fenravio.library.data.model.BookInfo;
import com.fenravio.library.data.model.BookmarkInfo;
import com.fenravio.library.data.model.CatalogInfo;

import java.util.List;

import pdftron.Common.PDFNetException;
import pdftron.PDF.PDFDoc;

public interface IBookService {
    long createCatalogWithEntries(CatalogInfo catalogInfo);

    CatalogInfo getCatalogFromBookId(long bookId);

    long addBookmark(BookmarkInfo bookmarkInfo);

    boolean updateBookmark(BookmarkInfo bookmarkInfo);

    boolean deleteBookmark(BookmarkInfo bookmarkInfo);

    List<BookmarkInfo> getAllBookmarks(long bookId);

    BookmarkInfo getBookmark(long bookmarkId);

    PDFDoc getPDFDoc(BookInfo bookInfo) throws PDFNetException;
}
