/*
 * Exercises the reading form on MainActivity's reading tab and on QuickReadingActivity, plus the
 * settings that hide meters and pick the default share, all against the ConsosStandIn server
 * seeded by Env.fresh. Input goes through the on-screen keypad, and the form recomputes its
 * preview text after every key. Saved readings are checked after Store.I.refresh, so the values
 * come back from the server and not just from the form. tap, root, all and t are statically
 * imported from ConnectSyncTest.
 */
package fr.ixtedor.consos;

import static fr.ixtedor.consos.ConnectSyncTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** Reading tab, quick reading, displayed meters and default share. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    /**
     * The tab label holds an emoji and a line break before the history string, so the full label
     * text is searched.
     */
    static Activity readingTab() {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(root(a), "✍️\n" + t(R.string.s_releve_historique));
        return a;
    }

    /**
     * Each digit is tapped separately through the first visible view whose text contains it. The
     * preview updates after each tap, which is why partial values can be checked.
     */
    static void keys(View r, String digits) { for (char c : digits.toCharArray()) tap(r, String.valueOf(c)); }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    @Test public void readingTabComputesRefusesAndSavesWithPhoto() throws Exception {
        Env.fresh();
        Env.synced();
        Activity a = readingTab();   // Électricité, dernier index 44 590, 0,2516 €/kWh
        View r = root(a);
        // Typing 445 against a last index of 44 590 shows the too-low warning, and saving is
        // refused with a toast.
        keys(r, "445");
        assertTrue(Env.texts(r).contains(t(R.string.s_index_inferieur_au_precedent) + Ui.num2(44590)));
        tap(r, t(R.string.s_enregistrer_le_releve));
        assertEquals(t(R.string.s_l_index_doit_etre_superieur), toast());
        // Adding 99 makes 44599. Then 44599 − 44590 = 9 kWh, and 9 × 0.2516 = 2.2644, shown
        // rounded as 2.26.
        keys(r, "99");
        assertTrue(Env.texts(r).contains("= " + Ui.num2(9) + " kWh" + t(R.string.s_consommes) + "  ·  ≈ " + Ui.money(2.26)));

        // A 40×30 JPEG is written to the cache, so the gallery result has a real file to attach.
        File jpg = new File(Env.app().getCacheDir(), "p.jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        tap(r, t(R.string.s_galerie));
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ReadingForm.REQ_GALLERY, pick.requestCode);
        // The gallery request is answered directly with the file's URI. The wait lets the
        // attachment finish before the toast is read.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
        Env.await(() -> t(R.string.s_photo_jointe_au_releve).equals(toast()));

        tap(r, t(R.string.s_enregistrer_le_releve));
        Env.await(() -> toast().startsWith("✓ " + t(R.string.s_releve_enregistre)));
        assertTrue(Env.texts(r).contains(t(R.string.s_index_2) + Ui.num2(44599) + " · " + t(R.string.s_justificatif)));
        // Refreshing from the server confirms that the index, the derived quantity and the photo
        // flag were all stored there.
        assertNull(Store.I.refresh(Env.app()));
        Model.Entry e = Store.I.meter(11).entries.get(0);
        assertEquals(44599, e.reading, 0);
        assertEquals(9, e.quantity, 0);
        assertTrue(e.hasPhoto);
    }

    @Test public void quantityMeterOpensInQuantityModeAndFirstIndexNeedsStart() throws Exception {
        Env.fresh();
        Env.synced();
        View r = root(readingTab());
        // Fioul has only deliveries, so the form opens in quantity mode. Switching to index mode
        // on a meter with no index yet needs a starting index.
        tap(r, "🛢️ Fioul");   // livraisons seulement : mode quantité
        assertTrue(Env.texts(r).contains(t(R.string.s_quantite_consommee) + "L)"));
        tap(r, t(R.string.s_index_du_compteur));
        assertTrue(Env.texts(r).contains(t(R.string.s_premier_releve_d_index_de)));
        keys(r, "100");
        tap(r, t(R.string.s_enregistrer_le_releve));
        // 100 alone is refused because there is no previous index to subtract from.
        assertEquals(t(R.string.s_indiquez_l_index_de_depart_2), toast());
        EditText start = all(r, EditText.class).get(0);
        assertEquals(t(R.string.s_index_de_depart), start.getHint().toString());
        // The start is typed with a decimal comma; 100 − 90.5 gives the 9.5 L preview and the
        // saved quantity.
        start.setText("90,5");
        assertTrue(Env.texts(r).contains("= " + Ui.num2(9.5) + " L"));
        tap(r, t(R.string.s_enregistrer_le_releve));
        Env.await(() -> toast().startsWith("✓"));
        Model.Meter m = Store.I.meter(14);
        assertEquals(100, m.lastReading, 0);
        assertEquals(9.5, m.entries.get(0).quantity, 0);
    }

    @Test public void quickReadingHintSharedAndSave() throws Exception {
        Env.fresh();
        Activity q = Robolectric.buildActivity(QuickReadingActivity.class).setup().get();
        // Before pairing, the quick reading screen only shows a hint to open the app first.
        assertTrue(Env.texts(root(q)).contains(t(R.string.s_ouvrez_d_abord_l_application)));
        Env.synced();
        // Shared meter 21 cannot be read from here, so the screen finishes and hands over to
        // MainActivity.
        q = Robolectric.buildActivity(QuickReadingActivity.class, new Intent().putExtra("meter", 21L)).setup().get();
        assertTrue(q.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(q).getNextStartedActivity().getComponent().getClassName());
        Activity w = Robolectric.buildActivity(QuickReadingActivity.class, new Intent().putExtra("meter", 12L)).setup().get();
        keys(root(w), "1680");
        tap(root(w), t(R.string.s_enregistrer_le_releve));
        Env.await(w::isFinishing);
        assertEquals(1680, Store.I.meter(12).lastReading, 0);
        // 6 is the difference between 1680 and the previous index of meter 12 in the seed data.
        assertEquals(6, Store.I.meter(12).entries.get(0).quantity, 0);
    }

    @Test public void hiddenMetersLeaveListsAndDefaultShareStartsForm() throws Exception {
        Env.fresh();
        Prefs p = Env.synced();
        // The share options are set as the connection test leaves them, so the share radio group
        // offers the foyer choice.
        p.setShareOptions(new HashSet<>(Set.of("private", "couple", "foyer")));   // comme après le test de connexion
        Activity s = Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("open", 1)).setup().get();
        // Each click toggles a switch. Turning off the meter 12 switch and the shared-meters
        // switch removes 12 and the shared meters from Store.I.visible.
        for (Switch sw : all(root(s), Switch.class))
            if (sw.getText().toString().startsWith(Store.I.meter(12).title())
                    || sw.getText().toString().equals(t(R.string.s_afficher_les_compteurs_partages))) sw.performClick();
        tap(root(s), t(R.string.s_tout_le_foyer));
        assertEquals("foyer", p.share());
        StringBuilder ids = new StringBuilder();
        for (Model.Meter m : Store.I.visible(p)) ids.append(m.id).append(' ');
        // Only ids 11, 13 and 14 remain, in that order.
        assertEquals("11 13 14 ", ids.toString());

        View r = root(readingTab());
        // The 💧 label of hidden meter 12 is gone from the reading tab. Only the foyer radio button
        // is checked, matching the saved default share.
        assertNull(Env.find(r, "💧"));
        for (RadioButton b : all(r, RadioButton.class))
            assertEquals(b.getText().toString().equals(t(R.string.s_tout_le_foyer)), b.isChecked());

        // A meter widget is registered with provider info so that WidgetConfigure can tell its
        // kind. Its meter list must follow the same visibility settings.
        ShadowAppWidgetManager sm = shadowOf(AppWidgetManager.getInstance(Env.app()));
        int wid = sm.createWidget(MeterWidget.class, R.layout.widget_meter);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(Env.app(), MeterWidget.class);
        sm.putWidgetInfo(wid, info);
        Activity c = Robolectric.buildActivity(WidgetConfigure.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid)).setup().get();
        String shown = Env.texts(root(c));
        assertTrue(shown.contains(Store.I.meter(11).title()));
        assertFalse(shown.contains("Eau") || shown.contains("Gaz"));
    }
}
