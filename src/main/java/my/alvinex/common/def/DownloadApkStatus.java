/*
 * Holds two distinct request codes, 100 and 101, for the unknown-app request and its cancel case.
 */
package my.alvinex.common.def;

public class DownloadApkStatus {
    public static final int REQUEST_CODE_UNKNOWN_APP = 100;
    public static final int REQUEST_CODE_UNKNOWN_APP_CANCEL = 101;
}
