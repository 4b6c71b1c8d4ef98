// SKELETON: to be written.
package fr.ixtedor.consos;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import org.json.JSONObject;
final class AutoUpdate {
    static void runCheck(Context c) {}
    static void remember(Context c, JSONObject app) {}
    static void onResume(Activity a) {}
    static View controls(Activity a) { return new View(a); }
}
