/*
 * Captures one screen frame through a MediaProjection and saves it as a PNG. The file goes back to
 * ScreenShotActivity for upload. startScreenShot builds an ImageReader and a VirtualDisplay that
 * mirrors the screen into it, or reuses them, and handleGetBitmap reads the latest frame a second
 * later, removes row padding and writes the file. Static fields hold the shared state: loading
 * blocks overlapping captures, hasImg marks a capture that already produced a file, and display
 * and imageReader live until a read finds no frame. Progress and failure are reported as
 * ScreenShotEvent types 1 and 2.
 */
package io.dcloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.nio.ByteBuffer;

public class ScreenShotUtils {
    /**
     * Reset at the start of each capture and set once a file is saved. After that, later frame
     * callbacks and saves in the same capture do nothing.
     */
    public static Boolean hasImg = false;

    /**
     * Only opens ScreenShotActivity. The frame is taken after consent is handled there.
     */
    public static void startScreenShotByService(Context context, int bookId, String token) {
        ScreenShotActivity.start(context, bookId, token);
    }

    private static MediaProjection mMediaProjection;

    /**
     * display non-null means this reader and display already exist and are reused without being
     * rebuilt.
     */
    private static ImageReader imageReader;
    private static VirtualDisplay display;

    private static boolean loading = false;

    /**
     * Returns silently while a capture is in progress. loading is cleared on an exception, when no
     * frame is available, or after the frame is saved or fails to save.
     */
    public static void startScreenShot(Context context, MediaProjection projection) {
        if (loading) {
            return;
        }
        // On a null projection, loading is left false, so a later call can try again.
        if (projection == null) {
            Toast.makeText(context, "截图失败", Toast.LENGTH_SHORT).show();
            return;
        }
        loading = true;
        hasImg = false;
        // Files go into a "screenshot" folder under the external cache directory.
        File screenShotPic = getScreenShotFolder(context);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int mScreenDensity = metrics.densityDpi;
        // The reader and virtual display are sized to the screen in pixels, using the density from
        // the same display.
        int DEFAULT_DISPLAY_WIDTH = ScreenUtil.getScreenWidth(context);
        int DEFAULT_DISPLAY_HEIGHT = ScreenUtil.getScreenHeight(context);
        // Posted before setup, so ScreenShotActivity opens its progress dialog even if setup then
        // fails.
        EventBusManager.postEvent(new ScreenShotEvent(1));
        try {
            if (display == null) {
                // 创建 imageReader
                imageReader = ImageReader.newInstance(DEFAULT_DISPLAY_WIDTH, DEFAULT_DISPLAY_HEIGHT, PixelFormat.RGBA_8888, 1);
                // The display callbacks only log, and they run on HandlerTool's handler.
                display = projection.createVirtualDisplay("screen_shot", DEFAULT_DISPLAY_WIDTH, DEFAULT_DISPLAY_HEIGHT, mScreenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, imageReader.getSurface(), new VirtualDisplay.Callback() {
                    @Override
                    public void onPaused() {
                        super.onPaused();
                        Log.d("image reader ", " onPaused");
                    }

                    @Override
                    public void onResumed() {
                        super.onResumed();
                        Log.d("image reader ", " onResumed");
                    }

                    @Override
                    public void onStopped() {
                        super.onStopped();
                        Log.d("image reader ", " onStopped");
                    }
                }, HandlerTool.instance());
                // A null handler delivers frames on the calling thread's looper. Every new frame
                // schedules a read until hasImg is set.
                imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                    long curTime = System.currentTimeMillis();

                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        // Locks on the listener object, so only frame callbacks are serialized,
                        // not the delayed reads.
                        synchronized (this) {
                            Log.d("image reader ", " hasImg " + hasImg + " " + reader + " " + imageReader);
                            if (hasImg) {
                                return;
                            }
                            handleGetBitmap(context, screenShotPic);
                        }
                    }
                }, null);
            } else {
                // A reused display is already streaming frames, so the read is scheduled directly
                // without waiting for the listener.
                handleGetBitmap(context, screenShotPic);
            }
        } catch (Exception e) {
            // On any setup exception the guard is cleared, and both a type 2 event and a toast
            // report the failure.
            loading = false;
            e.printStackTrace();
            EventBusManager.postEvent(new ScreenShotEvent(2, "截图失败" + e.getMessage()));
            Toast.makeText(context, "截图失败" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    private static void handleGetBitmap(Context context, File screenShotPic) {
        // The read runs 1000 ms later.
        HandlerTool.instance().postDelayed(() -> {
            // 从 ImageReader 获取到图片
            Image image = imageReader.acquireLatestImage();
            // With no frame, the display is released so the next call builds a new display and
            // reader, and a capture that saved nothing is reported as failed. The reader stays
            // open for reads the listener may still have queued.
            if (image == null) {
                loading = false;
                if (display != null) {
                    display.release();
                }
                display = null;
                if (!hasImg) {
                    EventBusManager.postEvent(new ScreenShotEvent(2, "截图失败"));
                }
                return;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            final Image.Plane[] planes = image.getPlanes();
            final ByteBuffer buffer = planes[0].getBuffer();
            //每个像素的间距
            int pixelStride = planes[0].getPixelStride();
            //行的间距
            int rowStride = planes[0].getRowStride();
            // Rows can be wider than the image. For example, width 1080, pixelStride 4 and
            // rowStride 4352 give 32 padding bytes, so the bitmap is 1088 px wide and is then
            // cropped to 1080.
            int rowPadding = rowStride - pixelStride * width;
            // 从 ByteBuffer 创建 Bitmap（ARGB_8888 格式）
            Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buffer);
            // 裁剪掉行填充带来的多余宽度
            Bitmap finalBmp = Bitmap.createBitmap(bitmap, 0, 0, width, height);
            // 3. 保存截图到文件（应用外部缓存目录）
            String fileName = "screenshot" + System.currentTimeMillis() + ".png";
            File savePath = new File(screenShotPic, fileName);
            boolean saveResult = BitmapUtils.writeBitmap2File(finalBmp, savePath, Bitmap.CompressFormat.PNG);
            // Only a successful write opens ScreenShotActivity with file_path, which onNewIntent
            // then uploads; a failed one is reported as a failed capture.
            if (saveResult) {
                if (!hasImg) {
                    hasImg = true;
                    context.startActivity(new Intent(context, ScreenShotActivity.class).putExtra("file_path", savePath.getAbsolutePath()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            } else if (!hasImg) {
                EventBusManager.postEvent(new ScreenShotEvent(2, "截图失败"));
            }
            // The frame is closed only after the write. With maxImages 1, the next frame cannot be
            // acquired until then.
            image.close();
            // Cleared at the end of the read, whether the save worked or not, so the next
            // startScreenShot can run.
            loading = false;
        }, 1000);
    }

    /**
     * Creates the folder on first use, and returns the same path on every call.
     */
    private static File getScreenShotFolder(Context context) {
        // 存储到应用外部缓存目录下的 "screenshot" 文件夹
        File screenshotFolder = new File(context.getExternalCacheDir(), "screenshot");

        // 若文件夹不存在，自动创建
        if (!screenshotFolder.exists()) {
            screenshotFolder.mkdirs();
        }

        return screenshotFolder;
    }
}
