package com.sollario.reader_sdk.component.object.content;

import java.util.ArrayList;

/**
 * The page groups of an edition in reading order, one per pager position.
 */
public class PageGroups extends ArrayList<PageGroup> {
}
