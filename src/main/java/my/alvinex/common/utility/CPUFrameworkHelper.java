/*
 * Exposes ABI name constants and native checks for 32-bit and 64-bit CPU families. All of the
 * checks come from a library that is loaded once, when the class first initializes.
 */
package my.alvinex.common.utility;

public class CPUFrameworkHelper {

    public static final String ARMEABI_V7 = "armeabi-v7a";
    public static final String ARMEABI = "armeabi";
    public static final String X86ABI = "x86";
    public static final String MIPSABI = "mips";

    //CPU 32位判断
    public static native boolean isArmCpu();
    public static native boolean isArm7Compatible();
    public static native boolean isX86Cpu();
    public static native boolean isMipsCpu();

    //CPU 64位判断
    public static native boolean isArm64Cpu();
    public static native boolean isX86_64Cpu();
    public static native boolean isMips64Cpu();
    static {
        // If the library cannot be loaded, class initialization fails and none of the native
        // checks can be called.
        System.loadLibrary("native-lib");
    }
}
