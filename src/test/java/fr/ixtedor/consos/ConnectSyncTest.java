package fr.ixtedor.consos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ConsosStandIn;

/** Connect, sync, web page; Api error mapping and Ui number rules. */
@RunWith(RobolectricTestRunner.class)
public class ConnectSyncTest {

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** Every shown view of class k under v. */
    static <T extends View> List<T> all(View v, Class<T> k) {
        List<T> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (k.isInstance(v)) out.add(k.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), k));
        return out;
    }

    /** Clicks the shown text view whose whole text is s. */
    static void tap(View v, String s) {
        for (TextView t : all(v, TextView.class))
            if (t.getText().toString().equals(s)) { t.performClick(); return; }
        fail("no " + s);
    }

    static String t(int id) { return S.t(id); }

    @Test public void connectTestsCodeStoresTokenAndLogoutWipes() {
        Env.fresh();
        Activity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View r = root(a);
        EditText field = all(r, EditText.class).get(0);
        tap(r, t(R.string.s_tester_la_connexion));
        Env.await(() -> Env.texts(r).contains(t(R.string.s_saisissez_le_code_d_appairage)));
        field.setText("ZZZZ-9999");
        tap(r, t(R.string.s_tester_la_connexion));
        Env.await(() -> Env.texts(r).contains("✗ Code d'appairage inconnu"));
        field.setText(ConsosStandIn.PAIRING_CODE);
        tap(r, t(R.string.s_tester_la_connexion));
        Prefs p = new Prefs(a);
        Env.await(() -> p.lastSync() > 0 && Env.texts(r).contains(t(R.string.s_connecte_au_compte_de) + "Camille"));
        assertTrue(p.token().startsWith("pbo_"));
        assertTrue(Env.texts(r).contains(t(R.string.s_compte) + "Camille"));
        assertEquals(Set.of("private", "couple", "foyer"), p.shareOptions());
        assertTrue(new File(a.getFilesDir(), "consos.json").exists());

        tap(r, t(R.string.s_deconnecter_ce_telephone));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Env.await(() -> !p.hasToken());
        assertFalse(Store.I.loaded);
        assertFalse(new File(a.getFilesDir(), "consos.json").exists());
        assertTrue(Env.texts(r).contains(t(R.string.s_aucun_compte_connecte)));
    }

    @Test public void syncFillsStoreAndOfflineShowsCachedCopy() throws Exception {
        Env.fresh();
        Env.connect();
        File cache = new File(Env.app().getFilesDir(), "consos.json");
        // « Synchroniser maintenant » dans les réglages
        Activity s = Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("open", 2)).setup().get();
        Prefs p = new Prefs(Env.app());
        tap(root(s), t(R.string.s_synchroniser_maintenant));
        Env.await(() -> p.lastSync() > 0 && cache.exists());
        assertEquals(5, Store.I.meters.size());
        // ⟳ sur l'écran principal, une fois finie la synchro de son ouverture
        long t1 = System.currentTimeMillis();
        Activity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Env.await(() -> p.lastSync() >= t1);
        Store.I.clear(Env.app());
        long t2 = System.currentTimeMillis();
        tap(root(m), "⟳");
        Env.await(() -> p.lastSync() >= t2 && cache.exists());
        JSONObject copy = new JSONObject(new String(java.nio.file.Files.readAllBytes(cache.toPath()), "UTF-8"));
        assertTrue(copy.has("meters"));
        long saved = copy.getLong("_saved");
        // serveur arrêté : copie locale, bandeau hors connexion daté
        ConsosStandIn.stop();
        try {
            Store.I.loaded = false;
            Activity m2 = Robolectric.buildActivity(MainActivity.class).setup().get();
            Env.await(() -> Env.texts(root(m2)).contains(t(R.string.s_hors_connexion)));
            assertTrue(Env.texts(root(m2)).contains(t(R.string.s_copie_du) + Ui.dateTime(saved)));
            assertEquals(5, Store.I.meters.size());
        } finally {
            ConsosStandIn.start();
        }
    }

    @Test public void settingsOpensTheWebPage() {
        Env.fresh();
        Activity s = Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("open", 2)).setup().get();
        tap(root(s), t(R.string.s_ouvrir_les_consommations_sur_privabo));
        Intent i = shadowOf(Env.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://service.example/consos/index.php", i.getDataString());
    }

    @Test public void apiMapsServerErrors() throws Exception {
        Env.fresh();
        Prefs p = Env.synced();
        String url = p.apiUrl();
        // jeton inconnu : le texte du serveur, statut 401
        Api.ApiException e = assertThrows(Api.ApiException.class, () -> new Api(url, "pbo_nope").get("get_consos"));
        assertEquals(401, e.status);
        assertEquals("Jeton invalide ou révoqué.", e.getMessage());
        // index sous le précédent : refus du serveur
        JSONObject low = new JSONObject().put("category_id", 11).put("date", Ui.isoDay(System.currentTimeMillis()))
                .put("mode", "index").put("reading", Ui.api(100, 2));
        e = assertThrows(Api.ApiException.class, () -> new Api(p).post("save_releve", low));
        assertEquals(400, e.status);
        assertTrue(e.getMessage(), e.getMessage().startsWith("L'index 100,00 est inférieur"));
        // page HTML au lieu de JSON
        e = assertThrows(Api.ApiException.class, () -> new Api(url.replace("api_mobile_consos", "index"), null).get("ping"));
        assertEquals(t(R.string.s_reponse_inattendue_du_serveur_http) + "200)", e.getMessage());
        // la synchro rapporte l'erreur du serveur
        p.setToken("pbo_revoked");
        assertEquals("Jeton invalide ou révoqué.", Store.I.refresh(Env.app()));
    }

    @Test public void uiNumbersReadCommaOrDot() {
        assertEquals(12.5, Ui.parse(" 12,5 "), 0);
        assertEquals(1234.5, Ui.parse("1 234.5"), 0);
        assertTrue(Double.isNaN(Ui.parse("")));
        assertTrue(Double.isNaN(Ui.parse("12,5,1")));
        assertEquals("1234.50", Ui.api(1234.5, 2));
    }
}
