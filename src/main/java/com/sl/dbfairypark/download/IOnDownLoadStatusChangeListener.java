package com.sl.dbfairypark.download;

/**
 * 下载状态变化接口
 */
public interface IOnDownLoadStatusChangeListener {

    /**
     *
     * @param url         需要下载的视屏url
     * @param status     当前的下载状态
     */
    public void onDownloadStatusChange(String url, int status);
}
