/* native-lib: CPUFrameworkHelper's CPU checks, answered from the compiler's architecture macros
 * of the machine this library is built for. */
#include <jni.h>

#define CPU_CHECK(name, value) \
    JNIEXPORT jboolean JNICALL Java_my_alvinex_common_utility_CPUFrameworkHelper_##name(JNIEnv *env, jclass cls) \
    { (void) env; (void) cls; return (value) ? JNI_TRUE : JNI_FALSE; }

#if defined(__arm__)
#define IS_ARM 1
#else
#define IS_ARM 0
#endif

#if defined(__arm__) && defined(__ARM_ARCH) && __ARM_ARCH >= 7
#define IS_ARM7 1
#else
#define IS_ARM7 0
#endif

#if defined(__i386__)
#define IS_X86 1
#else
#define IS_X86 0
#endif

#if defined(__mips__) && !defined(__mips64)
#define IS_MIPS 1
#else
#define IS_MIPS 0
#endif

#if defined(__aarch64__)
#define IS_ARM64 1
#else
#define IS_ARM64 0
#endif

#if defined(__x86_64__)
#define IS_X86_64 1
#else
#define IS_X86_64 0
#endif

#if defined(__mips64)
#define IS_MIPS64 1
#else
#define IS_MIPS64 0
#endif

CPU_CHECK(isArmCpu, IS_ARM)
CPU_CHECK(isArm7Compatible, IS_ARM7)
CPU_CHECK(isX86Cpu, IS_X86)
CPU_CHECK(isMipsCpu, IS_MIPS)
CPU_CHECK(isArm64Cpu, IS_ARM64)
CPU_CHECK(isX86_164Cpu, IS_X86_64) /* isX86_64Cpu: JNI writes the method name's "_" as "_1" */
CPU_CHECK(isMips64Cpu, IS_MIPS64)
