/*
 * Drives the screenshot-to-bill flow against the stub server: a start through ScreenShotUtils
 * launches ScreenShotActivity, which asks for capture consent; consent starts
 * MediaProjectionService, and a picture path delivered by a new intent ends in a success popup, a
 * fail popup or a failure-text popup. start() must run first in each test, because it sets the
 * controller and activity fields that popup() and returnPicture() use. Consent is cached in the
 * ScreenShotManager singleton, so it is cleared before every test.
 */
package io.dcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrolor.xst.Config;
import com.dalrolor.xst.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenShotFlowTest extends ServerTestBase {
    private ActivityController<ScreenShotActivity> controller;
    private ScreenShotActivity activity;

    @Before
    public void forgetConsent() {
        // Without this, consent cached by an earlier test would skip the request and start() would
        // return null.
        ScreenShotManager.getInstance().setScreenshotIntent(null);
    }

    /** The web side's start, through to the consent screen. */
    private ShadowActivity.IntentForResult start() {
        ScreenShotUtils.startScreenShotByService(app, 1, TOKEN);
        // The intent the start call launched is taken from the application shadow and used to
        // build the activity, so the activity sees the same extras.
        Intent screen = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(ScreenShotActivity.class, screen).setup();
        activity = controller.get();
        // The consent request is taken and then cleared, so later checks of started activities see
        // only new ones.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).clearNextStartedActivities();
        return consent;
    }

    /**
     * Returns the first direct child of the content view that has the given type, or null; nested
     * views are not searched.
     */
    private <T extends View> T popup(Class<T> type) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (type.isInstance(content.getChildAt(i))) {
                return type.cast(content.getChildAt(i));
            }
        }
        return null;
    }

    private void returnPicture(File picture) {
        // The running activity receives the picture path in the file_path extra through
        // onNewIntent.
        controller.newIntent(new Intent(app, ScreenShotActivity.class).putExtra("file_path", picture.getAbsolutePath()));
    }

    @Test
    public void screenshotBecomesARecordedBill() throws Exception {
        ShadowActivity.IntentForResult consent = start();
        assertNotNull(consent);
        // The action string marks the consent data so the manager and the service can be checked
        // for that same intent.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent("consent"));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MediaProjectionService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records the service start, so the service is built and its command run
        // by hand.
        Robolectric.buildService(MediaProjectionService.class, service).create().startCommand(0, 1);
        assertEquals("consent", ScreenShotManager.getInstance().getScreenshotIntent().getAction());
        // Robolectric gives no MediaProjection for the consent, so no frame is taken: the saved
        // picture comes back the way ScreenShotUtils hands it
        assertEquals("截图失败", ShadowToast.getTextOfLatestToast());
        // The success popup is expected to show the picture's category and its amount with a
        // currency sign, and the server to hold 23.50 as today's expenditure for book 1.
        returnPicture(billPicture("餐饮 -23.50"));
        await(() -> popup(SuccessDialog.class) != null);
        SuccessDialog success = popup(SuccessDialog.class);
        assertEquals("餐饮", ((TextView) success.findViewById(R.id.category)).getText().toString());
        assertEquals("-￥23.50", ((TextView) success.findViewById(R.id.amount)).getText().toString());
        assertTrue(((TextView) success.findViewById(R.id.datetime)).getText().length() > 0);
        assertTrue(post("bill/getDailyBillSettle", "token", TOKEN, "book_id", "1", "bill_year", today("yyyy"),
                "bill_month", today("MM"), "bill_day", today("dd")).contains("\"expenditure\":23.50"));

        success.findViewById(R.id.tv_success).performClick();
        // The confirm click finishes the activity after a delay, which 600 ms of fake time covers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(activity.isFinishing());
    }

    /**
     * Formats the current date in the default locale and time zone.
     */
    private static String today(String pattern) {
        return new java.text.SimpleDateFormat(pattern).format(new java.util.Date());
    }

    @Test
    public void refusedConsentFinishesTheScreen() {
        ShadowActivity.IntentForResult consent = start();
        // A canceled result with no data finishes the activity and starts no service.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void laterStartReusesTheCachedConsent() {
        ShadowActivity.IntentForResult consent = start();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent("consent"));
        Robolectric.buildService(MediaProjectionService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        // A second start with book_id and token extras on the same activity must not ask again;
        // the cached consent reaches the service in its data extra.
        controller.newIntent(new Intent(app, ScreenShotActivity.class).putExtra("book_id", 1).putExtra("token", TOKEN));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals("consent", ((Intent) again.getParcelableExtra("data")).getAction());
    }

    @Test
    public void pictureWithoutABillShowsFailDialog() throws Exception {
        start();
        // Text with no category and amount gives the fail popup, whose button finishes the
        // activity.
        returnPicture(billPicture("hello"));
        await(() -> popup(FailDialog.class) != null);
        popup(FailDialog.class).findViewById(R.id.tv_know).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(activity.isFinishing());
    }

    private String failureText() {
        return ((TextView) popup(TestDialog.class).findViewById(R.id.tv)).getText().toString();
    }

    @Test
    public void failedUploadClosesTheProgressPopupAndSaysWhy() throws Exception {
        start();
        // The capture-started event shows the progress popup once the looper has run.
        EventBusManager.postEvent(new ScreenShotEvent(1)); // a capture began
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNotNull(popup(DetectionDialog.class));
        // A path to a file never written gives a failure text, and every other popup is closed.
        returnPicture(new File(app.getCacheDir(), "gone.png"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("本地图片文件不存在或不是有效文件", failureText());
        assertNull(popup(DetectionDialog.class));
        assertNull(popup(SuccessDialog.class));
        assertNull(popup(FailDialog.class));
    }

    @Test
    public void answerThatIsNotJsonIsShownAsAFailure() throws Exception {
        start();
        // Pointing the API at the static folder makes the upload's answer something other than
        // JSON.
        Config.API_URL = server.apiUrl().replace("/api/v5/", "/static/");
        returnPicture(billPicture("餐饮 -23.50"));
        await(() -> {
            // Each round advances fake time by 100 ms so the delayed popup can appear.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the popup comes 500 ms later
            return popup(TestDialog.class) != null;
        });
        assertTrue(failureText().length() > 0);
    }

    @Test
    public void captureThatThrowsShowsTheFailureText() {
        start();
        // a projection without the callback Android 14 asks for: creating its display throws
        IMediaProjection binder = (IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) ->
                        method.getName().equals("asBinder") ? new Binder() : method.getReturnType() == boolean.class ? false
                                : method.getReturnType() == int.class ? 0 : null);
        ScreenShotUtils.startScreenShot(app, new MediaProjection(app, binder));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        TestDialog failure = popup(TestDialog.class);
        assertNotNull(failure);
        // The failure popup's text must begin with the capture-failed message.
        assertTrue(((TextView) failure.findViewById(R.id.tv)).getText().toString().startsWith("截图失败"));
    }
}
