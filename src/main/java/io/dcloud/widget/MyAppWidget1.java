/*
 * Drives a home-screen widget that shows today's, this month's and this year's income and expense,
 * or a background image with an optional QR code, depending on a configuration fetched from the
 * server. Every refresh goes through updateAll, which builds one RemoteViews, requests the widget
 * configuration, picks the first valid entry for the large size, and fills the views from further
 * network calls and background image downloads. Each of those steps pushes the shared views to
 * every instance when it finishes. startAlarm schedules a single broadcast 30 minutes ahead, and
 * onReceive answers it by refreshing and re-arming, so the cycle keeps running until onDisabled
 * cancels it. The login token and book id are static fields reloaded from SpUtils on each received
 * broadcast.
 */
package io.dcloud.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.dalrolor.xst.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.dcloud.NetWork;
import io.dcloud.OnRequestResultListener;
import io.dcloud.QrUtils;
import io.dcloud.ResponseData;
import io.dcloud.ResponseListData;
import io.dcloud.SpUtils;
import io.dcloud.TimeUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyAppWidget1 extends AppWidgetProvider {

    /**
     * startAlarm sets this action and onDisabled rebuilds it. It must stay identical in both, or
     * the cancel no longer matches the scheduled PendingIntent.
     */
    public static final String ACTION_WIDGET_UPDATE = "io.dcloud.ACTION_WIDGET_UPDATE";
    private static SimpleDateFormat dateDaily = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
    private static SimpleDateFormat dateYear = new SimpleDateFormat("yyyy年", Locale.getDefault());
    private static SimpleDateFormat dateMonth = new SimpleDateFormat("yyyy年MM月", Locale.getDefault());
    /**
     * Month number with no leading zero, compared as a string with BillSettleBean.getMonth() in
     * the monthly callback; March formats as "3", so only a server month of exactly "3" matches.
     */
    private static SimpleDateFormat dateMonthNumber = new SimpleDateFormat("M", Locale.getDefault());
    /**
     * Login token and book id, reloaded from SpUtils in onReceive. An empty token counts as signed
     * out and selects the not-logged-in layout or the bare promotion QR code.
     */
    private static String token = "";
    private static String bookId = "";
    /**
     * Text prefix for the QR code. When signed in, the invite code is appended; when signed out,
     * the prefix alone is encoded.
     */
    private static String promotionURL = "https://api.invite.example/?inviteCode=";
    /**
     * Only configuration entries whose widget_size equals this value are considered.
     */
    private static String widget_size = "large";

    /**
     * updateAll ignores appWidgetIds and redraws every instance of this provider. startAlarm then
     * schedules the shared refresh alarm, which replaces any pending one because the request code,
     * action and component stay the same.
     */
    @Override
    public void onUpdate(
            Context context, AppWidgetManager
            appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateAll(context);
        startAlarm(context);
    }

    /**
     * super.onReceive dispatches the standard widget broadcasts, such as onUpdate and onDisabled,
     * before the token and book id are reloaded below. The token is read inside the network
     * callbacks, not when updateAll starts.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        SpUtils.init(context);
        token = SpUtils.getToken();
        bookId = SpUtils.getBookId();
        // Only the alarm's own action triggers a refresh here. The alarm fires once, so re-arming
        // after every refresh is what keeps the half-hour cycle going.
        if (ACTION_WIDGET_UPDATE.equals(intent.getAction())) {
            // 唤醒锁，防止更新过程中 CPU 休眠
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "widget:wl");
            // The 10-second timeout frees the lock on its own if release is never reached.
            wl.acquire(10 * 1000);

            updateAll(context);
            startAlarm(context); // 重新上弦

            wl.release();
        }
    }

    /**
     * The date labels, the click handler and the first push happen on the calling thread, while
     * the widget content comes from the NetWork.widgetList callback. An exception during setup is
     * printed and swallowed, and nothing is pushed.
     */
    public static void updateAll(final Context context) {
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName appWidget = new ComponentName(context, MyAppWidget1.class);
            // These ids are used only by the push at the end of this method; the callbacks push
            // through the ComponentName, which also reaches every instance.
            int[] widgetIds = appWidgetManager.getAppWidgetIds(appWidget);
            // One RemoteViews is shared by every callback and thread below. Each push sends
            // whatever has been set on it so far, so the visible widget builds up step by step.
            final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout1);
            views.setTextViewText(R.id.widget_today_date, dateDaily.format(new Date()) );
            views.setTextViewText(R.id.widget_month_date, dateMonth.format(new Date()) );
            views.setTextViewText(R.id.widget_year_date, dateYear.format(new Date()) );

            NetWork.widgetList(new OnRequestResultListener() {
                @Override
                public void onSuccess(ResponseData data) {
                    Log.d("年度统计", "onSuccess: " + data);
                    if (data == null) return;
                    // The payload is round-tripped through JSON so Gson can bind the untyped data
                    // to WidgetConfigResponse.
                    String dataJson = new Gson().toJson(data.getData());
                    WidgetConfigResponse response = new Gson().fromJson(dataJson, WidgetConfigResponse.class);
                    if (response != null && response.getList() != null) {
                        List<WidgetConfigResponse.ModuleBean> list = response.getList();
                        if(list != null && !list.isEmpty()) {
                            // 模块按 weigh 降序排列
                            Collections.sort(list, new Comparator<WidgetConfigResponse.ModuleBean>() {
                                @Override
                                public int compare(WidgetConfigResponse.ModuleBean o1, WidgetConfigResponse.ModuleBean o2) {
                                    return Integer.compare(o2.getWeigh(), o1.getWeigh());
                                }
                            });
                        }
                        // found is set once an entry has been applied, and the next module
                        // iteration then stops the loop, so at most one entry drives the widget
                        // per refresh. If no entry qualifies, nothing beyond the dates and the
                        // click handler is changed.
                        boolean found = false;
                        for (WidgetConfigResponse.ModuleBean module : list) {
                            if (found) break;

                            List<WidgetConfigResponse.WidgetBean> families = module.getFamilies();
                            if (families == null || families.isEmpty()) continue;

                            // In each module only the first entry with the matching size is
                            // examined. The break after the checks leaves the family loop whether
                            // or not that entry was valid, so an expired first entry moves the
                            // search to the next module rather than to a later entry in the same
                            // module.
                            for (WidgetConfigResponse.WidgetBean bean : families) {
                                if(widget_size.equals(bean.getWidget_size())){
                                    long effective_end_at = TimeUtils.dateToTimestamp(bean.getEffective_end_at());
                                    long currentTime = TimeUtils.getCurrentTimeStamp();
                                    // An entry is valid when it is enabled, not deleted, and the
                                    // current time is strictly before effective_end_at.
                                    if (bean.isEnabled() && currentTime < effective_end_at && bean.getIs_deleted() == 0) {
                                        // Captured by the download threads below. Each branch
                                        // fetches the image on its own thread because Android does
                                        // not allow network I/O on the main thread.
                                        String bgImage = bean.getBackground_image();
                                        Log.d("年度统计", "title: " + bean.getTitle() + "    Slot_key "+ bean.getSlot_key());
                                        // The custom slot shows only the background image. Every
                                        // overlay is hidden, and the download thread makes the
                                        // single push, even if the image could not be fetched.
                                        if ("custom".equals(bean.getSlot_key())) {
                                            views.setViewVisibility(R.id.widget_data_layout, View.GONE);
                                            views.setViewVisibility(R.id.widget_not_login_layout, View.GONE);
                                            views.setViewVisibility(R.id.iv_erweima, View.GONE);
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Bitmap imageBitmap = getUrlBitmap(bgImage);
                                                    if(imageBitmap != null){
                                                        views.setImageViewBitmap(R.id.widget_bg_ad, imageBitmap);
                                                    }
                                                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                                                    appWidgetManager.updateAppWidget(new ComponentName(context, MyAppWidget1.class), views);
                                                }
                                            }).start();
                                        } else if("promotion".equals(bean.getSlot_key())) {
                                            views.setViewVisibility(R.id.widget_data_layout, View.GONE);
                                            views.setViewVisibility(R.id.widget_not_login_layout, View.GONE);
                                            views.setViewVisibility(R.id.iv_erweima, View.VISIBLE);
                                            if(TextUtils.isEmpty(token)){
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Bitmap imageBitmap = getUrlBitmap(bgImage);
                                                        if(imageBitmap != null){
                                                            views.setImageViewBitmap(R.id.widget_bg_ad, imageBitmap);
                                                        }
                                                        // 120 is passed as the QR size. The bare prefix is
                                                        // encoded because no invite code can be fetched
                                                        // without a token.
                                                        Bitmap erweima = QrUtils.createQrBitmap(context,promotionURL,120);
                                                        if (erweima != null) {
                                                            views.setImageViewBitmap(R.id.iv_erweima, erweima);
                                                        }
                                                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                                                        appWidgetManager.updateAppWidget(new ComponentName(context, MyAppWidget1.class), views);
                                                    }
                                                }).start();
                                            } else {
                                                // Fetching the invite code needs the token. The
                                                // background and the QR are applied only after this
                                                // request reports success, and onError does nothing,
                                                // so a failed request pushes nothing.
                                                NetWork.getInviteCode(context, token, new OnRequestResultListener() {

                                                    @Override
                                                    public void onSuccessList(ResponseListData data) {

                                                    }

                                                    @Override
                                                    public void onSuccess(final ResponseData result) {
                                                        try {
                                                            // 异步处理图片和二维码，避免阻塞
                                                            new Thread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Bitmap imageBitmap = getUrlBitmap(bgImage);
                                                                    if(imageBitmap != null){
                                                                        views.setImageViewBitmap(R.id.widget_bg_ad, imageBitmap);
                                                                    }
                                                                    String value = "";

                                                                    // Only a 200 response with data pushes the views.
                                                                    // Otherwise the downloaded background is set but
                                                                    // not shown until a later update.
                                                                    if (result != null && result.getCode() == 200 && result.getData() != null) {
                                                                        String dataJson=new Gson().toJson(result.getData());
                                                                        InviteCodeBean response = new Gson().fromJson(dataJson, InviteCodeBean.class);
                                                                        // The QR text is the prefix followed by the code; an
                                                                        // invite code of AB12 encodes promotionURL + "AB12".
                                                                        value = promotionURL + response.getInvite_code();
                                                                        Bitmap erweima = QrUtils.createQrBitmap(context,value,120);
                                                                        if (erweima != null) {
                                                                            views.setImageViewBitmap(R.id.iv_erweima, erweima);
                                                                        }
                                                                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                                                                        appWidgetManager.updateAppWidget(new ComponentName(context, MyAppWidget1.class), views);
                                                                    }
                                                                }
                                                            }).start();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    @Override
                                                    public void onError(String message) {
                                                    }
                                                });
                                            }
                                        } else {
                                            // Any other slot key shows the bill figures. When
                                            // signed out, the not-logged-in layout is shown; when
                                            // signed in, the data layout is filled by three
                                            // independent requests. In both cases the background
                                            // download at the end of this branch also pushes the
                                            // views.
                                            if(TextUtils.isEmpty(token)){
                                                views.setViewVisibility(R.id.widget_not_login_layout, View.VISIBLE);
                                                views.setViewVisibility(R.id.widget_data_layout, View.GONE);
                                                views.setViewVisibility(R.id.iv_erweima, View.GONE);
                                            } else{
                                                views.setViewVisibility(R.id.widget_not_login_layout, View.GONE);
                                                views.setViewVisibility(R.id.iv_erweima, View.GONE);
                                                views.setViewVisibility(R.id.widget_data_layout, View.VISIBLE);

                                                // Each bill callback pushes the views once its
                                                // figures are set.
                                                NetWork.getDailyBillSettle(context, token, bookId, new OnRequestResultListener() {
                                                    @Override
                                                    public void onSuccess(ResponseData data) {
                                                        try {
                                                            // The single day's object gives today's figures, and
                                                            // the balance is income minus expenditure; 1200.50
                                                            // in and 300.25 out shows 900.25. %.2f follows the
                                                            // default locale, so the decimal separator may be a
                                                            // comma.
                                                            if (data != null && data.getCode()==200){
                                                                String dataJson=new Gson().toJson(data.getData());
                                                                BillSettleBean response = new Gson().fromJson(dataJson, BillSettleBean.class);
                                                                views.setTextViewText(R.id.widget_today_expense, String.format("%.2f", response.getExpenditure()));
                                                                views.setTextViewText(R.id.widget_today_income, String.format("%.2f", response.getIncome()));
                                                                views.setTextViewText(R.id.widget_today_balance, String.format("%.2f", response.getIncome()-response.getExpenditure()));
                                                                AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, MyAppWidget1.class), views);
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    @Override
                                                    public void onSuccessList(ResponseListData data) {

                                                    }

                                                    @Override
                                                    public void onError(String message) {
                                                    }
                                                });

                                                NetWork.getMonthBillSettle(context, token, bookId, new OnRequestResultListener() {
                                                    @Override
                                                    public void onSuccess(ResponseData data) {
                                                    }
                                                    @Override
                                                    public void onSuccessList(ResponseListData data) {
                                                        try {
                                                            // The monthly list is searched for the current
                                                            // month. Only a matching item sets the figures and
                                                            // pushes, so if that month is missing the earlier
                                                            // text stays.
                                                            if (data != null && data.getCode()==200){
                                                                String dataJson=new Gson().toJson(data.getData());
                                                                // The TypeToken keeps the element type, so Gson
                                                                // builds BillSettleBean objects rather than generic
                                                                // maps.
                                                                List<BillSettleBean> response = new Gson().fromJson(dataJson, new TypeToken<List<BillSettleBean>>(){}.getType());
                                                                for (BillSettleBean item : response) {
                                                                    if (item.getMonth().equals(dateMonthNumber.format(new Date()))){
                                                                        views.setTextViewText(R.id.widget_month_expense, String.format("%.2f", item.getExpenditure()));
                                                                        views.setTextViewText(R.id.widget_month_income, String.format("%.2f", item.getIncome()));
                                                                        views.setTextViewText(R.id.widget_month_balance, String.format("%.2f", item.getIncome()-item.getExpenditure()));
                                                                        AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, MyAppWidget1.class), views);
                                                                        break;
                                                                    }
                                                                }

                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(String message) {
                                                    }
                                                });

                                                NetWork.getYearBillSettle(context, token, bookId, new OnRequestResultListener() {
                                                    // The running totals live on this listener instance,
                                                    // and each updateAll creates a new listener, so
                                                    // every refresh starts from zero. A second
                                                    // onSuccessList on the same listener would add to
                                                    // the earlier totals.
                                                    private double year_expense= 0.0;
                                                    private double year_income= 0.0;
                                                    @Override
                                                    public void onSuccess(ResponseData data) {
                                                    }
                                                    @Override
                                                    public void onSuccessList(ResponseListData data) {
                                                        try {
                                                            if (data != null && data.getCode()==200){
                                                                String dataJson=new Gson().toJson(data.getData());
                                                                List<BillSettleBean> response = new Gson().fromJson(dataJson, new TypeToken<List<BillSettleBean>>(){}.getType());
                                                                // The year figures are the sum of every returned
                                                                // item; expenses of 100, 250 and 50 give 400.00.
                                                                for (BillSettleBean item : response) {
                                                                    year_expense += item.getExpenditure();
                                                                    year_income += item.getIncome();
                                                                }
                                                                views.setTextViewText(R.id.widget_year_expense, String.format("%.2f", year_expense));
                                                                views.setTextViewText(R.id.widget_year_income, String.format("%.2f", year_income));
                                                                views.setTextViewText(R.id.widget_year_balance, String.format("%.2f", year_income-year_expense));
                                                                AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, MyAppWidget1.class), views);
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(String message) {
                                                    }
                                                });

                                            }
                                            // 异步处理图片，避免阻塞
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Bitmap imageBitmap = getUrlBitmap(bgImage);
                                                    if(imageBitmap != null){
                                                        views.setImageViewBitmap(R.id.widget_bg_ad, imageBitmap);
                                                    }
                                                    // The views are pushed even when the download
                                                    // failed, so the visibility set above appears
                                                    // without waiting for the bill requests.
                                                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                                                    appWidgetManager.updateAppWidget(new ComponentName(context, MyAppWidget1.class), views);
                                                }
                                            }).start();
                                        }
                                        // Only a valid entry ends the search. An invalid one
                                        // leaves found false, and the break below still ends this
                                        // module's family loop.
                                        found = true;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }

                @Override
                public void onSuccessList(ResponseListData data) {
                }

                @Override
                public void onError(String message) {
                }
            });
            // The click handler is set before the first push below, so every push carries it.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // Request code 0 with an immutable flag; tapping the background image opens the app's
            // launcher activity.
            PendingIntent pIntent = android.app.PendingIntent.getActivity( context,
                    0,
                    launchIntent,
                    android.app.PendingIntent.FLAG_IMMUTABLE ); // *** 使用 IMMUTABLE 标志
            views.setOnClickPendingIntent(R.id.widget_bg_ad, pIntent);
            // The dates and the click handler are pushed to every instance; pushes from the
            // callbacks above add the fetched content.
            appWidgetManager.updateAppWidget(widgetIds, views);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 下载图片的方法
    public static Bitmap getUrlBitmap(String src) {
        // This is a blocking download, so every caller shown runs it on its own thread. Any
        // failure, including a null or malformed src, is caught and returns null. decodeStream
        // also returns null for data it cannot decode.
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream reads the body before the stream and the connection are closed.
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null; // 下载失败返回 null
        }
    }

    /**
     * 关键方法：启动定时任务 (兼容 Android 12/13+)
     */
    public static void startAlarm(Context context) {
        // Schedules one broadcast 30 minutes (1,800,000 ms) from now. The alarm does not repeat,
        // so onReceive must call this again after each refresh. Because request code 100, the
        // action and the component stay the same, each call replaces the pending alarm instead of
        // adding another.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, MyAppWidget1.class);
        intent.setAction(ACTION_WIDGET_UPDATE);
        // This sets the same component the constructor already set, keeping the intent explicit
        // and equal to the one rebuilt in onDisabled.
        intent.setComponent(new ComponentName(context, MyAppWidget1.class));

        // Android 12+ 需要指定 FLAG_IMMUTABLE
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 100, intent, flags);

        // Android 13+ 需要检查精准闹钟权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Without exact-alarm permission an inexact alarm is set for the same time.
            if (!am.canScheduleExactAlarms()) {
                // 权限不足，无法启动精准闹钟，改用普通闹钟
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
                return;
            }
        }

        // The exact path uses the same 30-minute delay as the inexact fallback, so only the
        // precision differs.
        long triggerAt = System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR; // 30分钟后

        // On Android 12 and 12L the permission check above is skipped, so a refused exact alarm
        // shows up as a SecurityException, and the catch sets an inexact one instead.
        try {
            // 低电耗模式下也允许触发
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        } catch (Exception e) {
            // 兜底策略，防止 SecurityException
            am.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        }
    }

    /**
     * 当用户删除最后一个桌面小部件时，停止定时任务
     */
    @Override
    public void onDisabled(Context context) {
        // Called once the last instance is removed; the instances share this one alarm.
        super.onDisabled(context);
        try {
            Intent intent = new Intent(context, MyAppWidget1.class);
            intent.setAction(ACTION_WIDGET_UPDATE);
            // 必须使用与 startAlarm 相同的 RequestCode (100)
            int flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;
            // With FLAG_NO_CREATE the call returns null when no matching PendingIntent exists,
            // which means no alarm is pending and there is nothing to cancel. Flags take no part
            // in matching, so IMMUTABLE here does not need to equal the flags used in startAlarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 100, intent, flags);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (pendingIntent != null) {
                am.cancel(pendingIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
