/*
 * Formats a message plus optional key=value arguments and forwards it to a native logger under the
 * tag "ZJava", with e, w, i and d mapped to levels 2 through 5. The native level is fetched lazily
 * and cached. A resolved value of 0 turns all output off. Errors thrown by the native calls are
 * swallowed.
 */
package com.prinevia.zlog;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ZLog {

    static native void logFromJava(int level, String tag, String msg);
    static native int getZLogLevel();

    /**
     * -1 means unresolved. If the native side returns a negative value, the field stays unresolved
     * and the next call asks again.
     */
    private static int level = -1;

    private static int resolveLevel()
    {
        if (level < 0) {
            // Native library may be unavailable; keep the unresolved level then
            try {
                level = getZLogLevel();
            } catch (Error e) {}
        }

        return level;
    }

    /**
     * The level parameter shadows the field and is only passed through; the cached level is tested
     * against zero only. For example, ("a", 1, "b", 2) appends " - (a=1,b=2)", an odd count like
     * ("a") gives " - (a)", and a null argument prints as null.
     */
    private static void writeLog(int level, String message, Object... objs) {
        if (resolveLevel() != 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(message);
            if (0 < objs.length) {
                sb.append(" - ");
                sb.append("(");

                // Arguments are written as key=value pairs separated by commas
                int count = 0;
                for (Object arg : objs) {
                    if (count == 1) {
                        sb.append("=");
                    }

                    if (count == 2) {
                        sb.append(",");
                    }

                    String sarg = null;
                    if (arg != null) {
                        sarg = arg.toString().replace("\n", "\\");
                    }

                    sb.append(sarg);
                    count++;
                    if (count > 2) {
                        count = 1;
                    }
                }
                sb.append(")");
            }

            String str = sb.toString();
            try { logFromJava(level, "ZJava", str); } catch (Error e) {}
        }
    }

    public static void e(String message, Object... objs)
    {
        writeLog(2, message, objs);
    }

    public static void w(String message, Object... objs)
    {
        writeLog(3, message, objs);
    }

    public static void i(String message, Object... objs)
    {
        writeLog(4, message, objs);
    }

    public static void d(String message, Object... objs)
    {
        writeLog(5, message, objs);
    }

    public static void infoException(String message, Throwable ex)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        String exStr = sw.toString();
        // The trace goes in as one key=value pair, exception=..., with its newlines turned into
        // backslashes.
        writeLog(4, message, "exception", exStr);
    }

    public static void errorException(String message, Throwable ex)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        String exStr = sw.toString();

        writeLog(2, message, "exception", exStr);

        // Also prints the trace to standard error, unless output is turned off.
        if (resolveLevel() != 0) {
            ex.printStackTrace();
        }
    }
}
