/*
 * Installs itself as the process-wide default uncaught-exception handler, wrapping whichever
 * handler was set before it. On a crash it turns the stack trace into text, sends at most its
 * first 254 characters to tracking, and, when the runtime configuration asks for it, writes the
 * full trace to a timestamped file in external storage. It then passes the exception to the
 * wrapped handler, so the usual crash handling still follows. The app name and context are static
 * and set by start; only the dump uses them.
 */
package uk.co.obvetia.ravlib.platform.debug;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Formatter;

import uk.co.obvetia.product.RuntimeConfiguration;
import uk.co.obvetia.ravlib.platform.RavUtils;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.RavTracking;

/**
 * Trap for uncaught exceptions. Reports the crash to tracking and,
 * when configured, dumps the stack trace to a file in the root of
 * external storage, before passing it on to the original handler.
 */
public class RavExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler mDefaultExceptionHandler;
	private static String mAppName = null;
	private static Context mAppContext = null;
    
	public RavExceptionHandler(Thread.UncaughtExceptionHandler pDefaultExceptionHandler) {
		mDefaultExceptionHandler = pDefaultExceptionHandler;
	}
    
	public static void start(String aAppName, Context aAppContext) {
		// The instanceof check makes later calls do nothing, so the handler never wraps itself and
		// the static name and context keep their first values.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof RavExceptionHandler)) {
			mAppName = aAppName;
			mAppContext = aAppContext;
			// The current default handler is captured before it is replaced, so that
			// uncaughtException can forward to it afterwards.
			RavExceptionHandler newEH = new RavExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
			Thread.setDefaultUncaughtExceptionHandler(newEH);
		}
	}

    public static void start(Context aAppContext) {
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof RavExceptionHandler)) {
            // App name and version joined by an underscore; it starts each crash-dump file name
            // and tags the dump's log lines.
            mAppName = RavUtils.appName(aAppContext) + "_" + RavUtils.appVersion();
            mAppContext = aAppContext;
            RavExceptionHandler newEH = new RavExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(newEH);
        }
    }
    
    @Override
    public void uncaughtException(Thread t, Throwable throwable) {
        String thread = t.getName();

        String type = "class?!?";

        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        // Printing into a StringWriter captures the whole trace as text, including any cause
        // chain.
        throwable.printStackTrace(printWriter);

        // Truncate if message longer than 254 characters
        String stackTrace = result.toString();
        // For example, a 1000-character trace keeps only indices 0 to 253; a trace of 254
        // characters or fewer passes through unchanged.
        if (stackTrace.length() > 254) {
            stackTrace = stackTrace.substring(0, 254);
        }

        // A failure while reporting is caught and printed, so the dump and the forwarding to the
        // original handler still run.
        try {
            RavTracking.logError(thread, stackTrace, type);
        } catch (Exception exc) {

            if (exc != null) {
                exc.printStackTrace();
            }
        }


        if (RuntimeConfiguration.shouldDumpCrashes()) {
            dumpException(throwable);
        }
        
		// call original handler
		mDefaultExceptionHandler.uncaughtException(t, throwable);
    }


	private static void dumpException(Throwable e) {
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);

		try {
			Calendar c = Calendar.getInstance();
			Formatter f = new Formatter();
			// Calendar months count from zero, hence the +1; each field is zero-padded to a fixed
			// width (year 4 digits, the rest 2), so the names sort in time order.
			String fileName = f.format(mAppName + "_" + "%04d-%02d-%02d__%02d_%02d_%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)).toString();
			f.close();
			
			// The dump goes straight into the root of external storage as the name and timestamp
			// followed by ".crash".
			String externalFolder = Environment.getExternalStorageDirectory().getAbsolutePath();

			// Note, for this to work you need in the manifest:
			// AndroidManifest.xml:
			//   <uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE"/>
			BufferedWriter bos = new BufferedWriter(new FileWriter(externalFolder + "/" + fileName + ".crash" ));

			// The version line is written only once start has registered a context.
			if(mAppContext != null)
				bos.write("App version: " + RavUtils.appVersion() + "\n");

			bos.write("Android Api level: " + Build.VERSION.SDK_INT + "\n\n");

            bos.write(result.toString());

			bos.flush();
			bos.close();
		} catch (FileNotFoundException fnfe) {
			RavTracking.logE(mAppName, "Unable to output crash dump: " + fnfe.getMessage());
			// Useful to know if you are running project on a device
			// but cannot write to the SD Card
			RavTracking.logE(mAppName, "Either SD card not inserted, or permission not granted in Manifest (android.permission.WRITE_EXTERNAL_STORAGE)");

		} catch (Exception ee) {
			// Any other failure is only logged, so the crash still reaches the original handler.
			RavTracking.logE(mAppName, "Unable to output crash dump: " + ee.getMessage());
		}
	}
}
