/*
 * Fills PagesAdapter's four factory methods with PDF fragments: the ordinary page, the DPS page,
 * the front cover and the rear cover. Each call builds a new fragment, so no fragment is shared
 * between pages. PagesAdapter chooses which method to call and receives the FragmentManager given
 * here.
 */
package com.sollario.reader_sdk.adapter.reader;

import androidx.fragment.app.FragmentManager;

import com.sollario.reader_sdk.fragment.page.PageFragment;
import com.sollario.reader_sdk.fragment.page.edition.pdf.PSPdfCoverFragment;
import com.sollario.reader_sdk.fragment.page.edition.pdf.PSPdfDPSPageFragment;
import com.sollario.reader_sdk.fragment.page.edition.pdf.PSPdfPageFragment;
import com.sollario.reader_sdk.fragment.page.edition.pdf.PSPdfRearCoverFragment;

/**
 * The reader's pages as PDF page fragments.
 */
public class PSPagesAdapter extends PagesAdapter {

    public PSPagesAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public PageFragment getPageFragment() {
        return new PSPdfPageFragment();
    }

    @Override
    public PageFragment getDPSPageFragment() {
        return new PSPdfDPSPageFragment();
    }

    @Override
    public PageFragment getCoverPageFragment() {
        return new PSPdfCoverFragment();
    }

    @Override
    public PageFragment getRearCoverPageFragment() {
        return new PSPdfRearCoverFragment();
    }
}
