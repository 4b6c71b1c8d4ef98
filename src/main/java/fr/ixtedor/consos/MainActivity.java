/*
 * Home screen holding a dashboard panel and a reading/history panel in one column, with only one
 * visible at a time and a bottom tab row switching between them. selectTab records the choice in
 * phoneTab, which refresh, onResume, onBackPressed and the refresh callback all read to decide
 * which panel to rebuild. Data comes from Store.I: onCreate loads the cache, and refresh fetches
 * on a background thread, then rebuilds the panels and the offline banner through the main-thread
 * handler. Three hidden banners above the panels show the connect prompt, the offline state and an
 * available update.
 */
package fr.ixtedor.consos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Écran d'accueil, avec deux onglets :
 *
 *   [ Tableau de bord ] [ Relevé et historique ]
 *
 * L'onglet choisi est peint. Précédent depuis le relevé ramène au tableau de bord.
 * Les réglages s'ouvrent depuis l'engrenage de l'en-tête.
 */
public class MainActivity extends Activity {

    private Prefs prefs;
    /**
     * True while the reading panel is shown; it decides which panel gets rebuilt and what Back
     * does.
     */
    private boolean phoneTab;

    private DashboardView contacts;
    private ReadingView phone;
    private TextView tabContacts, tabPhone;
    private TextView offlineBar, connectBar, updateBar;

    /**
     * Start time of the last refresh in epoch milliseconds; it is 0 at creation, so the first
     * non-forced refresh always runs.
     */
    private long lastRefresh;
    /**
     * Carries background-thread results back to the main thread, where views may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);
        // The cache is loaded before the UI is built so both panels have data on their first
        // rebuild.
        Store.I.loadCache(this);

        setContentView(Trial.wrap(this, buildUi()));

        // Must run after buildUi because it touches the panels and tab views created there;
        // starting on the dashboard also rebuilds it once.
        selectTab(false);

        Sync.apply(this);

        if (!prefs.hasToken()) {
            // Pas encore connecté : on ouvre directement les réglages.
            startActivity(new Intent(this, SettingsActivity.class).putExtra("open", 0));
        }
    }

    // ---------- structure ----------

    private View buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFFFFFFFF);
        // Sous la barre d'état et au-dessus de la barre de navigation.
        root.setFitsSystemWindows(true);

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));

        col.addView(header());

        // Banners start hidden, since bar sets GONE, and stack in this order above the panels;
        // later code only changes their visibility and text.
        updateBar = bar(v -> openUpdate());
        col.addView(updateBar, barParams());

        connectBar = bar(v -> startActivity(
                new Intent(this, SettingsActivity.class).putExtra("open", 0)));
        connectBar.setText(S.t(R.string.s_connectez_l_application_a_votre_2));
        col.addView(connectBar, barParams());

        offlineBar = bar(v -> refresh(true));
        col.addView(offlineBar, barParams());

        // Picking an item on the dashboard first points the reading panel at it, then switches
        // tabs, so the rebuild inside selectTab already shows that item; phone is read when the
        // callback runs, after it is assigned below.
        contacts = new DashboardView(this, id -> {
            phone.select(id);
            selectTab(true);
        });
        // Both panels take zero height with weight 1; since one is always GONE, the visible one
        // fills all the space between the banners and the tabs.
        col.addView(contacts, new LinearLayout.LayoutParams(-1, 0, 1f));

        phone = new ReadingView(this);
        col.addView(phone, new LinearLayout.LayoutParams(-1, 0, 1f));

        View line = new View(this);
        line.setBackgroundColor(0xFFE0E3E7);
        col.addView(line, new LinearLayout.LayoutParams(-1, Ui.dp(this, 1)));

        col.addView(navigation());
        return root;
    }

    private View header() {
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPaddingRelative(Ui.dp(this, 18), Ui.dp(this, 8),
                Ui.dp(this, 6), Ui.dp(this, 6));

        header.addView(Ui.text(this, S.t(R.string.s_consommations), 22, 0xFF202124, true),
                new LinearLayout.LayoutParams(0, -2, 1));

        TextView refresh = Ui.text(this, "⟳", 22, 0xFFB45309, true);
        refresh.setGravity(Gravity.CENTER);
        refresh.setContentDescription(S.t(R.string.s_actualiser));
        // A tap forces a refresh, which skips the 30-second throttle and shows a toast.
        refresh.setOnClickListener(v -> refresh(true));
        header.addView(refresh, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));

        ImageButton settings = new ImageButton(this);
        settings.setImageResource(R.drawable.ic_settings);
        settings.setBackground(Ui.round(0x00FFFFFF, 0, 24, this));
        settings.setContentDescription(S.t(R.string.s_reglages));
        // Opened without the "open" extra, unlike the connect banner, which passes 0.
        settings.setOnClickListener(v ->
                startActivity(new Intent(this, SettingsActivity.class)));
        header.addView(settings, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        return header;
    }

    private TextView bar(View.OnClickListener click) {
        TextView b = Ui.text(this, "", 13, 0xFFB45309, true);
        b.setBackground(Ui.round(0xFFFEF3C7, 0, 12, this));
        b.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        b.setMinHeight(Ui.dp(this, 44));
        b.setGravity(Gravity.CENTER_VERTICAL);
        b.setVisibility(View.GONE);
        b.setOnClickListener(click);
        return b;
    }

    private LinearLayout.LayoutParams barParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 8));
        return lp;
    }

    private View navigation() {
        LinearLayout nav = new LinearLayout(this);
        nav.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
        tabContacts = navTab("📊", S.t(R.string.s_tableau_de_bord));
        tabPhone = navTab("✍️", S.t(R.string.s_releve_historique));
        tabContacts.setOnClickListener(v -> selectTab(false));
        tabPhone.setOnClickListener(v -> selectTab(true));
        nav.addView(tabContacts, new LinearLayout.LayoutParams(0, Ui.dp(this, 56), 1));
        nav.addView(tabPhone, new LinearLayout.LayoutParams(0, Ui.dp(this, 56), 1));
        return nav;
    }

    private TextView navTab(String icon, String label) {
        TextView t = Ui.text(this, icon + "\n" + label, 12, 0xFF5F6368, true);
        t.setGravity(Gravity.CENTER);
        t.setLineSpacing(0, 1.05f);
        return t;
    }

    private void selectTab(boolean reading) {
        phoneTab = reading;
        contacts.setVisibility(reading ? View.GONE : View.VISIBLE);
        phone.setVisibility(reading ? View.VISIBLE : View.GONE);

        tabContacts.setTextColor(reading ? 0xFF5F6368 : 0xFFB45309);
        tabPhone.setTextColor(reading ? 0xFFB45309 : 0xFF5F6368);
        tabContacts.setBackground(reading ? null : Ui.round(0xFFFEF3C7, 0, 18, this));
        tabPhone.setBackground(reading ? Ui.round(0xFFFEF3C7, 0, 18, this) : null);
        // The selected tab's description gets the "selected" text appended, so screen readers
        // announce which tab is active.
        tabContacts.setContentDescription(S.t(R.string.s_onglet_tableau_de_bord) + (reading ? "" : S.t(R.string.s_selectionne)));
        tabPhone.setContentDescription(S.t(R.string.s_onglet_releve_et_historique) + (reading ? S.t(R.string.s_selectionne) : ""));

        // Only the panel that just became visible is rebuilt; the hidden one is rebuilt when it is
        // shown again.
        if (reading) phone.rebuild(); else contacts.rebuild();
    }

    // ---------- données ----------

    private void refresh(boolean force) {
        // Without a token there is nothing to fetch: only the dashboard is rebuilt and the
        // timestamp is left unchanged.
        if (!prefs.hasToken()) { contacts.rebuild(); return; }

        long now = System.currentTimeMillis();
        // Non-forced calls within 30 000 ms of the previous start are dropped: a resume at 0 s
        // refreshes, one at 20 s returns here, one at 31 s runs again.
        if (!force && now - lastRefresh < 30_000) return;
        // Stamped before the fetch starts, so a failing fetch still counts toward the throttle
        // window.
        lastRefresh = now;

        Context app = getApplicationContext();
        if (force) Ui.toast(this, S.t(R.string.s_synchronisation));

        // Store.I.refresh runs off the main thread with the application context; a non-null string
        // it returns is shown as the error in the offline banner.
        new Thread(() -> {
            String error = Store.I.refresh(app);
            handler.post(() -> {
                contacts.rebuild();
                // The dashboard is always rebuilt; the reading panel only when its tab is showing.
                if (phoneTab) phone.rebuild();
                showOffline(error);
            });
        }).start();
    }

    private void showOffline(String error) {
        // An explicit error wins over the offline flag; with neither, the banner is hidden.
        if (error != null) {
            offlineBar.setText("⚠  " + error);
            offlineBar.setVisibility(View.VISIBLE);
        } else if (Store.I.offline) {
            // The store's save time is preferred; when it is 0 the last sync time from prefs is
            // used, and a value of 0 or less leaves the date out of the message.
            long at = Store.I.savedAt != 0 ? Store.I.savedAt : prefs.lastSync();
            offlineBar.setText(S.t(R.string.s_hors_connexion)
                    + (at > 0 ? S.t(R.string.s_copie_du) + Ui.dateTime(at) : "")
                    + S.t(R.string.s_lecture_seule_toucher_pour_reessayer));
            offlineBar.setVisibility(View.VISIBLE);
        } else {
            offlineBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        if (phoneTab) { selectTab(false); return; }   // précédent = l'autre case
        super.onBackPressed();                        // et ensuite, on sort vraiment
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Le panneau de relevé traite d'abord les résultats qui le concernent.
        if (phone.onResult(request, result, data)) return;
        // A successful result counts as a fresh refresh, so the refresh(false) in the onResume
        // that follows is skipped for the next 30 seconds.
        if (result == RESULT_OK) lastRefresh = System.currentTimeMillis();
        // Both panels are rebuilt whatever the result code.
        contacts.rebuild();
        phone.rebuild();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Les widgets se mettent à jour quand on quitte l'écran.
        Widgets.updateAll(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Installer.onResume(this);
        AutoUpdate.onResume(this);
        Trial.refreshBanner();
        // The connect banner follows the token on every resume, so it disappears once a token is
        // stored from the settings screen.
        connectBar.setVisibility(prefs.hasToken() ? View.GONE : View.VISIBLE);
        if (phoneTab) phone.rebuild(); else contacts.rebuild();
        // Shows the bar from the version already known, before the background check below.
        updateUpdateBar();
        // Throttled: it only fetches if 30 s have passed since the last refresh start.
        refresh(false);
        // La vérification de version tourne en arrière-plan ; la barre
        // apparaît dès que la réponse arrive.
        Context app = getApplicationContext();
        new Thread(() -> {
            // The bar is recomputed only when checkIfDue returns true; otherwise it keeps the
            // state set above.
            if (Updates.checkIfDue(app)) handler.post(this::updateUpdateBar);
        }).start();
    }

    private void updateUpdateBar() {
        String v = Updates.newerVersion(this);
        // Hidden when no newer version is known.
        updateBar.setVisibility(v == null ? View.GONE : View.VISIBLE);
        if (v != null)
            updateBar.setText(S.t(R.string.s_nouvelle_version_disponible) + v + S.t(R.string.s_mettre_a_jour));
    }

    private void openUpdate() {
        // Uses the same newer version the bar shows, plus the download URL; the last argument is
        // null.
        Installer.start(this, Updates.newerVersion(this),
                Updates.downloadUrl(this), null);
    }
}
