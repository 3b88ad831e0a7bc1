/*
 * Loads the resources the Unity side needs before start-up and reports the outcome to HotUpdateMgr
 * as UnityNecessary_Load_Success or UnityNecessary_Load_FAILED. On a first run or cover install,
 * immediateUnzip unpacks the zip bundled in the package, and its success starts MoveLocalSoFile,
 * which unpacks the CPU-specific archive. Both chains end in checkNecessaryResUpdate, which
 * downloads and unzips the server package only when apkVersionManager.isUpdateNecessaryRes()
 * returns -1. Each step runs on a thread registered with UpdateThreads, and the next step starts
 * from the previous step's success callback. init must run first, since it sets the context and
 * apkVersionManager that every step uses.
 */
package my.alvinex.common.update.manager;

import android.content.Context;

import java.io.InputStream;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;

import my.alvinex.common.data.version.ApkVersionManager;
import my.alvinex.common.def.AndroidInfo;
import my.alvinex.common.def.ErrorCode;
import my.alvinex.common.def.Paths;
import my.alvinex.common.def.Values;
import my.alvinex.common.define.CSUpdateState;
import my.alvinex.common.ui.ProgressType;
import my.alvinex.common.update.HotUpdateMgr;
import my.alvinex.common.update.WZPatcherHelper;
import my.alvinex.common.update.manager.base.HotEngine;
import my.alvinex.common.utility.WZDebug;
import my.alvinex.common.utility.WZUtils;
import my.alvinex.common.utility.thread.HttpUnzipThread;
import my.alvinex.common.utility.thread.HttpUnzipThreadCallback;
import my.alvinex.common.utility.thread.UnzipThread;
import my.alvinex.common.utility.thread.UnzipThreadCallback;
import my.alvinex.common.utility.thread.UpdateThreads;

public class NecessaryResManager extends HotEngine
{
	/**
	 * Remembered so that the no-argument checkNecessaryResources repeats the last choice; the
	 * bundled-zip progress callback reads it.
	 */
	boolean  mShowProgress;
	private  Context   context;
	boolean  hasAlreadyChecked = false;              //是否本次启动时检查过了更新
	/**
	 * Shared by the two local unzip steps; MoveLocalSoFile and the server check interrupt the
	 * thread held here before they start their own.
	 */
	UnzipThread unzipThread = null;
	ApkVersionManager apkVersionManager;
	@Override
	public void init(Context context)
	{
		this.context = context;
		apkVersionManager = HotUpdateMgr.getInstance().apkVersionManager;
	}

	public void checkNecessaryResources(){
		checkNecessaryResources(mShowProgress);
	}

	/**
	 * Bundled resources are unpacked first only on a first run or cover install; otherwise the
	 * server check runs directly, and either path ends in a message to HotUpdateMgr.
	 */
	public void checkNecessaryResources(boolean showProgress)
	{
		hasAlreadyChecked = true;
		this.mShowProgress = showProgress;
		if(AndroidInfo.firstGame || AndroidInfo.CoverInstallation){
			immediateUnzip();
			return;
		}
		checkNecessaryResUpdate();
	}



	public  void  immediateUnzip(){
		Values.CopyDrawableToFilesDir(context, "logo.png", "Picture/apk_logo.png", true);
		Values.CopyDrawableToFilesDir(context, "loading_bg.jpg", "Picture/apk_loading_bg.jpg", true);
		// The zip is read from the class path; when it is absent, the local steps are skipped and
		// the server check decides.
		InputStream  inputStream = getClass().getResourceAsStream(AndroidInfo.UnityNecessaryResourceZip);
		if(inputStream == null){
			checkNecessaryResUpdate();
			return;
		}
		// Both version records are switched off their backdown files and saved before unpacking
		// starts, so this choice is stored even if the unzip then fails.
		WZPatcherHelper.vbVersionManager.AssetsVersionInfo.useBackdownFile = false;
		WZPatcherHelper.vbVersionManager.LibSoVersionInfo.useBackdownFile = false;
		WZPatcherHelper.vbVersionManager.saveVersion();
		UpdateThreads.addThread(unzipThread = new UnzipThread(inputStream, WZUtils.getExternalFileFolder(context), new UnzipThreadCallback()
		{
			@Override
			public void success()
			{
				// The CPU archive is unpacked only after the resource zip succeeded, so a failure
				// here stops the chain before any version is recorded.
				MoveLocalSoFile();
			}

			@Override
			public void inputEmpty()
			{
				AndroidInfo.mUpdateState = CSUpdateState.UpdateState.NecessaryRes_Load_Failed;
				WZUtils.onExceptionCaugt(ErrorCode.ERROR_UNZIP_SPECIALRES, null);
				HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.UnityNecessary_Load_FAILED);
			}

			@Override
			public void process(int progress, int max)
			{
				// Progress reaches the UI only when the caller asked for it.
				if(mShowProgress){
					WZUtils.sendUpdateProgress(context, ProgressType.UNZIPING_SPECIAL, progress, max, "Unzip_SpecialRes");
				}
			}

			@Override
			public void error(Exception exception)
			{
				AndroidInfo.mUpdateState = CSUpdateState.UpdateState.NecessaryRes_Load_Failed;
				WZDebug.LogReport("首次安装/覆盖安装重新解压unity必要资源   " + exception.getMessage());
				WZUtils.onExceptionCaugt(ErrorCode.ERROR_UNZIP_SPECIALRES, null);
				HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.UnityNecessary_Load_FAILED);
			}
		}));
		unzipThread.start();
	}

	private  void  MoveLocalSoFile(){
		// Example: appCpu "arm64" reads /assets/arm64.zip; any other value, for instance "arm",
		// reads /assets/arm.zip.
		String  filename = AndroidInfo.appCpu.equals("arm64")? "/assets/arm64.zip":"/assets/arm.zip";
		InputStream  inputStream = getClass().getResourceAsStream(filename);
		if(inputStream == null){
			// With no CPU archive, the resources are still recorded under the APK version before
			// the server check runs.
			apkVersionManager.localVersion.unityNecessaryResVersion = AndroidInfo.APKVersion;
			apkVersionManager.saveVersion();
			checkNecessaryResUpdate();
			return;
		}
		if(unzipThread != null) unzipThread.interrupt();
		UpdateThreads.addThread(unzipThread = new UnzipThread(inputStream, Paths.getSoOriginSavePath(context, AndroidInfo.appCpu), new UnzipThreadCallback()
		{
			@Override
			public void success()
			{
				// Recorded and saved before checkNecessaryResUpdate runs, because that check reads
				// apkVersionManager for its decision.
				apkVersionManager.localVersion.unityNecessaryResVersion = AndroidInfo.APKVersion;
				apkVersionManager.saveVersion();
				// The field now holds the thread created above, so this interrupts the unzip that
				// reported success.
				unzipThread.interrupt();
				checkNecessaryResUpdate();
			}

			@Override
			public void inputEmpty()
			{
				AndroidInfo.mUpdateState = CSUpdateState.UpdateState.NecessaryRes_Load_Failed;
				WZUtils.onExceptionCaugt(ErrorCode.ERROR_UNZIP_SPECIALRES, null);
				HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.UnityNecessary_Load_FAILED);
			}

			@Override
			public void process(int progress, int max)
			{

			}

			@Override
			public void error(Exception exception)
			{
				AndroidInfo.mUpdateState = CSUpdateState.UpdateState.NecessaryRes_Load_Failed;
				WZDebug.LogReport("MoveLocalSoFile   " +AndroidInfo.appCpu  + "   " +  exception.getMessage());
				WZUtils.onExceptionCaugt(ErrorCode.ERROR_UNZIP_SPECIALRES, null);
				HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.UnityNecessary_Load_FAILED);
			}
		}));
		unzipThread.start();
	}

	HttpUnzipThread  httpUnzipThread;
	public void  checkNecessaryResUpdate(){
		// Any result other than -1 ends the chain with success and downloads nothing.
		if(apkVersionManager.isUpdateNecessaryRes()!=-1){
			HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.UnityNecessary_Load_Success);
			return;
		}
		if(unzipThread != null) unzipThread.interrupt();
		// Downloads the server's unityNecessaryResPath and unzips it under the files/ directory of
		// the external folder.
		UpdateThreads.addThread(httpUnzipThread = new HttpUnzipThread(apkVersionManager.serverVersion.unityNecessaryResPath, WZUtils.getExternalFolder(context) + "files/", new HttpUnzipThreadCallback()
		{
			@Override
			public void process(int current, int max)
			{
				boolean showDownloadingWnd = apkVersionManager.localVersion.showDownloadingWnd;
			}

			@Override
			public void success()
			{
				httpUnzipThread.interrupt();
				// The server version becomes the local one and is saved before the success
				// message, so the stored state is current when listeners react.
				apkVersionManager.localVersion.unityNecessaryResVersion = apkVersionManager.serverVersion.unityNecessaryResVersion;
				apkVersionManager.saveVersion();
				AndroidInfo.mUpdateState = CSUpdateState.UpdateState.NecessaryRes_Load_Success;
				HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.UnityNecessary_Load_Success);
			}

			@Override
			public void responseError(int responseCode)
			{
				HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.UnityNecessary_Load_FAILED);
				// The code is 6001000 plus the HTTP status: a 404 gives 6001404.
				WZUtils.onExceptionCaugt(6001000 + responseCode, null);
			}

			@Override
			public void loadError(Exception exception)
			{
				AndroidInfo.mUpdateState = CSUpdateState.UpdateState.NecessaryRes_Load_Failed;
				WZDebug.LogReport("checkNecessaryResUpdate  loadError    " + exception.getMessage());
				// Socket, unknown-host and protocol exceptions are reported under the network
				// error code and anything else under the update error code; both then send the
				// failure message.
				if (!(exception instanceof SocketException) && !(exception instanceof UnknownHostException) && !(exception instanceof ProtocolException)){
					WZUtils.onExceptionCaugt(ErrorCode.ERROR_UPDATE_SPECIALRES, null);
				}else WZUtils.onExceptionCaugt(ErrorCode.NETERROR_UPDATE_SPECIALRES, null);
				HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.UnityNecessary_Load_FAILED);
			}

			@Override
			public void unzipError(Exception exception)
			{
				AndroidInfo.mUpdateState = CSUpdateState.UpdateState.NecessaryRes_Load_Failed;
				WZDebug.LogReport("checkNecessaryResUpdate unzipError   " + exception.getMessage());
				WZUtils.onExceptionCaugt(ErrorCode.ERROR_UNZIP_SPECIALRES, null);
			}

			@Override
			public void wrongFile(String filename)
			{
				AndroidInfo.mUpdateState = CSUpdateState.UpdateState.NecessaryRes_Load_Failed;
				WZDebug.LogError("SpecialRes压缩包文件校验失败" + filename);
				WZUtils.onExceptionCaugt(ErrorCode.ERROR_FILE_SPECIALRES, filename);
			}
		}));
		httpUnzipThread.start();
	}
}
