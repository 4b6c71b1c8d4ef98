/*
 * The application object named in the manifest: Android creates it before any activity, widget,
 * service or provider, so S.init runs before the first S.t.
 */
package fr.ixtedor.consos;

import android.app.Application;

/** Application : prépare les chaînes traduites avant tout le reste. */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        S.init(this);
    }
}
