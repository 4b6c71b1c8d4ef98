package fr.ixtedor.consos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private static View card(View root, Model.Meter m) { return (View) Env.find(root, m.title()).getParent().getParent(); }

    /** One card per visible meter with the stand-in's figures; add opens the reading tab on that meter. */
    @Test
    public void cardsAndAdd() throws Exception {
        Env.fresh();
        Prefs p = Env.synced();
        long t = p.lastSync();
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        Env.await(() -> p.lastSync() != t);
        assertEquals(5, Store.I.visible(p).size());
        for (Model.Meter m : Store.I.visible(p)) {
            String c = Env.texts(card(root, m));
            assertTrue(c, c.contains(Ui.num(m.month.quantity) + " " + m.unit) && c.contains(Ui.money(m.month.cost))
                    && c.contains(m.trendLabel()) && c.contains(Ui.num(m.year.quantity) + " " + m.unit)
                    && c.contains(Ui.num(m.lastYear.quantity) + " " + m.unit)
                    && (!m.hasIndex() || c.contains(Ui.num2(m.lastReading) + " " + m.unit + S.t(R.string.s_le) + Ui.day(m.lastReadingDate)))
                    && c.contains(S.t(m.production() ? R.string.s_produit_ce_mois_ci : R.string.s_ce_mois_ci)));
            assertEquals(m.mine, c.contains(S.t(R.string.s_ajouter_un_releve)));
        }
        assertTrue(Env.texts(card(root, Store.I.meter(21))).contains(S.t(R.string.s_partage) + " · Dominique"));
        Env.find(card(root, Store.I.meter(12)), S.t(R.string.s_ajouter_un_releve)).performClick();
        assertEquals(12, p.lastMeter());
        assertNotNull(Env.find(root, S.t(R.string.s_historique) + "Eau"));
    }

    /** States without cards, in order: connect, loading, then offline note and nothing to show. */
    @Test
    public void states() throws Exception {
        Env.fresh();
        DashboardView d = new DashboardView(Robolectric.buildActivity(Activity.class).setup().get(), id -> {});
        d.rebuild();
        assertEquals(S.t(R.string.s_connectez_l_application_a_votre) + "\n", Env.texts(d));
        Prefs p = Env.connect();
        d.rebuild();
        assertEquals(S.t(R.string.s_chargement_des_consommations) + "\n", Env.texts(d));
        assertNull(Store.I.refresh(Env.app()));
        for (Model.Meter m : Store.I.meters) p.setMeterShown(m.id, false);
        Store.I.offline = true;
        d.rebuild();
        assertEquals(S.t(R.string.s_hors_connexion_copie_locale_affichee) + "\n" + S.t(R.string.s_aucun_compteur_a_afficher) + "\n", Env.texts(d));
    }
}
