/*
 * Feeds Unity resource lists into UnityUpdateManager's data. It loads ResourceList.txt from the
 * external files folder, or the list bundled with the app when that file is absent, and then the
 * optional CacheList.txt through the same InitLocalResList call. Saving and default data do
 * nothing here.
 */
package my.alvinex.common.data.version;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import my.alvinex.common.data.version.base.CSVersionManagerBase;
import my.alvinex.common.def.AndroidInfo;
import my.alvinex.common.update.manager.UnityUpdateManager;
import my.alvinex.common.update.manager.base.HotEngine;
import my.alvinex.common.utility.WZDebug;
import my.alvinex.common.utility.WZUtils;

public class UnityResListManager extends CSVersionManagerBase
{
	public UnityResListManager(Context con)
	{
		super(con, "ResourceList.txt", WZUtils.getExternalFileFolder(con));
	}

	public void setDefaultVersionData()
	{

	}

	public void loadLocalVersion()
	{
		loadLocalResourceList();
		loadCacheResourceList();
	}

	public void saveVersion()
	{

	}

	private void loadLocalResourceList()
	{
		try
		{
			if (!versionFile.exists())
			{
				// No downloaded list yet, so the list packaged with the app is read through the
				// class loader at AndroidInfo.UntiyResListFile.
				InputStream data = context.getClass().getResourceAsStream(AndroidInfo.UntiyResListFile);

				HotEngine.getInstance(UnityUpdateManager.class).data.InitLocalResList(data);
			}
			else
			{
				FileInputStream localInputStream = new FileInputStream(versionFile);

				HotEngine.getInstance(UnityUpdateManager.class).data.InitLocalResList(localInputStream);
			}
		}
		catch (Exception ex)
		{
			WZDebug.LogError("文件加载失败:" + ex.getMessage());
		}
	}

	/**
	 * Runs after the main list and goes through the same InitLocalResList; a missing CacheList.txt
	 * is skipped without error.
	 */
	private void loadCacheResourceList()
	{
		try
		{
			File cacheFile = new File(WZUtils.getExternalFileFolder(context), "CacheList.txt");

			if (!cacheFile.exists())
			{
				return;
			}

			FileInputStream localInputStream = new FileInputStream(cacheFile);

			HotEngine.getInstance(UnityUpdateManager.class).data.InitLocalResList(localInputStream);
		}
		catch (Exception ex)
		{
			WZDebug.LogError("文件加载失败:" + ex.getMessage());
		}
	}
}
