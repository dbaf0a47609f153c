// Stand-in for the PDF SDK (not served here): the position of a page in its document.
package com.pdftron.pdf;

public class PageIterator {

    /** 1-based. */
    final int mPageNumber;

    PageIterator(int pageNumber) {
        mPageNumber = pageNumber;
    }
}
