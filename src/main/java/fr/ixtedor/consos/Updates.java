/*
 * Keeps the server-published app version and download URL in private preferences and decides
 * whether an update exists. checkIfDue fetches the "version" resource at most every six hours and
 * passes its "app" object to store. store saves version, url and the check time only when both
 * pass validation. newerVersion and downloadUrl later read those saved values. compare treats
 * versions as dot-separated numbers.
 */
package fr.ixtedor.consos;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Mise à jour de l'application : mémorise la version publiée par le serveur (objet «app») et la
 * compare à la version installée.
 */
final class Updates {

    private static SharedPreferences sp(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("ixtedor_consos_updates", Context.MODE_PRIVATE);
    }

    /** Compare deux versions « x.y.z » : -1 si a < b, 0 si égales, 1 si a > b. */
    static int compare(String a, String b) {
        String[] pa = (a == null ? "0" : a).split("\\.");
        String[] pb = (b == null ? "0" : b).split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // Missing components count as 0, so "1.2" equals "1.2.0". "1.10" is greater than "1.9"
            // because 10 > 9 numerically.
            int x = i < pa.length ? parse(pa[i]) : 0;
            int y = i < pb.length ? parse(pb[i]) : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    private static int parse(String s) {
        // A component with no digits, such as "beta", is stripped to the empty string, fails
        // parsing and counts as 0.
        try { return Integer.parseInt(s.replaceAll("[^0-9]", "")); } catch (NumberFormatException e) { return 0; }
    }

    /** URL téléchargée uniquement si elle pointe vers le domaine officiel (HTTPS). */
    static boolean safeUrl(String u) {
        return u != null && (u.startsWith("https://app-updates.example/") || u.startsWith("https://www.app-updates.example/"));
    }

    /**
     * Mémorise la version publiée par le serveur (objet «app») si elle est bien formée et dans le
     * domaine officiel.
     */
    static void store(Context ctx, JSONObject app) {
        if (app == null) return;
        // This runs before validation, so AutoUpdate receives the object even when it is rejected
        // below.
        AutoUpdate.remember(ctx, app);
        String version = app.optString("version", "");
        String url = app.optString("url", "");
        // A rejected object leaves the earlier version, url and timestamp untouched, so the next
        // checkIfDue is due again at once.
        if (!version.matches("\\d+\\.\\d+\\.\\d+") || !safeUrl(url)) return;
        sp(ctx).edit().putString("version", version).putString("url", url)
                .putLong("checked", System.currentTimeMillis()).apply();
    }

    /** Nouvelle version dispo, ou null : strictement supérieure à la version installée. */
    static String newerVersion(Context ctx) {
        String remote = sp(ctx).getString("version", null);
        if (remote == null) return null;
        // Only a stored version strictly above the fixed installed 1.17.0 is returned. A stored
        // "1.17.0" yields null.
        return compare("1.17.0", remote) < 0 ? remote : null;
    }

    /** URL de téléchargement officielle (repli fixe si aucune n'a été mémorisée). */
    static String downloadUrl(Context ctx) {
        String u = sp(ctx).getString("url", null);
        return safeUrl(u) ? u : "https://app-updates.example/consos/mobile_consos.php?download=apk";
    }

    private static final long CHECK_EVERY_MS = 6 * 60 * 60 * 1000L;   // au plus toutes les 6 h

    /**
     * Si la dernière vérification date de plus de 6 h, récupère la version publiée par le serveur.
     * @return true si la vérification a abouti.
     */
    static boolean checkIfDue(Context ctx) {
        // With no stored timestamp the default 0 makes the first call always due.
        if (System.currentTimeMillis() - sp(ctx).getLong("checked", 0L) < CHECK_EVERY_MS) return false;
        try {
            Prefs p = new Prefs(ctx);
            JSONObject livraison = new Api(p.apiUrl(), null).get("version");
            // If the response has no "app" object, optJSONObject gives null and store does
            // nothing. The check still returns true.
            store(ctx, livraison.optJSONObject("app"));
            return true;
        } catch (Exception e) {
            return false;                                // hors réseau : on réessaiera plus tard
        }
    }

}
