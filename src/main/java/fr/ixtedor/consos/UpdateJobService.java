/*
 * Runs the update check from JobScheduler on a named background thread, so onStartJob can return
 * at once. Any failure of the check is swallowed. The job is always reported finished without
 * asking for a reschedule.
 */
package fr.ixtedor.consos;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Exécution de la vérification de mise à jour par JobScheduler. */
public class UpdateJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            try {
                AutoUpdate.runCheck(getApplicationContext());
            } catch (Throwable ignored) {}
            // This sits outside the try, so the job is released even when the check throws.
            jobFinished(params, false);
        }, "pb-update-job").start();
        return true;          // traitement asynchrone : onStartJob revient aussitôt
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;          // demander une nouvelle exécution si interrompu
    }
}
