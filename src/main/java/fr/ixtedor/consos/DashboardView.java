// SKELETON: to be written.
package fr.ixtedor.consos;
import android.app.Activity;
import android.widget.ScrollView;
final class DashboardView extends ScrollView {
    interface Pick { void meter(long id); }
    DashboardView(Activity a, Pick pick) { super(a); }
    void rebuild() {}
}
