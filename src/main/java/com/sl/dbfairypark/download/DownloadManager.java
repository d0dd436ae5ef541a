/*
 * Runs file downloads on a pool of five worker threads and sends their progress and status back to
 * listeners through an Android Handler. Each request is keyed by its remote URL in four maps: the
 * progress listener, the status listener, the save path and the running thread. A start call fills
 * the maps before it submits the thread. Stop and cancel remove the entries and close the
 * connection. The handler delivers each DownloadMessage to the listener registered for its URL,
 * and on a finishing status it removes the thread and listener entries itself.
 */
package com.sl.dbfairypark.download;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager implements IDownloadManager {
    /**
     * Lazy singleton with no locking; the first call to getInstance also creates the Handler, so
     * it has to happen on a thread that has a Looper.
     */
    private static DownloadManager mInstance = null;

    /**
     * Together with the three maps below, keyed by remote URL, so only one request per URL is
     * tracked at a time; a second start for the same URL replaces the earlier entries.
     */
    private HashMap<String, IOnProgressChangeListener> mProgressChangeListenerMap;
    private HashMap<String, IOnDownLoadStatusChangeListener> mDownloadStatusChangListenerMap;
    private HashMap<String, String> mDownloadSaveLocalPathMap;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates it, so
     * listener callbacks run on that thread and not on the worker threads.
     */
    private Handler mMessageHandler;
    /**
     * Fixed pool of five threads: at most five downloads run at once, and later submissions wait
     * in the pool's queue.
     */
    private ExecutorService mExecutorService;
    private HashMap<String, IDownloadThread> mDownloadThreadMap;

    private DownloadManager() {
        super();
        initExecutorService();
        initHashMaps();
        initMessageHandler();
    }

    public static DownloadManager getInstance() {
        if (mInstance == null) {
            mInstance = new DownloadManager();
        }
        return mInstance;
    }

    @Override
    public void startdownload(String remoteUrl, String savePath, long startPosition,
                              long endPositon, int downloadType, Object tag,
                              IOnProgressChangeListener progressListener,
                              IOnDownLoadStatusChangeListener downloadListener) {
        if (remoteUrl == null || savePath == null) {//判断地址是否为空，存储路径是否为空
            return;
        }

        // Skips the request only when the same URL is still running to the same path. A running
        // URL with a different path, or a finished one, is started again and overwrites the map
        // entries.
        if (mDownloadThreadMap != null) {
            IDownloadThread downloadThread = mDownloadThreadMap.get(remoteUrl);
            //判断要下载的任务是否已经加入了下载链表，如果满足就不用加入下载队列
            if (downloadThread != null
                    && downloadThread.isRunning()
                    && savePath.equals(downloadThread.getSavePath())) {
                return;
            }
        }

        // Listeners are registered before the thread is submitted, so the first message the thread
        // posts already finds them.
        if (mDownloadStatusChangListenerMap != null) {
            synchronized (mDownloadStatusChangListenerMap) {
                mDownloadStatusChangListenerMap.put(remoteUrl, downloadListener);
            }
        }
        if (mProgressChangeListenerMap != null) {
            synchronized (mProgressChangeListenerMap) {
                mProgressChangeListenerMap.put(remoteUrl, progressListener);
            }
        }
        if (mDownloadSaveLocalPathMap != null) {
            synchronized (mDownloadSaveLocalPathMap) {
                mDownloadSaveLocalPathMap.put(remoteUrl, savePath);
            }
        }

        // The thread gets the shared handler, and all its progress and status reports go through
        // it.
        DownloadThread downloadThread = new DownloadThread(remoteUrl, savePath, startPosition,
                endPositon, tag, mMessageHandler);
        // With no executor, the thread is neither recorded in the map nor run.
        if (mExecutorService != null) {
            if (mDownloadThreadMap != null) {
                synchronized (mDownloadThreadMap) {
                    mDownloadThreadMap.put(remoteUrl, downloadThread);
                }
            }
            mExecutorService.submit(downloadThread);
        }
    }

    @Override
    public void startPointDownload(String remoteUrl, String savePath, int downloadType, Object tag,
                                   IOnProgressChangeListener progressListener,
                                   IOnDownLoadStatusChangeListener downloadListener) {
        // Unlike startdownload, this does not check for a running thread, so a second call for the
        // same URL starts another thread and replaces the map entry.
        if (remoteUrl == null || savePath == null) {//判断地址是否为空，存储路径是否为空
            return;
        }


        if (mDownloadStatusChangListenerMap != null) {
            synchronized (mDownloadStatusChangListenerMap) {
                mDownloadStatusChangListenerMap.put(remoteUrl, downloadListener);
            }
        }
        if (mProgressChangeListenerMap != null) {
            synchronized (mProgressChangeListenerMap) {
                mProgressChangeListenerMap.put(remoteUrl, progressListener);
            }
        }
        if (mDownloadSaveLocalPathMap != null) {
            synchronized (mDownloadSaveLocalPathMap) {
                mDownloadSaveLocalPathMap.put(remoteUrl, savePath);
            }
        }

        // The resume offset is the current file size. For example, a 4096-byte partial file makes
        // the thread start at byte 4096, and a missing file makes it start at 0.
        long downloadedBytes = 0;//已下载的字节数
        File file = new File(savePath);
        if (file.exists()) {
            downloadedBytes = file.length();
        }
        DownloadThread downloadThread = new DownloadThread(remoteUrl, savePath, downloadedBytes,
                0, tag, mMessageHandler);
        if (mExecutorService != null) {
            if (mDownloadThreadMap != null) {
                synchronized (mDownloadThreadMap) {
                    mDownloadThreadMap.put(remoteUrl, downloadThread);
                }
            }
            mExecutorService.submit(downloadThread);
        }
    }



    @Override
    public void stopDownload(String remoteUrl) {
        if (remoteUrl == null) {
            return;
        }

        // The thread is removed and its connection closed while the lock is held, so the handler
        // cannot remove the same entry at the same time.
        if (mDownloadThreadMap != null) {
            synchronized (mDownloadThreadMap) {
                IDownloadThread downloadThread = mDownloadThreadMap.remove(remoteUrl);
                if (downloadThread != null) {
                    downloadThread.stopConnection();
                }
            }
        }

        // With the listeners gone, any message the stopped thread still posts finds no listener,
        // and the caller gets no further callbacks.
        if (mProgressChangeListenerMap != null) {
            synchronized (mProgressChangeListenerMap) {
                mProgressChangeListenerMap.remove(remoteUrl);
            }
        }
        if (mDownloadStatusChangListenerMap != null) {
            synchronized (mDownloadStatusChangListenerMap) {
                mDownloadStatusChangListenerMap.remove(remoteUrl);
            }
        }
        // The file at the save path is left on disk; only the mapping is dropped.
        if (mDownloadSaveLocalPathMap != null) {
            synchronized (mDownloadSaveLocalPathMap) {
                mDownloadSaveLocalPathMap.remove(remoteUrl);
            }
        }
    }

    @Override
    public void stopAllDownload() {
        if (mDownloadThreadMap != null) {
            // iterate over a copy, stopDownload removes entries from the map
            for (String url : new ArrayList<String>(mDownloadThreadMap.keySet())) {
                stopDownload(url);
            }
        }
    }

    /**
     * Same cleanup as stopDownload, plus deletion of the saved file, so a later resume starts
     * from 0.
     */
    @Override
    public void cancelDownload(String remoteUrl) {
        if (remoteUrl == null) {
            return;
        }

        if (mDownloadThreadMap != null) {
            synchronized (mDownloadThreadMap) {
                IDownloadThread downloadThread = mDownloadThreadMap.remove(remoteUrl);
                if (downloadThread != null) {
                    downloadThread.stopConnection();
                }
            }
        }
        if (mProgressChangeListenerMap != null) {
            synchronized (mProgressChangeListenerMap) {
                mProgressChangeListenerMap.remove(remoteUrl);
            }
        }
        if (mDownloadStatusChangListenerMap != null) {
            synchronized (mDownloadStatusChangListenerMap) {
                mDownloadStatusChangListenerMap.remove(remoteUrl);
            }
        }
        if (mDownloadSaveLocalPathMap != null) {
            synchronized (mDownloadSaveLocalPathMap) {
                // The mapping is removed and its path is read in one step; the boolean result of
                // delete is ignored, so a file that cannot be deleted stays on disk silently.
                String savePath = mDownloadSaveLocalPathMap.remove(remoteUrl);
                if (savePath != null) {
                    new File(savePath).delete();
                }
            }
        }
    }

    @Override
    public void cancelAllDownload() {
        if (mDownloadThreadMap != null) {
            // iterate over a copy, cancelDownload removes entries from the map
            for (String url : new ArrayList<String>(mDownloadThreadMap.keySet())) {
                cancelDownload(url);
            }
        }
    }

    private void initExecutorService() {
        mExecutorService = Executors.newFixedThreadPool(5);
    }

    private void initHashMaps() {
        mProgressChangeListenerMap = new HashMap<String, IOnProgressChangeListener>();
        mDownloadStatusChangListenerMap = new HashMap<String, IOnDownLoadStatusChangeListener>();
        mDownloadSaveLocalPathMap = new HashMap<String, String>();
        mDownloadThreadMap = new HashMap<String, IDownloadThread>();
    }

    /**
     * Each message carries its URL, and the handler uses it to pick the listener.
     */
    private void initMessageHandler() {
        mMessageHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // A message without a DownloadMessage payload is dropped.
                if (mDownloadStatusChangListenerMap == null ||
                        msg == null || msg.obj == null) {
                    return;
                }
                // The cast assumes that every obj posted to this handler is a DownloadMessage.
                DownloadMessage downloadMessage = (DownloadMessage) msg.obj;
                // The status-map lock also covers the progress lookup, so a stop or cancel on
                // another thread cannot remove the entries in the middle of a delivery.
                synchronized (mDownloadStatusChangListenerMap) {
                    // Progress is passed on as the raw position and total; this method does not
                    // compute a percentage.
                    if (downloadMessage.mType == DownloadMessage.KEY_MESSAGE_TYPE_PROGRESS) {
                        if (mProgressChangeListenerMap != null) {
                            IOnProgressChangeListener progressListener =
                                    mProgressChangeListenerMap.get(downloadMessage.mRemoteurl);
                            if (progressListener != null) {
                                progressListener.onProgressChange(downloadMessage.mPosition,
                                        downloadMessage.mTotal);
                            }
                        }
                    } else if (downloadMessage.mType == DownloadMessage.KEY_MESSAGE_TYPE_STATUS) {
                        IOnDownLoadStatusChangeListener downloadListener;
                        // statuses 0 and 255 end the download and release its entries
                        if (downloadMessage.mStatus == DownloadThread.STATUS_DONE ||
                                downloadMessage.mStatus == DownloadThread.STATUS_FAIL)
                        {
                            // Removing the thread entry here means a later startdownload for the
                            // same URL is no longer blocked by the running-thread check.
                            if (mDownloadThreadMap != null) {
                                synchronized (mDownloadThreadMap) {
                                    IDownloadThread downloadThread = mDownloadThreadMap
                                            .remove(downloadMessage.mRemoteurl);
                                    if (downloadThread != null) {
                                        downloadThread.stopConnection();
                                    }
                                }
                            }
                            // The status listener is taken out of the map but still called once
                            // below with the final status; the save-path entry stays, so a later
                            // cancelDownload can still delete the file.
                            downloadListener =
                                    mDownloadStatusChangListenerMap.remove(downloadMessage.mRemoteurl);
                            mProgressChangeListenerMap.remove(downloadMessage.mRemoteurl);
                        } else {
                            // Any other status leaves the listeners registered, so further
                            // progress and status messages still reach them.
                            downloadListener = mDownloadStatusChangListenerMap.get(downloadMessage.mRemoteurl);
                        }

                        if (downloadListener != null) {
                            downloadListener.onDownloadStatusChange(downloadMessage.mRemoteurl,
                                    downloadMessage.mStatus);
                        }
                    }
                }
            }

        };
    }
}
