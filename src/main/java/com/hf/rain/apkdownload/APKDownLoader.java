/*
 * Checks the server for a newer app package, downloads it in the background and starts the system
 * installer. checkVersion asks CommonAPI for the version data and stores the package url in the
 * static appUrl. It then offers the download, or offers to install when checkAPKExist finds a
 * complete earlier download for the same url. DownLoadTask writes the package to external storage
 * or the app's files directory, shows percent progress in a notification, and posts SETUP_APP or
 * SERVER_ERROR to handler. On SETUP_APP, handler installs the file and records its path, size and
 * url in the version_update preferences, while MyApplication.isLoading marks a running download
 * across instances.
 */
package com.hf.rain.apkdownload;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.com.weather.api.CommonAPI;
import cn.com.weather.listener.AsyncResponseHandler;

import com.hf.rain.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检测更新和下载
 * 
 */
public class APKDownLoader {
	// 提示语
	private static String downloaderTitle;
	// 返回的安装包url
	private static String appUrl;
	// 安装包名称
	private static String fileName;
	/**
	 * Message codes sent from DownLoadTask to handler: SERVER_ERROR for any failure, SETUP_APP
	 * once the file is complete.
	 */
	private static final int SERVER_ERROR = 101;
	private static final int SETUP_APP = 102;
	private ProgressDialog mLoadingDialog;
	private Context mContext;
	// 已下载大小、下载进度
	private int downloadedSize, progress;
	// SharedPreferences
	private static final String RECORD_DOWNLOADED = "file_downloaded";
	private static final String RECORD_FILEPATH = "file_path";
	private static final String RECORD_FILESIZE = "file_size";
	private static final String RECORD_URL = "file_url";
	
	// 通知栏点击时使用的意图
	private PendingIntent pendingIntent;
	// 文件总大小
	long sizeoffile;
	// 通知栏
	private NotificationManager notificationManager;
	// 通知对象
	private Notification notification;
	/**
	 * Package file shared by checkAPKExist, DownLoadTask, installAPK and record; whichever of them
	 * set it last decides which file is installed and recorded.
	 */
	private File file;
	String fullName = "";
	
	// 文件存储的指定目录
	private final static String folderName = "/chinaweatherDecision/download";
	
	/**
	 * Once setExitFlag sets this, installAPK no longer starts the installer and progress no longer
	 * updates the notification.
	 */
	private boolean exitApp = false;
	
	public static enum CheckType{
		/**
		 * 首页刚启动时，设置界面检查更新
		 */
		MAIN,
		SETTING
	}
	
	/**
	 * Sets the static title and file name, so all instances share the values of the one built
	 * last, and prepares the notification before any download.
	 */
	public APKDownLoader(Context context){
		mContext = context;
		downloaderTitle = mContext.getString(R.string.app_name)
				+ mContext.getString(R.string.downloading_title);
		fileName = mContext.getString(R.string.update_apk_name);
		
		// 通知栏
		makeNotification();
	}
	
	/**
	 * A null type does nothing; only SETTING shows a loading dialog and tells the user when no
	 * update exists, while MAIN stays silent in those cases.
	 */
	public void checkVersion(final CheckType type){
		if(null == type){
			return;
		}
		if(type == CheckType.SETTING){
			showLoadingDialog();
		}
		CommonAPI.updateVersion(mContext, new AsyncResponseHandler() {
			@Override
			public void onComplete(JSONObject jsonObject) {
				if(null != mLoadingDialog){
					mLoadingDialog.cancel();
				}
				try {
					if (jsonObject != null) {
						String status = jsonObject.getString("status");
						if (!TextUtils.isEmpty(status) && "SUCCESS".equals(status)) {
							String msg = jsonObject.getString("msg");
							JSONObject jsonData = jsonObject.getJSONObject("data");
							// appUrl must be set before checkAPKExist runs, because that method
							// compares it with the recorded url.
							appUrl = jsonData.getString("url");
							
							boolean hasDownload = checkAPKExist();
							// A matching earlier download wins over the update dialog; with an
							// empty url and no download, nothing is shown.
							if(!TextUtils.isEmpty(appUrl) && !hasDownload){
								showUpdateDialog(msg);
							}else if(hasDownload){
								showInstallDialog();
							}
						} else {
							if(type == CheckType.SETTING){
								showMessageDialog();
							}
							// A non-success status clears the downloaded flag, path and size so a
							// later check won't offer an old package; the recorded url is left as
							// it is.
							updatedRecord();
						} 
					} else {
						if(type == CheckType.SETTING){
							showMessageDialog();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private void showLoadingDialog() {
		mLoadingDialog =  ProgressDialog.show(mContext, 
				mContext.getString(R.string.update_title), 
				mContext.getString(R.string.update_loading),
				true, true);
	}
	
	private void showUpdateDialog(String msg){
		 AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		 builder.setTitle(R.string.update_title);
		 builder.setMessage(msg); 
		 builder.setPositiveButton(R.string.btn_download, new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) {
				 // isLoading blocks a second DownLoadTask while one is running, whether it was
				 // started from this instance or another.
				 if(!MyApplication.isLoading){
					 downLoadNewVersion();
				 }else{
					 Toast.makeText(mContext, R.string.msg_is_loading, Toast.LENGTH_SHORT).show();
				 }
				 dialog.cancel();
			 }
		 });
		 builder.setNegativeButton(R.string.btn_cancel, null);
		 builder.show();
	}
	
	private void showMessageDialog(){
		 AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		 builder.setTitle(R.string.update_title);
		 builder.setMessage(R.string.update_already_latest); 
		 builder.setPositiveButton(R.string.btn_sure, new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) { 
				 dialog.cancel();
			 }
		 });
		 builder.show();
	}
	
	private void showInstallDialog(){
		 AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		 builder.setTitle(R.string.update_title);
		 builder.setMessage(R.string.update_alert); 
		 builder.setPositiveButton(R.string.btn_sure, new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) { 
				 dialog.cancel();
		         installAPK();
			 }
		 });
		 builder.setNegativeButton(R.string.btn_cancel, null);
		 builder.show();
	}
	
	private void downLoadNewVersion(){
		new DownLoadTask().execute();
	} 
	
	
	/**
	 * Created with the constructing thread's Looper, so the constructor must run on a thread that
	 * has one; messages that DownLoadTask posts from its background thread are handled there.
	 */
	@SuppressLint("HandlerLeak") 
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SERVER_ERROR:
				Toast.makeText(mContext, R.string.msg_download_error, Toast.LENGTH_LONG).show();
				break;
			case SETUP_APP:
				// Starts the installer, then records the file so the next check can offer to
				// install it again without downloading.
				installAPK();
				record();
				break;
			default:
				break;
			}
		}
	};
	
	private boolean hasSDCard() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}
	
	@SuppressLint("SdCardPath") 
	private void installAPK() {  
		try {  
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// With exitApp set, the intent is built but never started.
			if(!exitApp){
				mContext.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private void record(){
		SharedPreferences sp_version = mContext.getSharedPreferences(
				"version_update",Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = sp_version.edit();
		editor.putBoolean(RECORD_DOWNLOADED, true);
		editor.putString(RECORD_FILEPATH, fullName);
		// The size is read from the file at this point so that checkAPKExist can later tell a
		// complete file from a changed or partial one by its length.
		editor.putLong(RECORD_FILESIZE, file.length());
		editor.putString(RECORD_URL, appUrl);
		editor.commit();
	}
	
	private void updatedRecord(){
		SharedPreferences sp_version = mContext.getSharedPreferences(
				"version_update",Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = sp_version.edit();
		editor.putBoolean(RECORD_DOWNLOADED, false);
		editor.putString(RECORD_FILEPATH, "");
		editor.putLong(RECORD_FILESIZE, 0);
		editor.commit();
	}
	
	private boolean checkAPKExist(){
		try{ 
			boolean hasDownload = false;
			SharedPreferences sp_version = mContext.getSharedPreferences(
					"version_update",Context.MODE_PRIVATE); 
			hasDownload = sp_version.getBoolean(RECORD_DOWNLOADED, false);
			String filePath = sp_version.getString(RECORD_FILEPATH, "");
			long fileSize = sp_version.getLong(RECORD_FILESIZE, 0);
			// Rebuilds the package path from the recorded directory and the current fileName,
			// leaving it in file for installAPK.
			file = new File(filePath, fileName);
			// The package counts only while the server still offers the url it came from.
			if(hasDownload && file.exists() && file.length() == fileSize
					&& appUrl.equals(sp_version.getString(RECORD_URL, ""))){
				return true;
			}else {
				return false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	
	
	/**
	 * Downloads appUrl on a background thread; progress callbacks reach the UI thread through
	 * AsyncTask, while completion and errors go through handler.
	 */
	private class DownLoadTask extends AsyncTask<Void, Integer, Void> {
		// 进度加放在这
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Only a changed percent updates the notification, so many 1024-byte reads at the same
			// percent cost a single update.
			if (progress != values[0]) {
				if (!exitApp) {
					showNotification(values[0]);
					progress = values[0];
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				MyApplication.isLoading = true;
				// 下载函数
				if (hasSDCard()) {
					// With external storage mounted, the package goes under folderName there, and
					// the folders are created if needed; otherwise it goes to the app's files
					// directory.
					fullName = Environment.getExternalStorageDirectory().getPath() + folderName;
					File folder = new File(fullName);
					if (!folder.exists()) {
						folder.mkdirs();
					}
				} else {
					fullName = mContext.getFilesDir().getAbsolutePath();
				}
				
				file = new File(fullName , fileName);
				file.delete();
				
				HttpGet httpGet = new HttpGet(appUrl);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(httpGet);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					BufferedInputStream bis = new BufferedInputStream(httpResponse.getEntity().getContent());
					sizeoffile = httpResponse.getEntity().getContentLength();// 根据响应获取文件大小
					// A negative length means the response gave no content length, which the
					// percent calculation needs, so the download is treated as an error.
					if (sizeoffile < 0) {
						MyApplication.isLoading = false;
						handler.sendEmptyMessage(SERVER_ERROR);
					} else {
						FileOutputStream fos = null;
						if (hasSDCard()) {
							fos = new FileOutputStream(file);
						} else {
							// openFileOutput writes fileName into the app's files directory, the
							// same path that fullName and file point to, and world-readable mode
							// lets other apps such as the installer open it.
							fos = mContext.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
						}
						byte[] buffer = new byte[1024];
						int len = 0;
						int provalue = 0;
						while ((len = bis.read(buffer)) != -1) {
							downloadedSize += len;
							fos.write(buffer, 0, len);
							// Percent of the total size: for example, 1024 of 2048 bytes gives
							// (1024 * 100.0) / 2048 = 50.
							provalue = (int) ((downloadedSize * 100.0) / sizeoffile);
							publishProgress(provalue);
						}
						fos.flush();
						fos.close();
						bis.close();
						MyApplication.isLoading = false;
						handler.sendEmptyMessage(SETUP_APP);
					}
				} else {
					MyApplication.isLoading = false;
					handler.sendEmptyMessage(SERVER_ERROR);
				}
			} catch (Exception e) {
				// Any exception, including network or file errors, clears isLoading and reports
				// SERVER_ERROR.
				e.printStackTrace();
				MyApplication.isLoading = false;
				handler.sendEmptyMessage(SERVER_ERROR);
			}
			return null;
		}
	}
	
	/**
	 * 该方法是自定制Notification 添加其icon属性就不分析了
	 */
	private void makeNotification() {
		notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = mContext.getText(R.string.app_name);
		long when = System.currentTimeMillis();
		notification = new Notification(icon, tickerText, when);
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		Intent intent = new Intent();
		// The pending intent wraps an empty Intent, and auto-cancel removes the notification when
		// it is tapped.
		pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
		notification.setLatestEventInfo(mContext, downloaderTitle, "0%", pendingIntent);
	}

	/**
	 * 该方法追踪下载的进度
	 * 
	 * @param persent
	 */
	private void showNotification(int persent) {
		if (!exitApp) {
			notification.setLatestEventInfo(mContext, downloaderTitle,
					String.valueOf(persent) + "%", pendingIntent);
			// Below 100 percent the notification is posted or refreshed; at 100 or more it is
			// removed.
			if (100 > persent && !exitApp) {
				notificationManager
						.notify(DownloadConstant.NOTIFACTION_ID, notification);
			} else {
				notificationManager.cancel(DownloadConstant.NOTIFACTION_ID);
			}
		} else {
			notificationManager.cancel(DownloadConstant.NOTIFACTION_ID);
		}
	}

	/**
	 * 该方法是设置关闭时的时候 会将Notification取消
	 */
	private void setExitFlag() {
		// Stops later notification updates and the installer launch, and removes any progress
		// notification that is showing.
		exitApp = true;
		notificationManager.cancel(DownloadConstant.NOTIFACTION_ID);
	}
}
