/*
 * Filters log messages against the configured level and forwards any that pass to one shared
 * platform logger. The logger is created lazily on the first message that passes the filter.
 * closeLog closes it and clears the reference, so a later message creates a new one. Each
 * logI/logW/logE/logD/logV call goes through logImpl with its fixed rank.
 */
package uk.co.obvetia.ravlib.common.debug;

import uk.co.obvetia.product.RuntimeConfiguration;
import uk.co.obvetia.ravlib.platform.RavPlatformLogger;

/**
 * RavLog is a logging utility analogous to the Android utility Log. It allows or
 * suppresses log messages according to the configured log level.
 *
 */
public class RavLog {

    /**
     * Shared by every call. It stays null until a message passes the filter, and is reset to null
     * by closeLog.
     */
    static RavLogger logInstance = null;

    /**
     * A higher rank means more detail. A configured level of 0 suppresses everything, since every
     * message rank is at least 1.
     */
    public final static int kLogLevelNone = 0;
    public final static int kLogLevelErrors = 1;
    public final static int kLogLevelWarnings = 2;
    public final static int kLogLevelInfo = 3;
    public final static int kLogLevelDebug = 4;
    public final static int kLogLevelVerbose = 5;

    public static String logLevelToString(int logLevel) {
        String ret;
        switch (logLevel) {
            case kLogLevelNone:
                ret = "None";
                break;
            case kLogLevelErrors:
                ret = "Error";
                break;
            case kLogLevelWarnings:
                ret = "Warning";
                break;
            case kLogLevelInfo:
                ret = "Info";
                break;
            case kLogLevelDebug:
                ret = "Debug";
                break;
            case kLogLevelVerbose:
                ret = "Verbose";
                break;
            // Any value outside 0 to 5 maps to "???" rather than throwing.
            default:
                ret = "???";
                break;

        }

        return ret;
    }

    private RavLog() {
    }

    public interface RavLogger {
        void log(int aLogLevel, String aClass, String aText);
        void close();
    }

    public static void closeLog(){
        if(logInstance!=null) logInstance.close();
        // Clearing after close makes getInstance build a fresh logger on the next message instead
        // of reusing a closed one.
        logInstance = null;
    }

    private static RavLogger getInstance()
    {
        if(logInstance == null)
        {
            logInstance = new RavPlatformLogger();
        }
        return logInstance;
    }

    /**
     * Log a message if the configured log level allows it.
     */
    private static void logImpl(String aClass, String aText, int aLogLevelRank) {
        // For example, a configured level of 3 passes errors (1), warnings (2) and info (3), but
        // drops debug (4) and verbose (5).
        if (RuntimeConfiguration.getLogLevel() >= aLogLevelRank) {
            RavLog.getInstance().log(aLogLevelRank, aClass, aText);
        }
    }

    public static void logI(String aClass, String aText) {
        logImpl(aClass, aText, kLogLevelInfo);
    }

    public static void logW(String aClass, String aText) {
        logImpl(aClass, aText, kLogLevelWarnings);
    }

    public static void logE(String aClass, String aText) {
        logImpl(aClass, aText, kLogLevelErrors);
    }

    public static void log(String aClass, Throwable aError) {
        // Only the throwable's toString is logged, at error rank, without a stack trace.
        logE(aClass, aError.toString());
    }

    public static void logD(String aClass, String aText) {
        logImpl(aClass, aText, kLogLevelDebug);
    }

    public static void logV(String aClass, String aText) {
        logImpl(aClass, aText, kLogLevelVerbose);
    }

}
