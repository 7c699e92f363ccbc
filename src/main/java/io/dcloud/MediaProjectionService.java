package io.dcloud;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service that turns the capture consent ("resultCode", "data") into a MediaProjection,
 * caches the consent in ScreenShotManager for later captures, and takes the screenshot.
 */
public class MediaProjectionService extends Service {
    private static final int NOTIFICATION_ID = 1001;
    private static final String CHANNEL_ID = "screenshot";
    private final IBinder binder = new ScreenShotServiceBinder();

    public class ScreenShotServiceBinder extends Binder {
        public MediaProjectionService getService() {
            return MediaProjectionService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "截图", NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentTitle("截图记账")
                .build();
        // the projection may only be taken once the service is in the foreground with this type
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        int resultCode = intent.getIntExtra("resultCode", Activity.RESULT_CANCELED);
        Intent data = intent.getParcelableExtra("data");
        ScreenShotManager.getInstance().setScreenshotResultCode(resultCode);
        ScreenShotManager.getInstance().setScreenshotIntent(data);
        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        MediaProjection projection = projectionManager.getMediaProjection(resultCode, data);
        if (projection != null) {
            // Android 14 refuses a virtual display to a projection without a callback
            projection.registerCallback(new MediaProjection.Callback() {
            }, HandlerTool.instance());
        }
        ScreenShotUtils.startScreenShot(this, projection);
        return START_NOT_STICKY;
    }
}
