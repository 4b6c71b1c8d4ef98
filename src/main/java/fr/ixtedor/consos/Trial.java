// SKELETON: to be written.
package fr.ixtedor.consos;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;
final class Trial {
    static View wrap(Activity a, View content) { return content; }
    static void push(Context c, AppWidgetManager m, int id, RemoteViews v) { m.updateAppWidget(id, v); }
    static void refreshBanner() {}
}
