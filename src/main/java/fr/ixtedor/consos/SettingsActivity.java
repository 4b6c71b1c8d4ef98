/*
 * Builds the settings screen in code as three collapsible cards (connection, displayed meters,
 * sync and version), with at most one card open at a time. Connection tests, pairing-code
 * exchange, sync and update checks run on plain background threads. They post their results back
 * through the main-looper handler h, which makes all view changes. Prefs holds the token, the
 * account and the display choices, while the shared Store.I holds the meter data. The meter list
 * is read from Store.I under its lock and rebuilt after a sync or an account change. Leaving the
 * screen pushes the settings to Sync and the widgets.
 */
package fr.ixtedor.consos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsActivity extends Activity {
  private Prefs prefs;
  /**
   * Lets background threads post UI updates back to the main thread, in the order they were
   * posted.
   */
  private final Handler h = new Handler(Looper.getMainLooper());
  /**
   * Holds each card's body and chevron in section order; section() adds to both lists together, so
   * index i refers to the same card in each.
   */
  private final List<View> bodies = new ArrayList<>();
  private final List<TextView> chevrons = new ArrayList<>();
  private EditText tokenField;
  private TextView testResult, tokenState, syncState, versionState;
  /**
   * These containers stay null until the meters card is built, and buildMeters and buildShare
   * check for that before rebuilding.
   */
  private LinearLayout metersBox, shareBox;
  private View logoutBtn;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    prefs = new Prefs(this);
    // Loads the disk cache before the cards are built, so the meter list can show cached data
    // without a network call; it does nothing if the store already holds data.
    Store.I.loadCache(this);

    ScrollView sv = new ScrollView(this);
    sv.setFillViewport(true);
    LinearLayout c = new LinearLayout(this);
    c.setOrientation(LinearLayout.VERTICAL);
    c.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 32));
    c.setFitsSystemWindows(true);
    sv.addView(c);

    // En-tête : retour + titre
    LinearLayout top = new LinearLayout(this);
    top.setGravity(Gravity.CENTER_VERTICAL);
    TextView back = Ui.text(this, "←", 24, 0xFF202124, true);
    back.setPaddingRelative(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 16), Ui.dp(this, 6));
    back.setContentDescription(S.t(R.string.s_retour));
    back.setOnClickListener(v -> finish());
    top.addView(back);
    top.addView(Ui.text(this, S.t(R.string.s_reglages), 22, 0xFF202124, true));
    c.addView(top);
    c.addView(space(8));

    // The call order sets each card's index, and toggle relies on the meters card being index 1
    // and the sync card index 2.
    section(c, S.t(R.string.s_connexion_ixtedor), S.t(R.string.s_ixtedor_fr_et_code_d), connection());
    section(c, S.t(R.string.s_compteurs_affiches), S.t(R.string.s_electricite_eau_gaz_choix_et), meters());
    section(c, S.t(R.string.s_synchronisation_version), S.t(R.string.s_etat_synchronisation_automatique_mis), syncAndVersion());

    setContentView(sv);

    // A caller may pass an "open" extra to unfold one card. Without it, the connection card (index
    // 0) opens when no token is stored, and otherwise every card stays closed (-1).
    int open = getIntent().getIntExtra("open", prefs.hasToken() ? -1 : 0);
    if (open >= 0) toggle(open);
  }

  @Override protected void onResume() {
    super.onResume();
    // Refreshes the sync status each time the screen returns, since a background sync may have
    // changed it.
    updateSync();
  }

  @Override protected void onPause() {
    super.onPause();
    // L'automatisation et les widgets réagissent immédiatement aux réglages.
    Sync.apply(this);
    Widgets.updateAll(this);
  }

  // ---- Sections repliables (une seule ouverte à la fois) -------------------

  private void section(LinearLayout c, String title, String sub, View body) {
    // The index is taken before the body is added, so the first card gets 0 and is labelled "1.".
    int idx = bodies.size();
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setBackground(Ui.round(0xFFFFFFFF, 0xFFE0E3E7, 16, this));

    LinearLayout head = new LinearLayout(this);
    head.setGravity(Gravity.CENTER_VERTICAL);
    head.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
    head.setMinimumHeight(Ui.dp(this, 64));
    LinearLayout labels = new LinearLayout(this);
    labels.setOrientation(LinearLayout.VERTICAL);
    labels.addView(Ui.text(this, (idx + 1) + ". " + title, 16, 0xFF202124, true));
    labels.addView(Ui.text(this, sub, 13, 0xFF5F6368, false));
    head.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
    TextView chev = Ui.text(this, "▾", 18, 0xFF5F6368, true);
    head.addView(chev);
    head.setOnClickListener(v -> toggle(idx));
    card.addView(head);

    body.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 16));
    // Bodies start collapsed, and toggle is the only method that shows them.
    body.setVisibility(View.GONE);
    card.addView(body);
    bodies.add(body);
    chevrons.add(chev);

    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
    lp.bottomMargin = Ui.dp(this, 10);
    c.addView(card, lp);
  }

  private void toggle(int idx) {
    // Tapping an open card closes it and leaves every card closed. Tapping a closed card opens it
    // and closes the others; for example, with card 0 open, toggle(2) hides card 0 and shows card
    // 2.
    boolean open = bodies.get(idx).getVisibility() != View.VISIBLE;
    for (int i = 0; i < bodies.size(); i++) {
      boolean visible = open && i == idx;
      bodies.get(i).setVisibility(visible ? View.VISIBLE : View.GONE);
      chevrons.get(i).setText(visible ? "▴" : "▾");
    }
    // Opening a card rebuilds the meter switches or the sync status, so they match the current
    // Store.I content.
    if (open && idx == 1) buildMeters();
    if (open && idx == 2) updateSync();
  }

  // ---- Helpers de mise en forme --------------------------------------------

  private LinearLayout column() {
    LinearLayout l = new LinearLayout(this);
    l.setOrientation(LinearLayout.VERTICAL);
    return l;
  }

  private View space(int h) {
    View v = new View(this);
    v.setLayoutParams(new LinearLayout.LayoutParams(1, Ui.dp(this, h)));
    return v;
  }

  private TextView label(String t) {
    TextView tv = Ui.text(this, t, 13, 0xFF5F6368, true);
    tv.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 4));
    return tv;
  }

  private Switch toggleRow(LinearLayout c, String title, String help, boolean on) {
    Switch s = new Switch(this);
    s.setText(title);
    s.setTextSize(15);
    s.setTextColor(0xFF202124);
    s.setChecked(on);
    s.setMinHeight(Ui.dp(this, 48));
    c.addView(s, new LinearLayout.LayoutParams(-1, -2));
    // With a null help text, only the switch is added.
    if (help != null) {
      TextView h = Ui.text(this, help, 12, 0xFF5F6368, false);
      h.setPaddingRelative(0, 0, Ui.dp(this, 56), Ui.dp(this, 6));
      c.addView(h);
    }
    return s;
  }

  private View buttonWith(String label, boolean primary, View.OnClickListener click) {
    Button b = Ui.button(this, label, primary);
    b.setOnClickListener(click);
    return b;
  }

  private void addButton(LinearLayout c, View b) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
    lp.topMargin = Ui.dp(this, 12);
    c.addView(b, lp);
  }

  private TextView choice(String label) {
    TextView tv = Ui.text(this, label, 15, 0xFF202124, false);
    tv.setBackground(Ui.round(0xFFF1F4F8, 0, 12, this));
    tv.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
    return tv;
  }

  // ---- Section 1 : connexion -----------------------------------------------

  private View connection() {
    LinearLayout c = column();
    c.addView(label(S.t(R.string.s_serveur)));
    TextView server = Ui.text(this, "🔒  https://service.example", 16, 0xFF202124, true);
    server.setBackground(Ui.round(0xFFF1F4F8, 0, 12, this));
    server.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
    c.addView(server);
    c.addView(label(S.t(R.string.s_code_d_appairage_ou_jeton)));
    tokenField = Ui.field(this, S.t(R.string.s_abcd_2345_ou_pbo), null);
    // Capital letters and no suggestions suit typed pairing codes, and the visible-password
    // variation keeps the text unmasked.
    tokenField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
      | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    c.addView(tokenField);
    tokenState = Ui.text(this, "", 12, 0xFF5F6368, false);
    tokenState.setPadding(0, Ui.dp(this, 4), 0, 0);
    c.addView(tokenState);
    addButton(c, buttonWith(S.t(R.string.s_tester_la_connexion), true, v -> testConnection()));
    testResult = Ui.text(this, "", 14, 0xFF5F6368, false);
    testResult.setPadding(0, Ui.dp(this, 10), 0, 0);
    c.addView(testResult);
    TextView hint = Ui.text(this, S.t(R.string.s_creez_un_code_sur_ixtedor), 12, 0xFF5F6368, false);
    hint.setPadding(0, Ui.dp(this, 10), 0, 0);
    c.addView(hint);
    logoutBtn = buttonWith(S.t(R.string.s_deconnecter_ce_telephone), false, v -> logout());
    addButton(c, logoutBtn);
    updateTokenState();
    return c;
  }

  private void updateTokenState() {
    String tok = prefs.token();
    // Only a value starting with "pbo_" counts as connected. The status then shows the token's
    // last six characters, plus the account name when one is stored.
    boolean connected = tok != null && tok.startsWith("pbo_");
    tokenState.setText(connected
      ? S.t(R.string.s_connecte) + tok.substring(tok.length() - 6) + ")"
        + (prefs.accountName().isEmpty() ? "" : S.t(R.string.s_compte) + prefs.accountName())
      : S.t(R.string.s_aucun_compte_connecte));
    // The logout button is shown only while a token counts as connected.
    if (logoutBtn != null) logoutBtn.setVisibility(connected ? View.VISIBLE : View.GONE);
  }

  /**
   * Teste la connexion au serveur et vérifie le jeton.
   * Si on colle un code « abcd-efgh » (et non un jeton), il est échangé contre une clé.
   * Le jeton n'est enregistré qu'après un test réussi (appel distant → thread de fond).
   */
  private void testConnection() {
    // These values are captured on the UI thread before the worker starts, so the worker compares
    // against the token that was stored at the time of the tap.
    String servedToken = prefs.token();
    String pasted = tokenField.getText().toString().trim();
    testResult.setTextColor(0xFF5F6368);
    testResult.setText(S.t(R.string.s_connexion_a) + "service.example…");
    new Thread(() -> {
      // An empty field reuses the stored token, so the same button also re-checks an existing
      // connection.
      String apiUrl = prefs.apiUrl(), t = pasted.isEmpty() ? servedToken : pasted, name = "";
      boolean ok;
      String msg;
      try {
        // Any non-empty input that does not start with "pbo_" is treated as a pairing code. pair()
        // exchanges it, along with the device maker and model, for the token in the reply.
        if (!pasted.isEmpty() && !pasted.startsWith("pbo_")) {
          JSONObject reply = new Api(apiUrl, null).pair(pasted, Build.MANUFACTURER + " " + Build.MODEL);
          t = reply.getString("token");
        }
        // With neither a pasted value nor a stored token, this raises an ApiException whose
        // message asks for the pairing code, and the catch below shows it after a cross.
        if (t == null || t.isEmpty()) throw new Api.ApiException(0, S.t(R.string.s_saisissez_le_code_d_appairage), null);
        // The ping checks the token and also returns the account name, the offered share options
        // and the app info used below.
        JSONObject data = new Api(apiUrl, t).ping();
        name = data.optString("user");
        ok = true;
        msg = S.t(R.string.s_connecte_au_compte_de) + name;
        // Les données du compte précédent n'ont plus cours après un changement.
        String finalToken = t, finalName = name;
        // Prefs and views change only on the main thread and only after a successful ping, so a
        // failed test leaves the previous token in place.
        h.post(() -> {
          // Switching to a different token wipes the old account's cached data, while a first
          // connection or a re-test of the same token keeps it.
          if (servedToken != null && !servedToken.equals(finalToken)) Store.I.clear(this);
          prefs.setToken(finalToken);
          prefs.setAccountName(finalName);
          // Options de partage proposées, version courante, mise à jour éventuelle.
          Set<String> opts = new HashSet<>();
          JSONArray arr = data.optJSONArray("share_options");
          if (arr != null) for (int i = 0; i < arr.length(); i++) opts.add(arr.optString(i));
          prefs.setShareOptions(opts);
          // If the server no longer offers the current share choice, it falls back to "private".
          if (!prefs.shareOptions().contains(prefs.share())) prefs.setShare(Prefs.SHARE_PRIVATE);
          Updates.store(this, data.optJSONObject("app"));
          tokenField.setText("");
          updateTokenState();
          buildShare();
          syncNow();   // charge les données du nouveau compte
        });
      } catch (Api.ApiException e) {
        // Each failure maps to a message: API errors keep the server text, unknown-host and TLS
        // errors get their own messages, and anything else appends the exception message.
        ok = false; msg = "✗ " + e.getMessage();
      } catch (UnknownHostException e) {
        ok = false; msg = S.t(R.string.s_serveur_injoignable_verifiez_la_conn);
      } catch (SSLException e) {
        ok = false; msg = S.t(R.string.s_connexion_securisee_impossible_certi);
      } catch (Exception e) {
        ok = false; msg = S.t(R.string.s_connexion_impossible) + e.getMessage();
      }
      // The values are copied into final locals for the lambda. This post is queued after the
      // success post above, so the result text appears only once the prefs are updated.
      boolean fOk = ok; String fMsg = msg;
      h.post(() -> {
        testResult.setTextColor(fOk ? 0xFF188038 : 0xFFC5221F);
        testResult.setText(fMsg);
      });
    }).start();
  }

  private void logout() {
    new AlertDialog.Builder(this)
      .setTitle(S.t(R.string.s_deconnecter_ce_telephone_2))
      .setMessage(S.t(R.string.s_vos_consommations_ne_seront_plus))
      .setPositiveButton(S.t(R.string.s_deconnecter), (d, w) -> {
        // The token and the cached data are removed before Sync and the widgets are refreshed, so
        // both see the logged-out state.
        prefs.forgetToken();
        Store.I.clear(this);
        Sync.apply(this);
        Widgets.updateAll(this);
        updateTokenState();
        testResult.setText("");
      })
      .setNegativeButton(S.t(R.string.s_annuler), null)
      .show();
  }

  // ---- Section 2 : compteurs affichés --------------------------------------

  private View meters() {
    LinearLayout c = column();
    c.addView(label(S.t(R.string.s_compteurs_affiches_tableau_de_bord)));
    // metersBox must be assigned before buildMeters runs, because buildMeters returns early while
    // it is null; the same holds for shareBox and buildShare.
    c.addView(metersBox = column());
    buildMeters();

    toggleRow(c, S.t(R.string.s_afficher_les_compteurs_partages),
      S.t(R.string.s_compteurs_que_votre_conjoint_ou), prefs.showShared())
      .setOnCheckedChangeListener((b, on) -> prefs.setShowShared(on));

    c.addView(label(S.t(R.string.s_partage_des_nouveaux_releves)));
    c.addView(shareBox = column());
    buildShare();

    TextView note = Ui.text(this, S.t(R.string.s_les_compteurs_electricite_eau_gaz), 12, 0xFF5F6368, false);
    note.setPadding(0, Ui.dp(this, 8), 0, 0);
    c.addView(note);
    return c;
  }

  private void buildMeters() {
    if (metersBox == null) return;
    metersBox.removeAllViews();
    List<Model.Meter> meters;
    // The list is copied while holding Store.I's lock, which Store.apply also holds when it swaps
    // the list. The switches are then built from one consistent snapshot, outside the lock.
    synchronized (Store.I) { meters = new ArrayList<>(Store.I.meters); }
    // An empty list shows a hint instead: sync first when a token exists, or connect first when it
    // does not.
    if (meters.isEmpty()) {
      metersBox.addView(Ui.text(this, prefs.hasToken()
        ? S.t(R.string.s_aucun_compteur_charge_synchronisez_l)
        : S.t(R.string.s_connectez_d_abord_l_application), 13, 0xFF5F6368, false));
    }
    for (Model.Meter m : meters) {
      Switch s = new Switch(this);
      // The label is the title, then the unit in brackets when present, then, for meters owned by
      // someone else, a shared marker with the owner's name when known.
      s.setText(m.title() + (m.unit.isEmpty() ? "" : " (" + m.unit + ")")
        + (m.mine ? "" : S.t(R.string.s_partage_3) + (m.ownerName.isEmpty() ? "" : S.t(R.string.s_par) + m.ownerName)));
      s.setTextSize(15);
      s.setTextColor(0xFF202124);
      s.setMinHeight(Ui.dp(this, 52));
      s.setChecked(prefs.meterShown(m.id));
      // The id is copied into a local so that each listener updates its own meter's visibility.
      long id = m.id;
      s.setOnCheckedChangeListener((b, on) -> prefs.setMeterShown(id, on));
      metersBox.addView(s);
    }
  }

  // ---- Section 3 : synchronisation & version -------------------------------

  private View syncAndVersion() {
    LinearLayout c = column();
    c.addView(label(S.t(R.string.s_synchronisation_2)));
    syncState = Ui.text(this, "", 14, 0xFF202124, false);
    c.addView(syncState);
    addButton(c, buttonWith(S.t(R.string.s_synchroniser_maintenant), true, v -> syncNow()));

    toggleRow(c, S.t(R.string.s_synchronisation_automatique),
      S.t(R.string.s_toutes_les_6_heures_environ), prefs.backgroundSync())
      .setOnCheckedChangeListener((b, on) -> {
        prefs.setBackgroundSync(on);
        // Sync.reset runs on every change, so the new setting is passed on straight away as well
        // as through Sync.apply in onPause.
        Sync.reset(this);
      });

    c.addView(label(S.t(R.string.s_application)));
    versionState = Ui.text(this, "", 14, 0xFF202124, false);
    c.addView(versionState);
    c.addView(AutoUpdate.controls(this));
    updateVersion();
    addButton(c, buttonWith(S.t(R.string.s_rechercher_une_mise_a_jour), false, v -> {
      versionState.setText(S.t(R.string.s_recherche));
      new Thread(() -> {
        try {
          // Fetches the version info without a token. A failure replaces the searching text with
          // its own message; otherwise updateVersion shows what Updates now holds.
          JSONObject data = new Api(prefs.apiUrl(), null).get("version");
          Updates.store(this, data.optJSONObject("app"));
        } catch (Exception e) {
          h.post(() -> versionState.setText(S.t(R.string.s_connexion_impossible) + e.getMessage()));
          return;
        }
        h.post(this::updateVersion);
      }).start();
    }));
    addButton(c, buttonWith(S.t(R.string.s_ouvrir_les_consommations_sur_privabo), false, v -> {
      // Guards the launch so that a device with no app to open the link does not crash the screen.
      try {
        startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse("https://service.example/consos/index.php")));
      } catch (RuntimeException ignore) {}
    }));
    return c;
  }

  private void syncNow() {
    // Without a token, nothing is fetched and a toast asks the user to connect first.
    if (!prefs.hasToken()) {
      Ui.toast(this, S.t(R.string.s_connectez_d_abord_l_application));
      return;
    }
    // The check is needed because the status view exists only once the sync card has been built.
    if (syncState != null) {
      syncState.setTextColor(0xFF5F6368);
      syncState.setText(S.t(R.string.s_synchronisation));
    }
    new Thread(() -> {
      // Refresh runs off the main thread with the application context. Its return value is not
      // used here, because refresh records errors in prefs and updateSync displays them.
      Store.I.refresh(getApplicationContext());
      h.post(() -> { updateSync(); buildMeters(); });
    }).start();
  }

  private void updateSync() {
    if (syncState == null) return;
    long last = prefs.lastSync();
    String err = prefs.lastSyncError();
    StringBuilder s = new StringBuilder(last > 0
      ? S.t(R.string.s_derniere_synchronisation) + Ui.dateTime(last)
      : S.t(R.string.s_jamais_synchronise));
    // Counts are taken only when the store holds data, and under its lock. For example, three
    // meters, two of them the user's, with 10, 5 and 0 readings give 3 meters, 2 yours and 15
    // readings.
    if (Store.I.loaded) {
      int meters, mine, reads;
      synchronized (Store.I) {
        meters = Store.I.meters.size();
        mine = 0; reads = 0;
        for (Model.Meter m : Store.I.meters) {
          if (m.mine) mine++;
          reads += m.entries.size();
        }
      }
      s.append("\n").append(meters).append(S.t(R.string.s_compteurs)).append(mine).append(S.t(R.string.s_a_vous)).append(reads).append(S.t(R.string.s_releves_charges));
    }
    // A recorded error is appended after a warning sign and turns the whole status orange.
    if (!err.isEmpty()) s.append("\n⚠ ").append(err);
    syncState.setText(s.toString());
    syncState.setTextColor(err.isEmpty() ? 0xFF202124 : 0xFFE37400);
  }

  private void buildShare() {
    if (shareBox == null) return;
    shareBox.removeAllViews();
    // The share choices are rebuilt from scratch whenever the offered options change, such as
    // after a successful connection test.
    Form.Share share = new Form.Share(this, prefs.shareOptions(), prefs.share());
    // Every change in the radio group writes the selected value to prefs at once.
    share.group.setOnCheckedChangeListener((g, i) -> prefs.setShare(share.value()));
    shareBox.addView(share.group);
    // The note shown depends on whether "foyer" is among the offered options.
    TextView note = Ui.text(this, prefs.shareOptions().contains(Prefs.SHARE_FOYER)
      ? S.t(R.string.s_vous_pouvez_changer_le_partage)
      : S.t(R.string.s_rejoignez_un_foyer_sur_ixtedor), 12, 0xFF5F6368, false);
    shareBox.addView(note);
  }

  private void updateVersion() {
    // A null result means the app is up to date. Otherwise the newer version is named and the text
    // turns amber.
    String update = Updates.newerVersion(this);
    versionState.setText(S.t(R.string.s_version_installee) + "1.17.0"
      + (update == null ? S.t(R.string.s_a_jour)
        : S.t(R.string.s_version) + update + S.t(R.string.s_disponible_touchez_le_bandeau_de)));
    versionState.setTextColor(update == null ? 0xFF202124 : 0xFFB45309);
  }
}
