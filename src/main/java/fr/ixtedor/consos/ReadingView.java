/*
 * Builds the reading tab as one vertical column inside a ScrollView, cleared and refilled on every
 * rebuild() call. rebuild() shows a single centered note while data is not ready; otherwise it
 * shows a ReadingForm and then the history of the chosen meter. select() stores a meter id that
 * the next complete rebuild writes to the preferences and then clears. History rows open
 * EntryEditActivity with REQ_EDIT, and onResult() hands activity results on to the current form.
 */
package fr.ixtedor.consos;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/** Onglet relevé : le formulaire du compteur actif s'ouvre directement (ReadingForm),
 *  et l'historique défile en dessous. */
final class ReadingView extends ScrollView
{
    /**
     * Request code used when a history row opens the entry editor.
     */
    static final int REQ_EDIT = 91;

    private final Activity activity;
    /**
     * Holds every child view of the page, and is emptied at the start of each rebuild.
     */
    private final LinearLayout col;
    /** Formulaire de saisie du compteur actif. */
    private ReadingForm form;
    /** Compteur à activer dès le prochain rebuild. */
    private long forceMeter;

    ReadingView(Activity ctx)
    {
        super(ctx);
        activity = ctx;
        setFillViewport(true);
        col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(ctx,14), 0, Ui.dp(ctx,14), Ui.dp(ctx,32));
        // -1 and -2 mean MATCH_PARENT width and WRAP_CONTENT height, so the column scrolls
        // vertically.
        addView(col, new FrameLayout.LayoutParams(-1,-2));
    }

    /** Sélection d'un compteur : mémorisée, activée au rebuild. */
    void select(long meterId)
    {
        forceMeter = meterId;
        // The choice is saved at once, so it survives even if the rebuild below stops early at a
        // loading note; forceMeter also stays set until a rebuild reaches the form.
        new Prefs(activity).setLastMeter(meterId);
        rebuild();
    }

    void rebuild()
    {
        // Nothing is updated in place: the previous form and rows are dropped and rebuilt.
        col.removeAllViews();
        Prefs prefs = new Prefs(activity);
        // Checks run in order: with no token and nothing loaded the connect prompt shows, and with
        // a token but nothing loaded the loading note shows.
        if (!prefs.hasToken() && !Store.I.loaded) { col.addView(note(S.t(R.string.s_connectez_l_application_a_votre_3))); return; }
        if (!Store.I.loaded) { col.addView(note(S.t(R.string.s_chargement_des_compteurs))); return; }

        // Le compteur forcé prime sur le mémorisé.
        if (forceMeter > 0) prefs.setLastMeter(forceMeter);
        // Cleared so that later rebuilds fall back on the stored meter.
        forceMeter = 0;

        // Formulaire du compteur actif, affiché directement.
        form = new ReadingForm(activity, null, null, false,
            msg -> { Ui.toast(activity, msg); rebuild(); });
        // Switching meter inside the form rebuilds the page so the history follows it.
        form.onMeterChange = this::rebuild;
        col.addView(form.root);

        Model.Meter m = Store.I.meter(prefs.lastMeter());
        // An unknown or unset stored id falls back on the first writable meter. The fallback is
        // not saved, and no history is shown if the list is empty.
        if (m == null)
        {
            List<Model.Meter> list = Store.I.writable(prefs);
            if (!list.isEmpty()) m = list.get(0);
        }
        if (m != null) history(m);
    }

    private TextView note(String s)
    {
        TextView t = Ui.text(activity, s, 14, 0xFF5F6368, false);
        t.setGravity(Gravity.CENTER);
        t.setPadding(Ui.dp(activity,20), Ui.dp(activity,32), Ui.dp(activity,20), Ui.dp(activity,32));
        return t;
    }

    /** Historique du compteur : sous le formulaire, défile avec la page. */
    private void history(final Model.Meter m)
    {
        TextView h = Ui.text(activity, S.t(R.string.s_historique) + m.name, 16, 0xFF202124, true);
        h.setPadding(0, Ui.dp(activity,22), 0, Ui.dp(activity,6));
        col.addView(h);
        if (m.entries.isEmpty())
        {
            col.addView(Ui.text(activity, S.t(R.string.s_aucun_releve_pour_ce_compteur), 13, 0xFF5F6368, false));
            return;
        }
        for (final Model.Entry e : m.entries) col.addView(row(m, e));
        // The notice is added once the list holds 200 or more entries.
        if (m.entries.size() >= 200)
            col.addView(Ui.text(activity, S.t(R.string.s_les_200_derniers_releves_sont), 12, 0xFF5F6368, false));
    }

    private View row(final Model.Meter m, final Model.Entry e)
    {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // hauteur min homogène même sans sous-ligne (index seul), et cible tactile ≥ 48 dp
        row.setMinimumHeight(Ui.dp(activity,56));
        row.setPadding(Ui.dp(activity,12), Ui.dp(activity,8), Ui.dp(activity,12), Ui.dp(activity,8));
        row.setBackground(Ui.round(0xFFFFFFFF, 0xFFE0E3E7, 12, activity));

        LinearLayout left = new LinearLayout(activity);
        left.setOrientation(LinearLayout.VERTICAL);
        // The title is appended after " · " only when it is non-empty, for example "date · title".
        left.addView(Ui.text(activity, Ui.day(e.date) + (e.title.isEmpty() ? "" : " · " + e.title), 14, 0xFF202124, true));
        StringBuilder sub = new StringBuilder();
        // Parts are joined with " · " only when something precedes them, so an index reading with
        // a photo yields "index · proof". With no parts, no subline is added.
        if (e.isIndex) { sub.append(S.t(R.string.s_index_2)).append(Ui.num2(e.reading)); }
        if (e.hasPhoto) sub.append(sub.length() > 0 ? " · " : "").append(S.t(R.string.s_justificatif));
        if (!e.mine) sub.append(sub.length() > 0 ? " · " : "").append(S.t(R.string.s_de)).append(e.ownerName.isEmpty() ? S.t(R.string.s_un_proche) : e.ownerName);
        if (sub.length() > 0) left.addView(Ui.text(activity, sub.toString(), 12, 0xFF5F6368, false));
        // Zero width with weight 1 lets the left column take the remaining space, which pushes the
        // amounts to the right edge.
        row.addView(left, new LinearLayout.LayoutParams(0,-2,1));

        LinearLayout right = new LinearLayout(activity);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setGravity(Gravity.END);
        // Production meters prefix the quantity with "+".
        right.addView(Ui.text(activity, (m.production() ? "+" : "") + Ui.num2(e.quantity) + " " + m.unit, 15, 0xFF202124, true));
        // The cost line appears only for a strictly positive total.
        if (e.totalCost > 0) right.addView(Ui.text(activity, Ui.money(e.totalCost), 12, 0xFF5F6368, false));
        row.addView(right);

        // Seules ses propres entrées sur son propre compteur sont corrigeables ; le reste
        // reste en lecture seule.
        row.setOnClickListener(v -> {
            if (e.mine && m.mine)
            {
                activity.startActivityForResult(new Intent(activity, EntryEditActivity.class)
                    .putExtra("meter", m.id).putExtra("entry", e.id), REQ_EDIT);
            }
            else Ui.toast(activity, S.t(R.string.s_releve_partage_lecture_seule));
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1,-2);
        lp.bottomMargin = Ui.dp(activity,6);
        row.setLayoutParams(lp);
        return row;
    }

    boolean onResult(int requestCode, int resultCode, Intent data)
    {
        // Returns false until a full rebuild has created a form.
        return form != null && form.onResult(requestCode, resultCode, data);
    }
}
