/*
 * Automatic update checks, kept in their own private preferences: the switch (off until the user
 * accepts, which onResume offers once), the last "app" object the server published, and the last
 * version notified. While the switch is on, UpdateJobService is scheduled about twice a day and
 * runs runCheck, which fetches the published version through Updates and posts one notification
 * per newer version. controls gives the settings screen the switch and the version history.
 */
package fr.ixtedor.consos;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;

import org.json.JSONArray;
import org.json.JSONObject;

/** Vérification automatique des mises à jour et historique des versions. */
final class AutoUpdate {
    private AutoUpdate() {}

    static final int JOB_ID = 4202;
    private static final String CHANNEL = "updates";

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences("ixtedor_consos_autoupdate", Context.MODE_PRIVATE);
    }

    /** Garde l'objet «app» publié par le serveur, tel quel (même s'il est refusé par Updates). */
    static void remember(Context c, JSONObject app) {
        sp(c).edit().putString("app", app.toString()).apply();
    }

    /** Active ou coupe les vérifications : tâche périodique (réseau requis) ou annulée. */
    private static void enable(Activity a, boolean on) {
        sp(a).edit().putBoolean("on", on).apply();
        JobScheduler js = a.getSystemService(JobScheduler.class);
        if (!on) { js.cancel(JOB_ID); return; }
        js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(a, UpdateJobService.class))
                .setPeriodic(12 * 60 * 60 * 1000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
        // Android 13+ : les notifications demandent une autorisation.
        if (Build.VERSION.SDK_INT >= 33) a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
    }

    /** Tâche de fond : vérifie la version publiée et prévient une fois par nouvelle version. */
    static void runCheck(Context c) {
        try {
            Updates.store(c, new Api(new Prefs(c).apiUrl(), null).get("version").optJSONObject("app"));
        } catch (Exception ignore) {}   // hors réseau : une version déjà connue peut encore être signalée
        String v = Updates.newerVersion(c);
        if (v == null || v.equals(sp(c).getString("notified", null))) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, S.t(R.string.au_notif_ch),
                NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent open = PendingIntent.getActivity(c, 0,
                new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE);
        nm.notify(JOB_ID, new Notification.Builder(c, CHANNEL).setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(S.t(R.string.upd_title)).setContentText(c.getString(R.string.au_notif_text, v))
                .setContentIntent(open).setAutoCancel(true).build());
        sp(c).edit().putString("notified", v).apply();
    }

    /** Propose une seule fois d'activer les vérifications, si elles ne le sont pas déjà. */
    static void onResume(Activity a) {
        SharedPreferences p = sp(a);
        if (p.getBoolean("on", false) || p.getBoolean("offered", false)) return;
        p.edit().putBoolean("offered", true).apply();
        new AlertDialog.Builder(a).setTitle(S.t(R.string.au_title)).setMessage(S.t(R.string.au_msg))
                .setPositiveButton(S.t(R.string.au_enable), (d, w) -> enable(a, true))
                .setNegativeButton(S.t(R.string.au_later), null).show();
    }

    /** Pour les réglages : l'interrupteur et le bouton d'historique. */
    static View controls(Activity a) {
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        Switch s = new Switch(a);
        s.setText(S.t(R.string.au_switch));
        s.setTextSize(15);
        s.setTextColor(0xFF202124);
        s.setChecked(sp(a).getBoolean("on", false));
        s.setMinHeight(Ui.dp(a, 48));
        s.setOnCheckedChangeListener((b, on) -> enable(a, on));
        c.addView(s, new LinearLayout.LayoutParams(-1, -2));
        Button h = Ui.button(a, S.t(R.string.au_history_btn), false);
        h.setOnClickListener(v -> history(a));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(a, 12);
        c.addView(h, lp);
        return c;
    }

    /** Historique des versions publiées, chargé à l'ouverture ; la version installée est marquée. */
    private static void history(Activity a) {
        LinearLayout list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(a, 20);
        list.setPadding(pad, pad / 2, pad, 0);
        list.addView(Ui.text(a, S.t(R.string.au_loading), 14, 0xFF5F6368, false));
        ScrollView sv = new ScrollView(a);
        sv.addView(list);
        new AlertDialog.Builder(a).setTitle(S.t(R.string.au_history_title)).setView(sv)
                .setPositiveButton(S.t(R.string.upd_btn_close), null).show();
        new Thread(() -> {
            JSONArray h = null;
            try {
                JSONObject app = new Api(new Prefs(a).apiUrl(), null).get("version").optJSONObject("app");
                h = app == null ? null : app.optJSONArray("history");
                if (h == null) h = new JSONArray();
            } catch (Exception ignore) {}   // h reste null : hors connexion
            JSONArray r = h;
            a.runOnUiThread(() -> {
                list.removeAllViews();
                if (r == null || r.length() == 0)
                    list.addView(Ui.text(a, S.t(r == null ? R.string.au_offline : R.string.au_none), 14, 0xFF5F6368, false));
                for (int i = 0; r != null && i < r.length(); i++) {
                    JSONObject e = r.optJSONObject(i);
                    String v = e.optString("version");
                    list.addView(Ui.text(a, v + ("1.17.0".equals(v) ? S.t(R.string.au_installed) : "")
                            + " · " + Ui.day(e.optString("date")), 15, 0xFF202124, true));
                    list.addView(Ui.text(a, e.optString("notes"), 13, 0xFF5F6368, false));
                }
            });
        }, "pb-update-history").start();
    }
}
