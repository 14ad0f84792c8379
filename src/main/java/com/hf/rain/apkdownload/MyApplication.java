/*
 * Application subclass whose static isLoading flag APKDownLoader sets while a download runs.
 */
package com.hf.rain.apkdownload;

import android.app.Application;

public class MyApplication extends Application {

	// 是否在下载标志
	public static boolean isLoading = false;
}
