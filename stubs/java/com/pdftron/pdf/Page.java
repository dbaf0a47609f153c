// Stand-in for the PDF SDK (not served here): a page that PDFDoc.pageCreate makes; it belongs to no document.
package com.pdftron.pdf;

public class Page {
}
