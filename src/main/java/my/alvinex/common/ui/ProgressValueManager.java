/*
 * Turns component sizes into progress-bar limits for each update stage. The Get*Size methods sum
 * the static size fields and also store each sum back into AllSize, AndroidSize or
 * AndroidUpdateSize, so those fields are only current after a getter has run. GetMaxProcess
 * classifies a ProgressType code and returns the percentage the bar may reach during that stage.
 */
package my.alvinex.common.ui;

public class ProgressValueManager {
	// 静态资源大小
	public static float AllSize = -1;
	/**
	 * 资源大小
	 */
	public static float AndroidSize = -1;
	public static float AndroidUpdateSize = -1;
	
	/**
	 * 引用的资源的 + 必要资源的
	 */
	public static float NecessaryResSize;
	/**
	 * 必要兼容包或平台包的
	 */
	public static float HeipingResSize = 10;
	/**
	 * 平台&兼容包
	 */
	public static float AssestResSize;
	
	public static float SoResSize;
	public static float DexResSize;
	public static float UnityResSize;
	
	public static float GetAndroidUpdateSize(){
		// The update size leaves out HeipingResSize and UnityResSize; the Android size below adds
		// HeipingResSize, and the all size adds both.
		return AndroidUpdateSize =  DexResSize + NecessaryResSize + AssestResSize+ SoResSize;
	}
	
	public static float GetAndroidSize(){
		return AndroidSize = DexResSize + NecessaryResSize + AssestResSize+ SoResSize + HeipingResSize;
	}
	
	public static void InitSize(){
	}
	
	public static float GetAllSize(){
		return AllSize = DexResSize + NecessaryResSize + AssestResSize+ SoResSize + UnityResSize + HeipingResSize;
	}
	
	public static boolean isAndroidProgress(int processtype){
		return (processtype == ProgressType.UnzipOriginalAPK || processtype == ProgressType.DownAndUnzipRes||
				processtype == ProgressType.DownAndUnzipSpecialRes|| processtype == ProgressType.ZipFixedAPK
				|| processtype == ProgressType.DownAndUnzipDex || processtype == ProgressType.DownAndUnzipLibSo);
	}
	
	public static boolean isSplashProgress(int processtype){
		return (processtype == ProgressType.UnitySplashUpdateProcess || processtype == ProgressType.UnitySplashNormalProcess);
	}
	
	public static boolean isUnityProgress(int processtype){
		return (processtype == ProgressType.UnityUpdateContinueProcess);
	}
	
	/**
	 * Example: with Dex 10, Necessary 20, Assest 10, So 10, Heiping 10 and Unity 40, the update
	 * size is 50 of 100. DownAndUnzipRes then gives 50 * 0.55 = 27.5, and the splash codes would
	 * give 60. Any other code, including unknown ones, gives 100.
	 */
	public static float GetMaxProcess(int curAllProcess , int processtype){
		
		if (isAndroidProgress(processtype)){
			return GetAndroidProgress()* GetAndroidProgress(processtype);
		}
		else if (isSplashProgress(processtype)){
			return GetSplashProgress();
		}
		else if (isUnityProgress(processtype)){
			return 100;
		}
		return 100;
	}
	
	/**
	 * 获取资源下载进度
	 * @return
	 */
	public static float GetAndroidProgress(){
		return GetAndroidUpdateSize() / GetAllSize() * 100;
	}
	
	/**
	 * 获取Splash界面进度
	 * @return
	 */
	public static float GetSplashProgress(){
		return GetAndroidSize() / GetAllSize() * 100;
	}
	
	/**
	 * Fraction of the Android share that is reached at the end of each stage; codes not listed
	 * here return 1, the whole share.
	 */
	public static float GetAndroidProgress(int processtype){
		// 解压APK
		if (processtype == ProgressType.UnzipOriginalAPK){
			return 0.2f;
		}
		// 下载lib
		if (processtype == ProgressType.DownAndUnzipLibSo){
			return 0.35f; // 0- 0.35
		}
		// 下载资源
		if (processtype == ProgressType.DownAndUnzipRes){
			return 0.55f;
		}
		// 压缩合并apk
		if (processtype == ProgressType.ZipFixedAPK){
			return 0.9f;
		}
		// 解压DEX
		if (processtype == ProgressType.DownAndUnzipDex){
			return 0.95f;
		}
		// 下载解压特殊资源
		if (processtype == ProgressType.DownAndUnzipSpecialRes){
			return 0.95f;
		}
		return 1;
	}
}
