/*
 * Builds, in code, the settings screen shown when a widget is placed or reconfigured. Subclasses
 * supply the texts, the optional element list, the click labels and the repaint. onCreate reads
 * the widget id and its saved settings from WStyle, then builds sections whose radio buttons and
 * slider write straight into fields. save writes those fields back through WStyle, asks the
 * subclass to repaint and returns RESULT_OK. Any other way out keeps the RESULT_CANCELED set
 * first.
 */
package fr.ixtedor.consos;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

/**
 * Panneau de réglage d'un widget, commun à tous les formats : un élément de la liste s'il y en a
 * un, une action au toucher, un thème et une transparence du fond. « Enregistrer » mémorise les
 * réglages et repeint le widget.
 */
abstract class WBase extends Activity {

    /**
     * Widget id from the launching intent. 0 means none was given, and the screen closes.
     */
    protected int wid = 0;
    /**
     * Simple class name of the widget's provider, passed to every abstract hook so one subclass
     * can serve several formats. It stays empty if the manager knows no such widget.
     */
    protected String kind = "";
    /**
     * Working copies of the settings. The controls change them, and they are persisted only in
     * save.
     */
    private int click, theme, transp;
    private long element;
    /**
     * True only when the subclass offers an element section. Otherwise save passes null and any
     * stored element is kept.
     */
    private boolean hasElement;
    private TextView preview;
    private TextView transpLabel;

    /** Intitulé de la section « élément » du format, ou null s'il n'a pas de liste. */
    protected abstract String elementTitle(String kind);
    /** Texte d'introduction du panneau. */
    protected abstract String intro(String kind);
    /** Message affiché dans la section « élément » quand la liste est vide. */
    protected abstract String elementsEmpty(String kind);
    /** Choix possibles de l'élément, ou null s'il n'y en a pas ; chaque ligne = {id, libellé}. */
    protected abstract List<Object[]> elements(String kind);
    /** Libellés de l'action au toucher, dans l'ordre des valeurs enregistrées. */
    protected abstract String[] clickLabels(String kind);
    /** Id de l'élément sélectionné par défaut au premier réglage. */
    protected abstract long defaultElement(String kind);
    /** Repeint ce widget. */
    protected abstract void redraw(String kind, int wid);

    static PendingIntent pendingFor(Context ctx, Class<?> cls, int widgetId) {
        Intent i = new Intent(ctx, cls).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .setData(Uri.parse("ixtedor://widget/" + widgetId))   // data unique : PendingIntent distinct par widget
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code 9000 + widgetId also differs per widget. FLAG_UPDATE_CURRENT replaces
        // the extras of an existing matching PendingIntent rather than keeping stale ones.
        return PendingIntent.getActivity(ctx, 9000 + widgetId, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setResult(RESULT_CANCELED);                        // [Retour] annule la pose du widget
        wid = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        if (wid == 0) { finish(); return; }
        AppWidgetProviderInfo info =
                AppWidgetManager.getInstance(this).getAppWidgetInfo(wid);
        // A provider class a.b.MeterWidget gives kind "MeterWidget", which the subclass hooks
        // switch on.
        if (info != null) { String c = info.provider.getClassName(); kind = c.substring(c.lastIndexOf('.') + 1); }

        click = WStyle.click(this, wid); theme = WStyle.theme(this, wid); transp = WStyle.transparency(this, wid);
        // The subclass default applies only when no element was ever saved for this widget.
        element = WStyle.element(this, wid, defaultElement(kind));

        ScrollView sv = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 24));
        root.setFitsSystemWindows(true);
        sv.addView(root); sv.setBackgroundColor(Color.WHITE);
        root.addView(Ui.text(this, S.t(R.string.s_regler_le_widget), 20, Color.rgb(0x20, 0x21, 0x24), true));
        TextView intro = Ui.text(this, intro(kind), 13, Color.rgb(0x5F, 0x63, 0x68), false);
        intro.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
        root.addView(intro);

        String elementTitle = elementTitle(kind);
        if (elementTitle != null) {
            hasElement = true;
            root.addView(section(elementTitle));
            List<Object[]> items = elements(kind);
            if (items == null || items.isEmpty()) root.addView(Ui.text(this, elementsEmpty(kind), 14, Color.rgb(0x5F, 0x63, 0x68), false));
            else {
                RadioGroup rg = new RadioGroup(this);
                // Radio ids are 1000 + row index, and the stored id is compared by value after
                // unboxing. If no row matches, nothing is checked.
                for (int i = 0; i < items.size(); i++)
                    addRadio(rg, (String) items.get(i)[1], i, ((Long) items.get(i)[0]) == element);
                // Attached after the initial check so building the group does not fire it. Only a
                // user choice changes element, mapping id - 1000 back to the row.
                rg.setOnCheckedChangeListener((g, id) -> element = (Long) items.get(id - 1000)[0]);
                root.addView(rg);
            }
        }

        root.addView(section(S.t(R.string.s_action_au_toucher)));
        RadioGroup rg = new RadioGroup(this);
        String[] labels = clickLabels(kind);
        for (int i = 0; i < labels.length; i++) addRadio(rg, labels[i], i, click == i);
        // The saved click value is the label index: label i gets id 1000 + i and the listener
        // stores id - 1000.
        rg.setOnCheckedChangeListener((g, id) -> click = id - 1000);
        root.addView(rg);

        root.addView(section(S.t(R.string.s_apparence)));
        RadioGroup tg = new RadioGroup(this);
        // Indices 0..3 line up with AUTO, LIGHT, DARK, ANTHRACITE, which lets the listener store
        // id - 1000 directly as the theme.
        addRadio(tg, S.t(R.string.s_auto_clair_sombre_selon_le), 0, theme == WStyle.AUTO);
        addRadio(tg, S.t(R.string.s_clair), 1, theme == WStyle.LIGHT);
        addRadio(tg, S.t(R.string.s_sombre), 2, theme == WStyle.DARK);
        addRadio(tg, S.t(R.string.s_anthracite_pro), 3, theme == WStyle.ANTHRACITE);
        // Set after the checks above, so refreshPreview cannot run before preview exists.
        tg.setOnCheckedChangeListener((g, id) -> { theme = id - 1000; refreshPreview(); });
        root.addView(tg);
        transpLabel = Ui.text(this, "", 14, Color.rgb(0x20, 0x21, 0x24), true);
        transpLabel.setPadding(0, Ui.dp(this, 14), 0, 0);
        root.addView(transpLabel);
        SeekBar seek = new SeekBar(this);
        // The range is 0..90 percent, so the preview alpha never drops below round(10 × 2.55) =
        // 26.
        seek.setMax(90);
        // Set before the listener is attached, so it does not call refreshPreview while preview is
        // still null.
        seek.setProgress(transp);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) { transp = p; refreshPreview(); }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        root.addView(seek);
        preview = Ui.text(this, "", 15, Color.BLACK, true);
        preview.setGravity(Gravity.CENTER);
        preview.setPadding(Ui.dp(this, 12), Ui.dp(this, 18), Ui.dp(this, 12), Ui.dp(this, 18));
        LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(-1, -2); lp0.topMargin = Ui.dp(this, 10);
        preview.setLayoutParams(lp0);
        root.addView(preview);

        TextView done = Ui.text(this, S.t(R.string.s_enregistrer), 16, Color.WHITE, true);
        done.setGravity(Gravity.CENTER);
        done.setBackground(Ui.round(Color.rgb(0xB4, 0x53, 0x09), 0, 24, this));
        done.setMinHeight(Ui.dp(this, 52));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = Ui.dp(this, 18);
        done.setLayoutParams(lp);
        done.setOnClickListener(v -> save());
        root.addView(done);

        // First paint of the label and preview, once both views exist.
        refreshPreview();
        setContentView(sv);
    }

    private TextView section(String t) {
        TextView tv = Ui.text(this, t, 15, Color.rgb(0xB4, 0x53, 0x09), true);
        tv.setPadding(0, Ui.dp(this, 18), 0, Ui.dp(this, 4));
        return tv;
    }

    private void addRadio(RadioGroup rg, String text, int index, boolean selected) {
        RadioButton r = new RadioButton(this);
        // Every listener in onCreate relies on the id 1000 + index to map a checked id back to an
        // index.
        r.setId(1000 + index); r.setText(text); r.setTextSize(14); r.setMinHeight(Ui.dp(this, 44));
        rg.addView(r);
        if (selected) rg.check(1000 + index);
    }

    private void refreshPreview() {
        WStyle s = new WStyle(this, theme, transp);
        // Base colour without alpha: one value for anthracite, another for other dark themes
        // (including AUTO at night), and white for light.
        int base = s.dark ? (theme == WStyle.ANTHRACITE ? 0x18181B : 0x202124) : 0xFFFFFF;
        // For example, transp 30 gives round(70 × 255 / 100) = 179 (0xB3), which is shifted into
        // the top byte of the colour below.
        int alpha = Math.round((100 - transp) * 255f / 100f);   // opacité du fond selon la transparence choisie
        transpLabel.setText(S.t(R.string.s_transparence_du_fond) + transp + " %");
        preview.setText("Ixtedor");
        preview.setTextColor(s.text);
        preview.setBackground(Ui.round((alpha << 24) | base, 0, 18, this));
    }

    private void save() {
        // A Long is passed only for formats with an element section. null tells WStyle.save to
        // keep any earlier element.
        WStyle.save(this, wid, click, theme, transp, hasElement ? Long.valueOf(element) : null);
        redraw(kind, wid);
        // RESULT_OK with the widget id confirms the placement to the host.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid));
        finish();
    }
}
