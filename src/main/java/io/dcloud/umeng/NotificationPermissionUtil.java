/*
 * Checks and requests the POST_NOTIFICATIONS runtime permission, which applies only from Android
 * 13 (TIRAMISU) on. On older versions the permission counts as granted and no request is made.
 */
package io.dcloud.umeng;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class NotificationPermissionUtil {

    /**
     * The Activity's onRequestPermissionsResult receives this code and uses it to match the result
     * to this request.
     */
    public static final int REQUEST_NOTIFY_PERM = 10086;

    public static boolean hasNotificationPermission(Activity activity){
        return Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)== PackageManager.PERMISSION_GRANTED;
    }


    public static void requestNotificationPermission(Activity activity){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
            // Skipping the dialog when the permission is already granted avoids showing the system
            // prompt again.
            if(!hasNotificationPermission(activity)){
                String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_NOTIFY_PERM);
            }
        }
    }

}
