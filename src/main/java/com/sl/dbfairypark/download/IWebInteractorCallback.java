/*
 * Callbacks for download progress, given as position and total, and for status per URL.
 */
package com.sl.dbfairypark.download;

public interface IWebInteractorCallback {

    public void onDownloadProgressChanged(long position, long total);

    public void onDownloadStatusChangedListener(String url, int status);

}
