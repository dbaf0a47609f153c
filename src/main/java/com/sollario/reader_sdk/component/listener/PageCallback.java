/*
 * The success path receives the page's IContent; the failure path receives a ContentException in
 * place of any content.
 */
package com.sollario.reader_sdk.component.listener;

import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;

public interface PageCallback
{
    void onPageLoaded(IContent content);

    void onPageLoadFailed(ContentException exception);
}
