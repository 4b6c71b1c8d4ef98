/*
 * Shows a compact screen for entering one reading on the meter named by the meter extra. onCreate
 * builds the layout and stops with a hint when no token is stored. It sends shared meters on to
 * MainActivity, and otherwise hosts a ReadingForm whose callback shows its message and closes the
 * screen. Activity results are forwarded to that form, which exists only when onCreate got past
 * those checks.
 */
package fr.ixtedor.consos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Écran de saisie rapide d'un relevé pour un compteur donné.
 */
public class QuickReadingActivity extends Activity {

    /**
     * Intent key for the meter id; a missing extra reads as 0.
     */
    static final String EXTRA_METER = "meter";

    private ReadingForm form;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Prefs prefs = new Prefs(this);
        // Runs before the Store.I.meter lookup below.
        Store.I.loadCache(this);

        ScrollView scroll = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 18), Ui.dp(this, 16), Ui.dp(this, 18), Ui.dp(this, 14));
        col.setBackgroundColor(0xFFFFFFFF);
        scroll.addView(col);

        col.addView(Ui.text(this, S.t(R.string.s_nouveau_releve), 18, 0xFF202124, true));

        // Without a valid token only the hint is shown and form stays null.
        if (!prefs.hasToken()) {
            TextView t = Ui.text(this, S.t(R.string.s_ouvrez_d_abord_l_application), 14, 0xFF5F6368, false);
            t.setPadding(0, Ui.dp(this, 10), 0, 0);
            col.addView(t);
            setContentView(scroll);
            return;
        }

        long meterId = getIntent().getLongExtra(EXTRA_METER, 0);
        // m can be null, for example with id 0, and is then passed to ReadingForm as it is.
        Model.Meter m = Store.I.meter(meterId);
        // Un compteur partagé est en lecture seule : renvoi vers l'application.
        if (m != null && !m.mine) {
            Ui.toast(this, S.t(R.string.s_compteur_partage_lecture_seule));
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        form = new ReadingForm(this, m, null, true, msg -> {
            Ui.toast(this, msg);
            finish();
        });
        col.addView(form.root);

        TextView cancel = Ui.text(this, S.t(R.string.s_annuler), 15, 0xFF5F6368, true);
        cancel.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 4));
        // Cancelling just closes the screen without touching the form.
        cancel.setOnClickListener(v -> finish());
        col.addView(cancel);

        setContentView(scroll, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // form is null when onCreate returned early, so results are then ignored.
        if (form != null) {
            form.onResult(requestCode, resultCode, data);
        }
    }
}
