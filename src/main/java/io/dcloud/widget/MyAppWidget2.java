/*
 * Drives a home-screen widget that shows one of three layouts chosen by a remote configuration
 * list: a background image, a promotion QR code, or expense totals. A system update or the alarm
 * broadcast runs updateAll and then startAlarm, and startAlarm schedules the next broadcast about
 * half an hour later. onReceive first reloads token and bookId from SpUtils into static fields,
 * and the network callbacks inside updateAll read those fields later. updateAll pushes one
 * RemoteViews at once, then callbacks and worker threads change and push that same object again.
 * onDisabled cancels the alarm by rebuilding the same broadcast PendingIntent, with request code
 * 100.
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

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyAppWidget2 extends AppWidgetProvider {

    /**
     * Used both as the action of the alarm's broadcast intent and as the filter in onReceive, so
     * the two must stay equal.
     */
    public static final String ACTION_WIDGET_UPDATE = "io.dcloud.ACTION_WIDGET_UPDATE";
    /**
     * Gives the year-and-month header text that updateAll sets before any network call, so the
     * header is shown even if every request fails.
     */
    private static SimpleDateFormat dateMonth = new SimpleDateFormat("yyyy年MM月", Locale.getDefault());
    /**
     * Pattern "M" gives the month with no leading zero, for example "3" for March; the monthly
     * callback compares it with each entry's month string.
     */
    private static SimpleDateFormat dateMonthNumber = new SimpleDateFormat("M", Locale.getDefault());
    /**
     * Empty until onReceive loads it; an empty token selects the plain QR link in the promotion
     * layout and the not-logged-in view in the default layout.
     */
    private static String token = "";
    /**
     * Sent with the token to the daily, monthly and yearly expense requests.
     */
    private static String bookId = "";
    /**
     * The promotion QR code encodes this text as is, or with the fetched invite code added to its
     * end.
     */
    private static String promotionURL = "https://promo.example/?inviteCode=";//invite code
    /**
     * Only configuration entries whose widget_size equals this value are considered.
     */
    private static String widget_size = "medium";


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The base call is followed by a full refresh and a new alarm, so a system-driven update
        // also restarts the half-hour cycle.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateAll(context);
        startAlarm(context);
    }

    /**
     * 接收广播，处理定时更新和其他操作
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches onUpdate and onDisabled before token and bookId are reloaded
        // below. Those callbacks see the values from the previous broadcast, which are empty in a
        // fresh process.
        super.onReceive(context, intent);
        // SpUtils is set up with the context before token and bookId are read from it.
        SpUtils.init(context);
        token = SpUtils.getToken();
        bookId = SpUtils.getBookId();
        // Only the alarm's own action starts a refresh here; other broadcasts are left to the base
        // class.
        if (ACTION_WIDGET_UPDATE.equals(intent.getAction())) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The partial wake lock keeps the CPU awake while the refresh is started; the
            // 10-second timeout releases it even if the release call below is never reached.
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "widget:wl");
            wakeLock.acquire(10 * 1000);
            updateAll(context);
            startAlarm(context);
            wakeLock.release();
        }
    }

    /**
     * 更新小部件内容
     */
    public static void updateAll(final Context context) {
        // Any exception thrown while the update is built is logged and dropped, so the widget
        // keeps what it last showed.
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Ids of every instance of this provider; the first push below targets these ids,
            // while the callbacks push by ComponentName, which also reaches every instance.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MyAppWidget2.class));
            // One RemoteViews instance is shared by every callback and thread below. Each
            // updateAppWidget call pushes whatever it holds at that moment; the daily, monthly and
            // yearly callbacks push it once their text is set.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout2);

            //月度统计
            views.setTextViewText(R.id.widget_month_date, dateMonth.format(new Date()));

            // The callbacks of this request choose the layout; the code after this call does not
            // wait for them.
            NetWork.widgetList(new OnRequestResultListener() {
                @Override
                public void onSuccess(ResponseData result) {
                    Log.d("月度统计", "onSuccess: " + result);
                    if (result == null) return;
                    // The untyped data is turned back into JSON and parsed again so that Gson can
                    // map it onto WidgetConfigResponse.
                    String json = new Gson().toJson(result.getData());
                    WidgetConfigResponse response = new Gson().fromJson(json, WidgetConfigResponse.class);
                    if (response == null || response.getList() == null) return;
                    List<WidgetConfigResponse.ModuleBean> list = response.getList();

                    // Modules are sorted by weigh, highest first, so the highest-weighted module
                    // is tried first; for example weighs 1, 5, 3 are tried in the order 5, 3, 1.
                    if (list != null && !list.isEmpty()) {
                        Collections.sort(list, new Comparator<WidgetConfigResponse.ModuleBean>() {
                            @Override
                            public int compare(WidgetConfigResponse.ModuleBean bean1, WidgetConfigResponse.ModuleBean bean2) {
                                // 比较模块权重（降序）
                                return Integer.compare(bean2.getWeigh(), bean1.getWeigh());
                            }
                        });
                    }

                    // Set once an entry passes every filter, which stops the outer loop before the
                    // next module.
                    boolean widgetModuleIsChecked = false;
                    for (WidgetConfigResponse.ModuleBean moduleBean : list) {
                        if (widgetModuleIsChecked) break;//仅需获取第一个符合状态的模块，其他不关心
                        // Modules with no families are skipped.
                        List<WidgetConfigResponse.WidgetBean> widgetList = moduleBean.getFamilies();
                        if (widgetList == null || widgetList.isEmpty()) continue;
                        for (WidgetConfigResponse.WidgetBean widgetBean : widgetList) {
                            // Only the first family of this size in a module is tested; the break
                            // below ends the inner loop whether or not that family passed, and the
                            // next module is tried if it failed.
                            if (widget_size.equals(widgetBean.getWidget_size())) {
                                //过滤有效期结束
                                long effectiveEndAtStamp = TimeUtils.dateToTimestamp(widgetBean.getEffective_end_at());
                                long currentTimeStamp = TimeUtils.getCurrentTimeStamp();
                                //过滤开关状态
                                boolean moduleIsOpen = widgetBean.isEnabled();
                                // An entry must be enabled, not yet expired and have is_deleted
                                // equal to 0; if no entry passes, the widget shows only the month
                                // header and click intent from the first push.
                                if (moduleIsOpen && currentTimeStamp < effectiveEndAtStamp
                                        && widgetBean.getIs_deleted() == 0) {
                                    final String bgImage = widgetBean.getBackground_image();//获取背景图片

                                    Log.d("月度统计", "title: " + widgetBean.getTitle() + "    Slot_key " + widgetBean.getSlot_key());
                                    // Slot key "custom" shows only the background image, with the
                                    // data, login and QR views hidden.
                                    if ("custom".equals(widgetBean.getSlot_key())) {
                                        //跳转自定义展示逻辑
                                        views.setViewVisibility(R.id.widget_data_layout, View.GONE);
                                        views.setViewVisibility(R.id.widget_not_login_layout, View.GONE);
                                        views.setViewVisibility(R.id.iv_erweima, View.GONE);

                                        // getUrlBitmap does blocking network I/O, so each download
                                        // runs on its own thread, and the thread pushes the views
                                        // when it is done.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Bitmap bitmap = getUrlBitmap(bgImage);
                                                if (bitmap != null) {
                                                    views.setImageViewBitmap(R.id.widget_bg_ad, bitmap);
                                                }
                                                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                                                // The push happens even when the download failed, so
                                                // any visibility changes made above still reach the
                                                // widget.
                                                appWidgetManager.updateAppWidget(new ComponentName(context, MyAppWidget2.class), views);
                                            }
                                        }).start();
                                    } else if ("promotion".equals(widgetBean.getSlot_key())) {
                                        //promotion逻辑
                                        views.setViewVisibility(R.id.widget_data_layout, View.GONE);
                                        views.setViewVisibility(R.id.widget_not_login_layout, View.GONE);
                                        // Slot key "promotion" shows the QR view over the
                                        // background image.
                                        views.setViewVisibility(R.id.iv_erweima, View.VISIBLE);
                                        // With no token the QR code encodes the base link alone,
                                        // and no invite-code request is made.
                                        if (TextUtils.isEmpty(token)) {
                                            //异步加载图片
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Bitmap bitmap = getUrlBitmap(bgImage);
                                                    if (bitmap != null) {
                                                        views.setImageViewBitmap(R.id.widget_bg_ad, bitmap);
                                                    }
                                                    // The QR bitmap is built on the same worker thread
                                                    // as the image download; if it is null, the QR view
                                                    // keeps its previous image.
                                                    Bitmap qr = QrUtils.createQrBitmap(context, promotionURL, 60);
                                                    if (qr != null) {
                                                        views.setImageViewBitmap(R.id.iv_erweima, qr);
                                                    }
                                                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                                                    appWidgetManager.updateAppWidget(new ComponentName(context, MyAppWidget2.class), views);
                                                }
                                            }).start();

                                        } else {
                                            // With a token, the invite code is fetched first, and
                                            // the QR code is built only after it arrives.
                                            NetWork.getInviteCode(context, token, new OnRequestResultListener() {
                                                @Override
                                                public void onSuccess(ResponseData result) {
                                                    try {
                                                        //异步加载图片
                                                        new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Bitmap bitmap = getUrlBitmap(bgImage);
                                                                if (bitmap != null) {
                                                                    views.setImageViewBitmap(R.id.widget_bg_ad, bitmap);
                                                                }
                                                                // The background was already set on the shared
                                                                // views. On a failed invite-code response, or one
                                                                // without data, it is pushed only by a later update.
                                                                if (result == null || result.getCode() != 200 || result.getData() == null)
                                                                    return;
                                                                String json = new Gson().toJson(result.getData());
                                                                InviteCodeBean inviteCodeBean = new Gson().fromJson(json, InviteCodeBean.class);
                                                                // The invite code is added to the end of the base
                                                                // link, so the QR code carries the user's own code.
                                                                Bitmap qr = QrUtils.createQrBitmap(context, promotionURL + inviteCodeBean.getInvite_code(), 60);
                                                                if (qr != null) {
                                                                    views.setImageViewBitmap(R.id.iv_erweima, qr);
                                                                }
                                                                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                                                                appWidgetManager.updateAppWidget(new ComponentName(context, MyAppWidget2.class), views);
                                                            }
                                                        }).start();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onSuccessList(ResponseListData result) {
                                                }

                                                @Override
                                                public void onError(String msg) {
                                                }
                                            });

                                        }

                                    } else { //默认展示逻辑
                                        // Default slot: with no token the not-logged-in view is
                                        // shown and no expense requests are made; the background
                                        // download below runs either way.
                                        if (TextUtils.isEmpty(token)) {
                                            //未登录展示
                                            views.setViewVisibility(R.id.widget_not_login_layout, View.VISIBLE);
                                            views.setViewVisibility(R.id.widget_data_layout, View.GONE);
                                            views.setViewVisibility(R.id.iv_erweima, View.GONE);
                                        } else {
                                            //登录展示日统计
                                            views.setViewVisibility(R.id.widget_not_login_layout, View.GONE);
                                            views.setViewVisibility(R.id.iv_erweima, View.GONE);
                                            views.setViewVisibility(R.id.widget_data_layout, View.VISIBLE);

                                            //日度统计
                                            NetWork.getDailyBillSettle(context, token, bookId, new OnRequestResultListener() {
                                                @Override
                                                public void onSuccess(ResponseData result) {
                                                    try {
                                                        // A missing result, or any code other than 200,
                                                        // leaves the daily figure unchanged.
                                                        if (result == null || result.getCode() != 200) return;
                                                        String json = new Gson().toJson(result.getData());
                                                        BillSettleBean billSettleBean = new Gson().fromJson(json, BillSettleBean.class);
                                                        // Expenditure is shown with two decimals, for
                                                        // example 12.5 becomes "12.50"; String.format uses
                                                        // the default locale, so the decimal mark follows
                                                        // the device.
                                                        views.setTextViewText(R.id.widget_today_expense, String.format("%.2f", billSettleBean.getExpenditure()));
                                                        AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, MyAppWidget2.class), views);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onSuccessList(ResponseListData result) {

                                                }

                                                @Override
                                                public void onError(String msg) {

                                                }
                                            });
                                            //月度统计
                                            NetWork.getMonthBillSettle(context, token, bookId, new OnRequestResultListener() {
                                                private double widget_month_expense = 0;

                                                @Override
                                                public void onSuccess(ResponseData result) {
                                                }

                                                @Override
                                                public void onSuccessList(ResponseListData result) {
                                                    try {
                                                        // The monthly and yearly results arrive through
                                                        // onSuccessList, so their onSuccess methods do
                                                        // nothing.
                                                        if (result == null || result.getCode() != 200) return;
                                                        String json = new Gson().toJson(result.getData());
                                                        List<BillSettleBean> billSettleBeans = new Gson().fromJson(json, new TypeToken<List<BillSettleBean>>() {
                                                        }.getType());
                                                        for (BillSettleBean billSettleBean : billSettleBeans) {
                                                            // Only the entry for the current month is shown; in
                                                            // March it must read "3", so a value such as "03"
                                                            // never matches and nothing is pushed. A null month
                                                            // throws, and the catch below absorbs it.
                                                            if (billSettleBean.getMonth().equals(dateMonthNumber.format(new Date()))) {
                                                                views.setTextViewText(R.id.widget_month_expense, String.format("%.2f", billSettleBean.getExpenditure()));
                                                                AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, MyAppWidget2.class), views);
                                                                // Returns after the first match, so a later entry
                                                                // for the same month is ignored.
                                                                return;
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onError(String msg) {

                                                }
                                            });

                                            NetWork.getYearBillSettle(context, token, bookId, new OnRequestResultListener() {
                                                // A new listener is made on every updateAll call, so
                                                // the running total starts at 0 for each refresh.
                                                private double widget_year_expense = 0;

                                                @Override
                                                public void onSuccess(ResponseData result) {
                                                }

                                                @Override
                                                public void onSuccessList(ResponseListData result) {
                                                    try {
                                                        if (result == null || result.getCode() != 200) return;
                                                        String json = new Gson().toJson(result.getData());
                                                        List<BillSettleBean> billSettleBeans = new Gson().fromJson(json, new TypeToken<List<BillSettleBean>>() {
                                                        }.getType());
                                                        for (BillSettleBean billSettleBean : billSettleBeans) {
                                                            // The yearly figure is the sum of every returned
                                                            // entry, for example 100.0 and 250.5 give "350.50".
                                                            widget_year_expense += billSettleBean.getExpenditure();
                                                        }
                                                        //年度统计
                                                        views.setTextViewText(R.id.widget_year_expense, String.format("%.2f", widget_year_expense));
                                                        AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, MyAppWidget2.class), views);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onError(String msg) {

                                                }
                                            });

                                        }

                                        //异步加载图片
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Bitmap bitmap = getUrlBitmap(bgImage);
                                                if (bitmap != null) {
                                                    views.setImageViewBitmap(R.id.widget_bg_ad, bitmap);
                                                }
                                                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                                                appWidgetManager.updateAppWidget(new ComponentName(context, MyAppWidget2.class), views);
                                            }
                                        }).start();
                                    }
                                    // Set only after an entry passes the filters, so a failing
                                    // entry lets the loop go on to the next module.
                                    widgetModuleIsChecked = true;
                                }
                                // only the first widget of the matching size is considered
                                break;
                            }
                        }
                    }

                }

                @Override
                public void onSuccessList(ResponseListData result) {


                }

                @Override
                public void onError(String msg) {
                }
            });

            // Tapping the background opens the app's launch activity; request code 0 keeps this
            // PendingIntent apart from the alarm's request code 100.
            Intent launchIntent = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            int flags = PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, flags);
            // The click intent is set before the first push, so every push carries it.
            views.setOnClickPendingIntent(R.id.widget_bg_ad, pendingIntent);
            // This first push happens at once and carries the month header and click intent; later
            // pushes from callbacks and threads add the layout-specific content to the same views.
            appWidgetManager.updateAppWidget(appWidgetIds, views);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动定时任务
     */
    public static void startAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The explicit component makes the broadcast reach this provider, where onReceive checks
        // the action.
        Intent intent = new Intent(ACTION_WIDGET_UPDATE);
        intent.setComponent(new ComponentName(context, MyAppWidget2.class));
        // FLAG_UPDATE_CURRENT reuses the matching PendingIntent, and from Android 12 a mutability
        // flag must be given, so FLAG_IMMUTABLE is added there.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The fixed request code 100, with the same action and component, gives an equal
        // PendingIntent on every call, so each new alarm replaces the one already set instead of
        // adding another.
        PendingIntent pi = PendingIntent.getBroadcast(context, 100, intent, flags);

        // On API 33 and above, if exact alarms are not permitted, an inexact alarm is set for the
        // same time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!am.canScheduleExactAlarms()) {
                // An inexact alarm may fire later than the half hour, and it may be held back
                // while the device is idle.
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR, pi);
                return;
            }
        }

        // The time is wall-clock because RTC_WAKEUP is used below.
        long triggerAt = System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR; // 30 minutes
        try {
            // setExactAndAllowWhileIdle lets the refresh fire in Doze; if it throws, for example a
            // SecurityException where exact alarms are not permitted, a plain alarm is set for the
            // same time.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        } catch (Exception e) {
            am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        }
    }

    /**
     * 停止定时任务
     * Called once the last instance is removed; the instances share this one alarm.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        try {
            // The intent matches startAlarm's intent in action, component and request code, so
            // this lookup finds the alarm's PendingIntent.
            Intent intent = new Intent(context, MyAppWidget2.class);
            intent.setAction(ACTION_WIDGET_UPDATE);
            // FLAG_NO_CREATE looks up an existing PendingIntent without making one; any failure in
            // the lookup or in cancel is logged by the catch below.
            PendingIntent pi = PendingIntent.getBroadcast(context, 100, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocking download that must run off the main thread; it returns null on any failure,
     * including a null or malformed URL, a network error or data that BitmapFactory cannot decode,
     * and callers then keep the previous background.
     */
    public static Bitmap getUrlBitmap(String imageURL) {
        Bitmap bitmap = null;
        try {
            URL url = new URL(imageURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            bitmap = BitmapFactory.decodeStream(conn.getInputStream());
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
