/*
 * Automatic background sync. apply schedules, once, a periodic JobScheduler job (about every 6
 * hours, any network) while the automatic-sync setting is on and a token is stored, and cancels it
 * otherwise; reset cancels then applies again after the setting changed. The job itself refreshes
 * the Store on a background thread (which repaints the widgets) and reports itself finished.
 */
package fr.ixtedor.consos;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/** Synchronisation automatique en arrière-plan, environ toutes les 6 heures. */
public class Sync extends JobService {

    /** Id fixe du travail périodique. */
    static final int JOB_ID = 4201;

    /** Programme le travail si la synchro auto est active et le téléphone connecté, sinon l'annule. */
    static void apply(Context c) {
        Prefs p = new Prefs(c);
        JobScheduler js = c.getSystemService(JobScheduler.class);
        if (!p.backgroundSync() || !p.hasToken()) { js.cancel(JOB_ID); return; }
        // Déjà programmé : on ne repousse pas sa prochaine exécution.
        if (js.getPendingJob(JOB_ID) != null) return;
        js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(c, Sync.class))
                .setPeriodic(6 * 3_600_000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    /** Le réglage vient de changer : on repart des réglages actuels. */
    static void reset(Context c) {
        c.getSystemService(JobScheduler.class).cancel(JOB_ID);
        apply(c);
    }

    @Override public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            Store.I.refresh(getApplicationContext());
            jobFinished(params, false);
        }, "pb-sync-job").start();
        return true;          // traitement asynchrone : onStartJob revient aussitôt
    }

    @Override public boolean onStopJob(JobParameters params) {
        return true;          // demander une nouvelle exécution si interrompu
    }
}
