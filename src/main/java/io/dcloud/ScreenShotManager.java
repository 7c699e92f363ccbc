/*
 * Holds process-wide state for screen capture: the MediaProjectionManager and a cached consent
 * result, made of a result code and an Intent. ScreenShotActivity stores the manager here and
 * checks whether a consent Intent is cached to choose between capturing at once and asking again.
 * The single instance is created on first use and lives as long as the process.
 */
package io.dcloud;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

public class ScreenShotManager {
    /**
     * Created lazily in getInstance and never reset.
     */
    private static ScreenShotManager sInstance;
    // 缓存截图 Token（复用）
    private MediaProjectionManager projectionManager;
    /**
     * An unset code already reads as Activity.RESULT_OK.
     */
    private int screenshotResultCode=Activity.RESULT_OK; // RESULT_OK 或 RESULT_CANCELED
    /**
     * Null means no cached consent, and ScreenShotActivity then shows the consent screen again.
     */
    private Intent screenshotIntent;

    // 单例获取实例
    public static ScreenShotManager getInstance() {
        // Every caller after the first gets the same instance, so values set through it are seen
        // by all callers.
        if (sInstance == null) {
            synchronized (ScreenShotManager.class) {
                sInstance =  new ScreenShotManager();
            }
        }
        return sInstance;
    }

    public MediaProjectionManager getProjectionManager() {
        return projectionManager;
    }

    public void setProjectionManager(MediaProjectionManager projectionManager) {
        this.projectionManager = projectionManager;
    }

    public int getScreenshotResultCode() {
        return screenshotResultCode;
    }

    public void setScreenshotResultCode(int screenshotResultCode) {
        this.screenshotResultCode = screenshotResultCode;
    }

    public Intent getScreenshotIntent() {
        return screenshotIntent;
    }

    public void setScreenshotIntent(Intent screenshotIntent) {
        this.screenshotIntent = screenshotIntent;
    }
}
