/*
 * Downloads one issue's content into a local file through a shared download queue and turns the
 * download's callbacks into Listener events on the main thread. A caller can first call
 * startProcessingExistingFile, which reads the existing file's length on the file-system executor.
 * If that length already equals the required length, continueDownload reports success without any
 * network traffic; otherwise it queues the download. Responses are checked for status code and
 * content length, and a required length that is unknown is learned from the first response. On
 * completion, 200 or 206 is a success, a transport failure is retried once, and anything else is
 * reported as an error.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.MutableBoolean;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * Download object for issue content.
 */
public class IssueDownload {
  private final File mDestinationFile;
  private final Handler mMainThreadHandler;
  private final Executor mFileSystemExecutor;
  private final IUrlDownloadQueue mURLDownloadQueue;

  private URLDownload mURLDownload;
  private Listener mListener;
  /**
   * A negative value means the length is unknown, and the first response with a positive expected
   * length fills it in. A positive value is checked against what the server announces. Zero skips
   * both.
   */
  private long mRequiredContentLength;
  /**
   * Set from the local file's length when an existing file is examined.
   */
  private long mProcessedBytesCount;
  private boolean mCancelled;
  /**
   * True only when the existing file already has exactly the required length, so no download is
   * needed.
   */
  private boolean mProcessingFoundFullFile;

  public IssueDownload(IUrlDownloadQueue urlDownloadQueue, Executor fileSystemExecutor, URL url, File localFilePath,
                       long requiredBytesLength) {
    mURLDownloadQueue = urlDownloadQueue;
    mFileSystemExecutor = fileSystemExecutor;
    mMainThreadHandler = new Handler(Looper.getMainLooper());
    mRequiredContentLength = requiredBytesLength;

    mDestinationFile = localFilePath;
    mCancelled = false;

    // The download object is created once and queued again by startDownload on retries and
    // resumes. Only cancel or a rejected response clears it.
    mURLDownload = urlDownloadQueue.getUrlDownloadFactory().downloadToFile(url, localFilePath);
    mURLDownload.setConnectTimeout(60000);
    mURLDownload.setReadTimeout(60000);

    // A final holder is used because the anonymous listener can only capture effectively final
    // locals. It allows one automatic retry per run of failures.
    final MutableBoolean hasRetriedNetworkError = new MutableBoolean(false);

    // @formatter:off
    mURLDownload.setListener(new URLDownload.Listener() {
      @Override
      public void onCompletion(URLDownload urlDownload, boolean success, Exception error) {
        Assertions.assertMainThread();

        if (isCancelled()) {
          return;
        }

        if (!success) {
          // On the first failure, continueDownload re-queues the same download, or reports success
          // if the existing file is already complete.
          if (!hasRetriedNetworkError.getValue()) {
            continueDownload();
            hasRetriedNetworkError.setValue(true);
          } else {
            // On a second failure in a row, the error is reported and the flag is cleared, so the
            // next failure after a fresh start gets its own retry.
            if (getListener() != null) {
              getListener().issueDownloadDidFailWithError(IssueDownload.this, new DownloadErrorException("Download was not successful."));
            }

            hasRetriedNetworkError.setValue(false);
          }

          return;
        }
        // Any finished transfer, whatever its status, resets the retry allowance.
        hasRetriedNetworkError.setValue(false);

        final int httpStatusCode = urlDownload.getHttpStatusCode();

        switch (httpStatusCode) {
          case 200: // intentional fall through
          case 206:
            if (getListener() != null) {
              getListener().issueDownloadDidSucceed(IssueDownload.this);
            }
            break;
          // Every status other than 200 or 206 at completion is reported as a failure.
          default:
            String errorMsg = String.format(Locale.US, "Download from URL '%s' failed HTTP status code %d.",
                urlDownload.getURL(), httpStatusCode);
            Log.error(errorMsg);

            if (getListener() != null) {
              getListener().issueDownloadDidFailWithError(IssueDownload.this, new Exception(errorMsg));
            }
            break;
        }
      }

      @Override
      public void onDownloadProgress(URLDownload urlDownload) {
        if (getListener() != null) {
          getListener().issueDownloadBytesReceived(IssueDownload.this, urlDownload.getReceivedTotalLength(), urlDownload.getExpectedTotalContentLength());
        }
      }

      @Override
      public void onReceivedResponse(URLDownload urlDownload) {
        Assertions.assertMainThread();

        if (isCancelled()) {
          return;
        }

        int statusCode = urlDownload.getHttpStatusCode();

        // Rejecting the response cancels the download and drops the reference, so later
        // startDownload or continueDownload calls do nothing.
        if (statusCode != 200 && statusCode != 206 && statusCode != 416) { // 416 Requested Range Not Satisfiable,
          // if requested range is EOF
          urlDownload.cancel();
          mURLDownload = null;

          if (getListener() != null) {
            getListener().issueDownloadDidFailWithError(IssueDownload.this, new Exception("Received HTTP status code: " + statusCode));
          }

          return;
        }

        final boolean isPartial = statusCode == 206;
        // This is the byte offset the download asked to resume from. A 200 answer to a nonzero
        // range means the server sent the whole file instead.
        final long startOffsetWhenPartial = urlDownload.getRangeBeginValue();

        if (startOffsetWhenPartial > 0 && !isPartial) {
          Log.warn("Server didn't resume download for url " + urlDownload.getURL());
        }

        final long expectedContentLength = urlDownload.getExpectedTotalContentLength();

        if (expectedContentLength > 0) { // < 0 means unknown
          // True when a required length was given and the server disagrees. For example, a
          // required 5000000 against an expected 4900000 fails the download.
          final boolean received = getRequiredContentLength() > 0 &&
              getRequiredContentLength() != expectedContentLength;

          if (getRequiredContentLength() < 0) {
            setRequiredContentLength(expectedContentLength);

            if (getListener() != null) {
              getListener().issueDownloadReceivedRequiredContentLength(IssueDownload.this, getRequiredContentLength());
            }
          } else if (received) {
            String errorMsg = String.format(Locale.US, "Received expected content length %d doesn't match required length %d for URL '%s'.", expectedContentLength, getRequiredContentLength(), urlDownload.getURL());
            Log.error(errorMsg);

            urlDownload.cancel();
            mURLDownload = null;

            if (getListener() != null) {
              getListener().issueDownloadDidFailWithError(IssueDownload.this, new Exception(errorMsg));
            }

            return;
          }
        }

        if (getListener() != null) {
          // The offset is passed only for a 206, so a 200 tells the listener to write from byte 0.
          getListener().issueDownloadReceivedResponse(IssueDownload.this, isPartial, isPartial ? startOffsetWhenPartial : 0);
        }
      }

      @Override
      public void onStart(URLDownload urlDownload) {
        Assertions.assertMainThread();

        if (!isCancelled() && getListener() != null) {
          getListener().issueDownloadDidStart(IssueDownload.this);
        }
      }
    });
    // @formatter:on
  }

  /**
   * Runs on the file-system executor. Only the file length is read, and the listener is then
   * notified on the main thread through the handler.
   */
  private void readAndNotifyDataForExistingFile() {
    Assertions.assertNotMainThread();

    mProcessedBytesCount = mDestinationFile.length();

    // For example, a required length of 3145728 and a file of 3145728 bytes give true. An unknown
    // required length (-1) always gives false.
    mProcessingFoundFullFile = getRequiredContentLength() > 0 && getRequiredContentLength() == mProcessedBytesCount;
    if (isCancelled()) {
      return;
    }

    mMainThreadHandler.post(() -> {
      if (!isCancelled() && getListener() != null) {
        getListener().issueDownloadDidProcessExistingFile(IssueDownload.this);
      }
    });
  }

  /**
   * Calling it again has no effect. Dropping the download means startDownload cannot restart it.
   */
  public void cancel() {
    if (!isCancelled()) {
      mCancelled = true;
      if (mURLDownload != null) {
        mURLDownload.cancel();
        mURLDownload = null;
      }
    }
  }

  /**
   * For a complete existing file, the listener gets a partial response at the file's end and then
   * success, both synchronously on the caller's thread.
   */
  public void continueDownload() {
    if (mProcessingFoundFullFile) {
      if (getListener() != null) {
        getListener().issueDownloadReceivedResponse(this, true, mProcessedBytesCount);
        getListener().issueDownloadDidSucceed(IssueDownload.this);
      }
    } else {
      startDownload();
    }
  }

  public long getTotalDownloadedLength() {
    if (mProcessingFoundFullFile) {
      return mProcessedBytesCount;
    }

    // After cancel or a rejected response the download is null, so this reports 0.
    return mURLDownload != null ? mURLDownload.getReceivedTotalLength() : 0;
  }

  public void setListener(Listener listener) {
    mListener = listener;
  }

  public void startDownload() {
    if (mURLDownload != null) {
      // Clears the cancel flag before queueing so the callbacks are not suppressed.
      mCancelled = false;
      mURLDownloadQueue.queueDownload(mURLDownload);
    }
  }

  /**
   * Starts reading existing file if exists. Reads only its length and doesn't process content.
   *
   * @return false if file does not exist (listener won't be called)
   */
  public boolean startProcessingExistingFile() {
    // The false result is returned synchronously and no listener callback follows it.
    if (!mDestinationFile.exists()) {
      return false;
    }

    mFileSystemExecutor.execute(this::readAndNotifyDataForExistingFile);

    return true;
  }

  private boolean isCancelled() {
    return mCancelled;
  }

  private long getRequiredContentLength() {
    return mRequiredContentLength;
  }

  private void setRequiredContentLength(long requiredContentLength) {
    mRequiredContentLength = requiredContentLength;
  }

  private Listener getListener() {
    return mListener;
  }

  /**
   * All methods have empty default bodies, so subclasses override only the events they need.
   */
  @SuppressWarnings("EmptyMethod")
  public static abstract class Listener {
    /**
     * Called on download progress.
     *
     * @param bytesTotalProcessed received total length in bytes
     * @param bytesTotalRequired  expected total content length in bytes
     */
    public void issueDownloadBytesReceived(IssueDownload issueDownload, long bytesTotalProcessed, long bytesTotalRequired) {
    }

    public void issueDownloadDidFailWithError(IssueDownload issueDownload, Exception error) {
    }

    public void issueDownloadDidProcessExistingFile(IssueDownload issueDownload) {
    }

    public void issueDownloadDidStart(IssueDownload issueDownload) {
    }

    public void issueDownloadDidSucceed(IssueDownload issueDownload) {
    }

    public void issueDownloadReceivedRequiredContentLength(IssueDownload issueDownload, long requiredContentLength) {
    }

    /**
     * Called when receives response.
     */
    public void issueDownloadReceivedResponse(IssueDownload issueDownload, boolean partialContentResponseCode, long offset) {
    }
  }
}
