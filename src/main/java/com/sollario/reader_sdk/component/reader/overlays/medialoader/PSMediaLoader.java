/*
 * Loads a page's overlays in two steps. It first returns any overlays already cached on the page.
 * Otherwise it fetches the feed from the page's PXML endpoint through the content manager and
 * picks a parser by the feed's first character. The parsed list is stored with setMediaObjects, so
 * the next call for the same page answers at once without a request. Errors reach the listener as
 * ContentException, with their reason telling an empty feed, an unparsable one and a thrown
 * exception apart.
 */
package com.sollario.reader_sdk.component.reader.overlays.medialoader;

import android.text.TextUtils;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.parser.BasicParser;
import com.sollario.reader_sdk.component.parser.content.PXML_Parser;
import com.sollario.reader_sdk.component.parser.content.ReaderPageOverlayParser;

import java.util.List;

/**
 * Fetches a page's overlay feed (PXML when it starts with "<", otherwise the overlay JSON) and
 * keeps the parsed overlays on the page.
 */
public class PSMediaLoader implements IMediaLoader {

    private static final String TAG = "PS_" + PSMediaLoader.class.getSimpleName();

    @Override
    public void loadMediaObjects(final ReaderPage page, final IContentManager.IContentListListener<List<MediaObject>> listener) {
        try {
            // Any non-null list counts as loaded, an empty one included, so a page without
            // overlays is not fetched again.
            if (page.getMediaObjects() != null) {
                listener.deliverContent(page.getMediaObjects());
                return;
            }
            final ReaderManager readerManager = ReaderManager.getInstance();
            ContentOptions options = new ContentOptions();
            // Uses the page's full path when it has one, and otherwise the path manager's current
            // path for this page.
            options.requestedPath = TextUtils.isEmpty(page.getFullPath()) ? readerManager.getPathManager().getCurrentPathForContent(page) : page.getFullPath();
            readerManager.getContentManager().getFeed(readerManager.getEndpointManager().getPXMLEndpoint(page), options, new IContentManager.IContentListener<Feed>() {
                @Override
                public void deliverContent(Feed feed) {
                    try {
                        String content = feed != null ? feed.getContent() : null;
                        // A null feed or an empty body is reported as MISSING_CACHE.
                        if (TextUtils.isEmpty(content)) {
                            listener.failed(new ContentException(ContentException.Reason.MISSING_CACHE, TAG));
                            return;
                        }
                        // Only the edition guid is given to PXML_Parser, so every page in the feed
                        // is kept and each page's own size is used.
                        BasicParser parser = content.startsWith("<") ? new PXML_Parser(page.getEditionGuid(), null, null, null) : new ReaderPageOverlayParser();
                        Object parsed = readerManager.getParserManager().parse(parser, content, null);
                        if (parsed instanceof List) {
                            // The cast is unchecked; it relies on both parsers returning a List of
                            // MediaObject.
                            page.setMediaObjects((List<MediaObject>) parsed);
                            listener.deliverContent(page.getMediaObjects());
                        } else {
                            listener.failed(new ContentException(ContentException.Reason.PARSE_FAILED, TAG));
                        }
                    } catch (Exception e) {
                        listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                    }
                }

                @Override
                public void failed(ContentException exception) {
                    listener.failed(exception);
                }
            });
        } catch (Exception e) {
            // Errors thrown before the request, such as a null page, are reported to ReaderManager
            // here. Failures inside the callback go only to the listener.
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
            listener.failed(ex);
        }
    }
}
