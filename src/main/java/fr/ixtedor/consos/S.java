/*
 * Keeps one static Context and resolves translated strings, the display locale and server warnings
 * from it. init() must run first, because t() dereferences the stored context and would throw a
 * NullPointerException before it; warn() instead returns silently. locale() keeps supported system
 * languages, forces Gregorian calendar and Latin digits for Arabic, and falls back on fr-FR
 * otherwise.
 */
package fr.ixtedor.consos;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Chaînes traduites (résolues via R.string), à partir d'un contexte applicatif
 * gardé en statique.
 */
final class S
{
    private static Context app;
    private S() {}

    /** À appeler avec un contexte quelconque avant tout accès aux chaînes. */
    static void init(Context c)
    {
        // The application context is stored when available, otherwise the context that was given.
        app = c.getApplicationContext() != null ? c.getApplicationContext() : c;
    }

    static String t(int id) { return app.getString(id); }

    static java.util.Locale locale()
    {
        // For example de-AT stays de-AT, ar-EG becomes ar with Gregorian calendar and Latin
        // digits, and ja-JP falls back on fr-FR.
        Locale sys = Locale.getDefault();
        String lang = sys.getLanguage();
        // Langues prises en charge : la locale système est conservée telle quelle.
        if ("fr".equals(lang) || "en".equals(lang) || "de".equals(lang) || "es".equals(lang)
            || "it".equals(lang) || "nl".equals(lang) || "pt".equals(lang) || "tr".equals(lang)
            || "pl".equals(lang) || "ro".equals(lang) || "cs".equals(lang) || "sk".equals(lang)
            || "sv".equals(lang) || "uk".equals(lang) || "hu".equals(lang) || "da".equals(lang)
            || "hr".equals(lang) || "fi".equals(lang)) return sys;
        // arabe : calendrier grégorien et chiffres latins
        if ("ar".equals(lang)) return Locale.forLanguageTag("ar-u-ca-gregory-nu-latn");
        // toute autre langue : repli sur fr-FR
        return Locale.FRANCE;
    }

    /** Langue courante, telle que retenue par locale(). */
    static String lang()
    {
        // For an unsupported system language this yields "fr".
        return locale().getLanguage();
    }

    /** Affiche en toast l'avertissement « warning » éventuel d'une réponse serveur. */
    static void warn(JSONObject resp)
    {
        if (resp == null || app == null) return;
        // A missing key yields "", and trimming makes a whitespace-only warning show nothing.
        final String msg = resp.optString("warning", "").trim();
        if (msg.isEmpty()) return;
        // The toast is posted to the main looper, so warn() can be called from a background
        // thread.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app, msg, Toast.LENGTH_LONG).show());
    }
}
