/*
 * Tests the home screen widgets: MeterWidget for one pinned meter, SummaryWidget listing the
 * visible meters through a RemoteViewsFactory, and WidgetConfigure, which stores each widget's
 * settings through WStyle. Widgets are created by ShadowAppWidgetManager and read back as text
 * from getViewFor. Taps click a view in that tree and report the activity started, if any. Most
 * tests go through start, which pairs, syncs and creates MainActivity so the trial has begun
 * before widgets are drawn.
 */
package fr.ixtedor.consos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Set by start, or directly by a test, before shown or tap is used.
     */
    AppWidgetManager m;
    ShadowAppWidgetManager sm;

    /** Synced, trial started by the main screen, widget manager at hand. */
    private void start() throws Exception {
        Env.fresh();
        Env.synced();
        Robolectric.buildActivity(MainActivity.class).create();
        m = AppWidgetManager.getInstance(Env.app());
        sm = shadowOf(m);
    }

    private String shown(int id) { return Env.texts(sm.getViewFor(id)); }

    private Intent tap(int id, int view) {
        sm.getViewFor(id).findViewById(view).performClick();
        // Idling the main looper lets the click's pending intent or broadcast run before the
        // started activity is read; null means nothing was started.
        shadowOf(Env.app().getMainLooper()).idle();
        return shadowOf(Env.app()).getNextStartedActivity();
    }

    @Test public void meterWidgetShowsPinnedMeterAndOpensQuickReading() throws Exception {
        start();
        int id = sm.createWidget(MeterWidget.class, R.layout.widget_meter);
        // With no meter chosen, the widget asks for one, and tapping it opens the app.
        assertTrue(shown(id).contains(S.t(R.string.s_choisir_un_compteur)));
        assertEquals(MainActivity.class.getName(), tap(id, R.id.m_root).getComponent().getClassName());

        // WStyle.save takes the click mode, theme, transparency and element in that order. Here
        // click 0 and element 11 pin meter 11 and make a tap open QuickReadingActivity for it.
        WStyle.save(Env.app(), id, 0, WStyle.LIGHT, 0, 11L);
        MeterWidget.update(Env.app(), m, id);
        // 110 dp high by default: large, with this month's cost and trend (360 kWh, 400 last month).
        String t = shown(id);
        // The cost is 360 × 0.2516 = 90.576, shown as 90.58; the trend is (360 − 400) / 400 = −10
        // %.
        assertTrue(t, t.contains("360 kWh ce mois-ci") && t.contains(Ui.num2(44590))
                && t.contains(Ui.money(90.58) + " · ▼ -10 % vs mois précédent"));
        Intent i = tap(id, R.id.m_root);
        assertEquals(QuickReadingActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(11L, i.getLongExtra("meter", 0));

        // Click mode 1 with no element makes the tap open MainActivity. At 90 dp maximum height
        // the smaller layout leaves out the cost, so no € appears. The provider callback is called
        // by hand with the same options.
        WStyle.save(Env.app(), id, 1, WStyle.LIGHT, 0, null);
        Bundle o = new Bundle();
        o.putInt("appWidgetMaxHeight", 90);
        m.updateAppWidgetOptions(id, o);
        new MeterWidget().onAppWidgetOptionsChanged(Env.app(), m, id, o);
        assertFalse(shown(id).contains("€"));
        assertEquals(MainActivity.class.getName(), tap(id, R.id.m_root).getComponent().getClassName());
    }

    @Test public void summaryWidgetListsMetersRefreshesAndAdds() throws Exception {
        start();
        int id = sm.createWidget(SummaryWidget.class, R.layout.widget_summary);
        assertTrue(shown(id).contains(S.t(R.string.s_consos_du_mois)));

        // The list service's factory is built for this widget id, and onDataSetChanged loads one
        // row per visible meter.
        RemoteViewsService.RemoteViewsFactory f = Robolectric.buildService(SummaryWidget.ListService.class)
                .create().get().onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        f.onDataSetChanged();
        assertEquals(Store.I.visible(new Prefs(Env.app())).size(), f.getCount());
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < f.getCount(); i++)
            rows.append(Env.texts(f.getViewAt(i).apply(Env.app(), new FrameLayout(Env.app()))));
        assertTrue(rows.toString(), rows.toString().contains("Électricité\n360 kWh · " + Ui.money(90.58) + "\n▼ -10 %")
                && rows.toString().contains("Gaz"));

        // Clearing the last sync and the store makes the widget show never synced. The refresh
        // button starts a sync rather than an activity, and the waits then observe that sync.
        new Prefs(Env.app()).setLastSync(0);
        Store.I.clear(Env.app());
        assertEquals(null, tap(id, R.id.s_refresh));
        Env.await(() -> Store.I.loaded && new Prefs(Env.app()).lastSync() > 0);
        Env.await(() -> !shown(id).contains(S.t(R.string.s_jamais_synchronise)));

        Intent add = tap(id, R.id.s_add);
        assertEquals(QuickReadingActivity.class.getName(), add.getComponent().getClassName());
    }

    /** Placed before the app is opened; the main screen's first sync then runs on a worker thread. */
    @Test public void summaryWidgetRepaintedBySyncOffMainThread() throws Exception {
        Env.fresh();
        sm = shadowOf(AppWidgetManager.getInstance(Env.app()));
        int id = sm.createWidget(SummaryWidget.class, R.layout.widget_summary);
        Prefs p = Env.connect();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The widget must come to show the time of that sync, which shows the result of the worker
        // thread reached it.
        Env.await(() -> p.lastSync() > 0 && shown(id).contains(Ui.dateTime(p.lastSync())));
        assertFalse(Store.I.offline);
        assertEquals("", p.lastSyncError());
    }

    @Test public void summaryEmptyTextSaysConnectOrNoMeter() throws Exception {
        Env.fresh();
        Robolectric.buildActivity(MainActivity.class).create();
        m = AppWidgetManager.getInstance(Env.app());
        sm = shadowOf(m);
        int id = sm.createWidget(SummaryWidget.class, R.layout.widget_summary);
        assertTrue(shown(id).contains(S.t(R.string.s_connectez_l_application_a_votre)));
        Prefs p = Env.synced();
        // Hiding every meter changes the empty text from connect to no meter shown once
        // Widgets.updateAll redraws.
        for (Model.Meter x : Store.I.meters) p.setMeterShown(x.id, false);
        Widgets.updateAll(Env.app());
        assertTrue(shown(id).contains(S.t(R.string.s_aucun_compteur_affiche)));
    }

    /** Saves every setting of each widget type, then Back cancels. */
    @Test public void configureSavesSettingsAndBackCancels() throws Exception {
        start();
        int meter = sm.createWidget(MeterWidget.class, R.layout.widget_meter);
        int summary = sm.createWidget(SummaryWidget.class, R.layout.widget_summary);
        for (int id : new int[] { meter, summary }) {
            // The launcher's record of the widget, which WidgetConfigure reads its kind from.
            AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.provider = new ComponentName(Env.app(), id == meter ? MeterWidget.class : SummaryWidget.class);
            sm.putWidgetInfo(id, info);
            ActivityController<WidgetConfigure> c = Robolectric.buildActivity(WidgetConfigure.class,
                    new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
            View root = c.get().findViewById(android.R.id.content);
            // Only the meter widget lists meters. Eau is meter 12, as the element check below
            // shows.
            if (id == meter) Env.find(root, "Eau").performClick();
            Env.find(root, S.t(R.string.s_ouvrir_l_application)).performClick();
            Env.find(root, S.t(R.string.s_sombre)).performClick();
            // The transparency seek bar is the first SeekBar found in the tree.
            seek((ViewGroup) root).setProgress(40);
            Env.find(root, S.t(R.string.s_enregistrer)).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
            // The open-app choice is stored as click mode 1 for the meter widget and 0 for the
            // summary widget.
            assertEquals(id == meter ? 1 : 0, WStyle.click(Env.app(), id));
            assertEquals(WStyle.DARK, WStyle.theme(Env.app(), id));
            assertEquals(40, WStyle.transparency(Env.app(), id));
        }
        assertTrue(shown(meter).contains("Eau"));
        assertEquals(12L, WStyle.element(Env.app(), meter, 0));

        ActivityController<WidgetConfigure> c = Robolectric.buildActivity(WidgetConfigure.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, summary)).setup();
        // Back returns RESULT_CANCELED rather than saving.
        c.get().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
    }

    private static SeekBar seek(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            // Depth-first search in child order returns the first SeekBar found, or null if there
            // is none.
            SeekBar s = v instanceof SeekBar ? (SeekBar) v : v instanceof ViewGroup ? seek((ViewGroup) v) : null;
            if (s != null) return s;
        }
        return null;
    }
}
