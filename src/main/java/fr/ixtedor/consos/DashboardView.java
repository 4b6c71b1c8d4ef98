/*
 * Builds the dashboard tab as one vertical column inside a ScrollView, emptied and refilled on
 * every rebuild() call from Store.I and Prefs. While nothing is loaded it shows a single note
 * (connect, or loading); otherwise a note when the copy shown is the offline one, then one card per
 * visible meter: title and shared mark, this month's quantity and estimated cost, the trend against
 * last month, the year to date against last year to date, a row of monthly bars, the last index
 * and, for the user's own meters, a button that hands the meter id to the pick callback.
 */
package fr.ixtedor.consos;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/** Onglet tableau de bord : une carte par compteur affiché. */
final class DashboardView extends ScrollView {

    /** Reçoit l'id du compteur sur lequel ajouter un relevé. */
    interface Pick { void meter(long id); }

    private final Activity activity;
    private final Pick pick;
    /** Colonne des cartes, vidée à chaque rebuild. */
    private final LinearLayout col;

    DashboardView(Activity a, Pick pick) {
        super(a);
        activity = a;
        this.pick = pick;
        setFillViewport(true);
        col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(a, 14), 0, Ui.dp(a, 14), Ui.dp(a, 32));
        addView(col, new FrameLayout.LayoutParams(-1, -2));
    }

    void rebuild() {
        col.removeAllViews();
        Prefs prefs = new Prefs(activity);
        // Même ordre que l'onglet relevé : connexion, puis chargement.
        if (!prefs.hasToken() && !Store.I.loaded) { col.addView(note(S.t(R.string.s_connectez_l_application_a_votre))); return; }
        if (!Store.I.loaded) { col.addView(note(S.t(R.string.s_chargement_des_consommations))); return; }
        if (Store.I.offline) col.addView(note(S.t(R.string.s_hors_connexion_copie_locale_affichee)));
        List<Model.Meter> list = Store.I.visible(prefs);
        if (list.isEmpty()) col.addView(note(S.t(R.string.s_aucun_compteur_a_afficher)));
        for (Model.Meter m : list) col.addView(card(m));
    }

    private TextView note(String s) {
        TextView t = Ui.text(activity, s, 14, 0xFF5F6368, false);
        t.setGravity(Gravity.CENTER);
        t.setPadding(Ui.dp(activity, 20), Ui.dp(activity, 24), Ui.dp(activity, 20), Ui.dp(activity, 24));
        return t;
    }

    private View card(Model.Meter m) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.round(0xFFFFFFFF, 0xFFE0E3E7, 16, activity));
        int p = Ui.dp(activity, 14);
        card.setPadding(p, p, p, p);

        // En-tête : titre, puis « Partagé · propriétaire » ou « Production ».
        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Ui.text(activity, m.title(), 17, 0xFF202124, true), new LinearLayout.LayoutParams(0, -2, 1));
        String mark = !m.mine ? S.t(R.string.s_partage) + (m.ownerName.isEmpty() ? "" : " · " + m.ownerName)
                : m.production() ? S.t(R.string.s_production) : null;
        if (mark != null) {
            TextView t = Ui.text(activity, mark, 12, 0xFFB45309, true);
            t.setBackground(Ui.round(0xFFFEF3C7, 0, 10, activity));
            t.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 3), Ui.dp(activity, 8), Ui.dp(activity, 3));
            head.addView(t);
        }
        card.addView(head);

        // Mois en cours : une production est « produite » et sa valeur estimée.
        card.addView(pair(S.t(m.production() ? R.string.s_produit_ce_mois_ci : R.string.s_ce_mois_ci), qty(m, m.month.quantity),
                S.t(m.production() ? R.string.s_valeur_estimee : R.string.s_cout_estime), Ui.money(m.month.cost)));

        LinearLayout trend = new LinearLayout(activity);
        trend.setPadding(0, Ui.dp(activity, 4), 0, 0);
        trend.addView(Ui.text(activity, m.trendLabel(), 14, m.trendColor(), true));
        trend.addView(Ui.text(activity, "  " + S.t(R.string.s_vs_mois_precedent), 13, 0xFF5F6368, false));
        card.addView(trend);

        card.addView(pair(S.t(R.string.s_depuis_le_1er_janvier), qty(m, m.year.quantity),
                S.t(R.string.s_l_an_dernier_a_date), qty(m, m.lastYear.quantity)));

        // Évolution : une barre par mois, hauteur proportionnelle au plus grand ; le mois en cours en ambre.
        card.addView(label(S.t(R.string.s_evolution_mensuelle)));
        LinearLayout bars = new LinearLayout(activity);
        bars.setGravity(Gravity.BOTTOM);
        int h = Ui.dp(activity, 48), n = m.monthQty.size();
        double max = 0;
        for (double q : m.monthQty) max = Math.max(max, q);
        for (int i = 0; i < n; i++) {
            View b = new View(activity);
            b.setBackground(Ui.round(i == n - 1 ? 0xFFB45309 : 0xFFE0E3E7, 0, 3, activity));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    Math.max(Ui.dp(activity, 2), max > 0 ? (int) (h * m.monthQty.get(i) / max) : 0), 1);
            lp.setMargins(Ui.dp(activity, 2), 0, Ui.dp(activity, 2), 0);
            bars.addView(b, lp);
        }
        card.addView(bars, new LinearLayout.LayoutParams(-1, h));

        if (m.hasIndex()) {
            card.addView(label(S.t(R.string.s_dernier_index)));
            card.addView(Ui.text(activity, Ui.num2(m.lastReading) + " " + m.unit
                    + S.t(R.string.s_le) + Ui.day(m.lastReadingDate), 15, 0xFF202124, true));
        }

        // Seuls ses propres compteurs acceptent un relevé.
        if (m.mine) {
            Button add = Ui.button(activity, S.t(R.string.s_ajouter_un_releve), false);
            add.setOnClickListener(v -> pick.meter(m.id));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = Ui.dp(activity, 12);
            card.addView(add, lp);
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(activity, 10);
        card.setLayoutParams(lp);
        return card;
    }

    private String qty(Model.Meter m, double v) { return Ui.num(v) + " " + m.unit; }

    private TextView label(String s) {
        TextView t = Ui.text(activity, s, 12, 0xFF5F6368, false);
        t.setPadding(0, Ui.dp(activity, 10), 0, Ui.dp(activity, 2));
        return t;
    }

    /** Deux chiffres côte à côte, chacun sous son libellé. */
    private View pair(String l1, String v1, String l2, String v2) {
        LinearLayout row = new LinearLayout(activity);
        String[][] cells = {{l1, v1}, {l2, v2}};
        for (String[] c : cells) {
            LinearLayout cell = new LinearLayout(activity);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.addView(label(c[0]));
            cell.addView(Ui.text(activity, c[1], 20, 0xFF202124, true));
            row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
        }
        return row;
    }
}
