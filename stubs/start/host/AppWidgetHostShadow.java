package host;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stand-in for the part of the home screen that Robolectric leaves out: an update by provider
 * reaches every placed widget of that provider. As on a device, the views are copied when the app
 * hands them over and applied on the host's main thread.
 */
@Implements(AppWidgetManager.class)
public class AppWidgetHostShadow extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        int[] ids = getAppWidgetIds(provider);
        RemoteViews copy = views.clone();
        new Handler(Looper.getMainLooper()).post(() -> updateAppWidget(ids, copy));
    }
}
