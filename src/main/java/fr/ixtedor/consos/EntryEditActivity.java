/*
 * Corrects or deletes one of the user's own readings, opened from a history row with the meter and
 * entry ids as extras. onCreate loads the cache and finds both; an unknown entry, or one that is
 * not the user's on the user's own meter, is refused with a toast and the screen closes. Otherwise
 * it hosts a ReadingForm in edit mode whose save closes with RESULT_OK, a delete button that asks
 * for confirmation and then calls delete_releve on a worker thread, and a link that closes without
 * saving. Camera and gallery results go to the form.
 */
package fr.ixtedor.consos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/** Correction ou suppression d'un relevé existant. */
public class EntryEditActivity extends Activity {

    private ReadingForm form;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Store.I.loadCache(this);
        Model.Meter m = Store.I.meter(getIntent().getLongExtra("meter", 0));
        Model.Entry e = m == null ? null : m.entry(getIntent().getLongExtra("entry", 0));
        // Seules ses propres saisies sur ses propres compteurs se corrigent.
        if (e == null || !e.mine || !m.mine) {
            Ui.toast(this, S.t(R.string.s_releve_introuvable_ou_en_lecture));
            finish();
            return;
        }

        ScrollView scroll = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 18), Ui.dp(this, 16), Ui.dp(this, 18), Ui.dp(this, 14));
        col.setBackgroundColor(0xFFFFFFFF);
        scroll.addView(col);

        col.addView(Ui.text(this, S.t(R.string.s_modifier_le_releve_du) + Ui.day(e.date), 18, 0xFF202124, true));
        form = new ReadingForm(this, m, e, false, msg -> {
            Ui.toast(this, msg);
            setResult(RESULT_OK);
            finish();
        });
        col.addView(form.root);

        Button del = Ui.button(this, S.t(R.string.s_supprimer_ce_releve), false);
        del.setTextColor(0xFFC5221F);
        del.setOnClickListener(v -> confirm(e));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, 10);
        col.addView(del, lp);

        TextView close = Ui.text(this, S.t(R.string.s_fermer_sans_enregistrer), 15, 0xFF5F6368, true);
        close.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 4));
        close.setOnClickListener(v -> { setResult(RESULT_CANCELED); finish(); });
        col.addView(close);
        setContentView(scroll);
    }

    /** Confirmation ; pour un index, le relevé suivant sera recalculé. */
    private void confirm(Model.Entry e) {
        new AlertDialog.Builder(this)
                .setTitle(S.t(R.string.s_supprimer_ce_releve_2))
                .setMessage(S.t(R.string.s_le_releve_du) + Ui.day(e.date) + S.t(R.string.s_sera_supprime_de_ixtedor)
                        + (e.isIndex ? "\n\n" + S.t(R.string.s_la_consommation_du_releve_suivant) : ""))
                .setPositiveButton(S.t(R.string.s_supprimer), (d, w) -> delete(e))
                .setNegativeButton(S.t(R.string.s_annuler), null)
                .show();
    }

    private void delete(Model.Entry e) {
        Context app = getApplicationContext();
        new Thread(() -> {
            try {
                JSONObject d = new Api(new Prefs(app)).post("delete_releve", new JSONObject().put("id", e.id));
                Store.I.refresh(app);
                int n = d.optInt("recalculated", 0);
                String msg = "✓ " + S.t(R.string.s_releve_supprime)
                        + (n > 0 ? " · " + n + S.t(R.string.s_releve_s_recalcule_s) : "");
                handler.post(() -> { Ui.toast(this, msg); setResult(RESULT_OK); finish(); });
            } catch (Api.ApiException x) {
                handler.post(() -> Ui.toast(this, "✗ " + x.getMessage()));
            } catch (Exception x) {
                handler.post(() -> Ui.toast(this, S.t(R.string.s_hors_connexion_releve_non_supprime)));
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // form reste null quand onCreate a refusé le relevé.
        if (form != null) form.onResult(requestCode, resultCode, data);
    }
}
