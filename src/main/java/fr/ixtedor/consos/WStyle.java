/*
 * Resolves a widget theme into colours and drawable ids, and persists per-widget settings in
 * private preferences under keys "w<id>_theme", "_transp", "_click" and "_elem". of() rebuilds a
 * style from those saved settings. Its frame, texts, buttons and chips methods then paint views of
 * a RemoteViews. Static helpers read the widget size from the AppWidgetManager options, map it to
 * one of four density levels and fit text sizes to the room available.
 */
package fr.ixtedor.consos;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Apparence des widgets : thème, couleurs et fonds, avec les réglages persistés par widget.
 */
final class WStyle {
    /**
     * Saved theme values. AUTO follows the phone's night mode each time a style is built.
     */
    static final int AUTO = 0, LIGHT = 1, DARK = 2, ANTHRACITE = 3;
    static final int MICRO = 0, COMPACT = 1, NORMAL = 2, RICH = 3;      // densité selon la taille du widget
    /**
     * True for DARK, ANTHRACITE, and AUTO at night.
     */
    final boolean dark;
    final int text, muted, accent, onAccent, ok, warn, orange;
    /**
     * Drawable ids looked up by name, 0 when the resource does not exist. The apply methods then
     * leave that background alone.
     */
    final int bgRes, btnRes, chipRes;
    final int theme;

    WStyle(Context c, int theme, int transp) {
        this.theme = theme;
        int mode = c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean nightPhone = mode == Configuration.UI_MODE_NIGHT_YES;
        // AUTO resolves to DARK or LIGHT, and any other value is kept as is. A value other than
        // LIGHT or DARK takes the anthracite branch below.
        int t = theme == AUTO ? (nightPhone ? DARK : LIGHT) : theme;
        dark = t != LIGHT;
        String suffix = t == LIGHT ? "light" : (t == DARK ? "dark" : "anth");
        if (t == LIGHT)        { text = 0xFF202124; muted = 0xFF5F6368; accent = 0xFF15803D; onAccent = Color.WHITE;
                                 ok = 0xFF188038; warn = 0xFFC5221F; orange = 0xFFE8710A; }
        else if (t == DARK)    { text = 0xFFE8EAED; muted = 0xFF9AA0A6; accent = 0xFF86EFAC; onAccent = 0xFF0B2913;
                                 ok = 0xFF81C995; warn = 0xFFF28B82; orange = 0xFFFDBA74; }
        else /* ANTHRACITE */  { text = 0xFFF4F4F5; muted = 0xFFA1A1AA; accent = 0xFFD4D4D8; onAccent = 0xFFF4F4F5;
                                 ok = 0xFF81C995; warn = 0xFFF28B82; orange = 0xFFFDBA74; }

        // For example, 34 gives 3, 35 gives round(3.5) = 4, and 90 or more gives 9.
        int st = Math.max(0, Math.min(9, Math.round(transp / 10f)));     // pas de 10 % → ressources pbw_bg_<thème>_0..9
        bgRes = c.getResources().getIdentifier("pbw_bg_" + suffix + "_" + st, "drawable", c.getPackageName());
        btnRes = c.getResources().getIdentifier("pbw_btn_" + suffix, "drawable", c.getPackageName());
        chipRes = c.getResources().getIdentifier("pbw_chip_" + suffix, "drawable", c.getPackageName());
    }

    // ---- Réglages persistés par widget ----

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences("ixtedor_consos_wstyle", Context.MODE_PRIVATE);
    }

    /**
     * Defaults when nothing is saved: AUTO theme, 0 transparency, click action 0.
     */
    static int theme(Context c, int wid) { return sp(c).getInt("w" + wid + "_theme", WStyle.AUTO); }
    static int transparency(Context c, int wid) { return sp(c).getInt("w" + wid + "_transp", 0); }
    static int click(Context c, int wid) { return sp(c).getInt("w" + wid + "_click", 0); }
    /** Élément épinglé au widget (par exemple un compteur). */
    static long element(Context c, int wid, long dflt) { return sp(c).getLong("w" + wid + "_elem", dflt); }

    /** Vrai si un élément a été enregistré pour ce widget. */
    static boolean hasElement(Context c, int wid) { return sp(c).contains("w" + wid + "_elem"); }

    /** elem null : la valeur déjà enregistrée reste. */
    static void save(Context c, int wid, int click, int theme, int transp, Long elem) {
        // All settings go through one editor. apply updates the in-memory preferences at once and
        // writes to disk in the background.
        android.content.SharedPreferences.Editor ed = sp(c).edit()
                .putInt("w" + wid + "_click", click).putInt("w" + wid + "_theme", theme)
                .putInt("w" + wid + "_transp", transp);
        if (elem != null) ed.putLong("w" + wid + "_elem", elem);
        ed.apply();
    }

    /** Efface les réglages des widgets donnés. */
    static void forget(Context c, int... wids) {
        android.content.SharedPreferences.Editor ed = sp(c).edit();
        // All four keys of each id are removed in one edit. Ids with no saved settings are simply
        // no-ops.
        for (int id : wids) ed.remove("w" + id + "_theme").remove("w" + id + "_transp")
                .remove("w" + id + "_click").remove("w" + id + "_elem");
        ed.apply();
    }

    /** Style d'un widget d'après ses réglages. */
    static WStyle of(Context c, int wid) { return new WStyle(c, theme(c, wid), transparency(c, wid)); }

    /** Couleur d'un état d'élément ("red"/"orange"/autre). */
    int levelColor(String level) { return "red".equals(level) ? warn : "orange".equals(level) ? orange : ok; }

    // ---- Application aux vues d'un RemoteViews ----

    void frame(RemoteViews rv) {
        if (bgRes != 0) rv.setInt(R.id.pbw_frame, "setBackgroundResource", bgRes);
    }

    void texts(RemoteViews rv, int... ids) { for (int id : ids) rv.setTextColor(id, text); }
    void muteds(RemoteViews rv, int... ids) { for (int id : ids) rv.setTextColor(id, muted); }
    void accents(RemoteViews rv, int... ids) { for (int id : ids) rv.setTextColor(id, accent); }

    void buttons(RemoteViews rv, int... ids) {
        // A missing button drawable skips only the background. The text colour is still set.
        for (int id : ids) { if (btnRes != 0) rv.setInt(id, "setBackgroundResource", btnRes);
            rv.setTextColor(id, onAccent); }
    }

    void chips(RemoteViews rv, int... ids) {
        for (int id : ids) if (chipRes != 0) rv.setInt(id, "setBackgroundResource", chipRes);
    }

    /** Taille de texte en sp ou en dp. */
    static void sizeSp(RemoteViews rv, int id, float sp) { rv.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, sp); }
    static void sizeDp(RemoteViews rv, int id, float dp) { rv.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_DIP, dp); }
    static void show(RemoteViews rv, int id, boolean shown) { rv.setViewVisibility(id, shown ? View.VISIBLE : View.GONE); }

    /**
     * Plus grande taille telle que hauteur (0,62 × taille) ET largeur (≈0,62 × taille par
     * caractère) tiennent, sans dépasser max ni descendre sous 8.
     */
    static float fit(String text, float width, float height, float maxSize) {
        // Texts under 3 characters count as 3, so a single digit is not sized as if it owned the
        // whole width.
        int len = Math.max(3, text == null ? 3 : text.length());
        // Example: "12,5 kWh" (8 chars) in 100 × 40 with max 30 gives min(98 / 4.96 ≈ 19.8, 24.8)
        // ≈ 19.8, which is within 8..30.
        return Math.max(8, Math.min(maxSize, Math.min((width - 2) / (len * 0.62f), height * 0.62f)));
    }

    /** Taille du widget en dp ({largeur, hauteur}) selon l'orientation. */
    static int[] sizeDp(Context c, int wid) {
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        Bundle o = m == null ? null : m.getAppWidgetOptions(wid);
        // Without options the size falls back to 180 × 110 dp.
        if (o == null) return new int[] { 180, 110 };
        boolean land = c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Landscape reads max width and min height, portrait min width and max height, following
        // how the option keys pair with each orientation.
        int w = o.getInt(land ? "appWidgetMaxWidth" : "appWidgetMinWidth", 180);
        int h = o.getInt(land ? "appWidgetMinHeight" : "appWidgetMaxHeight", 110);
        // Zero or negative values also fall back to the defaults.
        return new int[] { w > 0 ? w : 180, h > 0 ? h : 110 };
    }

    /** Densité d'affichage selon la taille du widget. */
    static int density(Context c, int wid) {
        int[] dp = sizeDp(c, wid);
        // Example: 180 × 110 (the fallback) is COMPACT, 250 × 180 is NORMAL, and 320 × 160 is RICH
        // because it is at least 300 wide and 150 high.
        if (dp[1] < 70 || dp[0] < 120) return MICRO;
        if (dp[1] < 125) return COMPACT;
        if (dp[1] < 200 && (dp[0] < 300 || dp[1] < 150)) return NORMAL;
        return RICH;
    }
}
