/*
 * Worker controls: stop it, ask whether it is running, read its save path.
 */
package com.sl.dbfairypark.download;

public interface IDownloadThread {

	public void stopConnection();

	public boolean isRunning();

	public String getSavePath();
}
