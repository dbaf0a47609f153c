/*
 * Groups one or two reader pages, a left slot and a right slot, into a single IContent so that a
 * spread can be handled like one page. Most IContent getters check hasBoth() first. With both
 * slots filled, string values are joined left then right through PSUtils.insertSeparator and
 * boolean flags are ORed; with one slot, getPage() picks the filled one and its value is passed
 * through. The lookup helpers find a page by id, by page number or by equality, and they check
 * left before right. Exceptions in these methods are caught, wrapped in a ContentException and
 * passed to ReaderManager.getInstance().reportError, and the method then returns its default.
 */
package com.sollario.reader_sdk.component.object.content;

import android.text.TextUtils;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.util.PSUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PageGroup implements IContent, Serializable {
    /**
     * Passed to every ContentException as its source label, so reported errors name this class.
     */
    private static final String TAG = PageGroup.class.getSimpleName();
    /**
     * Either slot may be null. A group built from one page leaves the other slot empty, and
     * getPage() uses this slot whenever it is set.
     */
    private BaseReaderPage mLeft;
    private BaseReaderPage mRight;

    /**
     * Puts the page in the left slot and leaves the right slot null, so every single-page branch
     * uses it.
     */
    public PageGroup(BaseReaderPage singlePage) {
        mLeft = singlePage;
    }

    public PageGroup(BaseReaderPage left, BaseReaderPage right) {
        mLeft = left;
        mRight = right;
    }

    /**
     * Lets a lone page sit on the right. The other slot stays null, and getPage() still finds the
     * page because it falls back to the right slot.
     */
    public PageGroup(BaseReaderPage singlePage, boolean isLeft) {
        if (isLeft) {
            mLeft = singlePage;
        } else {
            mRight = singlePage;
        }
    }

    @Override
    public String getDisplayName() {
        // Starts as null, which is what an empty group returns, and what is returned after a
        // reported exception.
        String returnVal = null;
        try {
            if (hasBoth()) {
                // With both pages, the two names are combined left first; for example, names A and
                // B give insertSeparator(A, B). The other string getters build their values the
                // same way.
                returnVal = PSUtils.insertSeparator(mLeft.getDisplayName(), mRight.getDisplayName());
            } else if (getPage() != null) {
                returnVal = getPage().getDisplayName();
            }
        } catch (Exception e) {
            ContentException err = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            err.setInternalException(e);
            ReaderManager.getInstance().reportError(err);
        }
        return returnVal;
    }

    @Override
    public String getContentDir() {
        String returnVal = null;
        try {
            if (hasBoth()) {
                returnVal = PSUtils.insertSeparator(mLeft.getContentDir(), mRight.getContentDir());
            } else if (getPage() != null) {
                returnVal = getPage().getContentDir();
            }
        } catch (Exception e) {
            ContentException err = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            err.setInternalException(e);
            ReaderManager.getInstance().reportError(err);
        }
        return returnVal;
    }

    @Override
    public String getFileName() {
        String returnVal = null;
        try {
            if (hasBoth()) {
                returnVal = PSUtils.insertSeparator(mLeft.getFileName(), mRight.getFileName());
            } else if (getPage() != null) {
                returnVal = getPage().getFileName();
            }
        } catch (Exception e) {
            ContentException err = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            err.setInternalException(e);
            ReaderManager.getInstance().reportError(err);
        }
        return returnVal;
    }

    @Override
    public String getFullPath() {
        String returnVal = null;
        try {
            if (hasBoth()) {
                returnVal = PSUtils.insertSeparator(mLeft.getFullPath(), mRight.getFullPath());
            } else if (getPage() != null) {
                returnVal = getPage().getFullPath();
            }
        } catch (Exception e) {
            ContentException err = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            err.setInternalException(e);
            ReaderManager.getInstance().reportError(err);
        }
        return returnVal;
    }

    @Override
    public String getContentType() {
        String returnVal = null;
        try {
            if (hasBoth()) {
                returnVal = PSUtils.insertSeparator(mLeft.getContentType(), mRight.getContentType());
            } else if (getPage() != null) {
                returnVal = getPage().getContentType();
            }
        } catch (Exception e) {
            ContentException err = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            err.setInternalException(e);
            ReaderManager.getInstance().reportError(err);
        }
        return returnVal;
    }

    @Override
    public String getId() {
        String returnVal = null;
        try {
            if (hasBoth()) {
                // A spread's id is the left and right ids joined by insertSeparator. getPageById
                // recognises this joined form and maps it back to the left page.
                returnVal = PSUtils.insertSeparator(mLeft.getId(), mRight.getId());
            } else if (getPage() != null) {
                returnVal = getPage().getId();
            }
        } catch (Exception e) {
            ContentException err = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            err.setInternalException(e);
            ReaderManager.getInstance().reportError(err);
        }
        return returnVal;
    }

    @Override
    public String getPageType() {
        String returnVal = null;
        try {
            if (hasBoth()) {
                returnVal = PSUtils.insertSeparator(mLeft.getPageType(), mRight.getPageType());
            } else if (getPage() != null) {
                returnVal = getPage().getPageType();
            }
        } catch (Exception e) {
            ContentException err = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            err.setInternalException(e);
            ReaderManager.getInstance().reportError(err);
        }
        return returnVal;
    }

    @Override
    public String getUrl() {
        String returnVal = null;
        try {
            if (hasBoth()) {
                returnVal = PSUtils.insertSeparator(mLeft.getUrl(), mRight.getUrl());
            } else if (getPage() != null) {
                returnVal = getPage().getUrl();
            }
        } catch (Exception e) {
            ContentException err = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            err.setInternalException(e);
            ReaderManager.getInstance().reportError(err);
        }
        return returnVal;
    }

    @Override
    public boolean isBookmarked() {
        boolean returnVal = false;
        try {
            if (hasBoth()) {
                // Bookmarked if either page is; for example, left false and right true gives true.
                // isDownloaded, isFromCache, isFromZip and isEncrypted combine their flags the
                // same way.
                returnVal = mLeft.isBookmarked() || mRight.isBookmarked();
            } else if (getPage() != null) {
                returnVal = getPage().isBookmarked();
            }
        } catch (Exception e) {
            ContentException err = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            err.setInternalException(e);
            ReaderManager.getInstance().reportError(err);
        }
        return returnVal;
    }

    @Override
    public boolean isDownloaded() {
        boolean returnVal = false;
        try {
            if (hasBoth()) {
                returnVal = mLeft.isDownloaded() || mRight.isDownloaded();
            } else if (getPage() != null) {
                returnVal = getPage().isDownloaded();
            }
        } catch (Exception e) {
            ContentException err = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            err.setInternalException(e);
            ReaderManager.getInstance().reportError(err);
        }
        return returnVal;
    }

    @Override
    public String getKey() {
        String returnVal = null;
        try {
            if (hasBoth()) {
                // Same composition as getId: the two keys are joined for a spread, and a
                // single-page group returns the lone page's key.
                returnVal = PSUtils.insertSeparator(mLeft.getKey(), mRight.getKey());
            } else if (getPage() != null) {
                returnVal = getPage().getKey();
            }
        } catch (Exception e) {
            ContentException err = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            err.setInternalException(e);
            ReaderManager.getInstance().reportError(err);
        }
        return returnVal;
    }

    @Override
    public boolean isFromCache() {
        boolean returnVal = false;
        try {
            if (hasBoth()) {
                returnVal = mLeft.isFromCache() || mRight.isFromCache();
            } else if (getPage() != null) {
                returnVal = getPage().isFromCache();
            }
        } catch (Exception e) {
            ContentException err = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            err.setInternalException(e);
            ReaderManager.getInstance().reportError(err);
        }
        return returnVal;
    }

    @Override
    public boolean isFromZip() {
        boolean returnVal = false;
        try {
            if (hasBoth()) {
                returnVal = mLeft.isFromZip() || mRight.isFromZip();
            } else if (getPage() != null) {
                returnVal = getPage().isFromZip();
            }
        } catch (Exception e) {
            ContentException err = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            err.setInternalException(e);
            ReaderManager.getInstance().reportError(err);
        }
        return returnVal;
    }

    /**
     * A single-page argument matches only a single-page group with an equal page. A two-page
     * argument matches only a two-page group with equal pages on the same sides.
     */
    @Override
    public boolean equals(Object object) {
        boolean returnVal = false;

        if (object instanceof PageGroup) {
            PageGroup pg = (PageGroup) object;

            // For a single-page argument, identity is checked first. Otherwise this group must
            // also be single-page and the two lone pages must be equal. The slot that holds the
            // page is not compared, so a left-only group and a right-only group with equal pages
            // are equal.
            if (!pg.hasBoth()) {
                returnVal = pg == this || (!hasBoth() && pg.getPage() != null && pg.getPage().equals(getPage()));
            } else {
                // A two-page argument never equals a single-page group. Left is compared with left
                // and right with right, so the same pages with their sides swapped give false.
                BaseReaderPage left = pg.getLeft();
                BaseReaderPage right = pg.getRight();

                if(hasBoth()) {
                    returnVal = left.equals(mLeft) && right.equals(mRight);
                }
            }
        } else {
            // Object.equals is identity, and an object that is not a PageGroup is never this, so
            // this branch yields false.
            returnVal = super.equals(object);
        }

        return returnVal;
    }

    @Override
    public int hashCode() {
        // Matches equals. A spread hashes both pages in order, and a single-page group hashes its
        // lone page whichever slot holds it, so equal groups share a hash code. An empty group,
        // equal only to itself, uses the identity hash.
        int val = 0;
        if (hasBoth()) {
            val = Objects.hash(mLeft, mRight);
        } else if (getPage() != null) {
            val = getPage().hashCode();
        } else {
            val = super.hashCode();
        }

        return val;
    }

    @Override
    public boolean hasContent() {
        boolean returnVal = false;

        try {
            // A spread has content only when both pages do, an AND rather than the OR used by the
            // flag getters. A single-page group defers to its lone page.
            if (isDualPage()) {
                boolean leftHasContent = false;
                boolean rightHasContent = false;

                if (hasLeft()) {
                    leftHasContent = mLeft.hasContent();
                }

                if (hasRight()) {
                    rightHasContent = mRight.hasContent();
                }

                if (leftHasContent && rightHasContent) {
                    returnVal = true;
                }
            } else {
                returnVal = getPage().hasContent();
            }
        } catch (Exception e) {
            ContentException err = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            err.setInternalException(e);
            ReaderManager.getInstance().reportError(err);
        }

        return returnVal;
    }

    @Override
    public boolean addContent(IContent content) {
        // Stays false when nothing was placed or merged, for example with a null argument or an id
        // that matches neither slot.
        boolean returnVal = false;

        try {
            if (content instanceof PageGroup) {
                PageGroup pages = (PageGroup) content;

                // Each side of the incoming group either fills the matching empty slot here or is
                // merged into the existing page through that page's own addContent.
                if (pages.hasLeft()) {
                    if (mLeft == null) {
                        mLeft = pages.getLeft();
                        returnVal = true;
                    } else {
                        returnVal = mLeft.addContent(pages.getLeft());
                    }
                }

                // This step reassigns returnVal. When the incoming group has a right page, the
                // result therefore reports the right-side step whatever happened on the left.
                if (pages.hasRight()) {
                    if (mRight == null) {
                        mRight = pages.getRight();
                        returnVal = true;
                    } else {
                        returnVal = mRight.addContent(pages.getRight());
                    }
                }
            } else if (content != null){
                // Try to compare ids then take correct one
                String id = content.getId();

                // A null or empty id routes nowhere and returns false. When both slots share the
                // id, only the left page receives the content.
                if (!TextUtils.isEmpty(id)) {
                    if (hasLeft() && id.equals(mLeft.getId())) {
                        returnVal = mLeft.addContent(content);
                    } else if (hasRight() && id.equals(mRight.getId())) {
                        returnVal = mRight.addContent(content);
                    }
                }
            }
        } catch (Exception e) {
            ContentException err = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            err.setInternalException(e);
            ReaderManager.getInstance().reportError(err);
        }

        return returnVal;
    }

    @Override
    public boolean isEncrypted() {
        boolean returnVal = false;
        try {
            if (hasBoth()) {
                returnVal = mLeft.isEncrypted() || mRight.isEncrypted();
            } else if (getPage() != null) {
                returnVal = getPage().isEncrypted();
            }
        } catch (Exception e) {
            ContentException err = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            err.setInternalException(e);
            ReaderManager.getInstance().reportError(err);
        }
        return returnVal;
    }

    @Override
    public String getParentId() {
        String returnVal = null;
        try {
            // Only the primary page is consulted, the left one if present. Unlike the other string
            // getters, a spread reports the left page's parent id rather than a joined value.
            BaseReaderPage page = getPage();

            if (page != null) {
                returnVal = page.getParentId();
            }
        } catch (Exception e) {
            ContentException err = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            err.setInternalException(e);
            ReaderManager.getInstance().reportError(err);
        }
        return returnVal;
    }

    /**
     * True when either page has page number pNum. The right page is checked only if the left one
     * did not match.
     */
    public boolean isPageNum(int pNum) {
        boolean returnVal = false;

        try {
            if (hasLeft() && mLeft.getPageNum() == pNum) {
                returnVal = true;
            }

            if (hasRight() && !returnVal) {
                returnVal = mRight.getPageNum() == pNum;
            }
        } catch (Exception e) {
            ContentException err = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            err.setInternalException(e);
            ReaderManager.getInstance().reportError(err);
        }

        return returnVal;
    }

    /**
     * String.equals is called on each page's own id, left first, and the search stops at the first
     * match.
     */
    public boolean isPageId(String id) {
        boolean returnVal = false;

        try {
            if (hasLeft()) {
                returnVal = mLeft.getId().equals(id);
            }

            if (hasRight() && !returnVal) {
                returnVal = mRight.getId().equals(id);
            }
        } catch (Exception e) {
            ContentException err = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            err.setInternalException(e);
            ReaderManager.getInstance().reportError(err);
        }

        return returnVal;
    }

    /**
     * Membership uses BaseReaderPage.equals rather than identity, with the left slot checked
     * first.
     */
    public boolean contains(BaseReaderPage page) {
        boolean returnVal = false;
        try {
            if (hasLeft()) {
                returnVal = mLeft.equals(page);
            }

            if (hasRight() && !returnVal) {
                returnVal = mRight.equals(page);
            }
        } catch (Exception e) {
            ContentException err = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            err.setInternalException(e);
            ReaderManager.getInstance().reportError(err);
        }
        return returnVal;
    }

    /**
     * Counts the filled slots, so the result is 0, 1 or 2.
     */
    public int getPageCount() {
        int returnVal = 0;
        try {
            if (hasLeft()) {
                returnVal++;
            }

            if (hasRight()) {
                returnVal++;
            }
        } catch (Exception e) {
            ContentException err = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            err.setInternalException(e);
            ReaderManager.getInstance().reportError(err);
        }
        return returnVal;
    }

    /**
     * Equivalent to hasBoth(), because a count above 1 needs both slots filled.
     */
    public boolean isDualPage() {
        boolean returnVal = false;
        try {
            if (getPageCount() > 1) {
                returnVal = true;
            }
        } catch (Exception e) {
            ContentException err = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            err.setInternalException(e);
            ReaderManager.getInstance().reportError(err);
        }

        return returnVal;
    }

    public boolean hasLeft() {
        return mLeft != null;
    }

    public boolean hasRight() {
        return mRight != null;
    }

    /**
     * This is the test behind every joined or ORed branch in the getters above.
     */
    public boolean hasBoth() {
        return hasLeft() && hasRight();
    }

    public BaseReaderPage getLeft() {
        return mLeft;
    }

    /**
     * The setters replace a slot directly. Passing null empties the slot and turns a spread into a
     * single-page group for every hasBoth() check.
     */
    public void setLeft(BaseReaderPage mLeft) {
        this.mLeft = mLeft;
    }

    public BaseReaderPage getRight() {
        return mRight;
    }

    public void setRight(BaseReaderPage mRight) {
        this.mRight = mRight;
    }

    /**
     * Replaces each slot whose page has the same id as the given page, so if both slots share that
     * id, both are replaced. A null page is ignored.
     */
    public void setPageById(BaseReaderPage page) {
        if (page != null) {

            try {
                String id = page.getId();

                if (hasLeft()) {
                    if (id.equals(mLeft.getId())) {
                        mLeft = page;
                    }
                }

                if (hasRight()) {
                    if (id.equals(mRight.getId())) {
                        mRight = page;
                    }
                }

            } catch (Exception e) {
                ContentException err = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                err.setInternalException(e);
                ReaderManager.getInstance().reportError(err);
            }

        }
    }

    /**
     * The primary page used by every single-page branch: the left page if present, else the right
     * page, else null.
     */
    public BaseReaderPage getPage() {
        try {
            if (hasLeft()) {
                return mLeft;
            } else if (hasRight()) {
                return mRight;
            }
        } catch (Exception e) {
            ContentException err = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            err.setInternalException(e);
            ReaderManager.getInstance().reportError(err);
        }
        return null;
    }

    /**
     * Index 0 gives the left slot and any other value gives the right; for example, 1, 2 and -1
     * all return mRight. The result is null when that slot is empty.
     */
    public BaseReaderPage getPage(int pageNum) {
        if (pageNum == 0) {
            return mLeft;
        } else {
            return mRight;
        }
    }

    /**
     * Builds a new list on each call, left before right, holding only the filled slots, so it has
     * 0 to 2 entries.
     */
    public List<BaseReaderPage> getPages() {
        List<BaseReaderPage> returnVal = new ArrayList<>();

        try {
            if (hasLeft()) {
                returnVal.add(mLeft);
            }

            if (hasRight()) {
                returnVal.add(mRight);
            }
        } catch (Exception e) {
            ContentException err = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            err.setInternalException(e);
            ReaderManager.getInstance().reportError(err);
        }
        return returnVal;
    }

    public BaseReaderPage getPageById(String pageId) {
        BaseReaderPage returnVal = null;

        // A null pageId returns null without any search.
        if (pageId != null) {

            try {
                // A combined id of both pages resolves to the left page
                if (hasBoth() && pageId.contains("{|}")) {

                    // For a spread, the id must contain the literal marker {|} and equal, ignoring
                    // case, the insertSeparator join of the two ids. Any other string that
                    // contains the marker returns null, because the single-id search below is
                    // skipped.
                    if (pageId.equalsIgnoreCase(PSUtils.insertSeparator(mLeft.getId(), mRight.getId()))) {
                        returnVal = mLeft;
                    }

                } else {
                    // A plain id is matched exactly against each slot, left first, so if both
                    // pages share it the left page is returned.
                    if (hasLeft()) {
                        if (pageId.equals(mLeft.getId())) {
                            returnVal = mLeft;
                        }
                    }

                    if (hasRight() && returnVal == null) {
                        if (pageId.equals(mRight.getId())) {
                            returnVal = mRight;
                        }
                    }
                }


            } catch (Exception e) {
                ContentException err = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                err.setInternalException(e);
                ReaderManager.getInstance().reportError(err);
            }

        }

        return returnVal;
    }

    public BaseReaderPage getPageByPnum(int pageNum) {
        BaseReaderPage returnVal = null;

        // Page numbers below 1 return null without checking any page.
        if (pageNum > 0) {
            try {
                if (hasLeft()) {
                    if (pageNum == mLeft.getPageNum()) {
                        returnVal = mLeft;
                    }
                }

                // For example, pageNum 5 with a left page numbered 4 and a right page numbered 5:
                // the left check misses, returnVal is still null, and the right page is returned.
                if (hasRight() && returnVal == null) {
                    if (pageNum == mRight.getPageNum()) {
                        returnVal = mRight;
                    }
                }
            } catch (Exception e) {
                ContentException err = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                err.setInternalException(e);
                ReaderManager.getInstance().reportError(err);
            }

        }

        return returnVal;
    }
}
