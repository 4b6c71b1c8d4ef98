/*
 * Keeps the meter and month data for the whole app in the single instance I, and mirrors the last
 * server reply in a JSON file in app storage. refresh fetches get_consos, applies it in memory and
 * saves it with a timestamp. On failure it marks the store offline and, if memory is empty, falls
 * back to the file. Readers such as visible, meter and the settings screen synchronize on the
 * instance because apply and clear swap the meter list.
 */
package fr.ixtedor.consos;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * État en mémoire + cache disque (JSON). Hors connexion,
 * on retombe sur le dernier résultat sauvegardé.
 */
final class Store {
  static final Store I = new Store();

  /**
   * The list is replaced as a whole by apply and clear rather than edited in place, so a copy
   * taken under the lock stays consistent.
   */
  List<Model.Meter> meters = new ArrayList<>();
  String month = "", previousMonth = "", today = "";
  boolean loaded, offline;
  long savedAt;

  private Store() {}

  private static File file(Context c) { return new File(c.getFilesDir(), "consos.json"); }

  private static void save(Context c, JSONObject data) {
    try {
      // The data goes to a temporary file first, so consos.json is replaced only once the full
      // content has been written.
      File tmp = new File(c.getFilesDir(), "consos.tmp");
      try (FileOutputStream out = new FileOutputStream(tmp)) {
        out.write(data.toString().getBytes(StandardCharsets.UTF_8));
      }
      tmp.renameTo(file(c));
    } catch (Exception ignored) {}
  }

  private static JSONObject read(Context c) {
    File f = file(c);
    if (!f.isFile()) return null;
    try (FileInputStream in = new FileInputStream(f)) {
      byte[] buf = new byte[(int) f.length()];
      int n = 0, r;
      while (n < buf.length && (r = in.read(buf, n, buf.length - n)) >= 0) n += r;
      return new JSONObject(new String(buf, 0, n, StandardCharsets.UTF_8));
    } catch (Exception e) { return null; }
  }

  /** Applique une réponse brute de get_consos. */
  synchronized void apply(JSONObject d) {
    ArrayList<Model.Meter> list = new ArrayList<>();
    JSONArray ms = d.optJSONArray("meters");
    if (ms != null) for (int i = 0; i < ms.length(); i++) list.add(Model.Meter.parse(ms.optJSONObject(i)));
    meters = list;
    month = d.optString("month", "");
    previousMonth = d.optString("previous_month", "");
    // A reply without a "today" value falls back to the device's current day.
    today = d.optString("today", Ui.isoDay(System.currentTimeMillis()));
    loaded = true;
  }

  /** Récupère les données depuis le serveur. Retourne un message d'erreur ou null. */
  String refresh(Context c) {
    Prefs p = new Prefs(c);
    // Without a token, refresh fetches nothing and reports no error.
    if (!p.hasToken()) return null;
    try {
      JSONObject d = new Api(p).get("get_consos");
      apply(d);
      // La réponse horodatée sert de cache disque.
      d.put("_saved", System.currentTimeMillis());
      save(c, d);
      savedAt = System.currentTimeMillis(); offline = false;
      p.setLastSync(System.currentTimeMillis()); p.setLastSyncError("");
      Widgets.updateAll(c);
      return null;
    } catch (Api.ApiException e) {
      // API errors record the server message and return it. Other failures record the offline
      // message but return null.
      loadLocal(c);
      p.setLastSyncError(e.getMessage());
      return e.getMessage();
    } catch (Exception e) {
      loadLocal(c);
      p.setLastSyncError(S.t(R.string.s_hors_connexion_2));
      return null;
    }
  }

  private void loadLocal(Context c) {
    offline = true;
    // In-memory data is kept if present, and only an empty store reads the file.
    if (!loaded) loadCache(c);
  }

  void loadCache(Context c) {
    if (loaded) return;
    JSONObject d = read(c);
    if (d != null) { savedAt = d.optLong("_saved", 0); apply(d); }
  }

  void clear(Context c) {
    // Resetting loaded means a later loadCache is no longer skipped.
    synchronized (this) { meters = new ArrayList<>(); loaded = false; }
    file(c).delete();
  }

  synchronized Model.Meter meter(long id) {
    for (Model.Meter m : meters) if (m.id == id) return m;
    return null;
  }

  /** Compteurs à afficher selon les préférences. */
  synchronized List<Model.Meter> visible(Prefs p) {
    ArrayList<Model.Meter> out = new ArrayList<>();
    for (Model.Meter m : meters) {
      // A meter is listed only if it is enabled in prefs, and meters owned by others also need the
      // shared setting to be on.
      if (!p.meterShown(m.id)) continue;
      if (!m.mine && !p.showShared()) continue;
      out.add(m);
    }
    return out;
  }

  /** Compteurs où une nouvelle consommation peut être saisie. */
  List<Model.Meter> writable(Prefs p) {
    ArrayList<Model.Meter> out = new ArrayList<>();
    // Only the user's own meters among the visible ones accept new entries.
    for (Model.Meter m : visible(p)) if (m.mine) out.add(m);
    return out;
  }
}
