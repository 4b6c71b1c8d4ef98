package fr.ixtedor.consos;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import standin.ConsosStandIn;
import standin.KeyStoreStandIn;

/** Shared test setup: the server stand-in, the phone's key store, a paired phone, waiting. */
final class Env {
    private Env() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Stand-in up with its seed data, app store emptied. Call first in each test. */
    static void fresh() {
        KeyStoreStandIn.install();
        ConsosStandIn.start();
        ConsosStandIn.reset();
        Store.I.clear(app());
        Store.I.offline = false;
        Store.I.savedAt = 0;
    }

    /** Pairs the phone with the stand-in's code, as the settings screen does. */
    static Prefs connect() throws Exception {
        Prefs p = new Prefs(app());
        JSONObject r = new Api(p.apiUrl(), null).pair(ConsosStandIn.PAIRING_CODE, "test");
        p.setToken(r.getString("token"));
        p.setAccountName(r.optString("user"));
        return p;
    }

    /** Paired and synced. */
    static Prefs synced() throws Exception {
        Prefs p = connect();
        assertNull(Store.I.refresh(app()));
        return p;
    }

    /** Runs the main looper until cond holds (background threads post back to it). */
    static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Every shown text under v, one per line. */
    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
    }

    /** The first shown view whose text contains s. */
    static TextView find(View v, String s) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), s);
                if (t != null) return t;
            }
        return null;
    }
}
