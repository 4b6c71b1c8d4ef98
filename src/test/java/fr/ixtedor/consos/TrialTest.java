/*
 * Tests the 30-day trial gate on MainActivity and MeterWidget. The trial start is a timestamp
 * under the key start in the ixtedor_consos_trial shared preferences. startAt rewrites it relative
 * to now, so expiry can be checked without waiting. The screen and a newly created widget are then
 * read back as text.
 */
package fr.ixtedor.consos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class TrialTest {
    /**
     * One day in milliseconds: 24 × 3 600 000 = 86 400 000.
     */
    private static final long DAY = 86_400_000L;

    /** Moves the stored trial start to now + days. */
    private static void startAt(long days) {
        // commit writes synchronously, so the next pause and resume already see the new start.
        Env.app().getSharedPreferences("ixtedor_consos_trial", Context.MODE_PRIVATE).edit()
                .putLong("start", System.currentTimeMillis() + days * DAY).commit();
    }

    private static String widget() {
        ShadowAppWidgetManager sm = shadowOf(AppWidgetManager.getInstance(Env.app()));
        // Each call creates a new widget and returns its rendered text.
        return Env.texts(sm.getViewFor(sm.createWidget(MeterWidget.class, R.layout.widget_meter)));
    }

    private static String screen(ActivityController<MainActivity> c) {
        return Env.texts(c.get().findViewById(android.R.id.content));
    }

    @Test public void firstStartRunsTrialThenExpiresAfter30Days() throws Exception {
        Env.fresh();
        Env.synced();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        String expired = S.t(R.string.trial_expired);
        assertFalse(screen(c).contains(expired));
        assertFalse(widget().contains(expired));

        // 29 days in is still inside the trial and 31 is past it. The pause and resume pair makes
        // the activity check again.
        startAt(-29);
        c.pause().resume();
        assertFalse(screen(c).contains(expired));

        startAt(-31);
        c.pause().resume();
        // Once the trial has expired, the content view shows only the expired message, and a newly
        // built activity does too.
        assertEquals(expired + "\n", screen(c));
        assertTrue(widget().contains(expired + "\n" + S.t(R.string.trial_open)));
        assertEquals(expired + "\n", screen(Robolectric.buildActivity(MainActivity.class).setup()));
    }

    @Test public void widgetBeforeFirstStartAsksToOpenTheApp() {
        // No trial start is stored yet. A widget placed before MainActivity has run therefore asks
        // for the app to be opened, and tapping its root opens MainActivity.
        Env.fresh();
        ShadowAppWidgetManager sm = shadowOf(AppWidgetManager.getInstance(Env.app()));
        int id = sm.createWidget(MeterWidget.class, R.layout.widget_meter);
        assertEquals(S.t(R.string.trial_needs) + "\n" + S.t(R.string.trial_open) + "\n", Env.texts(sm.getViewFor(id)));
        sm.getViewFor(id).findViewById(R.id.pbt_root).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(Env.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void clockBeforeStartCountsAsExpired() throws Exception {
        Env.fresh();
        // A start one day in the future, as when the clock is set back, is treated as expired
        // rather than as a fresh trial.
        startAt(1);
        View v = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content);
        assertEquals(S.t(R.string.trial_expired) + "\n", Env.texts(v));
        assertTrue(widget().contains(S.t(R.string.trial_expired)));
    }
}
