package io.dcloud;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dalrolor.xst.R;

import io.dcloud.picture.ImageLoaderUtils;

public class GlideUtil {
    /**
     * Loads url into imageView, with the placeholder while it loads or when it fails. Nothing is
     * loaded for a finishing or destroyed activity.
     */
    public static void loadUrl(Context context, String url, ImageView imageView) {
        if (!ImageLoaderUtils.assertValidRequest(context)) {
            return;
        }
        Glide.with(context).load(url).placeholder(R.drawable.ic_zhanwei).error(R.drawable.ic_zhanwei).into(imageView);
    }
}
