/*
 * Sends log messages to logcat at a level picked from the RavLog level. When the static
 * mUseLogFile flag is on, each message is also appended as a tab-separated line to a file in
 * public storage. That file is opened lazily on the first file write, named from applicationName
 * and the current time, and kept open until close is called. If opening fails, the flag is
 * switched off, so later messages skip the file.
 */
package uk.co.obvetia.ravlib.platform;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Formatter;

import uk.co.obvetia.ravlib.common.debug.RavLog;

public class RavPlatformLogger implements RavLog.RavLogger {

    public static String applicationName = "Rav";

    public static boolean mUseLogFile = false;

    private FileOutputStream mLogFile = null;

    private FileOutputStream getLogFile() {
        if (mLogFile == null) {
            try {
                Time now = new Time();
                now.setToNow();
                Formatter f = new Formatter();
                // Time.month counts from zero, hence the +1, which turns month 0 into "01" and
                // gives a name shaped like Rav_YYYY-MM-DD_HHMMSS.log.
                String strDate = f.format("%04d-%02d-%02d_%02d%02d%02d", now.year, now.month + 1, now.monthDay, now.hour, now.minute, now.second).toString();
                f.close();

                String strFilename = applicationName + "_" + strDate + ".log";
                mLogFile = getLogFileStream(strFilename);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // The flag is static, so a failed open switches off file logging for every instance,
            // and the open is not retried on each message.
            if (mLogFile == null) {
                mUseLogFile = false;
            }
        }

        return mLogFile;
    }

    /**
     * From API 8 this uses the public Downloads directory, opened without append so an existing
     * file is overwritten; older releases append to a file at a fixed sdcard path, and the result
     * of mkdir is ignored.
     */
    @TargetApi(8)
    private static FileOutputStream getLogFileStream(String strFilename) throws FileNotFoundException {
        FileOutputStream fos = null;
        if (Build.VERSION.SDK_INT >= 8) {
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            path.mkdir();
            File file = new File(path, strFilename);
            fos = new FileOutputStream(file);
        } else {
            fos = new FileOutputStream("/mnt/sdcard/" + strFilename, true);
        }

        return fos;
    }

    private void LogToFile(int logLevel, String className, String logText) {
        if (mUseLogFile) {
            FileOutputStream log = getLogFile();
            if (log != null) {
                // Fields are separated by tabs and the line ends with CRLF; getBytes uses the
                // platform's default charset.
                String strLog = applicationName + "\t" + RavLog.logLevelToString(logLevel) + "\t" + className + "\t" + logText + "\r\n";
                try {
                    log.write(strLog.getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void log(int logLevel, String className, String logText) {
        String strLogTag = applicationName + "[" + className + "]";
        // Any level not listed here goes to verbose.
        switch (logLevel) {
            case RavLog.kLogLevelErrors:
                Log.e(strLogTag, logText);
                break;
            case RavLog.kLogLevelWarnings:
                Log.w(strLogTag, logText);
                break;
            case RavLog.kLogLevelInfo:
                Log.i(strLogTag, logText);
                break;
            case RavLog.kLogLevelDebug:
                Log.d(strLogTag, logText);
                break;
            default:
                Log.v(strLogTag, logText);
                break;

        }
        // Runs after the logcat call, so logcat output happens even when file logging is off or
        // the write fails.
        LogToFile(logLevel, className, logText);
    }

    /**
     * Only closes a stream that getLogFile actually opened; an IOException is printed and not
     * rethrown.
     */
    @Override
    public void close() {
        if (mLogFile != null) {
            try {
                mLogFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
