/*
 * Result codes for unzip, move and download tasks: 1 success, 3 exception, 2 download response
 * error. Being non-final, they cannot be switch case labels.
 */
package my.alvinex.common.define;

public class CSThreadState {
    public static class UnzipState
    {
        public static int Success = 1;
        public static int Exception = 3;
    }

    public static class MoveFileState
    {
        public static int Success = 1;
        public static int Exception = 3;
    }

    public static class DownState
    {
        public static int Success = 1;
        public static int ResponseError = 2;
        public static int Exception = 3;
    }
}
