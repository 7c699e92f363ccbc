/*
 * Gets the local file Glide holds for an image URL and blocks the calling thread until the
 * download or cache lookup finishes. There are two variants, one for each of the two request
 * styles the existing comments name. Both print the exception and return null if the request
 * fails.
 */
package io.dcloud.picture;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import java.io.File;

/**
 * Glide缓存读取工具类
 */
public class ImageCacheUtils {

    public static File getCacheFileTo4x(Context context, String url){
        //四版本
        try {
            FutureTarget<File> target = Glide.with(context)
                    .downloadOnly()
                    .load(url)
                    .submit();
            return target.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static File getCacheFileTo3x(Context context,String url){
        //三版本
        try {
            // Passing Integer.MIN_VALUE for both sizes asks Glide for the image at its original
            // size.
            return Glide.with(context)
                    .load(url)
                    .downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE)
                    .get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
