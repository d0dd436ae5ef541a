/*
 * Declares the download manager contract. Downloads are stopped or cancelled one at a time, keyed
 * by remote URL, or all at once. A download is started either for the whole remote file or for a
 * from-to range. Each start call passes a save path, a thread count, a caller tag, a progress
 * listener and a status listener.
 */
package com.sl.dbfairypark.download;

public interface IDownloadManager {

    /*
     * 停止指定路径的下载
     */
    public void stopDownload(String remoteurl);

    /*
     * 取消指定路径的下载
     */
    public void cancelDownload(String remoteurl);

    /*
     * 停止所有下载
     */
    public void stopAllDownload();

    /*
     * 取消所有下载
     */
    public void cancelAllDownload();


    /*
     * 指定网络地址，进行下载，无需指定下载区间范围
     * remoteurl：远程文件的下载地址
     * savepath：本地文件存放地址
     * threadCount：下载的线程数量
     * listener：下载的回调接口，监听下载状态
     */
    public void startPointDownload(String remoteurl, String savepath, int threadCount, Object tag, IOnProgressChangeListener listener, IOnDownLoadStatusChangeListener dsListener);

    /*
     * 指定网络地址，from与to进行下载
     * remoteurl：远程文件的下载地址
     * savepath：本地文件存放地址
     * threadCount：下载的线程数量
     * from：起始标记
     * to：结束标记
     * listener：下载的回调接口，监听下载状态
     */
    public void startdownload(String remoteurl, String savepath, long from, long to, int threadCount, Object tag, IOnProgressChangeListener listener, IOnDownLoadStatusChangeListener dsListener);
}
