/*
 * Static helpers for dp, px and sp conversion, screen and view geometry, drawing a view into a
 * bitmap, and navigation bar and screen ratio checks. The conversions read the context's display
 * metrics and round to the nearest integer by adding 0.5 before the int cast truncates. The screen
 * size helpers read the default display through WindowManager, and ScreenShotUtils uses them to
 * size its capture.
 */
package io.dcloud;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class ScreenUtil {
    /**
     * 根据手机的分辨率 dp -> px
     * @param context
     * @param dp dp
     * @return px
     */
    public static int dip2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // For example, 10 dp at density 2.75 gives 27.5 + 0.5 = 28. A negative result truncates
        // toward zero: -10 dp gives -27.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * px -> dp
     * @param context
     * @param px px
     * @return dp
     */
    public static int px2dip(Context context, float px) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // For example, 100 px at density 3.0 gives 33.33 + 0.5, cast to 33.
        return (int) (px / scale + 0.5f);
    }

    /**
     * sp -> px
     *
     * @param context
     * @param sp sp
     * @return px
     */
    public static int sp2px(Context context, float sp) {
        // scaledDensity includes the user's font size setting, so the same sp value gets more
        // pixels when system text is enlarged.
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * fontScale + 0.5f);
    }

    /**
     * 获取屏幕分辨率
     *
     * @param context context
     * @return screen resolution
     */
    public static int[] getScreen(Context context) {
        int[] screenArr = new int[2];

        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // Index 0 is the width and index 1 is the height, both in pixels.
        screenArr[0] = windowManager.getDefaultDisplay().getWidth();
        screenArr[1] = windowManager.getDefaultDisplay().getHeight();
        return screenArr;
    }

    /**
     * 获得屏幕宽度
     *
     * @param context 上下文
     * @return 屏幕宽度
     */
    public static int getScreenWidth(Context context) {
        WindowManager windowManager =
                (WindowManager) context
                        .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        // getMetrics gives the app's display area, which can be smaller than the getRealMetrics
        // size used in isXiaomiFullScreenDevice.
        windowManager.getDefaultDisplay().getMetrics(outMetrics);

        return outMetrics.widthPixels;
    }

    /**
     * 获得屏幕高度
     *
     * @param context 上下文
     * @return 屏幕高度
     */
    public static int getScreenHeight(Context context) {
        WindowManager windowManager =
                (WindowManager) context
                        .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);

        return outMetrics.heightPixels;
    }

    /**
     * 获取View在屏幕中的位置
     *
     * @param view  要获取位置的View
     * @return View在屏幕中的位置
     */
    public static int[] getViewScreenPoint(View view) {
        int[] location = new int[2];
        // Fills [x, y] for the view's top-left corner in screen coordinates.
        view.getLocationOnScreen(location);
        return location;
    }

    /**
     * 获取View在Window中的位置
     *
     * @param view  要获取位置的View
     * @return View在Window中的位置
     */
    public static int[] getViewLocationInWindow(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location;
    }

    /**
     * 保存View到Bitmap
     *
     * @param view 要保存的View控件
     * @return View的Bitmap对象
     */
    public static Bitmap saveViewToBitmap(View view) {
        // The view must already be laid out. A width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap mBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap);
        // A white background first, so transparent parts of the view come out white, not clear.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return mBitmap;
    }

    /**
     * The resource entry name of the navigation bar background view in the decor view.
     */
    private static final String NAVIGATION = "navigationBarBackground";
    /**
     * 判斷是否存在NavigationBar
     */
    public static boolean checkDeviceHasNavigationBar(Activity activity) {
        boolean hasNavigationBar = false;
        Resources rs = activity.getResources();
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        if (decorView != null) {
            // Only direct children of the decor view are checked, so the result depends on that
            // view being attached at the time of the call.
            for (int i = 0; i < decorView.getChildCount(); i++) {
                // getResourceEntryName would throw for View.NO_ID.
                if (decorView.getChildAt(i).getId() != View.NO_ID) {
                    if (NAVIGATION.equals(rs.getResourceEntryName(decorView.getChildAt(i).getId()))) {
                        hasNavigationBar = true;
                        break;
                    }
                }
            }
        }
        return hasNavigationBar;
    }

    /* 获取 navigationBar 的高度*/
    public static int getNavigationBarHeight(Activity activity) {
        Resources rs = activity.getResources();
        // Looks up the framework's own navigation_bar_height dimen by name. It gives the
        // configured bar height whether or not a bar is showing.
        int id = rs.getIdentifier("navigation_bar_height", "dimen", "android");
        return rs.getDimensionPixelSize(id);
    }

    public static boolean isXiaomiFullScreenDevice(Context context) {
        // Matches the maker name in any letter case. Other makers return false without the ratio
        // being checked.
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) { // 小米设备标识
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.getDefaultDisplay().getRealMetrics(metrics); // 获取真实屏幕尺寸
                // Long side over short side, so 2400×1080 and 1080×2400 both give ≈ 2.22.
                float ratio = (float) Math.max(metrics.widthPixels, metrics.heightPixels) / Math.min(metrics.widthPixels, metrics.heightPixels);
                // 与 19:9 ≈ 2.11 或 20:9 ≈ 2.22 的比例相近即视为全面屏
                return Math.abs(ratio - 2.1111112f) < 0.1f || Math.abs(ratio - (2.2222223f)) < 0.1f;
            }
        }
        return false;
    }

}
