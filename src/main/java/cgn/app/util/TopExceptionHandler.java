/*
 * Records an uncaught exception to a private file, then passes it to the handler that was
 * installed before. The constructor captures whichever default handler exists at that moment, so
 * an instance must be created before it is installed as the new default. uncaughtException builds
 * a text report from the exception, its direct cause and device build details, writes it to
 * stack.trace in app-private storage, and then passes the same thread and throwable on.
 */
package cgn.app.util;

import android.content.Context;
import android.os.Build;

import java.io.FileOutputStream;
import java.io.IOException;

public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Context app = null;

    /**
     * Receives every exception after the report is written, so the usual crash handling still
     * follows.
     */
    private Thread.UncaughtExceptionHandler defaultUEH = null;

    public TopExceptionHandler(Context app) {
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        this.app = app;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        StackTraceElement[] arr = e.getStackTrace();

        String report = e.toString() + "\n\n";
        report = report + "--------- Stack trace CGN 2.5.0-------\n\n";
        for (int i = 0; i < arr.length; i++) {
            report = report + "    " + arr[i].toString() + "\n";
        }
        report = report + "-------------------------------\n\n";

        // Only the immediate cause is reported; deeper causes in the chain are not followed.
        report = report + "--------- Cause ---------\n\n";
        Throwable cause = e.getCause();
        if (cause != null) {
            report = report + cause.toString() + "\n\n";
            arr = cause.getStackTrace();
            for (int i = 0; i < arr.length; i++) {
                report = report + "    " + arr[i].toString() + "\n";
            }
        }
        report = report + "-------------------------------\n\n";

        report = report + "-------------------------------\n\n";
        report = report + "--------- Device ---------\n\n";
        report = report + "Brand: " + Build.BRAND + "\n";
        report = report + "Device: " + Build.DEVICE + "\n";
        report = report + "Model: " + Build.MODEL + "\n";
        report = report + "Id: " + Build.ID + "\n";
        report = report + "Product: " + Build.PRODUCT + "\n";
        report = report + "-------------------------------\n\n";
        report = report + "--------- Firmware ---------\n\n";
        report = report + "SDK: " + Build.VERSION.SDK + "\n";
        report = report + "Release: " + Build.VERSION.RELEASE + "\n";
        report = report + "Incremental: " + Build.VERSION.INCREMENTAL + "\n";
        report = report + "-------------------------------\n\n";

        try {
            // MODE_PRIVATE replaces any earlier file, so only the latest report is kept. An
            // IOException is ignored so the exception still reaches the previous handler.
            FileOutputStream trace = app.openFileOutput("stack.trace",
                    Context.MODE_PRIVATE);
            trace.write(report.getBytes());
            trace.close();
        } catch (IOException ioe) {
        }
        defaultUEH.uncaughtException(t, e);
    }

}
