package io.dcloud.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dalrolor.xst.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import io.dcloud.ServerTestBase;
import io.dcloud.SpUtils;

@RunWith(RobolectricTestRunner.class)
public class MyAppWidget1Test extends ServerTestBase {

    @Test
    public void placedWidgetShowsTodaysFigures() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        SpUtils.init(app);
        SpUtils.setToken(TOKEN);
        SpUtils.setBookId("1");
        java.util.Calendar now = java.util.Calendar.getInstance();
        String today = now.get(java.util.Calendar.YEAR) + "-" + (now.get(java.util.Calendar.MONTH) + 1) + "-" + now.get(java.util.Calendar.DAY_OF_MONTH);
        post("bill/add", "token", TOKEN, "book_id", "1", "type", "1", "amount", "12.5", "category_id", "11", "time", today, "asset_id", "0", "images", "", "remark", "");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(MyAppWidget1.class, R.layout.widget_layout1);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, MyAppWidget1.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        await(() -> "12.50".equals(((TextView) widgets.getViewFor(id).findViewById(R.id.widget_today_expense)).getText().toString()));
        View view = widgets.getViewFor(id);
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_data_layout).getVisibility());
    }
}
