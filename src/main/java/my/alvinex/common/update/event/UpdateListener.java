/*
 * Callback interface for update progress and outcomes. It has one progress method carrying a task
 * type, a progress value and a payload, plus success and failure notifications for version
 * loading, library, asset, dex and necessary-resource updates and for extracting the original
 * package.
 */
package my.alvinex.common.update.event;

import android.os.Message;

public interface UpdateListener {
    public void UPDATE_DOWNLOAD_PROCESS(int taskType, int progress, Object obj);

    public void UnityReslistLoaded();

    public void MD5_LoadSuc();

    public void SplashEnd();

    public void Toast_Message(Object obj);

    public void Version_Loaded_Success();

    public void Version_Loaded_Error();

    public void Error_Occured(Message msg);

    public void LibSo_Success();

    public void LibSo_Failed();

    public void AndroidAssest_Success();

    public void AndroidAssest_Failed();

    public void NecessaryResource_LOAD_SUCCESS(); //必须资源下载解析成功

    public void NecessaryResource_Load_Failed(); //必须资源下载解析失败

    public void Dex_Success();

    public void realSourceDirUnzip_Success();

    public void realSourceDirUnzip_Failed();

    public void FirstAndSecondUnzipFinish();
}
