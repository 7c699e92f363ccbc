/*
 * Writes a Bitmap to a file with Bitmap.compress at quality 100 in the caller's format and reports
 * whether the write worked.
 */
package io.dcloud;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

/**
 * @Description: 位图处理工具类
 */

public class BitmapUtils {
    private static final int ARGB_8888_MEMORY_BYTE = 4;
    // 100MB
    private static final int MAX_BITMAP_SIZE = 100 * 1024 * 1024;

    /**
     * 将Bitmap位图以最高质量写入指定文件
     *
     * @param bitmap          目标位图
     * @param path            保存的新路径
     * @param compressFormat  压缩格式
     * @return 是否写入成功
     */
    public static boolean writeBitmap2File(Bitmap bitmap, File path, Bitmap.CompressFormat compressFormat) {
        // 获取Bitmap的数据然后写入
        FileOutputStream fileOutputStream = null;
        boolean success = false;
        try {
            fileOutputStream = new FileOutputStream(path);
            // PNG is lossless and ignores the quality value; the result is compress's own flag,
            // false when the bitmap could not be encoded.
            success = bitmap.compress(compressFormat, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            return success;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, such as a missing parent folder when the stream opens, yields false
            // after a best-effort close.
            success = false;
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
        return success;
    }

}
