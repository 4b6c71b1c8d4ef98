/*
 * Covers the in-app updater: the update banner on MainActivity, Installer's download, checks and
 * hand-off to the system PackageInstaller, and the AutoUpdate job that notifies about new
 * versions. All of it runs against ConsosStandIn, which offers version 1.18.0. Installer changes
 * the latest AlertDialog's message as it goes, so says waits until that message contains the
 * expected string. Tests that stop the server restart it in finally.
 */
package fr.ixtedor.consos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.ConsosStandIn;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /** The latest dialog, once its message says the string id. */
    private static AlertDialog says(int id) {
        // String.valueOf turns a null message into the text "null", so the wait keeps polling
        // while the dialog has not been updated yet.
        Env.await(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(S.t(id)));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String button(AlertDialog d) {
        View b = d.getButton(AlertDialog.BUTTON_POSITIVE);
        // A hidden positive button gives null, which lets a test tell apart a dialog that offers
        // no action.
        return b.getVisibility() == View.VISIBLE ? ((android.widget.Button) b).getText().toString() : null;
    }

    @Test
    public void bannerDownloadsAndReachesSystemInstaller() throws Exception {
        Env.fresh();
        // Installs from unknown sources are allowed up front, so the flow goes straight to the
        // download.
        shadowOf(Env.app().getPackageManager()).setCanRequestPackageInstalls(true);
        View root = Robolectric.setupActivity(MainActivity.class).getWindow().getDecorView();
        // The banner appears only after the update check answers, hence the wait.
        Env.await(() -> Env.find(root, "1.18.0") != null);
        Env.find(root, "1.18.0").performClick();
        AlertDialog d = says(R.string.upd_ready);
        assertEquals(S.t(R.string.upd_btn_install), button(d));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The system answers the committed session with its confirmation screen.
        PackageInstaller pi = Env.app().getPackageManager().getPackageInstaller();
        // The committed session's status receiver is read from its Robolectric shadow by
        // reflection, because the test has to play the system's answer to it.
        PackageInstaller.Session s = pi.openSession(pi.getAllSessions().get(0).getSessionId());
        IntentSender r = ReflectionHelpers.getField(Shadow.extract(s), "statusReceiver");
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // STATUS_PENDING_USER_ACTION with a confirmation intent is what the system sends when the
        // user must approve. The app is expected to start that intent.
        r.sendIntent(Env.app(), 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm), null, null);
        // A condition that is true at once just idles the main looper once, which delivers the
        // status intent.
        Env.await(() -> true);
        Intent i;
        // Started activities are drained until one matches the confirmation intent by
        // filterEquals; i is null if none did.
        while ((i = shadowOf(Env.app()).getNextStartedActivity()) != null && !confirm.filterEquals(i)) {}
        assertNotNull(i);
    }

    @Test
    public void permissionChecksumCorruptFileAndServerDown() throws Exception {
        Env.fresh();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        String url = Updates.downloadUrl(a);
        // Not allowed to install yet: the setting is opened, and the return goes on.
        Installer.start(a, "1.18.0", url, null);
        // Without install permission, Installer asks first and opens the unknown-sources setting
        // for this package. Returning without granting gives the refused message.
        says(R.string.upd_perm_needed);
        Intent i;
        while ((i = shadowOf(a).getNextStartedActivity()) != null
                && !Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(i.getAction())) {}
        assertEquals("package:fr.ixtedor.consos", i.getDataString());
        c.pause().resume();
        says(R.string.upd_perm_refused);

        Installer.start(a, "1.18.0", url, null);
        says(R.string.upd_perm_needed);
        // Granting and then resuming continues the same request and downloads the APK, so the
        // button reads downloaded rather than install.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        c.pause().resume();
        assertEquals(S.t(R.string.upd_btn_downloaded), button(says(R.string.upd_ready)));

        // A given SHA-256 that the file does not match.
        Installer.start(a, "1.18.0", url, "0".repeat(64));
        says(R.string.upd_invalid);

        // corruptApk makes the server send an APK that fails the checks, which gives the same
        // invalid message as a hash mismatch.
        ConsosStandIn.corruptApk = true;
        Installer.start(a, "1.18.0", url, null);
        says(R.string.upd_invalid);

        ConsosStandIn.stop();
        try {
            // With the server down, the download fails with its own message.
            Installer.start(a, "1.18.0", url, null);
            says(R.string.upd_failed);
        } finally {
            ConsosStandIn.start();
        }
    }

    @Test
    public void switchSchedulesJobThatNotifiesOnceAndHistoryLists() throws Exception {
        Env.fresh();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(Env.app(), SettingsActivity.class).putExtra("open", 2)).setup().get();
        View root = s.getWindow().getDecorView();
        JobScheduler js = s.getSystemService(JobScheduler.class);
        // Turning the switch on schedules UpdateJobService under AutoUpdate.JOB_ID.
        Env.find(root, S.t(R.string.au_switch)).performClick();
        assertEquals(UpdateJobService.class.getName(), js.getPendingJob(AutoUpdate.JOB_ID).getService().getClassName());

        NotificationManager nm = s.getSystemService(NotificationManager.class);
        // The job runs twice for the same 1.18.0 offer, but only one notification is posted, and
        // that notification opens MainActivity.
        for (int n = 0; n < 2; n++) {
            UpdateJobService job = Robolectric.setupService(UpdateJobService.class);
            job.onStartJob(null);
            Env.await(() -> shadowOf(job).getIsJobFinished());
        }
        assertEquals(1, shadowOf(nm).size());
        Notification no = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(s.getString(R.string.au_notif_text, "1.18.0"), no.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(no.contentIntent).getSavedIntent().getComponent().getClassName());

        // The history dialog fills in after the click, so the test waits for it. It must list
        // 1.17.0 as installed and the offered 1.18.0.
        Env.find(root, S.t(R.string.au_history_btn)).performClick();
        View list = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Env.await(() -> Env.texts(list).contains("1.17.0" + S.t(R.string.au_installed) + " · "));
        assertTrue(Env.texts(list).contains("1.18.0 · "));

        Env.find(root, S.t(R.string.au_switch)).performClick();
        assertNull(js.getPendingJob(AutoUpdate.JOB_ID));

        // A check that cannot reach the server says so rather than "up to date".
        ConsosStandIn.stop();
        try {
            Env.find(root, S.t(R.string.s_rechercher_une_mise_a_jour)).performClick();
            // The searching text disappearing marks the end of the check. The result must then be
            // the connection error, not up to date.
            Env.await(() -> !Env.texts(root).contains(S.t(R.string.s_recherche)));
            assertTrue(Env.texts(root).contains(S.t(R.string.s_connexion_impossible)));
        } finally {
            ConsosStandIn.start();
        }
    }

    @Test
    public void offerShownOnceAndEnables() {
        Env.fresh();
        Robolectric.setupActivity(MainActivity.class);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(S.t(R.string.au_msg), shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Env.await(() -> Env.app().getSystemService(JobScheduler.class).getPendingJob(AutoUpdate.JOB_ID) != null);
        // reset clears the recorded dialog, so the second launch can be shown to open none: the
        // offer is asked only once.
        ShadowAlertDialog.reset();
        Robolectric.setupActivity(MainActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
