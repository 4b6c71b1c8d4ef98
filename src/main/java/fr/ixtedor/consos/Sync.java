// SKELETON: to be written.
package fr.ixtedor.consos;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
public class Sync extends JobService {
    static void apply(Context c) {}
    static void reset(Context c) {}
    @Override public boolean onStartJob(JobParameters p) { return false; }
    @Override public boolean onStopJob(JobParameters p) { return false; }
}
