/*
 * Lazily created singleton that hands download requests to the DownloadManager singleton. The
 * constructor fetches the manager once. Each start, stop and cancel method forwards its arguments
 * unchanged, and does nothing when the manager reference is null. Callers therefore get the same
 * manager state through this class as through the manager itself.
 */
package com.sl.dbfairypark.download;

public class DownloadController implements IDownloadController {
    /**
     * Set on the first getInstance call and kept for the life of the process.
     */
    private static DownloadController mInstance = null;
    private IDownloadManager mDownloadManager;

    /**
     * Private so that getInstance is the only way to obtain an instance; the manager is fetched
     * here, before any forwarding method can run.
     */
    private DownloadController() {
        super();
        initDownloadManager();
    }

    public static DownloadController getInstance() {
        if (mInstance == null) {
            mInstance = new DownloadController();
        }
        return mInstance;
    }

    @Override
    public void initDownloadManager() {
        mDownloadManager = DownloadManager.getInstance();
    }

    /**
     * Downloads the range from startPosition to endPositon. The manager skips the call when the
     * same URL is already running to the same savePath.
     */
    public void startDownload(String remoteUrl, String savePath, long startPosition,
                              long endPositon, int downloadType, Object tag,
                              IOnProgressChangeListener progressListener,
                              IOnDownLoadStatusChangeListener downloadListener) {
        if (mDownloadManager != null) {
            mDownloadManager.startdownload(remoteUrl, savePath, startPosition,
                    endPositon, downloadType, tag, progressListener, downloadListener);
        }
    }

    /**
     * Resumes a download: the manager starts from the current length of the file at savePath, or
     * from 0 when no file exists yet.
     */
    public void startPointDownload(String remoteUrl, String savePath, int downloadType, Object tag,
                                   IOnProgressChangeListener progressListener,
                                   IOnDownLoadStatusChangeListener downloadListener) {
        if (mDownloadManager != null) {
            mDownloadManager.startPointDownload(remoteUrl, savePath, downloadType, tag, progressListener, downloadListener);
        }
    }

    /**
     * Stops the transfer and drops its listeners but keeps the partial file, so startPointDownload
     * can continue from it later.
     */
    public void stopDownload(String remoteUrl) {
        if (mDownloadManager != null) {
            mDownloadManager.stopDownload(remoteUrl);
        }
    }

    public void stopAllDownload() {
        if (mDownloadManager != null) {
            mDownloadManager.stopAllDownload();
        }
    }

    /**
     * Like stopDownload, but also deletes the saved file, so a later resume starts from byte 0.
     */
    public void cancelDownload(String remoteUrl) {
        if (mDownloadManager != null) {
            mDownloadManager.cancelDownload(remoteUrl);
        }
    }

    public void cancelAllDownload() {
        if (mDownloadManager != null) {
            mDownloadManager.cancelAllDownload();
        }
    }

}
