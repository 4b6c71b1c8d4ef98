// SKELETON: to be written.
package fr.ixtedor.consos;
import android.app.Activity;
final class Installer {
    static void start(Activity a, String version, String url, String sha256) {}
    static void onResume(Activity a) {}
}
