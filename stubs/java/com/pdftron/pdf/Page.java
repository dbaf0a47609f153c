// Stand-in for the PDF SDK (not served here): a page that PDFDoc.pageCreate makes, added by PDFDoc.pagePushBack.
package com.pdftron.pdf;

import org.apache.pdfbox.pdmodel.PDPage;

public class Page {

    final PDPage mPage;

    Page(PDPage page) {
        mPage = page;
    }
}
