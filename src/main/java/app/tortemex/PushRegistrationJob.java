/*
 * Runs each scheduled job on one background thread, so jobs queue and execute one at a time.
 */
package app.tortemex;

import android.app.job.JobParameters;
import android.app.job.JobService;

import tasks.FcmRunnable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Job service that runs push registration work on a single background thread.
 */
public final class PushRegistrationJob extends JobService {

    public static final int JOB_ID = 0;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public final void onDestroy() {
        this.executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final boolean onStartJob(JobParameters params) {
        // Returning true reports the job as still running while the executor thread does the work.
        this.executor.execute(new FcmRunnable(this, 5, params));
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        // True asks the system to reschedule a stopped job.
        return true;
    }
}
