/*
 * Supplies the texts, choices and repaint for the settings screen of two widget formats, switching
 * on kind. MeterWidget gets a list of meters to pin and two click actions. Any other kind is
 * treated as SummaryWidget, with three click actions, no element section and a repaint that also
 * reloads its list.
 */
package fr.ixtedor.consos;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Réglage des widgets SummaryWidget et MeterWidget : compteur épinglé (MeterWidget), action au toucher, apparence. */
public class WidgetConfigure extends WBase {

    static PendingIntent pending(Context c, int wid) { return pendingFor(c, WidgetConfigure.class, wid); }

    private boolean meter(String kind) { return "MeterWidget".equals(kind); }

    @Override protected String intro(String kind) {
        return meter(kind) ? S.t(R.string.s_posez_un_widget_par_compteur) : S.t(R.string.s_choisissez_ce_que_fait_le);
    }
    @Override protected String elementTitle(String kind) { return meter(kind) ? S.t(R.string.s_compteur_a_epingler) : null; }
    @Override protected String elementsEmpty(String kind) { return S.t(R.string.s_ouvrez_d_abord_l_application_2); }
    /**
     * With 0 as default, no meter is preselected unless one has id 0.
     */
    @Override protected long defaultElement(String kind) { return 0; }

    @Override protected List<Object[]> elements(String kind) {
        // elementTitle already returns null for this format, so WBase never asks for this list.
        if (!meter(kind)) return null;
        Store.I.loadCache(this);
        Prefs p = new Prefs(this);
        List<Object[]> out = new ArrayList<>();
        // Without a token the list stays empty, so the screen shows the elementsEmpty message.
        // Each row holds the meter id and its title, with the unit in parentheses and a read-only
        // mark for meters not owned.
        if (p.hasToken()) for (Model.Meter m : Store.I.visible(p))
            out.add(new Object[] { m.id, m.title() + (m.unit.isEmpty() ? "" : "  (" + m.unit + ")")
                    + (m.mine ? "" : S.t(R.string.s_partage_lecture_seule)) });
        return out;
    }

    @Override protected String[] clickLabels(String kind) {
        // The array order fixes what each saved click value means, and the meaning differs between
        // the two formats.
        return meter(kind) ? new String[] { S.t(R.string.s_saisir_un_releve), S.t(R.string.s_ouvrir_l_application) }
                : new String[] { S.t(R.string.s_ouvrir_l_application), S.t(R.string.s_saisir_un_releve_2), S.t(R.string.s_actualiser) };
    }

    @Override protected void redraw(String kind, int wid) {
        AppWidgetManager m = AppWidgetManager.getInstance(this);
        if (meter(kind)) MeterWidget.update(this, m, wid);
        else {
            // Repeint le widget puis recharge sa liste.
            Trial.push(this, m, wid, SummaryWidget.build(this, wid));
            m.notifyAppWidgetViewDataChanged(wid, R.id.s_list);
        }
    }
}
