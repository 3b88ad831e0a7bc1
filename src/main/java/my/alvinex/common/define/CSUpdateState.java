/*
 * Names the update flow's UI phases and the integer message codes for its events. UpdateState
 * lists stage outcomes from the version check through asset, so, hot-resource, dex and md5
 * loading, then three screen modes. Msg values are all distinct, with gaps, so they can serve
 * together as switch cases.
 */
package my.alvinex.common.define;

public class CSUpdateState {
    //用于界面切换
    public enum UpdateState
    {
        /**
         * Adding or reordering constants changes their ordinal() values and order in values(),
         * which matters wherever those are stored or compared.
         */
        Version_Loading,//版本检测
        Version_Load_Success,
        Versoin_Download_Failed,//本地下载版本信息出错
        Versoin_Parse_Failed,//解析版本信息出错
        NecessaryRes_Load_Success,//必要的资源下载成功
        NecessaryRes_Load_Failed,//必要的资源下载失败

        androidAssest_Success,//androidAsset资源更新成功
        androidAssest_failed,

        sourceAPK_Unzip_Success,
        sourceAPK_Unzip_Failed,

        so_Loading,//so版本检测
        so_Load_Success,
        so_Load_Failed,

        hotRes_Load_Success,
        hotRes_Load_Failed,

        dex_Loading,//dex版本检测
        dex_Load_Success,
        dex_Load_Failed,

        md5_File_Load_Suc,
        apkInstallFailed,
        unzip_reszip_failed,

        //无需改变
        Normal,            //可以换成其他界面更新（Android）
        UnitySplash,    //unity开屏主界面更新
        UnityUpdate, //unity版本更新


    }

    /**
     * A non-static inner class, yet its compile-time constant fields are still read as
     * CSUpdateState.Msg.NAME without any instance.
     */
    public class Msg {
        public final static int UPDATE_DOWNLOAD_PROCESS = 1;
        public final static int VERSION_DOWNLOAD_FINISH = 2;//版本下载完成
        public final static int VERSION_DOWNLOAD_FAILED = 3;//版本下载失败
        public final static int UNZIP_FINISH = 6;//解压缩完成
        public final static int SPLASH_FINISH = 12;//闪屏
        public final static int UNZIP_FAILED = 8;//解压缩失败
        public final static int UnityNecessary_Load_Success = 14;//unity下载资源成功
        public final static int UnityNecessary_Load_FAILED = 15;//unity下载资源失败
        public final static int Enter_Unity = 18;
        public final static int UNZIP_No = 19;//没有资源解压
        public final static int AndroidAssest_Success = 20;
        public final static int AndroidAssest_Error = 21;
        public final static int realSourceDir_Unzip_Success = 22;
        public final static int realSourceDir_Unzip_Error = 23;
        public final static int LibSo_Success = 24;
        public final static int LibSo_Error = 25;
        public final static int Dex_Success = 26;
        public final static int ContinueCheckProcess = 27;
        public final static int MD5_LoadSuccess = 28;
        public final static int Toast_Message = 29;
        /**
         * Shares its name with the AndroidInfo flag, but this is a message code, not that boolean.
         */
        public final static int FirstAndSecondUnzipFinish = 30;//第一第二个文件解压缩完成
        public final static int Error_Occured = 100;//错误码会返回（需要判断状态码做处理）
        public final static int UnityReslistLoaded = 110;
    }
}
