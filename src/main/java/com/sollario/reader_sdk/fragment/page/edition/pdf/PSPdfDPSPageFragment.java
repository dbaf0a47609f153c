/*
 * Shows a double-page spread by merging the left and right PDF pages of a PageGroup into one
 * PDFDoc that is viewed in facing mode. getPage turns a page code into two database pages,
 * getPageContent fetches each page's content, and loadPdf builds or reuses the merged file on disk
 * before loading it. Overlays are loaded left side first, then right: overlaySemaphore counts the
 * two sides, and onRenderingFinished starts the right side while that count is still positive.
 * Saving copies each page of the merged document back into that page's own file, and
 * savePdfSemaphore holds back the combined save and reload until it reaches zero.
 */
package com.sollario.reader_sdk.fragment.page.edition.pdf;

import android.text.TextUtils;
import android.util.Log;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.SimpleContent;
import com.sollario.reader_sdk.component.parser.BasicParser;
import com.sollario.reader_sdk.component.parser.content.PXML_Parser;
import com.sollario.reader_sdk.component.parser.content.ReaderPageOverlayParser;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFViewCtrl;
import com.pdftron.sdf.SDFDoc;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * mContent, mPdfDoc, mPdfViewCtrl, mOverlayLoader and both semaphores come from PdfPageFragment;
 * here mContent is used as a PageGroup with a left and a right page.
 */
public class PSPdfDPSPageFragment extends PdfPageFragment {

	/**
	 * Used as the source of each ContentException built in this class.
	 */
	private static final String TAG = "PSPdfDPSPageFragment";

	@Override
	public String getContentId() {
		try{
			if(mContent != null){
				return mContent.getId();
			}
		}
		catch(Exception e){
			ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
			contentException.setInternalException(e);
			ReaderManager.getInstance().reportError(contentException);
		}
		return super.getContentId();
	}
	
	@Override
	public boolean decrypt() {
		return decryptPdfDoc(mPdfDoc, mContent.getId());
	}

	@Override
	public boolean decryptPdfDoc(PDFDoc generatedPdf, String contentId) {
		return mReaderManager.getEncryptionManager().decryptPdf(generatedPdf, contentId);
	}

	@Override
	protected void onRenderingFinished() {
		try{
			if(overlaySemaphore > 0){
				handleRightOverlay();
			}
			else{
				super.onRenderingFinished();
			}

		}
		catch(Exception e){
			ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
			contentException.setInternalException(e);
			ReaderManager.getInstance().reportError(contentException);

		}
	}

	@Override
	public void loadOverlays() {
		try{
			/*
			 * Overlays
			 */
			if(mContent != null && mPdfDoc != null){
				if (hasWrittenOverlays(mContent)) {
					overlaysLoaded();
				} else {
					createOverlayLoader();
					// The count must be set before handleLeftOverlay, because a cached left list
					// calls organiseOverlayLaunch synchronously and decrements it.
					overlaySemaphore = 2;
					mOverlaysLoaded = false;
					handleLeftOverlay();
				}
			}
		}
		catch(Exception e){
			ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
			contentException.setInternalException(e);
			ReaderManager.getInstance().reportError(contentException);
		}
	}

	/**
	 * Supplies position 1 to the overlay loader. If the left page's overlays are already written,
	 * an empty list is launched so the count still drops by one. Otherwise a list already stored
	 * on the page is used at once, and only a null list leads to a download whose result reaches
	 * the listener below. A left page that is absent or not a ReaderPage launches nothing and
	 * leaves the count unchanged.
	 */
	protected void handleLeftOverlay() {

		try{
			if (!hasWrittenOverlays(mContent.getLeft())) {
				if (mContent.hasLeft()) {
					BaseReaderPage page = mContent.getLeft();
					if (page instanceof ReaderPage) {
						ReaderPage readerPage = (ReaderPage) page;
						List<MediaObject> cached = readerPage.getMediaObjects();
						IContentManager.IContentListListener<List<MediaObject>> listener = new IContentManager.IContentListListener<List<MediaObject>>() {

							@Override
							public void deliverContent(List<MediaObject> overlays) {
								try{
									// A null delivery is ignored, so that side is not counted
									// down.
									if (overlays != null) {
										organiseOverlayLaunch(1, overlays);
									}
								}
								catch(Exception e){
									ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
									contentException.setInternalException(e);
									ReaderManager.getInstance().reportError(contentException);
								}
							}

							@Override
							public void failed(ContentException error) {
								try{
									onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, error), false);
									// A failed left download never calls organiseOverlayLaunch, so
									// its count is dropped here and the right side is started
									// directly rather than waiting for a render callback.
									overlaySemaphore--;
									handleRightOverlay();
								}
								catch(Exception e){
									ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
									contentException.setInternalException(e);
									ReaderManager.getInstance().reportError(contentException);
								}
							}
						};
						if (cached != null) {
							organiseOverlayLaunch(1, cached);
						} else {
							downloadIndividualOverlay(listener, readerPage);
						}
					}
				}
			} else {
				organiseOverlayLaunch(1, new ArrayList<MediaObject>());
			}
		}
		catch(Exception e){
			ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
			contentException.setInternalException(e);
			ReaderManager.getInstance().reportError(contentException);
		}
	}

	/**
	 * Does for position 2 what handleLeftOverlay does for position 1. It is called from
	 * onRenderingFinished or after a failed left download. Its failure listener only reports the
	 * error and leaves the count as it is.
	 */
	protected void handleRightOverlay() {
		try{
			if (!hasWrittenOverlays(mContent.getRight())) {
				if (mContent.hasRight()) {
					if (mContent.getRight() instanceof ReaderPage) {
						ReaderPage readerPage = (ReaderPage) mContent.getRight();
						List<MediaObject> cached = readerPage.getMediaObjects();
						IContentManager.IContentListListener<List<MediaObject>> listener = new IContentManager.IContentListListener<List<MediaObject>>() {

							@Override
							public void deliverContent(List<MediaObject> overlays) {
								if (overlays != null) {
									try{
										organiseOverlayLaunch(2, overlays);
									}
									catch(Exception e){
										ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
										contentException.setInternalException(e);
										ReaderManager.getInstance().reportError(contentException);
									}
								}
							}

							@Override
							public void failed(ContentException error) {
								try{
									onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, error), false);
								}
								catch(Exception e){
									ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
									contentException.setInternalException(e);
									ReaderManager.getInstance().reportError(contentException);
								}
							}
						};
						if (cached != null) {
							organiseOverlayLaunch(2, cached);
						} else {
							downloadIndividualOverlay(listener, readerPage);
						}
					}
				}
			} else {
				organiseOverlayLaunch(2, new ArrayList<MediaObject>());
			}
		}
		catch(Exception e){
			ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
			contentException.setInternalException(e);
			ReaderManager.getInstance().reportError(contentException);
		}
	}

	/**
	 * Fetches the page's overlay feed from its PXML endpoint, parses it, stores the result on the
	 * page and hands it to listener. The request path is the page's full path, or the path
	 * manager's current path when that is empty. When the endpoint string is empty, no request is
	 * made and listener is never called.
	 */
	protected void downloadIndividualOverlay(final IContentManager.IContentListListener<List<MediaObject>> listener, final ReaderPage readerPage) {
		try{
			String url = mReaderManager.getEndpointManager().getPXMLEndpoint(readerPage).toString();
			if (!TextUtils.isEmpty(url)) {
				ContentOptions options = new ContentOptions();
				String path = readerPage.getFullPath();
				if (TextUtils.isEmpty(path)) {
					path = mReaderManager.getPathManager().getCurrentPathForContent(readerPage);
				}
				options.requestedPath = path;
				mReaderManager.getContentManager().getFeed(url, options, new IContentManager.IContentListener<Feed>() {

					@Override
					public void deliverContent(final Feed content) {
						try{
							// A result that arrives after the fragment is no longer usable, or
							// whose text is empty, becomes a MISSING_CACHE failure.
							if(usable() && content != null && !TextUtils.isEmpty(content.getContent())){
								final String feedContent = content.getContent();
								if (!TextUtils.isEmpty(feedContent)) {
									BasicParser mBasicParser;
									// Text starting with '<' is parsed as PXML with the page's
									// edition GUID; any other text goes to
									// ReaderPageOverlayParser.
									if (feedContent.startsWith("<")) {
										mBasicParser = new PXML_Parser(readerPage.getEditionGuid(), null, null, null);
									}
									else {
										mBasicParser = new ReaderPageOverlayParser();
									}
									Object parsed = mReaderManager.getParserManager().parse(mBasicParser, content.getContent(), null);
									// Only a List result is accepted. Because it is stored on the
									// page, a later handleLeftOverlay or handleRightOverlay finds
									// it through getMediaObjects and skips the download.
									if (parsed instanceof List) {
										readerPage.setMediaObjects((List<MediaObject>) parsed);
										if (listener != null) {
											listener.deliverContent(readerPage.getMediaObjects());
										}
									} else {
										if (listener != null) {
											listener.failed(new ContentException(ContentException.Reason.PARSE_FAILED, TAG));
										}
									}
								}
							}
							else{
								if (listener != null) {
									listener.failed(new ContentException(ContentException.Reason.MISSING_CACHE, TAG));
								}
							}
						}
						catch(Exception e){
							// Any exception during parsing or delivery becomes a failure that
							// carries it, so the caller's failure path still runs; for the left
							// side that path includes the count decrement.
							if (listener != null) {
								listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
							}
						}
					}

					@Override
					public void failed(ContentException error) {
						try{
							if (listener != null) {
								listener.failed(error);
							}
						}
						catch(Exception e){
							ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
							contentException.setInternalException(e);
							ReaderManager.getInstance().reportError(contentException);
						}
					}
				});

			}
		}
		catch(Exception e){
			ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
			contentException.setInternalException(e);
			ReaderManager.getInstance().reportError(contentException);
		}
	}

	@Override
	protected void organiseOverlayLaunch(int pageNumber, List<MediaObject> overlays) {
		try{
			overlaySemaphore--;
			// Records the page title for this overlay position
			mOverlayLoader.titleList.put(pageNumber, mContent.getDisplayName());
			mOverlayLoader.load(pageNumber, overlays);
		}
		catch(Exception e){
			ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
			contentException.setInternalException(e);
			ReaderManager.getInstance().reportError(contentException);
		}
	}

	@Override
	public void getPage(String pageCode, final IContentManager.IContentListener<PageGroup> pageListener) {
		try {
			String regex = "{|}";
			String[] pageNumbers = pageCode.split(Pattern.quote(regex));
			List<String> pageList = new ArrayList<>(Arrays.asList(pageNumbers));
			//Get ReaderPages
			if (pageList.size() > 1) {

				ContentOptions options = new ContentOptions();
				options.pageType = "normal";
				mReaderManager.getContentManager().getPageListFromDb(pageList, options, new IContentManager.IContentListListener<List<? extends BaseReaderPage>>(){

					@Override
					public void deliverContent(List<? extends BaseReaderPage> pages) {
                        try {
                            // The first returned page becomes the left page and the second the
                            // right; any further pages are ignored, and a single page is rejected
                            // as INVALID_PAGES.
                            if (pages != null && pages.size() > 0) {
                                PageGroup mPageGroup = new PageGroup(pages.get(0));
                                if(pages.size() > 1) {
                                    mPageGroup.setRight(pages.get(1));
                                }
                                else{
                                    if (pageListener != null) {
                                        pageListener.failed(new ContentException(ContentException.Reason.INVALID_PAGES, TAG));
                                    }
                                    return;
                                }
                                if (pageListener != null) {
                                    pageListener.deliverContent(mPageGroup);
                                }
                            } else {
                                if (pageListener != null) {
                                    pageListener.failed(new ContentException(ContentException.Reason.INVALID_PAGES, TAG));
                                }
                            }
                        } catch (Exception e) {
                            onPageLoadFailed(e);
                        }
					}

					@Override
					public void failed(ContentException error) {
						try{
							if (pageListener != null) {
								pageListener.failed(error);
							}
						}
						catch(Exception e){
							ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
							contentException.setInternalException(e);
							ReaderManager.getInstance().reportError(contentException);
						}
					}

				});
			} else {
				if (pageListener != null) {
					pageListener.failed(new ContentException(ContentException.Reason.INVALID_PAGES, TAG));
				}
			}
		}
		catch(Exception e){
			onPageLoadFailed(e);
		}

	}

	@Override
	public void getPageContent(PageGroup mPageGroup, final IContentManager.IContentListener<SimpleContent<?>> pageContentListener) {
		try {
			IContentManager.IContentListener<SimpleContent<?>> leftPageListener = new IContentManager.IContentListener<SimpleContent<?>>() {

				@Override
				public void deliverContent(SimpleContent<?> pageContent) {
					try{
						if (mContent.addContent(pageContent)) {
							mReaderManager.getContentManager().insertPage(mContent.getLeft(), null);
						}
						if (mContent.hasContent() && pageContentListener != null) {
							pageContentListener.deliverContent(pageContent);
						}
					}
					catch(Exception e){
						ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
						contentException.setInternalException(e);
						ReaderManager.getInstance().reportError(contentException);
					}
				}

				@Override
				public void failed(ContentException error) {
					try{
						if (pageContentListener != null) {
							pageContentListener.failed(error);
						}
					}
					catch(Exception e){
						ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
						contentException.setInternalException(e);
						ReaderManager.getInstance().reportError(contentException);
					}
				}
			};
			IContentManager.IContentListener<SimpleContent<?>> rightPageListener = new IContentManager.IContentListener<SimpleContent<?>>() {

				@Override
				public void deliverContent(SimpleContent<?> pageContent) {
					try {
						if (mContent.addContent(pageContent)) {
							mReaderManager.getContentManager().insertPage(mContent.getRight(), null);
						}
						if (mContent.hasContent() && pageContentListener != null) {
							pageContentListener.deliverContent(pageContent);
						}
					}
                    catch(Exception e){
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(e);
                        ReaderManager.getInstance().reportError(contentException);
                    }

				}

				@Override
				public void failed(ContentException error) {
					try{
						if (pageContentListener != null) {
							pageContentListener.failed(error);
						}
					}
					catch(Exception e){
						ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
						contentException.setInternalException(e);
						ReaderManager.getInstance().reportError(contentException);
					}
				}
			};
			// Both sides are required; a group missing either side fails at once with
			// INVALID_PAGES.
			if (mPageGroup.hasBoth()) {
				mReaderManager.getContentManager().getPageContent(mPageGroup.getLeft(), leftPageListener);
				mReaderManager.getContentManager().getPageContent(mPageGroup.getRight(), rightPageListener);
			} else {
				if (pageContentListener != null) {
					pageContentListener.failed(new ContentException(ContentException.Reason.INVALID_PAGES, TAG));
				}
			}
		}
		catch(Exception e){
			onPageLoadFailed(e);
		}
	}

	@Override
	public void loadPdf(PageGroup mPageGroup) {
		try {
			PDFDoc tempPdf = makeDoublePage(mPageGroup);
			if (tempPdf != null) {
				mPdfDoc = tempPdf;
				loadPdf(mPdfDoc);
			} else {
				onPageLoadFailed(new ContentException(ContentException.Reason.INVALID_PAGES, TAG));
			}
		}
		catch(Exception e){
			onPageLoadFailed(e);
		}
	}

	@Override
	public void updateOrientation() {
		try{
			if(mPdfViewCtrl != null){
				mPdfViewCtrl.setPageViewMode(PDFViewCtrl.PageViewMode.FIT_PAGE);
				mPdfViewCtrl.setPagePresentationMode(PDFViewCtrl.PagePresentationMode.FACING);
				mPdfViewCtrl.setZoom(0);
			}
		}
		catch(Exception e){
			onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
		}
	}

	@Override
	protected void saveGeneratedPdf(IContent mIContent, int pageNumber) {
		try{
			final ReaderPage page;
			if(mIContent instanceof PageGroup){
				// getPage is zero-based, so pageNumber 2 selects index 1, the right page.
				page = (ReaderPage) ((PageGroup) mIContent).getPage(pageNumber-1);
			}
			else{
				page = (ReaderPage) mIContent;
			}
			if(page != null && "normal".equals(page.getPageType())){
				if ("pdf".equals(page.getContentType())) {
					if (!hasWrittenOverlays(page)) {
						// Looks up the page's cache entry by URL and, on success, adds that same
						// entry back under the same URL; the file write happens only after that
						// second step succeeds.
						mReaderManager.getCacheManager().getCachedObjectByUrl(page.getUrl(), new ICacheManager.CacheDaoListener() {

							@Override
							public void success(CachedObject data) {
								try{
									if(usable()){
										Log.d(TAG, "getCachedPage: " + page.getDisplayName());
										ICacheManager.CacheDaoListener listener = new ICacheManager.CacheDaoListener() {

											@Override
											public void success(CachedObject cache) {
												Log.d(TAG, "savedGeneratedPdf: " + page.getDisplayName());
												try{
													if(usable()){
														// Checked again after the asynchronous cache steps,
														// so a page flagged in the meantime is not
														// rewritten; otherwise the page file is rewritten
														// once and then flagged.
														if (!hasWrittenOverlays(page)) {
															saveIndividualDPSPage(page, pageNumber);
															writeHasWrittenOverlays(page);
														}
														// Runs whether or not this call wrote the page, so
														// every page that reaches this point counts toward
														// the combined save.
														checkDPSSaveSituation();
													}
												}
												catch(Exception e){
													ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
													contentException.setInternalException(e);
													ReaderManager.getInstance().reportError(contentException);
												}
											}

											@Override
											public void failure(String error) {
												try{
													onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG), false);
												}
												catch(Exception e){
													ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
													contentException.setInternalException(e);
													ReaderManager.getInstance().reportError(contentException);
												}
											}
										};
										mReaderManager.getCacheManager().addToCache(data, page.getUrl(), listener);
									}
								}
								catch(Exception e){
									ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
									contentException.setInternalException(e);
									ReaderManager.getInstance().reportError(contentException);
								}
							}

							@Override
							public void failure(String error) {
								try{
									onPageLoadFailed(new ContentException(ContentException.Reason.CACHE_ERROR, TAG), false);
								}
								catch(Exception e){
									ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
									contentException.setInternalException(e);
									ReaderManager.getInstance().reportError(contentException);
								}
							}
						});
					} else {
						checkDPSSaveSituation();
					}
				}
			}
		}
		catch(Exception e){
			onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
		}
	}

	/**
	 * Replaces the first page of the page's own file with page pageNumber of mPdfDoc and saves the
	 * file incrementally to the same path. The view's document lock is held while mPdfDoc is read,
	 * and locked records whether it was taken so the finally block unlocks only then. A missing
	 * file is left alone.
	 */
	protected void saveIndividualDPSPage(BaseReaderPage page, int pageNumber) {
		boolean locked = false;
		try{
			if(usable()){
				File editionFile = new File(page.getFullPath());
				if (editionFile.exists()) {
					mPdfViewCtrl.docLock(true);
					locked = true;
					PDFDoc wrappedDoc = new PDFDoc(editionFile.getAbsolutePath());
					try {
						wrappedDoc.pageRemove(wrappedDoc.getPageIterator(1));
						// After the old first page is removed, exactly one page (pageNumber to
						// pageNumber) is taken from the merged document and inserted at index 0.
						wrappedDoc.insertPages(0, mPdfDoc, pageNumber, pageNumber, PDFDoc.InsertBookmarkMode.NONE, null);
						wrappedDoc.save(page.getFullPath(), (SDFDoc.SaveMode.INCREMENTAL), null);
					} finally {
						// The file's document is closed even when an edit throws; the outer catch
						// then reports the error.
						wrappedDoc.close();
					}
				}
			}
		}
		catch(Exception e){
			ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
			contentException.setInternalException(e);
			ReaderManager.getInstance().reportError(contentException);
		}
		finally{
			try{
				if(usable() && locked){
					mPdfViewCtrl.docUnlock();
				}
			}
			catch(Exception e){
				ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
				contentException.setInternalException(e);
				ReaderManager.getInstance().reportError(contentException);
			}
		}
	}

	/**
	 * Counts one finished page. savePdfSemaphore is set elsewhere, and only the call that brings
	 * it to exactly zero does the rest: it saves the merged document incrementally to the
	 * generated path, flags the whole spread as written, and reloads the page from that file.
	 * Calls that leave the count above or below zero do nothing more.
	 */
	protected void checkDPSSaveSituation() {
		try{
			savePdfSemaphore--;
			if (savePdfSemaphore == 0) {
				boolean locked = false;
				try {
					mPdfViewCtrl.docLock(true);
					locked = true;
					mPdfDoc.save(getGeneratedPath(mContent), SDFDoc.SaveMode.INCREMENTAL, null);
				} catch (Exception e) {
					onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
				} finally {
					if (locked) {
						mPdfViewCtrl.docUnlock();
					}
				}
				// Runs after the save attempt whether or not it threw, because that exception is
				// handled above and not rethrown.
				writeHasWrittenOverlays(mContent);
				// Posted to the UI thread rather than run on the calling thread, which here can be
				// a cache-manager callback.
				PSThreadManager.getInstance().submitOnUiThread(() -> {
                    try{
                        loadPageContent(getGeneratedPath(mContent));
                    }
                    catch(Exception e){
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(e);
                        ReaderManager.getInstance().reportError(contentException);
                    }
                });
			}
		}
		catch(Exception e){
			ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
			contentException.setInternalException(e);
			ReaderManager.getInstance().reportError(contentException);
		}

	}

	/**
	 * Joins the left page's content directory and file name, an underscore and the right page's
	 * file name; for example directory "/c/", left "p4.pdf" and right "p5.pdf" give
	 * "/c/p4.pdf_p5.pdf". makeDoublePage builds the same string inline, so the two must change
	 * together.
	 */
	private String getGeneratedPath(PageGroup pageGroup) {
		return pageGroup.getLeft().getContentDir() + pageGroup.getLeft().getFileName() + "_" + pageGroup.getRight().getFileName();
	}

	/**
	 * Produces the merged spread for a group, or null. Each side prefers its in-memory
	 * ByteContent; when that is absent or cannot be opened, the cached bytes are read from disk at
	 * the page's full path, honouring isFromZip. Encrypted sides are decrypted with their edition
	 * GUID. If both sides succeed, an existing generated file is opened rather than rebuilt;
	 * otherwise the two documents are merged and saved to that path. Any exception is reported and
	 * gives null.
	 */
	public PDFDoc makeDoublePage(PageGroup mPageGroup) {
		try{
			PDFDoc left = null;
			PDFDoc right = null;
			if (mPageGroup.hasLeft()) {
				BaseReaderPage lPage = mPageGroup.getLeft();
				SimpleContent<?> content = lPage.getPageContent();
				if (content instanceof ByteContent) {
					try {
                        left = new PDFDoc(((ByteContent) content).getContent());
					} catch (Exception e) {
						left = null;
					}
				}
				if(left == null){
					String lPath = lPage.getFullPath();
					left = new PDFDoc(mReaderManager.getCacheManager().getCachedBytesFromDisk(lPath, lPage.isFromZip()));
				}
			}
			if (mPageGroup.hasRight()) {
				BaseReaderPage rPage = mPageGroup.getRight();
				SimpleContent<?> content = rPage.getPageContent();
				if(content instanceof ByteContent){
					try{
						right = new PDFDoc(((ByteContent) content).getContent());
					}
					catch(Exception e){
						right = null;
					}
				}
				if(right == null){
					String rPath = rPage.getFullPath();
					right = new PDFDoc(mReaderManager.getCacheManager().getCachedBytesFromDisk(rPath, rPage.isFromZip()));
				}
			}
			String generatedPath = mPageGroup.getLeft().getContentDir() + mPageGroup.getLeft().getFileName() + "_" + mPageGroup.getRight().getFileName();
			File generatedPdf = new File(generatedPath);
			boolean leftDecrypted;
			boolean rightDecrypted;
			if(mPageGroup.getLeft().isEncrypted()) {
				leftDecrypted = decryptPdfDoc(left, mPageGroup.getLeft().getEditionGuid());
			}
			else{
				leftDecrypted =true;
			}
			if(mPageGroup.getRight().isEncrypted()){
				rightDecrypted = decryptPdfDoc(right, mPageGroup.getRight().getEditionGuid());
			}
			else{
				rightDecrypted = true;
			}
			if(leftDecrypted && rightDecrypted) {
				// A previously generated spread is reused instead of being rebuilt. The freshly
				// decrypted left and right documents are closed unused in that case.
				if (generatedPdf.exists()) {
					left.close();
					right.close();
					left = new PDFDoc(generatedPdf.getAbsolutePath());
					// PDFNet expects initSecurityHandler on a document opened from a file before
					// the document is used.
					left.initSecurityHandler();
				} else {
					left = makeDoublePage(left, right, generatedPdf.getAbsolutePath());
				}
			}
			else{
				// After the failure is reported, both inputs are closed and null is returned.
				onPageLoadFailed(new ContentException(ContentException.Reason.DECRYPTION_FAILED, TAG));
				left.close();
				right.close();
				left = null;
			}
			return left;
		}
		catch(Exception e){
			ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
			contentException.setInternalException(e);
			ReaderManager.getInstance().reportError(contentException);
			return null;
		}
	}

	/**
	 * Copies every page of left and then every page of right into a new document. For single-page
	 * inputs, page 1 is therefore the left side and page 2 the right, matching the positions 1 and
	 * 2 used by the overlay and save code. Both inputs are closed here and must not be used by the
	 * caller afterwards. The result is saved to generatedPath with unused objects removed, and the
	 * open document is returned.
	 */
	public PDFDoc makeDoublePage(PDFDoc left, PDFDoc right, String generatedPath) {
		try{
			PDFDoc doc = new PDFDoc();
			doc.insertPages(1, left, 1, left.getPageCount(), PDFDoc.InsertBookmarkMode.NONE, null);
			left.close();
			// Inserting at getPageCount() + 1 appends after the left pages; with a one-page left
			// document this is position 2.
			doc.insertPages(doc.getPageCount() + 1, right, 1, right.getPageCount(), (PDFDoc.InsertBookmarkMode.NONE), null);
			right.close();
			doc.save(generatedPath, SDFDoc.SaveMode.REMOVE_UNUSED, null);
			return doc;
		}
		catch(Exception e){
			ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
			contentException.setInternalException(e);
			ReaderManager.getInstance().reportError(contentException);
			return null;
		}
	}

	/**
	 * Builds a spread from two file paths. A side whose file does not exist is replaced by a new
	 * document with one blank page, so the merge always receives two inputs. Unlike the PageGroup
	 * overload, this one does no decryption.
	 */
	public PDFDoc makeDoublePage(String left, String right, String editionPath) {
		try{
			PDFDoc tempLeftDoc;
			File fLeftPage = new File(left);
			if (fLeftPage.exists()) {
				tempLeftDoc = new PDFDoc(left);
			}
			else {
				tempLeftDoc = new PDFDoc();
				// The new blank document gets a security handler and one created page before it is
				// merged.
				tempLeftDoc.initSecurityHandler();
				tempLeftDoc.pagePushBack(tempLeftDoc.pageCreate());
			}
			PDFDoc tempRightDoc;
			File fRightPage = new File(right);
			if (fRightPage.exists()) {
				tempRightDoc = new PDFDoc(right);
			} else {
				tempRightDoc = new PDFDoc();
				tempRightDoc.initSecurityHandler();
				tempRightDoc.pagePushBack(tempRightDoc.pageCreate());
			}
			return makeDoublePage(tempLeftDoc, tempRightDoc, editionPath);
		}
		catch(Exception e){
			ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
			contentException.setInternalException(e);
			ReaderManager.getInstance().reportError(contentException);
			return null;
		}
	}
}
