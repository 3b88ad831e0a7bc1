/*
 * Defines the integer error codes of the update flow, grouped by thousands digit: 1xxx reading
 * config, 2xxx unpacking the original apk, 3xxx hot-patch assets, 4xxx dex, 5xxx so libraries,
 * 6xxx necessary Unity resources, 7xxx installing the new apk, 8xxx the first and second zips,
 * 9xxx permissions. In groups 3 to 6, codes ending in 1, 2 and 3 mark the download request, the
 * update and the unzip step, while the network-loss codes have no shared suffix (3005, 4004, 5005,
 * 6004). The final fields are compile-time constants inlined into callers, so changing a value
 * needs every user recompiled.
 */
package my.alvinex.common.def;

public class ErrorCode {
    //控制层：读取配置信息
    public static final int ERROR_READCONFIG = 1001;//读取配置信息出错
    public static final int ERROR_PARSEONFIG = 1002;//解析配置信息
    public static final int NETERROR_READCONFIG = 1003;
    //控制层：原始apk解压缩
    public static final int ERROR_UNZIP_ORIGINALAPK = 2001;//解压缩原始apkasset文件夹出错
    public static final int ERROR_UNZIP_APKFILENOTEXIST = 2002;
    //控制层：更新补丁层的资源解压缩
    public static final int ERROR_UNZIP_HOTRES = 3003;//解压缩更新补丁层的apkassest资源错误
    public static final int ERROR_UNZIP_FIRST = 8001;//解压缩
    public static final int ERROR_UNZIP_SECOND = 8002;//解压缩
    //控制层：apk下载
    public static final int ERROR_ZIPAPK = 3004;//打包apk错误
    public static final int ERROR_FILE_HOTRES = 3006;//文件下载出错
    public static final int ERROR_DOWNLOAD_HOTRES = 3001;//更新补丁层的apkassest下载请求,更新请求出错
    public static final int ERROR_UPDATE_HOTRES = 3002;//更新补丁层的apkassest下载请求,更新请求出错
    public static final int NETERROR_UPDATE_HOTRES = 3005;//网络断开

    //控制层：dex更新
    public static final int ERROR_UNZIP_DEX = 4003;//dex解压缩出错
    public static final int ERROR_DOWNLOAD_DEX = 4001;//dex请求更新，更新请求出错
    public static final int ERROR_UPDATE_DEX = 4002;//dex请求更新，更新请求出错
    public static final int NETERROR_UPDATE_DEX = 4004;//网络断开
    public static final int ERROR_FILE_DEX = 4005;


    //控制层：so更新
    public static final int ERROR_UNZIP_LibSo = 5003;//lib库解压缩出错
    public static final int ERROR_DOWNLOAD_LibSo = 5001;//lib库请求更新，更新请求出错
    public static final int ERROR_UPDATE_LibSo = 5002;//lib库更新，更新出错
    public static final int ERROR_MOVE_LibSo = 5004;//lib库覆盖移动，移动出错
    public static final int NETERROR_UPDATE_LibSo = 5005;//网络断开
    public static final int ERROR_FILE_LIB = 5006;//lib库文件出错


    //控制层：重要资源文件更新
    public static final int ERROR_UNZIP_SPECIALRES = 6003;//unity必要资源解压缩出错
    public static final int ERROR_DOWNLOAD_SPECIALRES = 6001;//unity必要资源文件更新，更新请求出错
    public static final int ERROR_UPDATE_SPECIALRES = 6002;//unity资源更新，更新请求出错
    public static final int NETERROR_UPDATE_SPECIALRES = 6004;//网络断开
    public static final int ERROR_FILE_SPECIALRES = 6005;


    //权限错误
    public static final int InfoPermission_Denied = 9002;//信息权限读取被拒绝
    public static final int SavePermission_Denied = 9001;//外存保存权限被拒绝

    //安装错误
    public static final int NewApk_NonExist = 7001;//不存在
    public static final int NewApk_InvalidFile = 7002;//无效的解析文件
    public static final int NewApk_InsFileFaile = 7003;//安装过程出错

    //下载文件过程中发生错误 code
    public static int Download_RspErrorCode = 0;
}
