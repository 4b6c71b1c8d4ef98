/*
 * Home-screen widget that renders one meter from the cached store data into RemoteViews, choosing
 * the small or large layout from the widget's height and the detail level from WStyle.density.
 * Every path ends in update, which applies WStyle colours, fills the texts, sizes the value text
 * through fit and sets click targets before handing the views to Trial.push. Per-widget settings
 * live in Prefs and WStyle and are dropped when the widget is deleted.
 */
package fr.ixtedor.consos;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Widget d'accueil : un seul compteur, en petit ou en grand format selon la
 * hauteur du widget. Le compteur affiché se choisit dans le réglage du widget.
 */
public class MeterWidget extends AppWidgetProvider {

    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        for (int id : ids) update(c, m, id);
    }

    // Android rappelle ici quand on redimensionne le widget : on change alors de format.
    @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager m, int id, Bundle o) {
        update(c, m, id);
    }

    // Oublier un widget, c'est oublier son réglage.
    @Override public void onDeleted(Context c, int[] ids) {
        Prefs p = new Prefs(c);
        for (int id : ids) p.forgetWidget(id);
        WStyle.forget(c, ids);
    }

    /** Grand format dès que le widget a au moins 100 dp de haut. */
    static boolean large(AppWidgetManager m, int id, Context c) {
        // Index 1 of sizeDp is the height: 110 dp picks the large layout, 90 dp the small one.
        return WStyle.sizeDp(c, id)[1] >= 100;
    }

    static void update(Context c, AppWidgetManager m, int id) {
        Prefs prefs = new Prefs(c);
        // The provider loads the cache itself, since a widget update can run without the main
        // screen having loaded it.
        Store.I.loadCache(c);
        final boolean large = large(m, id, c);
        WStyle st = WStyle.of(c, id);
        int s = WStyle.density(c, id);
        RemoteViews views = new RemoteViews(c.getPackageName(),
                large ? R.layout.widget_meter_large : R.layout.widget_meter);

        // pick comes from WStyle.element given the meter stored in Prefs for this widget;
        // Store.I.meter returns null when nothing matches, which the branch below handles.
        long pick = WStyle.element(c, id, prefs.widgetMeter(id));
        Model.Meter meter = Store.I.meter(pick);

        st.frame(views);
        st.texts(views, R.id.m_name);
        st.accents(views, R.id.m_value);
        st.muteds(views, R.id.m_sub, R.id.pbw_gear);
        st.chips(views, R.id.m_icon);
        // The action button is styled only in the large format, matching the visibility rule
        // below.
        if (large) st.buttons(views, R.id.m_action);

        views.setOnClickPendingIntent(R.id.pbw_gear,
                WidgetConfigure.pending(c, id));

        // Marge intérieure selon la densité et le format.
        int pad = Ui.dp(c, s == 0 ? 4 : large ? 10 : 8);
        // Padding is 4 dp at density 0, even in the large format; otherwise 10 dp large and 8 dp
        // small.
        views.setViewPadding(R.id.m_root, pad, pad, pad, pad);

        // The icon is hidden only for a small widget at density 0; the subtitle shows at density 2
        // or more or when large; the action shows only when large and at density 2 or more.
        WStyle.show(views, R.id.m_icon, s != 0 || large);
        WStyle.show(views, R.id.m_sub, s >= 2 || large);
        if (large) WStyle.show(views, R.id.m_action, s >= 2);
        // No matching meter: a placeholder asks the user to pick a meter (pick ≤ 0) or says it is
        // missing, and a tap opens the main screen.
        if (meter == null) {
            views.setTextViewText(R.id.m_icon, "📊");
            views.setTextViewText(R.id.m_name, S.t(pick > 0 ? R.string.s_compteur_introuvable
                    : R.string.s_choisir_un_compteur));
            views.setTextViewText(R.id.m_value, S.t(prefs.hasToken()
                    ? R.string.s_ouvrez_l_application : R.string.s_connectez_l_application));
            // Forces the subtitle hidden even when the rule above showed it.
            views.setViewVisibility(R.id.m_sub, View.GONE);
            // Request code id + 7000 keeps each widget's placeholder PendingIntent apart from
            // other widgets and from the id + 8000 one below.
            views.setOnClickPendingIntent(R.id.m_root, PendingIntent.getActivity(c, id + 7000,
                    new Intent(c, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            Trial.push(c, m, id, views);
            return;
        }

        views.setTextViewText(R.id.m_icon, meter.icon);
        views.setTextViewText(R.id.m_name, meter.name);
        views.setTextViewText(R.id.m_value,
                (meter.production() ? "☀ " : "") + Ui.num(meter.month.quantity) + " "
                        + meter.unit + S.t(R.string.s_ce_mois_ci_3));

        String sub;
        // hasIndex means lastReading ≥ 0; without an index, the message depends on whether the
        // meter is the user's own.
        if (meter.hasIndex()) {
            sub = S.t(R.string.s_index) + Ui.num2(meter.lastReading) + " · " + Ui.day(meter.lastReadingDate);
        } else {
            sub = S.t(meter.mine ? R.string.s_aucun_index_touchez_pour_le : R.string.s_compteur_partage);
        }
        // The large format adds a second line with this month's cost and the trend against the
        // previous month.
        views.setTextViewText(R.id.m_sub, large
                ? sub + "\n" + Ui.money(meter.month.cost) + " · " + meter.trendLabel()
                + S.t(R.string.s_vs_mois_precedent_2)
                : sub);
        views.setViewVisibility(R.id.m_sub, View.VISIBLE);

        if (large) views.setTextViewText(R.id.m_action, S.t(meter.mine ? R.string.s_releve : R.string.s_ouvrir));

        // Un compteur à soi ouvre la saisie rapide ; un compteur partagé ouvre l'appli.
        Intent open = meter.mine
                ? new Intent(c, QuickReadingActivity.class).putExtra(QuickReadingActivity.EXTRA_METER, meter.id)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                : new Intent(c, MainActivity.class);

        // fit measures the value without the "this month" suffix added above.
        fit(views, st, s, large, c, id,
                (meter.production() ? "☀ " : "") + Ui.num(meter.month.quantity) + " " + meter.unit);
        views.setContentDescription(R.id.m_root,
                meter.name + ", " + Ui.num(meter.month.quantity) + " " + meter.unit
                        + S.t(R.string.s_ce_mois_ci_3)
                        + (meter.mine ? S.t(R.string.s_toucher_pour_ajouter_un_releve) : ""));
        // Click mode 1 always opens the main screen, overriding the quick-reading target.
        views.setOnClickPendingIntent(R.id.m_root, PendingIntent.getActivity(c, id + 8000,
                WStyle.click(c, id) == 1 ? new Intent(c, MainActivity.class) : open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        Trial.push(c, m, id, views);
    }

    /**
     * Ajuste la taille de la quantité à la largeur disponible du widget.
     */
    private static void fit(RemoteViews views, WStyle st, int s, boolean large,
                            Context c, int id, String text) {
        // The ternary binds the +16 to the small branch: large reserves 20 dp; small reserves 64
        // dp with the icon or 16 dp at density 0. A 180 dp wide small widget at density 1 gets 116
        // dp.
        int w = WStyle.sizeDp(c, id)[0];
        // Largeur réservée aux marges et, hors densité 0, à l'icône.
        int avail = w - (large ? 20 : (s == 0 ? 0 : 48) + 16);
        // The values passed on are 28 for large or 22 for small, then 22 at density 3 or 16
        // otherwise.
        WStyle.sizeDp(views, R.id.m_value,
                WStyle.fit(text, avail, large ? 28f : 22f, s == 3 ? 22f : 16f));
    }
}
