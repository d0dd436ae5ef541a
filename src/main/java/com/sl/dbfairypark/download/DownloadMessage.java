/*
 * Plain data object that a worker thread fills to report progress or a status change for one URL;
 * mType selects which fields the handler reads.
 */
package com.sl.dbfairypark.download;

public class DownloadMessage {
    public static final int KEY_MESSAGE_TYPE_STATUS = 1;//状态
    public static final int KEY_MESSAGE_TYPE_PROGRESS = 2;//进度

    public static final int KEY_DOWNLOAD_TYPE_FILE = 0;
    public static final int KEY_DOWNLOAD_TYPE_IMAGE = 1;
    public static final int KEY_DOWNLOAD_TYPE_APP = 2;

    public int mType;
    public int mDownloadType;
    public String mRemoteurl;
    public String mSavePath;
    public Exception mException;
    public long mPosition;
    public long mTotal;
    /**
     * Starts at 0, which the handler treats as a finishing status like 255, so a status message
     * must set mStatus explicitly.
     */
    public int mStatus = 0;
    public Object mTag;
}
