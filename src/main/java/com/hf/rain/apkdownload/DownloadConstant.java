/*
 * Download constants: the notification id APKDownLoader posts under, plus message codes.
 */
package com.hf.rain.apkdownload;

/**
 * 下载使用的常量标志
 *
 */
public interface DownloadConstant {
	/**
	 * 通知栏标识
	 */
	int NOTIFACTION_ID = 8537;
	int SERVER_ERROR = 101;
	int SETUP_APP = 102;
}
