/*
 * Runs one of three small jobs, chosen by kind, with first and second holding that job's two
 * inputs. Kind 0 copies a process's output into a log file. Kind 1 passes a Typeface to a
 * callback. Any other kind marks a scheduler job finished without asking for a reschedule. Checked
 * exceptions from any branch pass through rethrowUnchecked unchanged, so run keeps the Runnable
 * signature.
 */
package vpn.bridge;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.graphics.Typeface;

import closing.SafeClose;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import common.CommonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import support.TypefaceCallback;

import text.CharsetDefaults;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch in run; first and second must have the types that branch casts them to,
     * or run throws ClassCastException.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    public BackgroundTask(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 0:
                    {
                        // Appends everything the process printed to the log file; exceptions are ignored.
                        Process process = (Process) this.first;
                        File logFile = (File) this.second;
                        Charset charset;
                        BufferedReader reader;
                        try {
                            InputStream inputStream = process.getInputStream();
                            // The same charset is used again when the text is written to the file.
                            charset = CharsetDefaults.UTF_8;
                            InputStreamReader streamReader = new InputStreamReader(inputStream, charset);
                            reader = new BufferedReader(streamReader, 8192);
                        } catch (Exception e) {
                            return;
                        }
                        try {
                            // Opened in append mode, so anything already in the file is kept.
                            FileOutputStream stream = new FileOutputStream(logFile, true);
                            try {
                                // Copied as it comes: Process.destroy() closes the stream, and
                                // what was printed before that stays in the log.
                                char[] output = new char[8192];
                                // read blocks until output arrives and returns -1 only at end of
                                // stream, so the loop runs as long as the process's output stays
                                // open.
                                for (int count; (count = reader.read(output)) != -1; ) {
                                    CommonUtils.writeString(stream, new String(output, 0, count), charset);
                                }
                            } catch (Throwable writeFailure) {
                                // The rethrown failure reaches the outer catch, which closes the
                                // reader and ends the task without reporting.
                                SafeClose.closeFinally(stream, writeFailure);
                                throw writeFailure;
                            }
                            stream.close();
                        } catch (Throwable failure) {
                            try {
                                // Rethrowing inside this try lets the catch swallow any Exception,
                                // while an Error still escapes to rethrowUnchecked.
                                SafeClose.closeFinally(reader, failure);
                                throw failure;
                            } catch (Exception ignored) {
                            }
                            return;
                        }
                        try {
                            reader.close();
                        } catch (Exception ignored) {
                        }
                        return;
                    }
                case 1:
                    ((TypefaceCallback) this.first).onTypeface((Typeface) this.second);
                    return;
                default:
                    {
                        JobService jobService = (JobInfoSchedulerService) this.first;
                        JobParameters parameters = (JobParameters) this.second;
                        // false tells the scheduler that the job needs no reschedule.
                        jobService.jobFinished(parameters, false);
                        return;
                    }
            }
        } catch (Throwable undeclared) {
            // Re-raises the exact throwable, checked or not, without wrapping it.
            throw rethrowUnchecked(undeclared);
        }
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable x) throws T {
        // The cast to T is unchecked and erased, so a checked exception is thrown as is without
        // being declared; the return type only lets callers write throw.
        throw (T) x;
    }
}
