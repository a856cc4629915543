/*
 * Fetches an issue's metadata into memory through the download queue and turns it into an Issue.
 * The bytes can first pass through a DataProcessor supplied by the listener, such as a decryptor.
 * Processing and XML parsing run on the background executor, and the result is delivered on the
 * main thread. setListener must be called before startDownload, which asserts that a listener is
 * set and that the object is not cancelled. Every callback checks the cancel flag and the listener
 * first, so after cancel no event reaches the listener.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.IssueXMLParser;
import fi.selbenix.maggio.reader.model.XMLParsingException;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executor;

public class MetadataDownload {
  private IUrlDownloadQueue mURLDownloadQueue;
  private Executor mBackgroundExecutor;
  private Listener mListener;
  private URLDownload mURLDownload;
  private boolean mCancelled;
  /**
   * A positive value is the minimum number of processed bytes accepted; zero or a negative value
   * disables the check.
   */
  private long mRequiredContentLength;

  public MetadataDownload(IUrlDownloadQueue urlDownloadQueue, Executor backgroundExecutor) {
    mURLDownloadQueue = urlDownloadQueue;
    mBackgroundExecutor = backgroundExecutor;
  }

  /**
   * Calling it again has no effect; the download is dropped so its reference is no longer held.
   */
  public void cancel() {
    if (!mCancelled) {
      mCancelled = true;
      if (mURLDownload != null) {
        mURLDownload.cancel();
        mURLDownload = null;
      }
    }
  }

  public boolean isCancelled() {
    return mCancelled;
  }

  public void setListener(Listener listener) {
    mListener = listener;
  }

  public void startDownload(URL url, long requiredContentLength) {
    Assertions.assertTrue(!mCancelled);
    Assertions.assertTrue(mListener != null);

    mRequiredContentLength = requiredContentLength;
    // An in-memory download, so getDownloadedBytes can return the whole body when it completes.
    mURLDownload = mURLDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
    mURLDownload.setListener(new URLDownload.Listener() {
      @Override
      public void onDownloadProgress(URLDownload urlDownload) {
        if (isCancelled() || getListener() == null) {
          return;
        }

        getListener().metadataDownloadProgressed(MetadataDownload.this, urlDownload.getReceivedTotalLength(), urlDownload.getExpectedTotalContentLength());
      }

      @Override
      public void onStart(URLDownload urlDownload) {
        if (isCancelled() || getListener() == null) {
          return;
        }

        getListener().metadataDownloadDidStart(MetadataDownload.this);
      }

      @Override
      public void onCompletion(URLDownload urlDownload, boolean success, Exception error) {
        if (isCancelled() || getListener() == null) {
          return;
        }

        if (!success) {
          getListener().metadataDownloadDidFailWithError(MetadataDownload.this, new Exception("Download was not successful."));
          return;
        }

        final int httpStatusCode = getURLDownload().getHttpStatusCode();

        // Only 200 and 206 go on to processing; any other status ends the download with an error.
        switch (httpStatusCode) {
          case 200: // intentional fall through
          case 206:
            break;
          default:
            String errorMsg = String.format(Locale.US, "Download from URL '%s' failed HTTP status code %d.", getURLDownload().getURL(), httpStatusCode);
            Log.error(errorMsg);

            getListener().metadataDownloadDidFailWithError(MetadataDownload.this, new Exception(errorMsg));
            return;
        }

        // The bytes and the processor are taken on the callback thread before the hand-off. The
        // listener is asked for a processor once per completion.
        final byte[] downloadedBytes = urlDownload.getDownloadedBytes();
        final DataProcessor dataProcessor = getListener().metadataDownloadDataProcessor(MetadataDownload.this);

        // Decryption and parsing can be slow, so they run off the thread that delivers download
        // callbacks.
        getBackgroundExecutor().execute(new Runnable() {
          @Override
          public void run() {
            byte[] xmlBytes = downloadedBytes;

            if (dataProcessor != null) {
              // processOnlyChunk runs process and then processFinal over the whole buffer, and
              // returns null if either step fails.
              xmlBytes = dataProcessor.processOnlyChunk(downloadedBytes);
            }

            Issue issue = null;
            Exception error = null;

            if (xmlBytes == null) {
              error = new Exception("Metadata processing failed");
            } else if (MetadataDownload.this.getRequiredContentLength() > 0 && xmlBytes.length < MetadataDownload.this.getRequiredContentLength()) {
              error = new Exception("Metadata content length mismatch: expected " + MetadataDownload.this.getRequiredContentLength() + ", got " + xmlBytes.length);
            } else {
              final IssueXMLParser parser = new IssueXMLParser();

              try {
                issue = parser.parse(new ByteArrayInputStream(xmlBytes));
              } catch (XMLParsingException e) {
                Log.error("error parsing xml", e);
                error = new Exception("XML parsing error", e);
              }
            }

            final Issue finalIssue = issue;
            final Exception finalError = error;
            // The bytes later passed to the listener as rawData are these processed bytes, not the
            // downloaded ones.
            final byte[] processedBytes = xmlBytes;

            // The result goes back to the main thread. Cancellation is checked again there, so
            // a cancel made while parsing gets no callback.
            final Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable() {
              @Override
              public void run() {
                if (isCancelled() || getListener() == null) {
                  return;
                }

                // Success needs both a parsed issue and no recorded error; in every other case the
                // error is passed on.
                if (finalIssue != null && finalError == null) {
                  getListener().metadataDownloadDidSucceed(MetadataDownload.this, processedBytes, finalIssue);
                } else {
                  getListener().metadataDownloadDidFailWithError(MetadataDownload.this, finalError);
                }
              }
            });
          }
        });
      }
    });

    // The download is queued only after its listener is attached, so no callback can fire without
    // one.
    mURLDownloadQueue.queueDownload(mURLDownload);
  }

  private Executor getBackgroundExecutor() {
    return mBackgroundExecutor;
  }

  private Listener getListener() {
    return mListener;
  }

  private long getRequiredContentLength() {
    return mRequiredContentLength;
  }

  private URLDownload getURLDownload() {
    return mURLDownload;
  }

  public interface Listener {
    void metadataDownloadDidFailWithError(MetadataDownload metadata, Exception error);
    void metadataDownloadDidStart(MetadataDownload metadata);
    void metadataDownloadDidSucceed(MetadataDownload metadata, byte[] rawData, Issue issue);
    void metadataDownloadProgressed(MetadataDownload metadata, long currentDataLength, long expectedLength);
    /**
     * Returning null makes the downloaded bytes go to the parser unchanged.
     */
    DataProcessor metadataDownloadDataProcessor(MetadataDownload metadata);
  }
}
