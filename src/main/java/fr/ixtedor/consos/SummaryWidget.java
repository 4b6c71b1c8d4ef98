/*
 * Home-screen widget listing every visible meter with its monthly line and trend. build paints the
 * frame, header and buttons from WStyle and binds the list to ListService, whose factory reads the
 * cached Store. The refresh button sends a broadcast back to this provider, which refreshes the
 * Store on a background thread and repaints every widget. A tap on a row follows the widget's
 * click setting (open the app, enter a reading, refresh). Every push goes through Trial.push.
 */
package fr.ixtedor.consos;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

/**
 * Widget d'accueil « Consos du mois » : la liste des compteurs affichés, avec
 * boutons actualiser, ajouter un relevé et réglage.
 */
public class SummaryWidget extends AppWidgetProvider {

    /** Action du bouton ⟳ (et du toucher en mode « Actualiser »). */
    static final String REFRESH = "fr.ixtedor.consos.SUMMARY_REFRESH";

    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        for (int id : ids) Trial.push(c, m, id, build(c, id));
        m.notifyAppWidgetViewDataChanged(ids, R.id.s_list);
    }

    @Override public void onDeleted(Context c, int[] ids) { WStyle.forget(c, ids); }

    @Override public void onReceive(Context c, Intent i) {
        super.onReceive(c, i);
        if (!REFRESH.equals(i.getAction())) return;
        // Le réseau ne se touche pas sur le fil principal : on garde le récepteur en vie le temps
        // de la synchronisation.
        PendingResult r = goAsync();
        Context app = c.getApplicationContext();
        new Thread(() -> {
            Store.I.refresh(app);
            Widgets.updateAll(app);
            r.finish();
        }).start();
    }

    /** Vues du widget id, d'après ses réglages et le cache. */
    static RemoteViews build(Context c, int id) {
        Prefs p = new Prefs(c);
        Store.I.loadCache(c);
        WStyle st = WStyle.of(c, id);
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_summary);
        st.frame(v);
        st.texts(v, R.id.s_title);
        st.muteds(v, R.id.s_sub, R.id.s_refresh, R.id.pbw_gear, R.id.s_empty);
        st.buttons(v, R.id.s_add);
        v.setTextViewText(R.id.s_title, S.t(R.string.s_consos_du_mois));
        long last = p.lastSync();
        v.setTextViewText(R.id.s_sub, last > 0 ? Ui.dateTime(last) : S.t(R.string.s_jamais_synchronise));
        // Liste vide : pas connecté, jamais synchronisé, ou tous les compteurs masqués.
        v.setTextViewText(R.id.s_empty, S.t(!p.hasToken() ? R.string.s_connectez_l_application_a_votre
                : Store.I.loaded ? R.string.s_aucun_compteur_affiche : R.string.s_ouvrez_l_application_pour_la));

        // Data unique : sans elle, Android partagerait une seule liste entre tous les widgets.
        v.setRemoteAdapter(R.id.s_list, new Intent(c, ListService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .setData(Uri.parse("ixtedor://summary/" + id)));
        v.setEmptyView(R.id.s_list, R.id.s_empty);

        PendingIntent refresh = PendingIntent.getBroadcast(c, id,
                new Intent(c, SummaryWidget.class).setAction(REFRESH),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        v.setOnClickPendingIntent(R.id.s_refresh, refresh);
        // Sans compteur précisé, le formulaire choisit lui-même le compteur.
        v.setOnClickPendingIntent(R.id.s_add, activity(c, id + 6000, QuickReadingActivity.class, false));
        v.setOnClickPendingIntent(R.id.pbw_gear, WidgetConfigure.pending(c, id));

        // Toucher une ligne : 0 ouvre l'appli, 1 saisit un relevé sur ce compteur, 2 actualise.
        // Le modèle est modifiable pour recevoir l'id du compteur de la ligne.
        int click = WStyle.click(c, id);
        PendingIntent tap = click == 2 ? refresh
                : activity(c, id + 5000, click == 1 ? QuickReadingActivity.class : MainActivity.class, true);
        v.setPendingIntentTemplate(R.id.s_list, tap);
        v.setOnClickPendingIntent(R.id.s_empty, tap);
        return v;
    }

    private static PendingIntent activity(Context c, int code, Class<?> cls, boolean mutable) {
        // La saisie rapide part dans une tâche neuve, comme depuis le widget compteur.
        return PendingIntent.getActivity(c, code, new Intent(c, cls).addFlags(cls == MainActivity.class ? 0
                        : Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                (mutable ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE)
                        | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Fournit les lignes de la liste : un compteur affiché par ligne. */
    public static class ListService extends RemoteViewsService {
        @Override public RemoteViewsFactory onGetViewFactory(Intent intent) {
            Context c = getApplicationContext();
            int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            return new RemoteViewsFactory() {
                List<Model.Meter> rows = new ArrayList<>();

                @Override public void onCreate() {}
                @Override public void onDestroy() {}

                @Override public void onDataSetChanged() {
                    Store.I.loadCache(c);
                    rows = Store.I.visible(new Prefs(c));
                }

                @Override public int getCount() { return rows.size(); }

                @Override public RemoteViews getViewAt(int i) {
                    Model.Meter m = rows.get(i);
                    WStyle st = WStyle.of(c, id);
                    RemoteViews r = new RemoteViews(c.getPackageName(), R.layout.widget_summary_item);
                    st.chips(r, R.id.r_icon);
                    st.texts(r, R.id.r_name);
                    st.muteds(r, R.id.r_value);
                    r.setTextViewText(R.id.r_icon, m.icon);
                    r.setTextViewText(R.id.r_name, m.name);
                    r.setTextViewText(R.id.r_value, Widgets.line(m));
                    r.setTextViewText(R.id.r_trend, m.trendLabel());
                    r.setTextColor(R.id.r_trend, m.trendColor());
                    r.setOnClickFillInIntent(R.id.r_root,
                            new Intent().putExtra(QuickReadingActivity.EXTRA_METER, m.id));
                    return r;
                }

                @Override public RemoteViews getLoadingView() { return null; }
                @Override public int getViewTypeCount() { return 1; }
                @Override public long getItemId(int i) { return rows.get(i).id; }
                @Override public boolean hasStableIds() { return true; }
            };
        }
    }
}
