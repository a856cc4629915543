/*
 * Renders and saves the JPEG thumbnails for one page orientation. The constructor picks the source
 * of pixels. MDF page files are rendered straight from their MDF and store files by
 * ImageRenderQueue, ad pages with a loaded ad use AdPageBitmapProvider, and all other pages use
 * PageBitmapProvider. doOperation() resolves the issue directory, and processThumbnails() renders
 * each thumbnail and writes it through AtomicFile. Once every thumbnail is written, it marks the
 * orientation as processed, so a later run skips the work.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageFileReference;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.rendering.bitmaps.AdPageBitmapProvider;
import fi.selbenix.maggio.reader.rendering.bitmaps.BitmapProvider;
import fi.selbenix.maggio.reader.rendering.bitmaps.PageBitmapProvider;
import fi.selbenix.maggio.reader.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import androidx.core.util.AtomicFile;

public class PageOrientationProcessOperation extends Operation {
    private final PageOrientation mPageOrientation;
    private final BitmapProvider mBitmapProvider;

    public PageOrientationProcessOperation(PageOrientation pageOrientation) {
        // Ad pages give a non-required operation; every other page gives a required one.
        super(!pageOrientation.getPage().isAdPage());
        mPageOrientation = pageOrientation;

        if (pageOrientation.getPageFileReference().getType() == PageFileReference.PageFileReferenceType.MDF) {
            // MDF pages get no provider; processThumbnails checks the same type before use, so
            // this null is never dereferenced.
            mBitmapProvider = null;
        } else if (pageOrientation.getPage().isAdPage() && pageOrientation.getPage().isAdLoaded()) {
            mBitmapProvider = new AdPageBitmapProvider(pageOrientation);
        } else {
            mBitmapProvider = new PageBitmapProvider(pageOrientation);
        }
    }

    private OperationResults processThumbnails(PageOrientation pageOrientation, File issueDirectory) {

        // An orientation already marked processed returns success at once without rendering.
        if (!pageOrientation.areThumbnailsProcessed()) {
            for (Thumbnail thumbnail : pageOrientation.getThumbnails()) {
                Bitmap thumbnailBitmap;

                if (mPageOrientation.getPageFileReference().getType() == PageFileReference.PageFileReferenceType.MDF) {
                    Size size = thumbnail.getSize();
                    PageFileReference mdf = mPageOrientation.getPageFileReference();
                    // All paths are resolved against the issue directory; without a common bitmap
                    // store path, the issue directory itself is passed in its place.
                    thumbnailBitmap = ImageRenderQueue.drawBitmapScaled(new File(issueDirectory, mdf.getMdfPath()).getAbsolutePath(),
                            new File(issueDirectory, mdf.getBitmapStorePath()).getAbsolutePath(),
                            new File(issueDirectory, mdf.getTextStorePath()).getAbsolutePath(),
                            mPageOrientation.getPage().getIssue().getCommonBitmapStorePath() != null
                                    ? new File(issueDirectory, mPageOrientation.getPage().getIssue().getCommonBitmapStorePath()).getAbsolutePath()
                                    : issueDirectory.getAbsolutePath(),
                            (int) size.width,
                            (int) size.height,
                            true
                    );
                } else {
                    // A null decode returns a failure at once; thumbnails already written stay on
                    // disk, and the orientation is not marked processed, so a later run redoes all
                    // of them.
                    Bitmap fullPage = mBitmapProvider.getBitmap();

                    if (fullPage != null) {
                        Size requestedSize = thumbnail.getSize();
                        // The provider may adjust the requested size. The float sizes are then
                        // truncated by the int casts, so for example 120.7 by 90.2 renders at 120
                        // by 90.
                        Size scaledSize = mBitmapProvider.getScaledSize(fullPage, requestedSize);

                        thumbnailBitmap = ImageRenderQueue.drawBitmapScaled(fullPage,
                                (int) scaledSize.width, (int) scaledSize.height, false);
                    } else {
                        return new OperationResults(new Exception("decoding image returned null"));
                    }
                }

                // write thumbnail
                File thumbnailFile = new File(issueDirectory, thumbnail.getFileReference().getFilePath());
                // The old file is removed first, so a thumbnail left from an earlier run is never
                // kept in place of the new one.
                if (thumbnailFile.exists()) {
                    // remove any existing thumbnail before writing
                    thumbnailFile.delete();
                }
                // AtomicFile writes to a separate file and commits it only in finishWrite, so a
                // failed write leaves no half-written JPEG under the thumbnail's name.
                AtomicFile out = new AtomicFile(thumbnailFile);
                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = out.startWrite();

                    // JPEG at quality 90 out of 100.
                    thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);

                    out.finishWrite(fileOutputStream);
                } catch (IOException e) {
                    Log.error(e);
                    // The write is abandoned and the loop ends with an error, leaving the
                    // orientation unprocessed.
                    IOUtils.failSilently(out, fileOutputStream);
                    return new OperationResults(new Exception(e));
                }
            }

            // Reached only when every thumbnail in the list was rendered and written.
            pageOrientation.setThumbnailsProcessed(true);
        }

        // No data is returned, so success carries a new empty Object; the base class treats any
        // result with a null error as success.
        return new OperationResults(new Object());
    }

    @Override
    public OperationResults doOperation() {
        File issueDirectory = mPageOrientation.getPage().getIssue().getIssueBasePath();
        return processThumbnails(mPageOrientation, issueDirectory);
    }

    @Override
    public Issue getIssue() {
        return getPage().getIssue();
    }

    @Override
    public String getIssueID() {
        return getIssue().getID();
    }

    @Override
    public int getIntraPagePriority() {
        // All thumbnail operations share priority 0.
        return 0;
    }

    @Override
    public Orientation getOrientation() {
        return mPageOrientation.getOrientation();
    }

    @Override
    public Page getPage() {
        return mPageOrientation.getPage();
    }

    @Override
    public int getPageIndex() {
        return getPage().getIndexInIssue();
    }

    @Override
    public String toString() {
        StringBuffer invoking = new StringBuffer(super.toString());
        // The base string ends with " }", so inserting at length minus 2 places the file path
        // inside the braces, e.g. "...isCancelled=false, pageFile='a.jpg' }".
        invoking.insert(invoking.length() - 2, ", pageFile='" + mPageOrientation.getPageFileReference().getFilePath() + "'");
        return invoking.toString();
    }
}
