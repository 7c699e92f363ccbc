/*
 * Checks a set of static helper utilities in a Robolectric environment, one area per test: saved
 * settings, device facts and the cached Android ID, density conversions, screen and view geometry,
 * bitmap writing, picture downloads from the stub server, context checks before image requests,
 * and a forwarding helper. ServerTestBase gives each test a fresh stub server and the application
 * context in app. The helpers are called statically, so each test first sets the display metrics,
 * Build fields, settings or cache values it depends on.
 */
package io.dcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import androidx.transition.ApiModelHelper;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import io.dcloud.host.HostActivity;
import io.dcloud.picture.ImageCacheUtils;
import io.dcloud.picture.ImageLoaderUtils;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest extends ServerTestBase {

    @Test
    public void savedSettingsReadBackUntilCleared() {
        // SpUtils is initialised with the context before any setter or getter runs.
        SpUtils.init(app);
        SpUtils.setToken("t");
        SpUtils.setBookId("7");
        SpUtils.setVipTime("2027-01-01");
        SpUtils.setPromotionURL("https://promo.example/");
        SpUtils.setLang("zh");
        // All five values are joined in one assertion, so a failure shows every value that was
        // read back.
        assertEquals("t 7 2027-01-01 https://promo.example/ zh", SpUtils.getToken() + " " + SpUtils.getBookId() + " "
                + SpUtils.getVipTime() + " " + SpUtils.getPromotionURL() + " " + SpUtils.getLang());
        SpUtils.clearAll();
        // The five getters joined must give an empty string, so after clearAll each returns an
        // empty string and not null, which would add the text null.
        assertEquals("", SpUtils.getToken() + SpUtils.getBookId() + SpUtils.getVipTime() + SpUtils.getPromotionURL() + SpUtils.getLang());
    }

    @Test
    public void deviceFacts() {
        // Sets the Build model and manufacturer that the DeviceUtil calls below are expected to
        // report.
        ShadowBuild.setModel("Mi 14");
        ShadowBuild.setManufacturer("Xiaomi");
        assertEquals("Mi 14", DeviceUtil.getModel());
        assertEquals(Build.VERSION.RELEASE, DeviceUtil.getPhoneVerion());
        assertEquals(35, DeviceUtil.getSdkVersion());
        assertEquals("Xiaomi", DeviceUtil.getManufacturer());
        // The manufacturer check is expected to follow the Build field: true for the value set
        // above, false once it changes.
        assertTrue(DeviceUtil.isMIUI());
        ShadowBuild.setManufacturer("Google");
        assertFalse(DeviceUtil.isMIUI());

        // Empties the static cache so the next call reads the setting again; with an empty system
        // ID a generated value is expected.
        DeviceUtil.curAndroidId = "";
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        String random = DeviceUtil.getAndroidId(app);
        // Parsing and reprinting round-trips only for a UUID in canonical form, so this shows the
        // fallback is a UUID.
        assertEquals(random, UUID.fromString(random).toString());
        DeviceUtil.curAndroidId = "";
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", DeviceUtil.getAndroidId(app));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "c3d4");
        // The setting changed but the cache was not emptied, so the earlier value is still
        // returned.
        assertEquals("a1b2", DeviceUtil.getAndroidId(app));
        // The UUID is expected to use the hash codes of the cached ID and Build.SERIAL as its high
        // and low halves.
        assertEquals(new UUID("a1b2".hashCode(), Build.SERIAL.hashCode()).toString(), DeviceUtil.getUUID(app));
    }

    @Test
    public void unitConversionsRoundToTheNearestPixel() {
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        // Worked values: 10 dp times 2.75 is 27.5, rounded to 28; 100 px divided by 2.75 is about
        // 36.4, giving 36; 15 sp times 1.9 is 28.5, rounded to 29.
        metrics.density = 2.75f;
        metrics.scaledDensity = 1.9f;
        assertEquals(28, ScreenUtil.dip2px(app, 10));
        assertEquals(36, ScreenUtil.px2dip(app, 100));
        assertEquals(29, ScreenUtil.sp2px(app, 15));
    }

    @Test
    public void screenAndViews() {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        Activity activity = controller.get();
        int[] screen = ScreenUtil.getScreen(activity);
        assertEquals(ScreenUtil.getScreenWidth(activity), screen[0]);
        assertEquals(ScreenUtil.getScreenHeight(activity), screen[1]);
        // The two-element array is expected to match the separate width and height getters.
        assertTrue(screen[0] > 0 && screen[1] > 0);

        FrameLayout root = new FrameLayout(activity);
        View view = new View(activity);
        root.addView(view, new FrameLayout.LayoutParams(40, 30));
        ((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin = 12;
        activity.setContentView(root);
        // Runs the queued layout pass so the view has a position and size before they are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The view sits 12 px from the left of a root at the window's left edge, so both window
        // and screen x are expected to be 12.
        assertEquals(12, ScreenUtil.getViewLocationInWindow(view)[0]);
        assertEquals(12, ScreenUtil.getViewScreenPoint(view)[0]);
        // The captured bitmap takes the view's laid-out size of 40 by 30.
        Bitmap picture = ScreenUtil.saveViewToBitmap(view);
        assertEquals(40, picture.getWidth());
        assertEquals(30, picture.getHeight());

        // The emulated device is expected to report no navigation bar, while the bar height still
        // equals the system dimension resource.
        assertFalse(ScreenUtil.checkDeviceHasNavigationBar(activity));
        assertEquals(activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android")), ScreenUtil.getNavigationBarHeight(activity));

        // For this manufacturer the result is expected to depend on the long-to-short side ratio
        // in either orientation: 2400 by 1080 is about 2.22 and passes, 1920 by 1080 is about 1.78
        // and fails.
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
        display.setRealWidth(2400);
        display.setRealHeight(1080);
        assertTrue(ScreenUtil.isXiaomiFullScreenDevice(activity));
        display.setRealWidth(1080);
        display.setRealHeight(2400);
        assertTrue(ScreenUtil.isXiaomiFullScreenDevice(activity)); // held upright
        display.setRealHeight(1920);
        assertFalse(ScreenUtil.isXiaomiFullScreenDevice(activity));
    }

    @Test
    public void bitmapGoesToAFile() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        File file = new File(app.getCacheDir(), "shot.png");
        assertTrue(BitmapUtils.writeBitmap2File(bitmap, file, Bitmap.CompressFormat.PNG));
        assertTrue(file.length() > 0);
        // A directory as the target makes the write report false.
        assertFalse(BitmapUtils.writeBitmap2File(bitmap, app.getCacheDir(), Bitmap.CompressFormat.PNG));
    }

    @Test
    public void glideDownloadsPicturesToItsCache() throws Exception {
        // Builds the static picture's address by replacing the API path segment of the base URL.
        String url = server.apiUrl().replace("/api/v5/", "/static/food.png");
        File[] files = new File[2];
        // Downloads run on a separate thread; join waits at most 20 seconds, and a timeout leaves
        // null entries that fail the checks below.
        Thread download = new Thread(() -> {
            files[0] = ImageCacheUtils.getCacheFileTo4x(app, url);
            files[1] = ImageCacheUtils.getCacheFileTo3x(app, url);
        });
        download.start();
        download.join(20000);
        for (File file : files) {
            assertNotNull(file);
            assertTrue(file.length() > 0);
        }
        // A path the server does not serve gives null instead of a file.
        assertNull(ImageCacheUtils.getCacheFileTo4x(app, url.replace("/static/", "/missing/")));
    }

    @Test
    public void requestsOnlyForLiveActivities() {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        Activity activity = controller.get();
        assertTrue(ImageLoaderUtils.assertValidRequest(activity));
        assertTrue(ImageLoaderUtils.assertValidRequest(new ContextWrapper(activity)));
        assertTrue(ImageLoaderUtils.assertValidRequest(app));
        // Once finished, and again once destroyed, the activity is refused directly and through
        // one wrapper; with two wrappers the expected result is acceptance, so only one level of
        // wrapping is looked through.
        activity.finish();
        assertFalse(ImageLoaderUtils.assertValidRequest(activity));
        controller.destroy();
        assertFalse(ImageLoaderUtils.assertValidRequest(new ContextWrapper(activity)));
        assertTrue(ImageLoaderUtils.assertValidRequest(new ContextWrapper(new ContextWrapper(activity))));
    }

    @Test
    public void apiModelHelperForwardsItsCalls() {
        // Null passes through unchanged; an object of the wrong type must fail the cast.
        assertNull(ApiModelHelper.toOnControllableInsetsChangedListener(null));
        try {
            ApiModelHelper.toOnControllableInsetsChangedListener("not a listener");
            throw new AssertionError("cast passed");
        } catch (ClassCastException expected) {
        }
        Map<Region, View> delegates = new HashMap<>();
        delegates.put(new Region(new Rect(0, 0, 10, 10)), new View(app));
        // One region in the map gives one region in the touch delegate info.
        assertEquals(1, ApiModelHelper.createTouchDelegateInfo(delegates).getRegionCount());
        EditorInfo editorInfo = new EditorInfo();
        String[] types = {"image/png"};
        ApiModelHelper.setContentMimeTypes(editorInfo, types);
        // The same array instance, not a copy, is expected in the editor info.
        assertSame(types, editorInfo.contentMimeTypes);
        ViewPager2 pager = new ViewPager2(app);
        int[] attrs = {android.R.attr.orientation};
        // Only checks that saving attribute data with null attributes and zero style values
        // completes without throwing.
        ApiModelHelper.saveAttributeDataForStyleable(pager, app, attrs, null, app.obtainStyledAttributes(attrs), 0, 0);
        assertNotEquals(0, attrs.length);
    }
}
