/*
 * Integer codes naming each stage of the update and launch process, passed as processtype to
 * ProgressValueManager to pick that stage's share of the progress bar. The values are not in
 * declaration order: 70 is declared between 40 and 50.
 */
package my.alvinex.common.ui;

/**
 * The UNZIPING_ codes 1 to 3 form a separate series for unzip phases and overlap none of the stage
 * codes.
 */
public class ProgressType {
	/**
	 * 未开始更新
	 */
	public static final int NonStarted 				= 0;
	/**
	 * 拷贝第一个so文件
	 */
	public static final int DownAndUnzipLibSo 		= 10;
	/**
	 * 拷贝所有的so文件文件
	 */
	public static final int MoveLibSo 				= 20;
	/**
	 * 解压dex
	 */
	public static final int DownAndUnzipDex			= 30;
	/**
	 * 下载解压必要资源
	 */
	public static final int DownAndUnzipRes 		= 40;
	/**
	 * 下载解压特殊资源
	 */
	public static final int DownAndUnzipSpecialRes  = 70;
	/**
	 * 解压原始APK
	 */
	public static final int UnzipOriginalAPK 		= 50;
	/**
	 * 压缩合并APK
	 */
	public static final int ZipFixedAPK 			= 60;
	/**
	 * 下载小Apk更新包
	 */
	public static final int HotSmalApk 				= 95;
	/**
	 * 通知Unity可以更新了
	 */
	public static final int UnityUpdateOnlyProcess 	= 91;
	/**
	 * 通知Unity更新完成
	 */
	public static final int UnityUpdateContinueProcess 	= 92;
	/**
	 * 通知Unity更新完成外层
	 */
	public static final int UnitySplashFinish 		= 93;
	/**
	 * 通知Unity更新完成 ，是升级
	 */
	public static final int UnitySplashUpdateProcess = 80;
	/**
	 * 通知Unity更新完成,整包升级
	 */
	public static final int UnitySplashNormalProcess = 81;
	
	/**
	 * 解压游戏默认资源
	 */
	public static final int UNZIPING_FIRST 			 			= 1;
	/**
	 * 解压游戏更新的资源
	 */
	public static final int UNZIPING_SECOND 		 			= 2;
	/**
     * 解压特殊资源
     */
	public static final int UNZIPING_SPECIAL 		 	= 3;

}
