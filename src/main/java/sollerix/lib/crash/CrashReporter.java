/*
 * Writes error reports, and optionally a heap dump, into a fixed directory, both for caught
 * exceptions and as an uncaught-exception handler. Each report goes through writeReport, which
 * replaces any earlier file of the same name. The new file holds a timestamp, app build details,
 * device details, the message and the stack trace. A null directory turns every write into a
 * no-op. For an uncaught exception the report is written first, and the exception is then passed
 * to whatever handler was the default when this object was built.
 */
package sollerix.lib.crash;

import sollerix.lib.Shared;

import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class CrashReporter implements Thread.UncaughtExceptionHandler
{
    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  private
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    private String reportDirectory;
    /**
     * The default handler at construction time. uncaughtException forwards to it after logging, so
     * the usual crash handling still runs.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;
    private boolean heapDumpEnabled;

    private void deleteFile(File file)
    {
        if (!file.exists()) return;
        // Any exception from delete is swallowed, so a failed delete does not stop a report from
        // being written.
        try { file.delete(); } catch(Exception i) {}
    }

    private String resolveFile(String fileName, String name)
    {
        // Creates the directory tree if needed, then returns the absolute path of name inside that
        // directory.
        File dir = new File(fileName);
        if (!dir.exists())
            dir.mkdirs();
        File file = new File(dir.getAbsolutePath() + File.separator + name);
        return file.getAbsolutePath();
    }

    private String currentTimestamp(Context context)
    {
        try
        {
            Date currentTimestamp = new Date();
            // Uses the context's locale date and time formats. Any failure yields an empty string,
            // so the report is still written.
            return DateFormat.getDateFormat(context).format(currentTimestamp) + " " + DateFormat.getTimeFormat(context).format(currentTimestamp);
        }
        catch(Exception e)
        {
            return "";
        }
    }

    private void dumpHeap(Throwable ex)
    {
        if (reportDirectory == null) return;
        String heapDumpPath = resolveFile(reportDirectory, "dump.hprof");
        File heapDumpFile = new File(heapDumpPath);
        // The old dump is removed even when dumping is disabled or the error is of another kind,
        // so an older dump does not remain next to a newer report.
        deleteFile(heapDumpFile);
        if (!heapDumpEnabled) return;
        // Exact class comparison: only OutOfMemoryError itself triggers a dump, not a subclass.
        if (ex.getClass().equals(OutOfMemoryError.class))
        {
            try
            {
                Debug.dumpHprofData(heapDumpFile.getAbsolutePath());
            }
            catch (IOException ignored) { }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  public
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    public CrashReporter(Context context, String reportDirectory, boolean heapDump)
    {
        this.context = context;
        this.reportDirectory = reportDirectory;
        this.heapDumpEnabled = heapDump;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public void logException(Throwable ex)
    {
        StringWriter stringwriter = new StringWriter();
        PrintWriter printwriter = new PrintWriter(stringwriter);
        ex.printStackTrace(printwriter);
        String stackTrace = stringwriter.toString();
        printwriter.close();
        // Both the report and the heap-dump step need a directory; errors.txt is replaced on each
        // call.
        if (reportDirectory != null)
        {
            writeReport(ex.getMessage(), stackTrace, "errors.txt");
            dumpHeap(ex);
        }
    }

    public void writeReport(String message, String stackTrace, String fileName)
    {
        if (reportDirectory == null) return;
        String errorReportFileName = resolveFile(reportDirectory, fileName);
        File errorReportFile = new File(errorReportFileName);
        // Deleting before opening in append mode leaves the file holding only this report.
        deleteFile(errorReportFile);

        try
        {
            FileWriter fileWriter = new FileWriter(errorReportFile.getAbsolutePath(), true);
            fileWriter.append(currentTimestamp(context) + "\n");
            fileWriter.append("---------------------------------------------------\n");
            fileWriter.append(Shared.AppConfig.getAppName()+"\n");
            fileWriter.append(context.getPackageName() +"\n");
            fileWriter.append("Version: " + Shared.AppConfig.getVersionName() + "\n");
            fileWriter.append("Base Version: " + Shared.AppConfig.getLibVersion() + "\n");
            fileWriter.append("Build: " + Shared.AppConfig.getVersionCode() + "\n");
            fileWriter.append("VTM Version: " + Shared.AppConfig.getVtmVersion() + "\n");
            fileWriter.append("---------------------------------------------------\n");
            fileWriter.append("Android Version: " + Build.VERSION.RELEASE + "\n");
            fileWriter.append("Android SDK: " + Build.VERSION.SDK_INT + "\n");
            fileWriter.append("Manufacturer: " + Build.MANUFACTURER + "\n");
            fileWriter.append("Model: " + Build.MODEL + "\n");
            fileWriter.append("Brand: " + Build.BRAND + "\n");
            fileWriter.append("Product: " + Build.PRODUCT + "\n");
            fileWriter.append("ID: " + Build.ID + "\n");
            fileWriter.append("Device: " + Build.DEVICE + "\n");
            fileWriter.append("Display: " + Build.DISPLAY + "\n");
            fileWriter.append("---------------------------------------------------\n\n");
            fileWriter.append(message + "\n\nStacktrace:\n\n");
            fileWriter.append(stackTrace+"\n");
            fileWriter.flush();
            fileWriter.close();
        }
        catch (Exception e1)
        {
            // Write failures only print their own stack trace and are not thrown to the caller.
            e1.printStackTrace();
        }
    }

    /**
     * Writes a non-fatal error to a report file named after the given class.
     * @param ex the error to log.
     * @param activityName class whose simple name is used for the report file.
     */
    public void logExceptionFor(Throwable ex, Class<?> activityName)
    {
        StringWriter stringwriter = new StringWriter();
        PrintWriter printwriter = new PrintWriter(stringwriter);
        ex.printStackTrace(printwriter);
        String stackTrace = stringwriter.toString();
        printwriter.close();
        // The file name comes from the class's simple name, so ActivityMap gives
        // ActivityMap_error.txt. Unlike logException, this takes no heap dump.
        writeReport(ex.getMessage(), stackTrace, activityName.getSimpleName() + "_error.txt");
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Thread.UncaughtExceptionHandler implementation
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        // Logging runs first because the default handler usually ends the process.
        logException(ex);
        defaultHandler.uncaughtException(thread, ex);
    }
}
