/*
 * Holds the update flow's process-wide settings and state as mutable statics: the CPU string,
 * channel and platform ids, version strings, zip and list paths inside the package, readiness
 * flags for each update stage, and progress values. Every field is a plain non-volatile static, so
 * a write from one thread is not guaranteed to be seen by another without outside synchronization.
 * Values last for the life of the process, so a new update run starts from whatever the previous
 * one left unless code resets them.
 */
package my.alvinex.common.def;

import my.alvinex.common.define.CSUpdateState;

//更新的时候需要让变量复原
public class AndroidInfo {
	//更新界面状态
	public static CSUpdateState.UpdateState mUpdateState;
	/**
	 * Boxed Boolean: if it is ever set to null, using it in a condition throws
	 * NullPointerException on unboxing.
	 */
	public static Boolean isSetAppCpu = true;
	public static String appCpu = "arm";
	//更新是否全覆盖
	public static boolean CoverInstallation = false;
	//渠道号
	public static int ChannelID = 0;
	//平台ID
	public static int PlatformID = 0;
	//是否是第一次安装
	public static boolean firstGame = false;
	public static String DefaultPackname = "";
	//配置版本
	public static String APKVersion = "";
	//服务配置
	public static String ServerConfig = "";
	//通用声音版本
	public static int VoiceVersion = 2;
	//公用lib版本
	public static int CommonLibVersion = 1;
	//是否使用全资源
	public static boolean IsUseFullRes = false;

	public static String SelfPackname = "";
	//需要解压缩的zip文件
	public static String[] UnzipRes = {"/assets/First.zip","/assets/Second.zip"};
	public static String UnityNecessaryResourceZip = "/assets/SpecialRes.zip";
	public static String UntiyResListFile = "/assets/ResourceList.txt";
	//必要的unity资源解压缩完毕
	public static boolean necessaryResourceLoaded = false;
	//是否开关unity-unzip GameCallOver方法的调用（需要在splashFinished ，unityResourceDataLoaded ，versionLoaded ，md5FileLoaded 全为true才能调用GameCallOver方法）
	//需当前线程控制
	public static boolean versionLoaded = false;//更新服务器请求
	public static boolean unityResourceDataLoaded = false;
	public static boolean splashFinished = false;
	public static boolean FirstAndSecondUnzipFinish = true;
	//最终资源文件解压
	public static boolean realSourceDirUnzip = false;
	public static boolean isSoUpdated = false;
	public static boolean isAndroidAssetUpdated = false;
	public static boolean isDexUpdated = false;
	public static boolean ismd5FileLoaded = false;
	//	是否使用push
	public static boolean isOpenPush=true;

	//重启服务，（在安装apk之后，通知主进程重启，主要用于so覆盖使原来的So文件夹内的文件无法删除）
	public static boolean needRestart = false;
	public static int restartAfterUpdate=0;

	public static int showUpdateWndSize = 5;
	public static int dexLimitApiLevel = 999;

	public static float apkSize = 0.0f;
	public static boolean IsExitUpdate = false;  //战斗过程中资源更新，如果改成true则跳出更新 返回游戏
	public static float UpdateTargetSize = 0.0f;//更新过程中的目标进度数值
	public static float AndroidUpdateSize = 0.0f; //androidStudio开发的资源更新进度
	public static float UntiyUpdateSize = 0.0f; //unity开发的资源更新进度
	public static float SplashShowSize = 50.0f;//闪屏界面显示的更新进度(0-100)

	public static String BackUrl = "http://api.game.example/kingapi";
	public static int UnityUseFrame = 0;
	public static String WriteAssestVersion = "";//忽略此标识资源更新
	public static String WriteSoVersion = "";//忽略此标识资源更新


	public static int updateSpeed = 20;
	public static int splashSpeed = 50;
}
