/*
 * Declares a single no-argument setup call for download management.
 */
package com.sl.dbfairypark.download;

public interface IDownloadController {

    public void initDownloadManager();
}
