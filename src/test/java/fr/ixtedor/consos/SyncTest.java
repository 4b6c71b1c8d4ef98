/*
 * Checks how Sync manages its periodic JobScheduler job. Sync.apply schedules it only once the
 * phone is paired, the settings switch and logout cancel it, and running the job refreshes Store.I
 * from the server. Job state is read back through getPendingJob(Sync.JOB_ID).
 */
package fr.ixtedor.consos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private static JobInfo job() {
        return Env.app().getSystemService(JobScheduler.class).getPendingJob(Sync.JOB_ID);
    }

    /**
     * The open extra picks which settings card is expanded: card 2 holds the sync switch and card
     * 0 the logout button.
     */
    private static View settings(int card) {
        return Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("open", card))
                .setup().get().findViewById(android.R.id.content);
    }

    @Test public void switchAndLogoutDriveTheJobWhichRefreshesTheStore() throws Exception {
        Env.fresh();
        Sync.apply(Env.app());
        assertNull(job());
        Prefs p = Env.connect();
        Sync.apply(Env.app());
        assertTrue(job().isPeriodic());
        // The period is six hours: 6 × 3 600 000 ms = 21 600 000 ms.
        assertEquals(6 * 3_600_000L, job().getIntervalMillis());

        View s = Env.find(settings(2), S.t(R.string.s_synchronisation_automatique));
        s.performClick();
        assertFalse(p.backgroundSync());
        assertNull(job());
        s.performClick();
        assertNotNull(job());

        Sync sync = Robolectric.buildService(Sync.class).create().get();
        // onStartJob returns true because the work goes on after it returns. The wait polls the
        // main looper until the store is loaded and lastSync is set.
        assertTrue(sync.onStartJob(null));
        Env.await(() -> Store.I.loaded && p.lastSync() > 0);
        assertFalse(Store.I.meters.isEmpty());

        Env.find(settings(0), S.t(R.string.s_deconnecter_ce_telephone)).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming logout must both cancel the job and clear the token; the wait allows this to
        // finish after the click.
        Env.await(() -> job() == null && !p.hasToken());
    }

    /** Once scheduled, apply keeps the pending job (its next run is not pushed back); reset replaces it. */
    @Test public void applyKeepsThePendingJobResetReschedules() throws Exception {
        Env.fresh();
        Env.connect();
        Sync.apply(Env.app());
        JobInfo first = job();
        Sync.apply(Env.app());
        // Identity comparison: apply must leave the same pending JobInfo in place, while reset
        // schedules a new one.
        assertTrue(first == job());
        Sync.reset(Env.app());
        assertNotNull(job());
        assertFalse(first == job());
    }
}
