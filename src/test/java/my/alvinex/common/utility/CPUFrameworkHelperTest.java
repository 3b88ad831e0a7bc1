/*
 * Checks CPUFrameworkHelper against the JVM's os.arch. amd64 or x86_64 must answer true only to
 * isX86_64Cpu, and aarch64 only to isArm64Cpu. The 32-bit ARM, x86 and MIPS checks must all be
 * false.
 */
package my.alvinex.common.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * native-lib, built for this machine, names its architecture. Plain JUnit: a native library
 * binds to one class loader, and this class needs nothing of Android.
 */
public class CPUFrameworkHelperTest {
    @Test
    public void answersForTheMachineItRunsOn() {
        String arch = System.getProperty("os.arch");
        assertEquals(arch.equals("amd64") || arch.equals("x86_64"), CPUFrameworkHelper.isX86_64Cpu());
        assertEquals(arch.equals("aarch64"), CPUFrameworkHelper.isArm64Cpu());
        assertFalse(CPUFrameworkHelper.isArmCpu() || CPUFrameworkHelper.isArm7Compatible() || CPUFrameworkHelper.isX86Cpu()
                || CPUFrameworkHelper.isMipsCpu() || CPUFrameworkHelper.isMips64Cpu());
    }
}
