// Stand-in for the PDF SDK (not served here): a PDF document, whose work Apache PDFBox does.
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;
import com.pdftron.sdf.SDFDoc;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.multipdf.PDFCloneUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.PDResources;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Page numbers are 1-based. A document opened from a path or bytes is parsed on first use, so
 * bytes that are not (yet) a PDF, like an encrypted page file, open without error; reload then
 * replaces them with the readable PDF.
 */
public class PDFDoc {

    public enum InsertBookmarkMode {
        NONE
    }

    private PDDocument mDocument;
    private byte[] mSourceBytes;

    /** A new document without pages. */
    public PDFDoc() {
        mDocument = new PDDocument();
    }

    /** The file is read whole, so the document may be saved over it. */
    public PDFDoc(String path) throws PDFNetException {
        this(readFile(path));
    }

    public PDFDoc(byte[] data) {
        mSourceBytes = data;
    }

    /** The bytes the document was opened from, unparsed; null for a new document. */
    public byte[] getSourceBytes() {
        return mSourceBytes;
    }

    /** Replaces the document's content with these PDF bytes. */
    public void reload(byte[] pdfBytes) throws PDFNetException {
        close();
        mDocument = null;
        mSourceBytes = pdfBytes;
        document();
    }

    /** @return true when the document can be read as a PDF */
    public boolean initSecurityHandler() {
        try {
            document();
            return true;
        } catch (PDFNetException e) {
            return false;
        }
    }

    public int getPageCount() throws PDFNetException {
        return document().getNumberOfPages();
    }

    public PageIterator getPageIterator(int pageNumber) {
        return new PageIterator(pageNumber);
    }

    public void pageRemove(PageIterator page) throws PDFNetException {
        document().removePage(page.mPageNumber - 1);
    }

    /** A new blank page of letter size; pagePushBack adds it to the document. */
    public Page pageCreate() {
        return new Page(new PDPage());
    }

    public void pagePushBack(Page page) throws PDFNetException {
        document().addPage(page.mPage);
    }

    /**
     * Copies pages startPage..endPage of source in front of page insertBeforePage; a position past
     * the last page (or below 1) appends (or prepends). The copies do not depend on source, which
     * may be closed afterwards. progress is not used.
     */
    public void insertPages(int insertBeforePage, PDFDoc source, int startPage, int endPage, InsertBookmarkMode mode, Object progress) throws PDFNetException {
        try {
            PDPageTree pages = document().getPages();
            PDPageTree sourcePages = source.document().getPages();
            PDFCloneUtility cloner = new PDFCloneUtility(mDocument);
            int index = Math.max(0, Math.min(insertBeforePage - 1, pages.getCount()));
            for (int i = startPage; i <= endPage; i++, index++) {
                PDPage copy = copyPage(cloner, sourcePages.get(i - 1));
                if (index < pages.getCount()) {
                    pages.insertBefore(copy, pages.get(index));
                } else {
                    pages.add(copy);
                }
            }
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    /** Writes the whole document in either mode. progress is not used. */
    public void save(String path, SDFDoc.SaveMode mode, Object progress) throws PDFNetException {
        try {
            document().save(path);
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    public void close() throws PDFNetException {
        try {
            if (mDocument != null) {
                mDocument.close();
            }
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    private PDDocument document() throws PDFNetException {
        if (mDocument == null) {
            try {
                mDocument = PDDocument.load(mSourceBytes);
            } catch (Exception e) {
                throw new PDFNetException(e);
            }
        }
        return mDocument;
    }

    /**
     * A deep copy for this document, with the attributes the page inherits from its tree. The
     * parent link is left out so that the source's page tree is not copied along.
     */
    private static PDPage copyPage(PDFCloneUtility cloner, PDPage page) throws IOException {
        COSDictionary dictionary = new COSDictionary(page.getCOSObject());
        dictionary.removeItem(COSName.PARENT);
        PDPage copy = new PDPage((COSDictionary) cloner.cloneForNewDocument(dictionary));
        copy.setMediaBox(page.getMediaBox());
        copy.setCropBox(page.getCropBox());
        copy.setRotation(page.getRotation());
        PDResources resources = page.getResources();
        copy.setResources(resources != null ? new PDResources((COSDictionary) cloner.cloneForNewDocument(resources)) : new PDResources());
        return copy;
    }

    private static byte[] readFile(String path) throws PDFNetException {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }
}
