package com.sl.dbfairypark.download;

/**
 * 下载过程回调接口
 */
public interface IOnProgressChangeListener {

	/*
	 * 下载过程中，通知外界当前所下载文件进度
	 * offset为相对于totallen的偏移量
	 */
	public void onProgressChange(long offset, long totallen);

}
