/*
 * Fetches the Unity pre-update resource list from a URL on a background HttpLoadThread, loads it
 * into data, then tells HotUpdateMgr UnityReslistLoaded. isExitUnityPreUpdate compares the
 * installed Unity resource version with the server's resVersion through WZUtils.ParseVersion.
 */
package my.alvinex.common.update.manager;

import android.content.Context;

import java.io.InputStream;

import my.alvinex.common.data.UnityUpdateResourceData;
import my.alvinex.common.define.CSUpdateState;
import my.alvinex.common.update.HotUpdateMgr;
import my.alvinex.common.update.manager.base.HotEngine;
import my.alvinex.common.utility.WZUtils;
import my.alvinex.common.utility.thread.HttpLoadThread;
import my.alvinex.common.utility.thread.HttpLoadThreadCallback;

public class UnityUpdateManager extends HotEngine
{

	private Context context;
	public UnityUpdateResourceData data = new UnityUpdateResourceData();
	HttpLoadThread loadThread;

	@Override
	public void init(Context context)
	{
		this.context = context;
	}

	public boolean isExitUnityPreUpdate(){
		// True only when ParseVersion returns -1 for the local Unity resource version against the
		// server resVersion.
		return WZUtils.ParseVersion(HotUpdateMgr.getInstance().unityResVersionManager.version, HotUpdateMgr.getInstance().apkVersionManager.serverVersion.resVersion) == -1;
	}

	public void checkUnityPreUpdateList(String url){
		// A Thread starts only once: each check stops the previous load and starts a new thread.
		if(loadThread!=null) loadThread.interrupt();
			loadThread = new HttpLoadThread(url, new HttpLoadThreadCallback()
			{
				@Override
				public void process(float rate, float speed)
				{

				}

				@Override
				public void success( InputStream inputStream)
				{
					// Only a successful load fills data; every outcome sends the same message, so
					// listeners continue even when the list failed to load.
					data.InitServerResList(inputStream);
					HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.UnityReslistLoaded);
				}

				@Override
				public void responseError(int responseCode)
				{
					HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.UnityReslistLoaded);
				}

				@Override
				public void loadError(Exception exception)
				{
					HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.UnityReslistLoaded);
				}
			});
		loadThread.start();
	}
}
