// SKELETON: to be written.
package fr.ixtedor.consos;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
public class SummaryWidget extends AppWidgetProvider {
    static RemoteViews build(Context c, int id) { return new RemoteViews(c.getPackageName(), R.layout.widget_summary); }
    public static class ListService extends RemoteViewsService {
        @Override public RemoteViewsFactory onGetViewFactory(Intent intent) { return null; }
    }
}
