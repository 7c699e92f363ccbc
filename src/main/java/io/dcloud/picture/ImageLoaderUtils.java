/*
 * Decides whether an image request may go ahead by finding the Activity behind a Context and
 * checking that it is neither finishing nor destroyed. The Activity may be the Context itself or
 * the base of a ContextWrapper. Any other Context passes.
 */
package io.dcloud.picture;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ImageLoaderUtils {
    /**包含对activity 是否存活的 判断*/
    public static boolean assertValidRequest(Context context) {
        if (context instanceof Activity){
            return !isDestroy((Activity) context);
        }else  if (context instanceof ContextWrapper){
            ContextWrapper contextWrapper = (ContextWrapper) context;
            // Only the immediate base context is examined, so a wrapper whose base is another
            // wrapper or an Application returns true.
            if(contextWrapper.getBaseContext() instanceof Activity){
                return !isDestroy((Activity) contextWrapper.getBaseContext());
            }
        }
        return true;
    }

    private static boolean isDestroy(Activity activity) {
        if (activity == null){
            return true;
        }
       return  activity.isFinishing() || activity.isDestroyed();
    }
}
