/*
 * The app's trial period. The first time the main screen is built, wrap stores the start time in
 * the trial's own preferences; the trial then lasts 30 days. Once it is over, or when the clock
 * stands before its start, the main screen shows the expired panel instead of its content and
 * every widget push shows the pbw_trial layout instead of its views. A widget pushed before the
 * app was ever opened shows pbw_trial asking to open it. Nothing turns the check off.
 */
package fr.ixtedor.consos;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/** Période d'essai de 30 jours, comptée depuis la première ouverture de l'application. */
final class Trial {
    private Trial() {}

    private static final long DAYS = 30;
    private static final int NEVER = 0, RUNNING = 1, OVER = 2;

    /** Écran enveloppé actuellement ouvert (contenu puis panneau « essai terminé »). */
    private static WeakReference<FrameLayout> current = new WeakReference<>(null);

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences("ixtedor_consos_trial", Context.MODE_PRIVATE);
    }

    private static int state(Context c) {
        long start = sp(c).getLong("start", 0), now = System.currentTimeMillis();
        if (start == 0) return NEVER;
        // Une horloge avant le début compte comme un essai terminé.
        return now < start || now - start >= DAYS * 86_400_000L ? OVER : RUNNING;
    }

    /** Démarre l'essai s'il ne l'est pas, et enveloppe le contenu de l'écran principal. */
    static View wrap(Activity a, View content) {
        if (sp(a).getLong("start", 0) == 0) sp(a).edit().putLong("start", System.currentTimeMillis()).apply();
        FrameLayout f = new FrameLayout(a);
        f.addView(content, new FrameLayout.LayoutParams(-1, -1));
        TextView panel = Ui.text(a, S.t(R.string.trial_expired), 17, 0xFF202124, true);
        panel.setGravity(Gravity.CENTER);
        panel.setBackgroundColor(0xFFFFFFFF);
        panel.setPadding(Ui.dp(a, 24), 0, Ui.dp(a, 24), 0);
        f.addView(panel, new FrameLayout.LayoutParams(-1, -1));
        current = new WeakReference<>(f);
        refreshBanner();
        return f;
    }

    /** Réévalue l'essai pour l'écran ouvert : contenu ou panneau « essai terminé ». */
    static void refreshBanner() {
        FrameLayout f = current.get();
        if (f == null) return;
        boolean over = state(f.getContext()) == OVER;
        f.getChildAt(0).setVisibility(over ? View.GONE : View.VISIBLE);
        f.getChildAt(1).setVisibility(over ? View.VISIBLE : View.GONE);
    }

    /** Pousse les vues d'un widget, ou le panneau d'essai si l'essai n'a pas démarré ou est fini. */
    static void push(Context c, AppWidgetManager m, int id, RemoteViews views) {
        int s = state(c);
        if (s != RUNNING) {
            views = new RemoteViews(c.getPackageName(), R.layout.pbw_trial);
            views.setTextViewText(R.id.pbt_title, S.t(s == NEVER ? R.string.trial_needs : R.string.trial_expired));
            views.setTextViewText(R.id.pbt_sub, S.t(R.string.trial_open));
            views.setOnClickPendingIntent(R.id.pbt_root, PendingIntent.getActivity(c, 0,
                    new Intent(c, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
        }
        // L'hôte applique les vues sur le fil appelant, et la liste du résumé y veut un Looper :
        // hors du fil principal, la poussée y est renvoyée.
        RemoteViews v = views;
        if (Looper.myLooper() == Looper.getMainLooper()) m.updateAppWidget(id, v);
        else new Handler(Looper.getMainLooper()).post(() -> m.updateAppWidget(id, v));
    }
}
