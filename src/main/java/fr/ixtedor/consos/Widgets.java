/*
 * Repaints every placed widget of both formats, and builds the monthly summary line for a meter.
 */
package fr.ixtedor.consos;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

/** Rafraîchissement de tous les widgets posés. */
final class Widgets {
    private Widgets() {}

    static void updateAll(Context ctx) {
        AppWidgetManager m = AppWidgetManager.getInstance(ctx);
        if (m == null) return;
        int[] live = m.getAppWidgetIds(new ComponentName(ctx, SummaryWidget.class));
        for (int id : live) Trial.push(ctx, m, id, SummaryWidget.build(ctx, id));
        // Skipped when no summary widget is placed. Otherwise a single call makes all their lists
        // reload their data.
        if (live.length > 0) m.notifyAppWidgetViewDataChanged(live, R.id.s_list);   // rebind de la liste
        for (int id : m.getAppWidgetIds(new ComponentName(ctx, MeterWidget.class)))
            MeterWidget.update(ctx, m, id);
    }

    /** Ligne de résumé d'un compteur : quantité, unité et coût du mois. */
    static String line(Model.Meter m) {
        // The cost part is appended only when the monthly cost is positive. A zero cost leaves
        // just quantity and unit.
        return Ui.num(m.month.quantity) + " " + m.unit
                + (m.month.cost > 0 ? " · " + Ui.money(m.month.cost) : "");
    }

}
