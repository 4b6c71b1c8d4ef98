/*
 * Form pieces shared by the reading form and the settings screen: selectable chips (meters, modes,
 * legacy indexes), section labels, and the share-scope choice. Share offers, in a fixed order,
 * only the scopes the server allows (private is always among them) and starts on the current one,
 * or on private when the current one is not offered.
 */
package fr.ixtedor.consos;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Set;

/** Éléments de formulaire : puces, libellés, choix du partage. */
final class Form {
    private Form() {}

    /** Puce cliquable, non sélectionnée au départ. */
    static TextView chip(Context c, String label) {
        TextView t = Ui.text(c, label, 14, 0xFF202124, true);
        t.setPadding(Ui.dp(c, 14), Ui.dp(c, 8), Ui.dp(c, 14), Ui.dp(c, 8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMarginEnd(Ui.dp(c, 8));
        t.setLayoutParams(lp);
        select(c, t, false);
        return t;
    }

    /** Puce sélectionnée : fond ambre clair et texte ambre ; sinon fond neutre. */
    static void select(Context c, TextView chip, boolean on) {
        chip.setBackground(Ui.round(on ? 0xFFFEF3C7 : 0xFFF1F4F8, on ? 0xFFB45309 : 0, 18, c));
        chip.setTextColor(on ? 0xFFB45309 : 0xFF202124);
        chip.setSelected(on);
    }

    /** Titre de section. */
    static TextView label(Context c, String s) {
        TextView t = Ui.text(c, s, 13, 0xFF5F6368, true);
        t.setPadding(0, Ui.dp(c, 14), 0, Ui.dp(c, 4));
        return t;
    }

    /** Choix de la portée du partage parmi les options proposées. */
    static final class Share {
        final RadioGroup group;

        Share(Context c, Set<String> options, String current) {
            group = new RadioGroup(c);
            String[] scopes = {Prefs.SHARE_PRIVATE, Prefs.SHARE_COUPLE, Prefs.SHARE_FOYER};
            int[] labels = {R.string.s_prive_moi_uniquement, R.string.s_mon_conjoint_et_moi, R.string.s_tout_le_foyer};
            int checked = View.NO_ID;
            for (int i = 0; i < scopes.length; i++) {
                if (!options.contains(scopes[i])) continue;
                RadioButton b = new RadioButton(c);
                b.setId(View.generateViewId());
                b.setText(S.t(labels[i]));
                b.setTextColor(0xFF202124);
                b.setTag(scopes[i]);
                group.addView(b);
                if (scopes[i].equals(current) || checked == View.NO_ID) checked = b.getId();
            }
            if (checked != View.NO_ID) group.check(checked);
        }

        /** Portée cochée ; privé par défaut. */
        String value() {
            View b = group.findViewById(group.getCheckedRadioButtonId());
            return b != null ? (String) b.getTag() : Prefs.SHARE_PRIVATE;
        }
    }
}
