/*
 * Drives one page from content to an on-screen PDF. loadContent asks for the page group,
 * loadPdf(PageGroup) opens it from bytes or a file, decryptIfFlagged gates it, and loadPdf(PDFDoc)
 * hands it to the viewer on the main thread before loadOverlays starts. The overlay stage runs
 * through the media loader, organiseOverlayLaunch, the PSOverlayLoader callback
 * onRenderingFinished and overlaysLoaded, sharing mContent, mPdfDoc, the two counters and the set
 * of written ids. Subclasses supply decryptPdfDoc and may override loadOverlays and
 * saveGeneratedPdf. Errors after the document is shown are reported with false as the second
 * argument.
 */
package com.sollario.reader_sdk.fragment.page.edition.pdf;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.view.View;
import android.widget.FrameLayout;

import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFViewCtrl;
import com.pdftron.sdf.SDFDoc;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.BaseContent;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.SimpleContent;
import com.sollario.reader_sdk.component.reader.overlays.overlayloader.IOverlayLoader;
import com.sollario.reader_sdk.component.reader.overlays.overlayloader.PSOverlayLoader;
import com.sollario.reader_sdk.fragment.page.edition.EditionPageFragment;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An edition page shown from its PDF. Loading: the page group and its content, then the document
 * (decrypted when the page is flagged encrypted) goes into the viewer, then the overlays are laid
 * over it. Once every side's overlays are on (overlaySemaphore at 0) the pages are saved through
 * saveGeneratedPdf and marked as written.
 */
public abstract class PdfPageFragment extends EditionPageFragment {

    private static final String TAG = "PS_" + PdfPageFragment.class.getSimpleName();

    /**
     * Owned by this fragment: replaced on each load and closed in onDestroy.
     */
    protected PDFDoc mPdfDoc;
    protected PDFViewCtrl mPdfViewCtrl;
    /**
     * Created once, on the first loadOverlays, and reused by later loads.
     */
    protected PSOverlayLoader mOverlayLoader;
    protected FrameLayout mOverlayContainer;
    /**
     * Sides whose overlays are still to be launched.
     */
    protected int overlaySemaphore;
    /**
     * Keeps overlaysLoaded from running twice when more than one rendering callback arrives after
     * the counter reaches 0.
     */
    protected boolean mOverlaysLoaded;
    /**
     * Pages still to be saved by saveGeneratedPdf.
     */
    protected int savePdfSemaphore;
    /**
     * Content ids whose overlays are done; held only in memory for this fragment instance, so a
     * new instance starts empty.
     */
    private final Set<String> mWrittenOverlays = new HashSet<>();

    public abstract boolean decryptPdfDoc(PDFDoc pdfDoc, String key);

    @Override
    public int getLayout() {
        return R.layout.ps_pdf_page_fragment;
    }

    @Override
    public void setupViews(View view) {
        super.setupViews(view);
        try {
            // Views are looked up before setupPdf, which may use the viewer; any failure is routed
            // to onPageLoadFailed.
            mPdfViewCtrl = view.findViewById(R.id.pdf_view);
            mOverlayContainer = view.findViewById(R.id.pdf_overlays);
            setupPdf();
        } catch (Exception e) {
            onPageLoadFailed(e);
        }
    }

    public void setupPdf() {
        updateOrientation();
    }

    @Override
    public void loadContent() {
        try {
            // Clears an error card left by an earlier failed attempt before trying again.
            hideErrorCard();
            loadContent(new IContentManager.IContentListener<PageGroup>() {
                @Override
                public void deliverContent(PageGroup content) {
                    loadPdf(content);
                }

                @Override
                public void failed(ContentException exception) {
                    onPageLoadFailed(exception);
                }
            });
        } catch (Exception e) {
            onPageLoadFailed(e);
        }
    }

    /**
     * Opens the group's page from its fetched bytes, or from its file when it has none.
     */
    public void loadPdf(PageGroup group) {
        try {
            BaseReaderPage page = group.getPage();
            SimpleContent<?> content = page.getPageContent();
            // Fetched bytes open the document in memory; any other content type falls back to
            // reading the page's file.
            if (content instanceof ByteContent) {
                mPdfDoc = new PDFDoc(((ByteContent) content).getContent());
                // On false, decryptIfFlagged has already reported the failure, so the document is
                // simply not shown.
                if (decryptIfFlagged()) {
                    loadPdf(mPdfDoc);
                }
            } else {
                loadPageContent(page.getFullPath());
            }
        } catch (Exception e) {
            onPageLoadFailed(e);
        }
    }

    /**
     * Shows the document, then loads the overlays. Nothing happens once the fragment is destroyed.
     */
    public void loadPdf(final PDFDoc doc) {
        try {
            // Null only after onDestroy, so a load that finishes late is dropped.
            if (mUIHandler == null) {
                return;
            }
            // Posted to the main looper, because the viewer is a view and must be changed there.
            mUIHandler.post(() -> {
                try {
                    // Checked again inside the post, since the fragment can detach between posting
                    // and running.
                    if (usable() && mPdfViewCtrl != null) {
                        mPdfViewCtrl.setDoc(doc);
                        updateOrientation();
                        // The page is reported as loaded before overlays start loading.
                        onPageContentLoaded(mContent);
                        loadOverlays();
                    }
                } catch (Exception e) {
                    onPageLoadFailed(e);
                }
            });
        } catch (Exception e) {
            onPageLoadFailed(e);
        }
    }

    @Override
    public void loadPageContent(File file) {
        try {
            mPdfDoc = new PDFDoc(file.getAbsolutePath());
            if (decryptIfFlagged()) {
                loadPdf(mPdfDoc);
            }
        } catch (Exception e) {
            onPageLoadFailed(e);
        }
    }

    public void loadPageContent(String path) {
        loadPageContent(new File(path));
    }

    private boolean decryptIfFlagged() {
        // Unencrypted content passes without calling decrypt. Encrypted content passes only if
        // decrypt returns true; otherwise DECRYPTION_FAILED is reported. mContent must already be
        // set.
        if (!mContent.isEncrypted() || decrypt()) {
            return true;
        }
        onPageLoadFailed(new ContentException(ContentException.Reason.DECRYPTION_FAILED, TAG));
        return false;
    }

    @Override
    public IOverlayLoader getOverlayLoader() {
        return mOverlayLoader;
    }

    protected void createOverlayLoader() {
        if (mOverlayLoader == null) {
            // The loader gets the overlay container, the group's page count and
            // onRenderingFinished as its finish callback.
            mOverlayLoader = new PSOverlayLoader(mOverlayContainer, mContent.getPageCount(), this::onRenderingFinished);
        }
    }

    /**
     * Overlays of a single page; the spread fragment launches each side itself.
     */
    @Override
    public void loadOverlays() {
        try {
            if (mContent != null && mPdfDoc != null) {
                // Overlays already done for this content skip the media request and go straight to
                // overlaysLoaded, which then saves nothing.
                if (hasWrittenOverlays(mContent)) {
                    overlaysLoaded();
                } else if (mContent.getPage() instanceof ReaderPage) {
                    createOverlayLoader();
                    // Set before the asynchronous request: one side to launch, and the done flag
                    // cleared for this load.
                    overlaySemaphore = 1;
                    mOverlaysLoaded = false;
                    mReaderManager.getMediaLoader().loadMediaObjects((ReaderPage) mContent.getPage(), new IContentManager.IContentListListener<List<MediaObject>>() {
                        @Override
                        public void deliverContent(List<MediaObject> overlays) {
                            organiseOverlayLaunch(1, overlays);
                        }

                        @Override
                        public void failed(ContentException exception) {
                            // The failure is reported, then an empty list is launched so the
                            // counter still drops to 0 and the flow can finish.
                            onPageLoadFailed(exception, false);
                            organiseOverlayLaunch(1, new ArrayList<>());
                        }
                    });
                }
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
        }
    }

    protected void organiseOverlayLaunch(int pageNumber, List<MediaObject> overlays) {
        try {
            // Counted down before loading, so by the time the loader reports rendering finished
            // the count already includes this side. For a spread the counter is set to 2: the
            // first side leaves 1 and its callback is ignored, and the second leaves 0 so its
            // callback completes the load.
            overlaySemaphore--;
            // Each side's title is keyed by its page number and taken from the group's display
            // name.
            mOverlayLoader.titleList.put(pageNumber, mContent.getDisplayName());
            mOverlayLoader.load(pageNumber, overlays);
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
        }
    }

    /**
     * Called when the overlays of a side are on the page.
     */
    protected void onRenderingFinished() {
        // Both conditions must hold: all sides launched, and this load not yet completed.
        if (overlaySemaphore <= 0 && !mOverlaysLoaded) {
            overlaysLoaded();
        }
    }

    protected void overlaysLoaded() {
        try {
            // Set first, so a callback that arrives during saving cannot start it again.
            mOverlaysLoaded = true;
            if (!hasWrittenOverlays(mContent)) {
                int pages = mContent.getPageCount();
                // One pending save per page of the group; numbering starts at 1, so a two-page
                // spread saves pages 1 and 2.
                savePdfSemaphore = pages;
                for (int page = 1; page <= pages; page++) {
                    saveGeneratedPdf(mContent, page);
                }
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
        }
    }

    /**
     * A single page's overlays stay in the view, so there is nothing to write into its file.
     */
    protected void saveGeneratedPdf(IContent content, int pageNumber) {
        // Only records the id; nothing is written to disk.
        writeHasWrittenOverlays(content);
    }

    protected boolean hasWrittenOverlays(IContent content) {
        // Null content counts as not written.
        return content != null && mWrittenOverlays.contains(content.getId());
    }

    protected void writeHasWrittenOverlays(IContent content) {
        if (content != null) {
            mWrittenOverlays.add(content.getId());
        }
    }

    @Override
    public String getContentEndpoint(BaseContent content) {
        // The endpoint is the content's own URL, unchanged.
        return content.getUrl();
    }

    @Override
    public void sharePage(PageGroup content) {
        try {
            BaseReaderPage page = content.getPage();
            // Shares the page title with no description and a link built from the edition guid and
            // page number. With no AppCompat activity the context is null, and the sharing manager
            // then reports the error.
            mReaderManager.getSharingManager().share(getLifecycleActivity(), page.getDisplayName(), null,
                    mReaderManager.getEndpointManager().getShareLink(page.getEditionGuid(), page.getPageNum()));
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
        }
    }

    /**
     * Prints the document as shown (decrypted, both pages of a spread), not the stored content.
     */
    @Override
    public void printPage(SimpleContent<?> content) {
        try {
            // Does nothing unless the fragment is usable and a document is open.
            if (usable() && mPdfDoc != null) {
                final String name = mContent.getDisplayName();
                // One fixed cache file, overwritten by every print.
                final File file = new File(getLifecycleActivity().getCacheDir(), "print.pdf");
                // Saved with unused objects removed; this saved copy is what gets printed.
                mPdfDoc.save(file.getAbsolutePath(), SDFDoc.SaveMode.REMOVE_UNUSED, null);
                PrintManager printManager = (PrintManager) getLifecycleActivity().getSystemService(Context.PRINT_SERVICE);
                printManager.print(name, new PrintDocumentAdapter() {
                    @Override
                    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                        // Every layout pass returns the same info and reports the layout as
                        // changed.
                        callback.onLayoutFinished(new PrintDocumentInfo.Builder(name).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
                    }

                    @Override
                    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
                        try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                            // The whole file is written whatever range was asked for, and all
                            // pages are reported as written.
                            out.write(FileUtils.readFileToByteArray(file));
                            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                        } catch (Exception e) {
                            // Write errors go to the print framework through the callback, not to
                            // onPageLoadFailed.
                            callback.onWriteFailed(e.getMessage());
                        }
                    }
                }, null);
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
        }
    }

    @Override
    public void onDestroy() {
        try {
            if (mPdfDoc != null) {
                // Closed before super.onDestroy; a failure is reported, not thrown, so the
                // parent's cleanup still runs.
                mPdfDoc.close();
            }
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
        super.onDestroy();
    }
}
