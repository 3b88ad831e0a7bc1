/*
 * Downloads a new APK through the system DownloadManager and hands it to the package installer.
 * checkUpdate splits a "url#version" string and starts a downloadApkUrl worker. That worker reuses
 * a running or finished download for the same URL or enqueues a new one, then registers a
 * DownApkBroadcast and polls progress on the same thread. The poll posts status to mHandler, which
 * updates UpdateWndMgr and restarts the worker on failure. installApk and installApkHasPermission
 * cast context to Activity.
 */
package my.alvinex.common.update.manager;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;

import my.alvinex.common.DownApkBroadcast;
import my.alvinex.common.def.AndroidInfo;
import my.alvinex.common.def.DownloadApkStatus;
import my.alvinex.common.ui.UpdateWndMgr;
import my.alvinex.common.update.manager.base.HotEngine;
import my.alvinex.common.utility.file.FileUtils;

public class UpdateApkManager  extends HotEngine
{
	/* 下载中 */
	private static final int DOWNLOAD 		= 2;
	/* 下载开始 */
	private static final int DOWNLOAD_START = 1;
	private ProgressBar   mProgress;
	private TextView   mTextView;
	/**
	 * The current worker thread; checkUpdate, reTryUpdate and the failure branch interrupt it and
	 * replace it with a new one.
	 */
	downloadApkUrl   mdownloadApkUrl;

	private boolean             cancelUpdate = false;
	private String              mUrlString = "";
	private String              mApkString = "";
	private String              mApkVersion = "";
	public  String              mSavePath;
	DownApkBroadcast            downApkBroadcast;
	DownApkProgressRunnable     downApkProgressRunnable;
	/**
	 * Taken either from a matching running download or from enqueue; DownApkProgressRunnable
	 * filters its queries on it.
	 */
	private long                downApkId;
	private String              localAPkUri = "";
	/**
	 * Written by the poll loop on the worker thread and read when mHandler handles DOWNLOAD.
	 */
	private float progress;
	@Override
	public void init(Context context)
	{
		this.context = context;
	}


	public void checkUpdate(String  UrlString)
	{
		String[]   urlParts = UrlString.split("#");
		if(urlParts.length>1){
			Log.d("checkUpdate", mUrlString= urlParts[0]);
			mApkVersion = urlParts[1];
			if(mdownloadApkUrl!=null){
				mdownloadApkUrl.interrupt();
			}
			mdownloadApkUrl= new downloadApkUrl();
			mdownloadApkUrl.start();
		}

	}

	/**
	 * Reuses the URL and version from the last checkUpdate.
	 */
	public void reTryUpdate(){
		if(mdownloadApkUrl!=null){
			mdownloadApkUrl.interrupt();
		}
		mdownloadApkUrl= new downloadApkUrl();
		mdownloadApkUrl.start();
	}


	private void creationApkLoadUrl(String  Url){
		File dir = context.getExternalFilesDir("/apkFile");
		if(!dir.exists()){
			dir.mkdir();
		}
		mSavePath = dir.getAbsolutePath()+"/"+mApkVersion;


		// The file name is the last path segment with any query removed: ".../game.apk?t=1" gives
		// "game.apk".
		mApkString = Url.substring(Url.lastIndexOf('/') + 1);
		String[] nameParts = mApkString.split("[?]");
		mApkString = nameParts[0];
		DownloadManager.Request request = new  DownloadManager.Request(Uri.parse(Url));

		// setDestinationInExternalPublicDir takes only a standard public folder from API 29 on: the APK goes to mSavePath, where installApk looks
		request.setDestinationUri(Uri.fromFile(new File(mSavePath, mApkString)));
		request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Url)));
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setVisibleInDownloadsUi(true);
		request.allowScanningByMediaScanner();
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		if(downloadManager==null){
			return;
		}
		//获得符合条件的URL，主要是下载中的
		DownloadManager.Query query = new DownloadManager.Query();
		// A download already running for the same URL is adopted instead of being enqueued twice:
		// its id replaces downApkId and polling starts on it.
		query.setFilterByStatus(DownloadManager.STATUS_RUNNING);
		Cursor  downloadings = downloadManager.query(query);
		while (downloadings.moveToNext()){
			String  url = downloadings.getString(downloadings.getColumnIndex(DownloadManager.COLUMN_URI));
			String  localUri = downloadings.getString(downloadings.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
			if(url.equals(Url)){
				downApkId= Integer.parseInt(downloadings.getString(downloadings.getColumnIndex(DownloadManager.COLUMN_ID)));
				startDownloadRegister();
				localAPkUri = downloadings.getString(downloadings.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
				downloadings.close();
				return;
			}
		}
		downloadings.close();



		//获得符合条件的URL，主要是下载完成了
		DownloadManager.Query finishedQuery = new DownloadManager.Query();
		// A finished download for the same URL is installed directly, but only if the file named
		// by its title exists in this version's folder.
		finishedQuery.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
		Cursor  downloadeds = downloadManager.query(finishedQuery);
		while (downloadeds.moveToNext()){
			String  url = downloadeds.getString(downloadeds.getColumnIndex(DownloadManager.COLUMN_URI));
			String  filename = downloadeds.getString(downloadeds.getColumnIndex(DownloadManager.COLUMN_TITLE));
			if(url.equals(Url)){
				File  checkFile = new File(mSavePath,filename );
				if(checkFile.exists()){
					mApkString =  filename;
					localAPkUri = downloadeds.getString(downloadeds.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					downloadeds.close();
					installApk();
					return;
				}
			}
		}
		downloadeds.close();


		// Reached only when neither query matched; the new id is tracked and polling starts.
		downApkId = downloadManager.enqueue(request);
		mdownHandle.sendEmptyMessage(DOWNLOAD_START);

		startDownloadRegister();
	}


	private  class downloadApkUrl extends Thread{
		@Override
		public void run()
		{
			creationApkLoadUrl(mUrlString);
		}
	}

	private  void startDownloadRegister(){
		// The receiver is registered once; onDestroy unregisters it and clears the field, so a
		// later call registers again.
		if(downApkBroadcast == null) {
			downApkBroadcast = new DownApkBroadcast();
			IntentFilter filter = new IntentFilter();
			filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);  //Action当下载完成的时候进行广播
			// 当点击通知栏的通知后会产生该Action，会打开一个展示所有下载内容的界面)
			filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
			context.registerReceiver(downApkBroadcast, filter,Context.RECEIVER_EXPORTED);
		}
		if(downApkProgressRunnable == null) {
			// run is called directly, so the poll loop runs on the calling worker thread and this
			// method returns only when polling ends. While the field stays set, later calls start
			// no new poll.
			downApkProgressRunnable = new DownApkProgressRunnable(context, mHandler);
			downApkProgressRunnable.run();
		}
	}
	/**
	 * Handler(Callback) binds to the Looper of the thread that constructs this manager, so the
	 * window updates run there. Message codes share values with DownloadManager statuses: DOWNLOAD
	 * is 2, the same as STATUS_RUNNING, and STATUS_PAUSED falls to the default branch.
	 */
	private Handler mHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			switch (msg.what)
			{
				///下载中
				case DOWNLOAD:
					UpdateWndMgr.getInstance().UpdateDownProcess(95,progress, AndroidInfo.apkSize,"下载中...");
					break;
				///下载结束
				case DownloadManager.STATUS_SUCCESSFUL:
					UpdateWndMgr.getInstance().UpdateDownProcess(95,100, AndroidInfo.apkSize,"下载中...");
					break;
				case DownloadManager.STATUS_FAILED:
					// this poll has ended: the download started below gets a new one
					downApkProgressRunnable = null;
					if(mdownloadApkUrl!=null){
						mdownloadApkUrl.interrupt();
					}
					// The new worker finds the failed download in neither query, so it enqueues a
					// fresh one.
					mdownloadApkUrl= new downloadApkUrl();
					mdownloadApkUrl.start();
					break;
				default:
					break;
			}
			return false;
		}
	});
	/**
	 * Receives DOWNLOAD_START after an enqueue and takes no action.
	 */
	private Handler mdownHandle = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			return false;
		}
	});
	public void  installApk(){
		// From Android O on, installing needs the per-app unknown-sources permission; without it,
		// the settings screen for this package opens and no install starts here.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			boolean haveInstallPermission ;
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
				PackageManager pm = context.getPackageManager();
				haveInstallPermission = pm.canRequestPackageInstalls();
				if (!haveInstallPermission) {
					Uri packageURI = Uri.parse("package:" + context.getPackageName());
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
					((Activity)context).startActivityForResult(intent,DownloadApkStatus.REQUEST_CODE_UNKNOWN_APP);
				}else{
					installApkHasPermission();
				}
			}
		}else{
			installApkHasPermission();
		}
	}

	private void  installApkHasPermission(){
		try {
			File  apkFile =new File(mSavePath,mApkString);
			// An APK that fails FileUtils.checkApkValid is not passed to the installer.
			if(FileUtils.checkApkValid(apkFile) == false)return;
			Intent intent ;
			// Below Android N a file Uri is passed; from N on, the file goes through FileProvider,
			// whose authority "<package>.fileProvider" must match the provider the app declares,
			// and the installer is granted read access.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(apkFile),"application/vnd.android.package-archive");
			}else {
				intent = new Intent("android.intent.action.INSTALL_PACKAGE");

				Uri uriForFile = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", apkFile);
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				 intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
			((Activity)context).startActivityForResult(intent,DownloadApkStatus.REQUEST_CODE_UNKNOWN_APP_CANCEL);
		}
		catch (Exception e ){
			// Any failure, such as a FileProvider path outside its configured roots, is printed
			// and the install is skipped.
			e.printStackTrace();
		}


	}

	private void quitApplication(){
		// The home screen is brought forward before killProcess ends this process at once.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void onDestroy()
	{
		if(downApkBroadcast!=null){
			context.unregisterReceiver(downApkBroadcast);
			// Cleared after unregistering, since unregistering the same receiver twice throws
			// IllegalArgumentException.
			downApkBroadcast = null;
		}
	}

	/**
	 * Polls DownloadManager for the status of downApkId and turns it into messages for the given
	 * handler until the download succeeds or fails.
	 */
	private class DownApkProgressRunnable implements Runnable{
		private Context context;
		private Handler handler;
		private DownloadManager downloadManager;

		public DownApkProgressRunnable(Context context,  Handler handler) {
			this.context = context;
			this.handler = handler;
		}

		@Override
		public void run() {
			queryDownloadProgress();
		}

		private void  queryDownloadProgress(){
			downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Query query = new DownloadManager.Query();
			//设置筛选条件，这里通过下载编号筛选，返回该编号下载内容的状态，也可以设置一次查询所有下载内容的状态
			query.setFilterById(downApkId);
			boolean  Continue = true;
			 // A null or empty cursor makes the loop query again; any exception ends polling.
			 while (Continue){
				 try{
					 Cursor cursor = downloadManager.query(query);
					 if(cursor!= null ) {
						 if(cursor.moveToFirst()) {
							 switch (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
								 case DownloadManager.STATUS_PAUSED:
									 handler.sendEmptyMessage(DownloadManager.STATUS_PAUSED);
									 break;
								 case DownloadManager.STATUS_RUNNING:
									 int totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
									 int loadedBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
									 // The 1.0f factor forces float division: 5,000,000 of
									 // 20,000,000 bytes gives 25.0, where integer division would
									 // give 0. Before the size is known, DownloadManager reports
									 // -1 for the total, which gives a negative value.
									 progress = 1.0f * loadedBytes / totalBytes * 100;
									 handler.sendEmptyMessage(DOWNLOAD);
									 break;
								 case DownloadManager.STATUS_SUCCESSFUL:
									 // The local URI is stored before the success message, and
									 // polling stops.
									 localAPkUri =  cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
									 handler.sendEmptyMessage(DownloadManager.STATUS_SUCCESSFUL);
									 Continue = false;
									 break;
									 ////失败的话重新开始下载
								 case DownloadManager.STATUS_FAILED:
									 handler.sendEmptyMessage(DownloadManager.STATUS_FAILED);
									 Continue = false;
									 break;
							 }
						 }
					 }
					 if(cursor!=null){
						cursor.close();
					 }
				 }catch (Exception e){
				 	e.printStackTrace();
				 	break;
				 }
			 }
		}
	}

}
