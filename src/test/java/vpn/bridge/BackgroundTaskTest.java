/*
 * Runs BackgroundTask under Robolectric once for each kind, chosen by its int argument: kind 0
 * appends a process's output to a log, kind 1 hands a typeface to a callback, and any other kind
 * finishes a job.
 */
package vpn.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.graphics.Typeface;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {
  @Test
  public void eachKindDoesItsJob() throws Exception {
    // 0 appends what the process printed to the log.
    File log = File.createTempFile("core", ".log");
    Files.writeString(log.toPath(), "starting\n");
    // This needs an echo command on the host; the é checks that text survives the trip as UTF-8.
    Process process = new ProcessBuilder("echo", "hello é").start();
    // The assertion after run relies on run having copied all output by the time it returns.
    new BackgroundTask(process, 0, log).run();
    assertEquals("starting\nhello é\n", Files.readString(log.toPath()));

    // 1 hands the typeface on.
    AtomicReference<Typeface> delivered = new AtomicReference<>();
    new BackgroundTask((support.TypefaceCallback) delivered::set, 1, Typeface.MONOSPACE).run();
    assertSame(Typeface.MONOSPACE, delivered.get());

    // Any other kind finishes the job without rescheduling it.
    JobInfoSchedulerService service =
        Robolectric.setupService(JobInfoSchedulerService.class);
    // JobParameters has no public constructor, so the test calls it by reflection.
    JobParameters parameters = org.robolectric.util.ReflectionHelpers.callConstructor(
        JobParameters.class);
    new BackgroundTask(service, 2, parameters).run();
    // FALSE rather than null shows that jobFinished was called and asked for no reschedule.
    assertEquals(Boolean.FALSE, shadowOf(service).getIsRescheduleNeeded());
    assertEquals(true, shadowOf(service).getIsJobFinished());
  }
}
