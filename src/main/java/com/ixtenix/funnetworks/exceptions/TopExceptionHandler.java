/*
 * Installs itself as the process-wide default uncaught exception handler, records each crash, and
 * lets the user email the collected logs afterwards. On an uncaught throwable it closes the app
 * through the callback and builds a report text. For a throwable whose cause is an ANRException,
 * the text is a dump of every thread; for others it is the throwable's own trace. It saves the
 * report as a JSON error object in internal storage, queues it for the sender service, writes a
 * timestamped text copy to external storage, and then still runs the previously installed handler.
 * Later, checkAndShowStackTrace shows a saved trace in a dialog, and "Send log" gathers logs,
 * preferences and device details, copies and zips them, and hands them to an email intent. The
 * sending path reads the activity field, which checkAndShowStackTrace sets, so that call should
 * come first.
 */
package com.ixtenix.funnetworks.exceptions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.springframework.util.FileCopyUtils;

public class TopExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private static final String REPORT_TYPE_ANR = "anr";
    private static final String REPORT_TYPE_EXCEPTION = "exception";
    static final String REPORT_TYPE_NON_FATAL_EXCEPTION = "non_fatal";

    private static final String ERROR_OBJECT_FILE_NAME = "exception.errorObject";
    private static final String STARLITE_PREFERENCES = "starlite_global.preferences";

    private static final String STACKTRACE_FILE = "O7stacktrace";
    private static final String ANR_TRACE_FILE = "O7traces";
    private static final String ANDROID_LOG_FILE = "o7logger";
    private static final String ENGINE_LOG_FILE = "O7AppLog";
    public static final String TAG = TopExceptionHandler.class.getName();
    protected final Context context;
    protected Activity activity = null;
    /**
     * Player id set through setPlayerId and passed into every ErrorObject built after that.
     */
    String pid = null;
    private final OnTopExceptionCallback onTopExceptionCallback;
    private final String pathToStackTraceFile;
    private final String pathToAnrTraceFile;
    /**
     * Handler that was the default when this instance was built; uncaughtException always forwards
     * to it.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    /**
     * Recipient passed to sendLogs by continueSendingError; stays null until setPredefinedMail is
     * called.
     */
    private String predefinedMail;

    public TopExceptionHandler(OnTopExceptionCallback listener, Context context)
    {
        this.context = context;
        this.onTopExceptionCallback = listener;
        // If the external files dir is missing, getPathToApplicationDir returns "", so this
        // becomes the relative name "O7stacktrace.txt".
        this.pathToStackTraceFile = getPathToApplicationDir() + STACKTRACE_FILE + ".txt";
        this.pathToAnrTraceFile = getPathToApplicationDir() + ANR_TRACE_FILE + ".txt";

        if (defaultExceptionHandler == null) {
            // we should store the current exception handler -- to invoke it for all not
            // handled exceptions ...
            defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        // we replace the exception handler now with us -- we will properly dispatch the
        // exceptions ...
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * The finally block forwards the original throwable to the earlier handler even when logging
     * or reporting throws, so the crash still reaches it.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable e)
    {
        try {
            Logger.error(TAG, e.getMessage(), e);
            e.printStackTrace();

            handleException(e);
        } catch (Throwable ex) {
            Logger.error(TAG, "Unable to report exception", ex);
        } finally {
            // intentionally calling original exception handler to not suppress fatal exception
            defaultExceptionHandler.uncaughtException(thread, e);
        }
    }

    /**
     * The two preference strings default to "true", and Boolean.parseBoolean treats anything other
     * than a case-insensitive "true" as false. A report is written when the matching flag is true
     * or the build type is at most AppConfig.PROD. For example, with "eE" set to "false" and a
     * build type above PROD, a normal exception writes nothing.
     */
    public void handleException(final Throwable e)
    {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String anrExceptionsEnabledVar = prefs.getString("aNRE", "true");
        String exceptionsEnabledVar = prefs.getString("eE", "true");
        // Runs before the checks, so the callback is invoked even when reporting is switched off.
        onTopExceptionCallback.safelyCloseAndFinish();
        if (isAnrException(e)) {
            if (Boolean.parseBoolean(anrExceptionsEnabledVar)
                    || AppConfig.getO7BuildType() <= AppConfig.PROD)
                writeStackTraceToFileAndSendIt(e, pathToAnrTraceFile,
                        getStackTraceAsString(false, e));
        } else {
            if (Boolean.parseBoolean(exceptionsEnabledVar)
                    || AppConfig.getO7BuildType() <= AppConfig.PROD)
                writeStackTraceToFileAndSendIt(e, pathToStackTraceFile,
                        getStackTraceAsString(true, e));
        }
    }

    /**
     * With a null throwable, isAnrException returns false, so a raw string is always filed as type
     * "exception" and written to the stack trace file.
     */
    public void writeStackTraceToFileAndSendIt(String s)
    {
        writeStackTraceToFileAndSendIt(null, pathToStackTraceFile, s);
    }

    private void writeStackTraceToFileAndSendIt(Throwable e, String writeTraceToFilePath,
            String printedStackTrace)
    {
        // Splitting on \r?\n handles both line endings; for example "a\r\nb\nc" gives three lines.
        ErrorObject errorObject = new ErrorObject(context, printedStackTrace.split("\\r?\\n"), pid);
        saveErrorObject(errorObject);
        // The error object is saved and queued before the text copy is written, so the queued
        // report does not depend on the external-storage write succeeding.
        startSendingService(getErrorObjectFilePath(), errorObject.ts, isAnrException(e)
                ? REPORT_TYPE_ANR : REPORT_TYPE_EXCEPTION);

        String report;
        report = "Timestamp\t: " + new Date() + "\n\n" + printedStackTrace;

        FileOutputStream trace = null;
        try {
            // Opened without append, so each report replaces the previous one and only the latest
            // crash of each kind is kept.
            trace = new FileOutputStream(writeTraceToFilePath);
            trace.write(report.getBytes());
            trace.flush();
        } catch (Exception localException) {
            Logger.warning(TAG, "Unable to write stacktrace to file", localException);
        } finally {
            if (trace != null) {
                try {
                    trace.close();
                } catch (IOException closeException) {
                    Logger.warning(TAG, "Unable to close stream", closeException);
                }
            }
        }
    }

    void startSendingService(String filePath, long time, String type)
    {
        ExceptionSenderService.enqueueWork(filePath, type, AppConfig.BUILD_VENDOR, time, context);
    }

    /**
     * When app is true, the result is the throwable's printed trace, including its causes. When
     * app is false, the throwable is ignored and every live thread is dumped as a "Thread: name"
     * line followed by tab-indented frames.
     */
    String getStackTraceAsString(boolean app, Throwable e)
    {
        StringWriter ret = new StringWriter();
        if (app)
            e.printStackTrace(new PrintWriter(ret));
        else {
            Set<Map.Entry<Thread, StackTraceElement[]>> entries = Thread.getAllStackTraces()
                    .entrySet();
            for (Map.Entry<Thread, StackTraceElement[]> entry : entries) {
                ret.append("Thread: ").append(entry.getKey().getName()).append("\n");
                for (StackTraceElement element : entry.getValue()) {
                    ret.append("\t").append(element.toString()).append("\n");
                }
            }
        }
        return ret.toString();
    }

    public void continueSendingError(boolean readPermission)
    {
        continueSendingError(readPermission, null);
    }

    /**
     * On a false readPermission it only shows a toast. Otherwise it collects matching files from
     * the external files dir, appends device details and the optional trace to the body, and calls
     * sendLogs.
     */
    public void continueSendingError(boolean readPermission, String stackTrace)
    {
        if (readPermission) {
            String[] logPaths = null;

            String path = context.getExternalFilesDir(null).getAbsolutePath();

            File dir = new File(path);
            File[] files = dir.listFiles();
            // If the directory is empty or unreadable, logPaths stays null, which
            // addLogToListIfExists skips.
            if (files != null && files.length > 0) {
                Arrays.sort(files, new Comparator<File>()
                {
                    @Override
                    public int compare(File o1, File o2)
                    {
                        // Sorts by lastModified, newest first, so the limit below keeps the most
                        // recent matches.
                        return Long.valueOf(o2.lastModified()).compareTo(o1.lastModified());
                    }
                });
                List<String> logsLimited = new ArrayList<>();
                for (File file : files) {
                    // A file whose name contains both markers would be added twice;
                    // addLogToListIfExists later drops the repeated path.
                    if (file.getName().contains(ENGINE_LOG_FILE)) {
                        logsLimited.add(file.getAbsolutePath());
                    }
                    if (file.getName().contains(STARLITE_PREFERENCES)) {
                        logsLimited.add(file.getAbsolutePath());
                    }
                }

                int LOGS_LIMIT = 3;
                // For example, five matching files become the three most recently modified.
                if (logsLimited.size() > LOGS_LIMIT) {
                    logsLimited = logsLimited.subList(0, LOGS_LIMIT);
                }
                logPaths = logsLimited.toArray(new String[logsLimited.size()]);
            }
            String body = getDeviceDetails(context);

            if (stackTrace != null) {
                body += "\n\n\nStack Trace:\n" + stackTrace;
            }

            // Passes files type 0. getApplicationName and Util.getVersionName receive the stored
            // activity field, not the context.
            sendLogs(predefinedMail, "Error report: " + getApplicationName(activity) + " - "
                            + Util.getVersionName(activity),
                    body, logPaths, 0);
        } else {
            Toast.makeText(activity, "No permission to send logs!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A non-null argument replaces the stored activity. RELEASE builds return before any file is
     * read.
     */
    public void checkAndShowStackTrace(Activity activity)
    {
        if (activity != null) {
            this.activity = activity;
        }

        if (AppConfig.getO7BuildType() == AppConfig.RELEASE) {
            return;
        }

        File file = new File(pathToStackTraceFile);

        // The exception trace file takes priority; the ANR file is shown only when no exception
        // file exists.
        if (!file.exists()) {
            file = new File(pathToAnrTraceFile);
            if (!file.exists()) {
                return;
            }
        }

        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String line;
            StringBuffer fileData = new StringBuffer();
            while ((line = in.readLine()) != null) {
                fileData.append(line).append("\n");
            }
            // Checks the parameter, not the field, so a null argument shows no dialog even when an
            // activity was stored earlier.
            if (activity != null) {
                showStackTraceDialog(fileData);
            }
            in.close();
        } catch (Exception e) {
            Logger.error("==889==", "", e);
        }
    }

    private void showStackTraceDialog(final StringBuffer fileData)
    {
        TextView tv = new TextView(activity);
        tv.setTextSize(10);
        tv.setPadding(10, 10, 10, 10);
        tv.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Horizontal scrolling keeps long frame lines unwrapped inside the small text view.
        tv.setHorizontallyScrolling(true);
        tv.setVerticalScrollBarEnabled(true);
        tv.setText(fileData.toString());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(tv);
        builder.setCancelable(true);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Send log", new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The shown text is appended to the email body as the stack trace.
                continueSendingError(true, fileData.toString());
                dialog.dismiss();
            }
        });
        // Deletes both trace files, whichever one was shown.
        builder.setNegativeButton("Delete log", new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                deleteStackTraceFile(REPORT_TYPE_EXCEPTION);
                deleteStackTraceFile(REPORT_TYPE_ANR);
                dialog.dismiss();
            }
        });
        // Leaves the files in place, so the same trace is offered again on the next
        // checkAndShowStackTrace call.
        builder.setNeutralButton("Keep log", new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Gathers native logs, the extra files and preference files, expanding directories into their
     * files. Log files are copied into a freshly emptied sendLogs folder, and the copies and the
     * preferences are zipped separately. If both zips fail, the uncompressed log copies are
     * attached instead; preferences are then left out. For example, if the logs zip works and the
     * prefs zip fails, the only attachment is logs.zip.
     */
    public void sendLogs(String email, String subject, String body,
            final String[] extraLogFiles, int filesType)
    {
        Logger.debug(TAG, "#Logs: Sending logs");
        List<String> logs = new ArrayList<>();
        List<String> prefs = new ArrayList<>();

        String[] nativeLogPaths = getNativeLogsPaths();
        addLogToListIfExists(logs, nativeLogPaths);

        addLogToListIfExists(logs, extraLogFiles);
        addLogToListIfExists(prefs, getPreferencesPaths());

        File sendLogsDir = new File(
                Util.getExternalFilesDir(context).getAbsolutePath() + File.separator + "sendLogs");
        // Clearing the folder first keeps copies and zips from an earlier send out of this one.
        Util.deleteRecursive(sendLogsDir);
        sendLogsDir.mkdirs();

        // Copy log files into the sendLogs directory and attach the copies
        ListIterator<String> iterator = logs.listIterator();
        while (iterator.hasNext()) {
            String originalFilePath = iterator.next();
            File logFile = new File(originalFilePath);

            File tempFile = new File(sendLogsDir, logFile.getName());
            try {
                FileCopyUtils.copy(logFile, tempFile);
                String attachedLogPath = tempFile
                        .getAbsolutePath();
                // Replaces the original path with the copy's path, so the zip is built from the
                // copies.
                iterator.set(attachedLogPath);
                Logger.verbose(TAG, "#Logs: Attaching file: %s", attachedLogPath);
            } catch (IOException e) {
                // Drops a file that could not be copied, so it is neither zipped nor attached.
                iterator.remove();
                Logger.warning(TAG, "#Logs: Couldn't copy file '%s' to file '%s", logFile, tempFile, e);
            }
        }

        List<String> compressedLogs = new ArrayList<>();
        String logsPath = sendLogsDir.getAbsolutePath() + File.separator + "logs.zip";
        if (Util.zipFiles(logs.toArray(new String[0]), logsPath)) {
            compressedLogs.add(logsPath);
        }

        String prefsPath = sendLogsDir.getAbsolutePath() + File.separator + "shared_prefs.zip";
        if (Util.zipFiles(prefs.toArray(new String[0]), prefsPath)) {
            compressedLogs.add(prefsPath);
        }

        String[] filePaths = compressedLogs.isEmpty() ? logs.toArray(new String[0])
                : compressedLogs.toArray(new String[0]);

        ActionUtils.sendEmailWithFileAttachments(activity, email, subject, body, filePaths,
                filesType);
    }

    /**
     * Skips null arrays, missing paths and paths already in the list, logging the last two at
     * debug. A directory is expanded one level, and its children are added without a duplicate
     * check.
     */
    private void addLogToListIfExists(List<String> logs, String[] logPaths)
    {
        if (logPaths == null) {
            return;
        }

        for (String logPath : logPaths) {
            File file = new File(logPath);
            if (!logs.contains(logPath) && file.exists()) {
                if (file.isDirectory()) {
                    File[] logFiles = file.listFiles();
                    for (File logFile : logFiles) {
                        logs.add(logFile.getAbsolutePath());
                    }
                } else {
                    logs.add(logPath);
                }
            } else {
                Logger.debug(TAG, "#Logs: No log file found or already in the list: %s", logPath);
            }
        }
    }

    /**
     * Returns the newest o7logger file, both trace files and a grid.json written from the
     * retrieved data. The grid path is returned whether or not the write succeeded;
     * addLogToListIfExists drops it if no file exists.
     */
    private String[] getNativeLogsPaths()
    {
        File o7logger = getLog(ANDROID_LOG_FILE);
        File stackTrace = new File(pathToStackTraceFile);
        File anrTrace = new File(pathToAnrTraceFile);

        File gridFile = new File(getPathToApplicationDir(), "grid.json");
        String gridLogPath = gridFile.getAbsolutePath();
        try {
            // Creates the parent directory so the FileWriter can open the file.
            gridFile.getParentFile().mkdirs();
            FileCopyUtils.copy(Util.retrieveData(activity,
                    "jsonResponseUnity"),
                    new FileWriter(gridFile));

            Logger.verbose(TAG, "#Logs: Grid data written to file: %s", gridLogPath);
        } catch (Exception e) {
            Logger.warning(TAG, "#Logs: Couldn't copy grid data to file", e);
        }

        return new String[]{o7logger.getAbsolutePath(), stackTrace.getAbsolutePath(),
                anrTrace.getAbsolutePath(), gridLogPath};
    }

    /**
     * The shared_prefs directory path is added as a directory and expanded into its files later by
     * addLogToListIfExists. Files ending in ".preferences" in the application dir are added
     * individually.
     */
    private String[] getPreferencesPaths()
    {
        List<String> prefs = new ArrayList<>();
        // Android shared prefs
        prefs.add(
                new File("/data/data/" + activity.getPackageName() + "/shared_prefs/").getAbsolutePath());

        // Engine shared prefs
        File appDir = new File(getPathToApplicationDir());
        if (appDir.exists() && !appDir.isFile()) {
            File[] engineSharedPrefs = appDir.listFiles(new FilenameFilter()
            {
                public boolean accept(File dir, String filename)
                {
                    return filename.endsWith(".preferences");
                }
            });
            for (File sharedPref : engineSharedPrefs) {
                prefs.add(sharedPref.getAbsolutePath());
            }
        }

        return prefs.toArray(new String[0]);
    }

    /**
     * Falls back to prefix + ".txt" in the application dir. If any files start with the prefix,
     * they are sorted by ascending modification time and the last one is returned. For example,
     * matching files modified at times 5 and 9 yield the one at 9.
     */
    private File getLog(final String logPrefix)
    {
        File appDir = new File(getPathToApplicationDir());
        File log = new File(getPathToApplicationDir(), logPrefix + ".txt");
        if (appDir.exists() && !appDir.isFile()) {
            File[] logFiles = appDir.listFiles(new FilenameFilter()
            {
                public boolean accept(File dir, String filename)
                {
                    return filename.startsWith(logPrefix);
                }
            });
            int length = logFiles.length;
            if (length > 0) {
                if (Logger.isDebugEnabled())
                    Logger.debug(TAG, "unsorted: %s", Arrays.toString(logFiles));
                Arrays.sort(logFiles, new Comparator<File>()
                {
                    public int compare(File object1, File object2)
                    {
                        return (object1.lastModified() <= object2.lastModified()) ? -1 : 1;
                    }
                });
                if (Logger.isDebugEnabled())
                    Logger.debug(TAG, "sorted: %s", Arrays.toString(logFiles));
                log = logFiles[length - 1];
            }
        }
        return log;
    }

    /**
     * Only the direct cause is checked; an ANRException thrown itself, or nested deeper, does not
     * count.
     */
    private boolean isAnrException(Throwable exception)
    {
        if (exception != null
                && exception.getCause() != null
                && exception.getCause() instanceof ANRException) {
            return true;
        }
        return false;
    }

    /**
     * Adds a trailing slash so callers can append file names directly. Returns "" when the
     * external dir is absent, which makes derived paths relative.
     */
    String getPathToApplicationDir()
    {
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir != null && externalFilesDir.exists()) {
            String path = externalFilesDir.getAbsolutePath();
            path += (path.endsWith("/")) ? "" : "/";
            return path;
        } else {
            return "";
        }
    }

    /**
     * Any type other than the two report types does nothing; deletion failures are ignored.
     */
    private void deleteStackTraceFile(String type)
    {
        try {
            if (type.equals(REPORT_TYPE_EXCEPTION)) {
                File file = new File(pathToStackTraceFile);
                file.delete();
            } else if (type.equals(REPORT_TYPE_ANR)) {
                File file = new File(pathToAnrTraceFile);
                file.delete();
            }
        } catch (Exception e) {
        }
    }

    public void setPredefinedMail(String predefinedMail)
    {
        this.predefinedMail = predefinedMail;
    }

    /**
     * A labelRes of 0 means the label is not a resource, so the non-localized label is used.
     */
    private String getApplicationName(Context context)
    {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString()
                : context.getString(stringId);
    }

    /**
     * Builds the email body header: app version, manufacturer, model, OS release and the UDID from
     * Util.getUDID, followed by a request for a description.
     */
    private String getDeviceDetails(Context context)
    {
        return "Platform: " + "Android" + "\nAppBuild: " + Util.getVersionName(context)
                + "\nDevice/OS: " + Build.MANUFACTURER + " " + Build.MODEL
                + "/Android " + Build.VERSION.RELEASE + "\n" + "UiD" + Util.getUDID(context, true)
                + "\n\nPlease provide short description!";
    }

    public void setPlayerId(String pid)
    {
        this.pid = pid;
    }

    /**
     * Serializes the object to JSON and overwrites the single error-object file, so only the
     * latest unsent error is held. The write happens under an exclusive file lock, the same kind
     * deleteExceptionFile takes on that path. The file descriptor is synced so the data reaches
     * disk before the default handler runs.
     */
    void saveErrorObject(ErrorObject errObj)
    {
        Logger.debug(TAG, "Saving error object...");
        String filePath = getErrorObjectFilePath();

        FileOutputStream fos = null;
        BufferedWriter osw = null;
        FileLock lock = null;
        try {
            String json = Util.ObjToJSONString(errObj);
            fos = new FileOutputStream(filePath);
            lock = fos.getChannel().lock();
            osw = new BufferedWriter(new OutputStreamWriter(fos));
            osw.write(json);
            osw.flush();
            fos.getFD().sync();
        } catch (Exception ex) {
            Logger.warning(TAG, "Unable to save exception", ex);
        } finally {
            // The lock is released before the writer and stream are closed, since closing the
            // channel would invalidate it.
            if (lock != null) {
                try {
                    lock.release();
                } catch (IOException e) {
                    Logger.warning(TAG, "Unable to release lock for exception file", e);
                }
            }

            if (osw != null) {
                try {
                    osw.close();
                } catch (IOException e) {
                    Logger.warning(TAG, "Unable to close writer for exception file", e);
                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Logger.warning(TAG, "Unable to close writer for exception file", e);
                }
            }
        }
        Logger.debug(TAG, "Saved error object");
    }

    /**
     * Stored in internal app storage, unlike the text traces, which go to external storage.
     */
    String getErrorObjectFilePath()
    {
        return context.getFilesDir().getAbsolutePath() + "/" + ERROR_OBJECT_FILE_NAME;
    }

    /**
     * Static, so it can be called without a handler instance. It takes the file lock before
     * deleting, blocking while another process holds it, so a deletion never overlaps a save in
     * progress elsewhere.
     */
    static void deleteExceptionFile(String exceptionObjectFilePath)
    {
        RandomAccessFile exceptionFile = null;

        FileLock lock = null;
        try {
            //noinspection ConstantConditions
            if (false)
                throw new IOException();

            File file = new File(exceptionObjectFilePath);
            // Mode "rw" creates the file if it is absent, so the lock and delete still run when
            // nothing was saved.
            exceptionFile = new RandomAccessFile(file, "rw");
            lock = exceptionFile.getChannel().lock();
            if (!file.delete()) {
                Logger.warning(TAG, "Unable to delete file exception file");
            }
        } catch (FileNotFoundException ex) {
            // nothing to delete
        } catch (IOException ex) {
            Logger.warning(TAG, "Unable to delete exception file");
        } finally {
            if (lock != null) {
                try {
                    lock.release();
                } catch (IOException e) {
                    Logger.warning(TAG, "Unable to release lock", e);
                }
            }
            if (exceptionFile != null) {
                try {
                    exceptionFile.close();
                } catch (IOException e) {
                    Logger.warning(TAG, "Unable to close file", e);
                }
            }
        }
    }
}
