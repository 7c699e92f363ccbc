/*
 * Drives the three home-screen widget providers under Robolectric, using the server fields and
 * helpers inherited from ServerTestBase, and checks what their views show and which alarms they
 * set. Each test starts signed in. It may put a widget module list into the server's data and add
 * bills through bill/add, then places a widget with place(), which hands the provider the update
 * broadcast a launcher sends. Checks that depend on loaded data first wait with await until a
 * condition holds and only then assert the rest.
 */
package io.dcloud.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrolor.xst.Config;
import com.dalrolor.xst.R;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import io.dcloud.ServerTestBase;
import io.dcloud.SpUtils;
import io.dcloud.host.HostActivity;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest extends ServerTestBase {
    /**
     * Shadow of the app's AppWidgetManager: it creates the widgets and gives back the view each
     * one shows, which every check reads.
     */
    private ShadowAppWidgetManager widgets;

    /**
     * Runs before each test so every widget starts signed in with TOKEN and book 1; tests that
     * need a signed-out widget clear the token afterwards.
     */
    @Before
    public void signIn() {
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        SpUtils.init(app);
        SpUtils.setToken(TOKEN);
        SpUtils.setBookId("1");
    }

    /** Places a widget and sends the update a launcher sends. */
    private int place(Class<? extends AppWidgetProvider> provider, int layout) throws Exception {
        int id = widgets.createWidget(provider, layout);
        // The new id goes in an int array under EXTRA_APPWIDGET_IDS, the form AppWidgetProvider's
        // onReceive reads for an update.
        deliver(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        return id;
    }

    /** An explicit broadcast to the provider, as Android hands it to a manifest receiver. */
    private void deliver(Class<? extends AppWidgetProvider> provider, Intent intent) throws Exception {
        // A fresh provider instance for each broadcast, as Android makes one per delivery to a
        // manifest receiver, so no instance field carries over between calls.
        provider.getDeclaredConstructor().newInstance().onReceive(app, intent.setComponent(new ComponentName(app, provider)));
    }

    private String text(int widget, int viewId) {
        // The view is looked up on each call, which lets await conditions poll it until the
        // provider has filled it in.
        return ((TextView) widgets.getViewFor(widget).findViewById(viewId)).getText().toString();
    }

    private int visibility(int widget, int viewId) {
        return widgets.getViewFor(widget).findViewById(viewId).getVisibility();
    }

    private void addBill(Calendar day, String type, String amount, String category) throws Exception {
        // Calendar months are zero-based, hence the +1; no part is zero-padded, so 5 March 2024 is
        // sent as 2024-3-5.
        String time = day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DAY_OF_MONTH);
        String answer = post("bill/add", "token", TOKEN, "book_id", "1", "type", type, "amount", amount,
                "category_id", category, "time", time, "asset_id", "0", "images", "", "remark", "");
        // Stops the test at once if the server does not answer with code 200, so the sum checks
        // never run on a missing bill.
        assertEquals(200, JsonParser.parseString(answer).getAsJsonObject().get("code").getAsInt());
    }

    /** Bills today, another day of this month, another month and last year. */
    private void addBills() throws Exception {
        // With type 1 counted as expense and 2 as income, the expected sums are: today 12.50
        // expense and 100.00 income, balance 87.50; the month adds 7.50, giving 20.00 and balance
        // 80.00; the year adds 30, giving 50.00 and balance 50.00; the 99 from last year counts
        // nowhere.
        Calendar today = Calendar.getInstance();
        addBill(today, "1", "12.5", "11");
        addBill(today, "2", "100", "21");
        Calendar otherDay = Calendar.getInstance();
        // Day 1, or day 2 when today is the 1st, so this bill is never on today yet stays in this
        // month.
        otherDay.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
        addBill(otherDay, "1", "7.5", "12");
        Calendar otherMonth = Calendar.getInstance();
        otherMonth.set(Calendar.DAY_OF_MONTH, 1);
        // January moves forward to February rather than back to December, so this bill always
        // stays in the current year and counts toward the yearly sums only.
        otherMonth.add(Calendar.MONTH, today.get(Calendar.MONTH) == 0 ? 1 : -1);
        addBill(otherMonth, "1", "30", "13");
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        addBill(lastYear, "1", "99", "11");
    }

    private void useWidgetConfig(String modules) {
        // Stores the given JSON array in the test server's data under widget_modules.
        server.data.add("widget_modules", JsonParser.parseString(modules));
    }

    private static String family(String size, String slot, boolean enabled) {
        // Builds one family entry of a widget module: not deleted, ending in 2099 so it never
        // expires in these tests, and with a background image; only size, slot key and enabled
        // vary.
        return "{\"widget_size\":\"" + size + "\",\"slot_key\":\"" + slot + "\",\"enabled\":" + enabled
                + ",\"is_deleted\":0,\"effective_end_at\":\"2099-01-01 00:00:00\",\"background_image\":\"/static/bg.png\"}";
    }

    @Test
    public void largeWidgetShowsDatesAndTheStoredBillsSums() throws Exception {
        addBills();
        int id = place(MyAppWidget1.class, R.layout.widget_layout1);
        // Waits on one field of each period; the remaining fields are then checked directly.
        await(() -> "50.00".equals(text(id, R.id.widget_year_expense)) && "80.00".equals(text(id, R.id.widget_month_balance))
                && "87.50".equals(text(id, R.id.widget_today_balance)));
        Date now = new Date();
        // The date labels use the year, month and day suffixes with zero-padded month and day,
        // such as 2024年03月05日.
        assertEquals(new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault()).format(now), text(id, R.id.widget_today_date));
        assertEquals(new SimpleDateFormat("yyyy年MM月", Locale.getDefault()).format(now), text(id, R.id.widget_month_date));
        assertEquals(new SimpleDateFormat("yyyy年", Locale.getDefault()).format(now), text(id, R.id.widget_year_date));
        assertEquals("12.50", text(id, R.id.widget_today_expense));
        assertEquals("100.00", text(id, R.id.widget_today_income));
        assertEquals("20.00", text(id, R.id.widget_month_expense));
        assertEquals("100.00", text(id, R.id.widget_month_income));
        assertEquals("100.00", text(id, R.id.widget_year_income));
        assertEquals("50.00", text(id, R.id.widget_year_balance));
        assertEquals(View.VISIBLE, visibility(id, R.id.widget_data_layout));
        assertEquals(View.GONE, visibility(id, R.id.widget_not_login_layout));
    }

    @Test
    public void mediumWidgetShowsExpensesPastAnExpiredFamily() throws Exception {
        addBills();
        // No module list is set in this test; the sums must show and the QR code must stay hidden.
        int id = place(MyAppWidget2.class, R.layout.widget_layout2);
        await(() -> "12.50".equals(text(id, R.id.widget_today_expense)) && "20.00".equals(text(id, R.id.widget_month_expense))
                && "50.00".equals(text(id, R.id.widget_year_expense)));
        assertEquals(new SimpleDateFormat("yyyy年MM月", Locale.getDefault()).format(new Date()), text(id, R.id.widget_month_date));
        assertEquals(View.GONE, visibility(id, R.id.iv_erweima));
    }

    @Test
    public void smallWidgetShowsTodayPastADeletedFamily() throws Exception {
        addBills();
        int id = place(MyAppWidget3.class, R.layout.widget_layout3);
        await(() -> "12.50".equals(text(id, R.id.widget_today_expense)) && "100.00".equals(text(id, R.id.widget_today_income)));
        assertEquals(View.VISIBLE, visibility(id, R.id.widget_data_layout));
    }

    @Test
    public void withoutTokenTheNotSignedInLayoutShows() throws Exception {
        // An empty token is the signed-out state.
        SpUtils.setToken("");
        int id = place(MyAppWidget1.class, R.layout.widget_layout1);
        await(() -> visibility(id, R.id.widget_not_login_layout) == View.VISIBLE);
        assertEquals(View.GONE, visibility(id, R.id.widget_data_layout));
    }

    @Test
    public void onlyTheFirstFamilyOfTheSizeCountsPerModule() throws Exception {
        // Two modules with weights 1 and 9. The heavier one's first large family is a disabled
        // custom slot, its second an enabled promotion slot; the test expects the bill data and no
        // QR code, so that promotion family must not take effect.
        useWidgetConfig("[{\"weigh\":1,\"families\":[" + family("large", "default", true) + "]},"
                + "{\"weigh\":9,\"families\":[" + family("large", "custom", false) + "," + family("large", "promotion", true) + "]}]");
        addBills();
        int id = place(MyAppWidget1.class, R.layout.widget_layout1);
        await(() -> "12.50".equals(text(id, R.id.widget_today_expense)));
        assertEquals(View.GONE, visibility(id, R.id.iv_erweima));
    }

    @Test
    public void customSlotShowsOnlyTheBackgroundPicture() throws Exception {
        // Only the second family matches a large widget; if the medium default family were used,
        // the data layout would show.
        useWidgetConfig("[{\"weigh\":3,\"families\":[" + family("medium", "default", true) + "," + family("large", "custom", true) + "]}]");
        int id = place(MyAppWidget1.class, R.layout.widget_layout1);
        // The background picture counts as loaded once its ImageView has a drawable.
        await(() -> ((ImageView) widgets.getViewFor(id).findViewById(R.id.widget_bg_ad)).getDrawable() != null);
        assertEquals(View.GONE, visibility(id, R.id.widget_data_layout));
        assertEquals(View.GONE, visibility(id, R.id.widget_not_login_layout));
        assertEquals(View.GONE, visibility(id, R.id.iv_erweima));
    }

    @Test
    public void promotionSlotShowsTheInviteQrCode() throws Exception {
        useWidgetConfig("[{\"weigh\":3,\"families\":[" + family("large", "promotion", true) + "]}]");
        int id = place(MyAppWidget1.class, R.layout.widget_layout1);
        await(() -> ((ImageView) widgets.getViewFor(id).findViewById(R.id.iv_erweima)).getDrawable() != null);
        // The QR code is read back from the image's pixels and must hold the invite link with the
        // code XST2026A.
        assertEquals("https://api.invite.example/?inviteCode=XST2026A", decodeQr(id));
        assertEquals(View.GONE, visibility(id, R.id.widget_data_layout));

        // Signed out, a small widget is expected to carry the same link with an empty invite code.
        SpUtils.setToken("");
        int signedOut = place(MyAppWidget3.class, R.layout.widget_layout3);
        useWidgetConfig("[{\"weigh\":3,\"families\":[" + family("small", "promotion", true) + "]}]");
        await(() -> ((ImageView) widgets.getViewFor(signedOut).findViewById(R.id.iv_erweima)).getDrawable() != null);
        assertEquals("https://api.invite.example/?inviteCode=", decodeQr(signedOut));
    }

    private String decodeQr(int widget) throws Exception {
        // The drawable is cast to BitmapDrawable; decode throws when it finds no QR code, which
        // fails the test.
        Bitmap qr = ((BitmapDrawable) ((ImageView) widgets.getViewFor(widget).findViewById(R.id.iv_erweima)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // The pixels come out as ARGB ints row by row; HybridBinarizer turns their luminance into
        // black and white before QRCodeReader decodes it.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
    }

    @Test
    public void alarmRefreshesEveryHalfHourUntilTheWidgetIsRemoved() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        // Exact alarms are allowed first, so the scheduled trigger time can be compared with the
        // half-hour mark.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Class<?>[] providers = {MyAppWidget1.class, MyAppWidget2.class, MyAppWidget3.class};
        int[] layouts = {R.layout.widget_layout1, R.layout.widget_layout2, R.layout.widget_layout3};
        for (int i = 0; i < providers.length; i++) {
            @SuppressWarnings("unchecked")
            Class<? extends AppWidgetProvider> provider = (Class<? extends AppWidgetProvider>) providers[i];
            int id = place(provider, layouts[i]);
            // A second widget of the same provider shows that deleting one widget does not cancel
            // the alarm they share.
            int other = place(provider, layouts[i]);
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            assertNotNull(provider.getSimpleName(), alarm);
            // 30 minutes is 1,800,000 ms after now; the alarm must fall within 5 seconds of that,
            // allowing for the time spent since it was set.
            long inHalfAnHour = System.currentTimeMillis() + 30 * 60 * 1000;
            assertTrue(Math.abs(alarm.getTriggerAtMs() - inHalfAnHour) < 5000);
            // Emptying the shadow's list lets the next check see only the alarm set by the refresh
            // broadcast.
            alarms.getScheduledAlarms().clear();
            // The refresh action is taken from MyAppWidget1 for all three providers, so each one
            // must react to that same action.
            deliver(provider, new Intent(MyAppWidget1.ACTION_WIDGET_UPDATE));
            assertNotNull("re-armed by " + provider.getSimpleName(), alarms.peekNextScheduledAlarm());
            deliver(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
            assertNotNull("kept for the other " + provider.getSimpleName(), alarms.peekNextScheduledAlarm());
            // Deleting the last widget and then disabling the provider must leave no alarm
            // scheduled.
            deliver(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, other));
            deliver(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
            assertNull("cancelled by " + provider.getSimpleName(), alarms.peekNextScheduledAlarm());
        }
        // without exact alarms allowed, the default since Android 14, an inexact one is set
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // Here only that some alarm is scheduled is checked, not its time.
        for (int i = 0; i < providers.length; i++) {
            @SuppressWarnings("unchecked")
            Class<? extends AppWidgetProvider> provider = (Class<? extends AppWidgetProvider>) providers[i];
            place(provider, layouts[i]);
            assertNotNull(provider.getSimpleName(), alarms.peekNextScheduledAlarm());
            alarms.getScheduledAlarms().clear();
        }
    }

    @Test
    public void tappingTheWidgetOpensTheApp() throws Exception {
        int id = place(MyAppWidget1.class, R.layout.widget_layout1);
        // Waiting for a click listener on the background view ensures the tap below has something
        // to trigger.
        await(() -> visibility(id, R.id.widget_data_layout) == View.VISIBLE && widgets.getViewFor(id).findViewById(R.id.widget_bg_ad).hasOnClickListeners());
        widgets.getViewFor(id).findViewById(R.id.widget_bg_ad).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HostActivity.class.getName(), started.getComponent().getClassName());

        // a widget list that is not JSON: the first push already opens the app, and nothing crashes
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Uncaught exceptions on any thread are collected in the list instead of ending the run;
        // the previous handler is put back in finally.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // Every later widget request now goes under /static/ of the test server instead of
            // /api/v5/.
            Config.API_URL = server.apiUrl().replace("/api/v5/", "/static/");
            Class<?>[] providers = {MyAppWidget1.class, MyAppWidget2.class, MyAppWidget3.class};
            int[] layouts = {R.layout.widget_layout1, R.layout.widget_layout2, R.layout.widget_layout3};
            for (int i = 0; i < providers.length; i++) {
                @SuppressWarnings("unchecked")
                int widget = place((Class<? extends AppWidgetProvider>) providers[i], layouts[i]);
                // The tap comes right after placing, before any answer can have been used, so
                // opening the app must work from the first update.
                widgets.getViewFor(widget).findViewById(R.id.widget_bg_ad).performClick();
                assertNotNull(providers[i].getSimpleName(), shadowOf(app).getNextStartedActivity());
            }
            // Gives background requests a second to finish, then runs what they posted to the main
            // looper, so a crash in either lands in crashes before the check.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
