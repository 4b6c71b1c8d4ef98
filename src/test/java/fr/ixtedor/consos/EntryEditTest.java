/*
 * Drives the entry edit screen end to end under Robolectric against the local ConsosStandIn
 * server. Rows of the history list open EntryEditActivity with meter and entry ids, the keypad
 * rewrites an index, and a confirmed delete removes the reading. Each test begins with Env.fresh
 * and Env.synced, so the store holds the server's seeded meters. Results are checked both on the
 * finishing activity and after a new Store.I.refresh from the server. Tests that stop the server
 * restart it in a finally block, so later tests find it running.
 */
package fr.ixtedor.consos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ConsosStandIn;

@RunWith(RobolectricTestRunner.class)
public class EntryEditTest {

    /**
     * Env.find returns the label itself, so the clickable history row is taken as its grandparent;
     * this depends on each row label being nested two levels deep.
     */
    private static View row(View root, String s) { return (View) Env.find(root, s).getParent().getParent(); }

    private static EntryEditActivity open(Intent it) { return Robolectric.buildActivity(EntryEditActivity.class, it).setup().get(); }

    /** Deletes through the confirmation dialog. */
    private static void delete(Activity a) {
        // The dialog's message must end with the warning about the next reading's consumption,
        // because deleting a reading changes the quantity of the one after it.
        Env.find(a.getWindow().getDecorView(), S.t(R.string.s_supprimer_ce_releve)).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().endsWith(S.t(R.string.s_la_consommation_du_releve_suivant)));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Shared row read-only; an own index reading edited (next one recomputed), then deleted. */
    @Test
    public void editAndDelete() throws Exception {
        Env.fresh();
        Prefs p = Env.synced();
        // Meter 12 is stored as the last meter before the main screen is built. lastSync is read
        // first, so the wait below ends only after the sync started by MainActivity has moved it.
        p.setLastMeter(12);
        long t = p.lastSync();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Env.await(() -> p.lastSync() != t);
        View root = a.getWindow().getDecorView();
        Env.find(root, S.t(R.string.s_releve_historique)).performClick();
        Model.Meter w = Store.I.meter(12);
        // Entries are newest first: index 0 is the reading after e, and its quantity depends on
        // e's index.
        Model.Entry next = w.entries.get(0), e = w.entries.get(1);

        // The shared reading labelled Arrosage is read-only, so tapping it only shows a toast and
        // starts no activity.
        row(root, "Arrosage").performClick();
        assertEquals(S.t(R.string.s_releve_partage_lecture_seule), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        row(root, Ui.day(e.date)).performClick();
        Intent it = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(12, it.getLongExtra("meter", 0));
        assertEquals(e.id, it.getLongExtra("entry", 0));

        EntryEditActivity ed = open(it);
        View r = ed.getWindow().getDecorView();
        // A long press on the ⌫ key is relied on to empty the index field before 1660 is typed, so
        // the saved value is exactly 1660.
        ConnectSyncTest.all(r, TextView.class).stream().filter(k -> k.getText().toString().equals("⌫"))
                .findFirst().get().performLongClick();
        ReadingTest.keys(r, "1660");
        Env.find(r, S.t(R.string.s_enregistrer_les_modifications)).performClick();
        Env.await(ed::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(ed).getResultCode());
        assertNull(Store.I.refresh(Env.app()));
        w = Store.I.meter(12);
        assertEquals(1660, w.entry(e.id).reading, 0);
        // Editing e recomputes its successor: next's quantity becomes next.reading minus 1660,
        // checked on data reloaded from the server.
        assertEquals(next.reading - 1660, w.entry(next.id).quantity, 1e-9);

        ed = open(it);
        delete(ed);
        Env.await(ed::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(ed).getResultCode());
        // The toast counts the readings that were recalculated; 1 here is the successor, whose
        // quantity had to change once e was gone.
        assertEquals("✓ " + S.t(R.string.s_releve_supprime) + " · 1" + S.t(R.string.s_releve_s_recalcule_s), ShadowToast.getTextOfLatestToast());
        assertNull(Store.I.meter(12).entry(e.id));
    }

    /** Someone else's meter is refused; a delete without the server keeps the reading and the screen. */
    @Test
    public void refusedAndOffline() throws Exception {
        Env.fresh();
        Env.synced();
        Intent it = new Intent(Env.app(), EntryEditActivity.class).putExtra("meter", 21L)
                .putExtra("entry", Store.I.meter(21).entries.get(0).id);
        // Meter 21 belongs to someone else, so the screen finishes during setup and explains why
        // in a toast.
        assertTrue(open(it).isFinishing());
        assertEquals(S.t(R.string.s_releve_introuvable_ou_en_lecture), ShadowToast.getTextOfLatestToast());

        long id = Store.I.meter(12).entries.get(0).id;
        // The same intent is reused with meter 12 and its newest entry, which this user may edit.
        EntryEditActivity ed = open(it.putExtra("meter", 12L).putExtra("entry", id));
        // With the server stopped, the delete cannot reach it, so the activity must stay open and
        // the entry must stay in the store.
        ConsosStandIn.stop();
        try {
            delete(ed);
            Env.await(() -> S.t(R.string.s_hors_connexion_releve_non_supprime).equals(ShadowToast.getTextOfLatestToast()));
        } finally { ConsosStandIn.start(); }
        assertFalse(ed.isFinishing());
        assertNotNull(Store.I.meter(12).entry(id));
    }
}
