/*
 * Runs the screen capture and upload flow for a book. start() opens the activity with a book id
 * and token, and it asks for screen capture consent. When consent is given, it starts
 * MediaProjectionService with the result and moves its task to the back. ScreenShotUtils later
 * reopens it with a "file_path" extra, and onNewIntent then uploads that file through
 * sendPostRequest and shows SuccessDialog or FailDialog. EventBus events posted during capture
 * open the progress DetectionDialog, replace it with a failure dialog, or finish the activity. A
 * static permission helper keeps its one pending callback in a static field until the matching
 * result arrives.
 */
package io.dcloud;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dalrolor.xst.Config;
import com.dalrolor.xst.R;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lxj.xpopup.XPopup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScreenShotActivity extends AppCompatActivity {
    /**
     * Separates the capture consent result from DetectionDialog.CHOOSE_HEAD_PICTURE in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_SCREEN_CAPTURE = 1001; // 请求码
    /**
     * Set and cleared only by mConn's callbacks, so it stays null unless a bind through mConn
     * connects.
     */
    MediaProjectionService mService;
    /**
     * Assigned only in the capture branch of onNewIntent, and startScreenShot reads it, so
     * startScreenShot must run after that assignment.
     */
    ScreenShotManager screenShotManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        // Missing extras give bookId 0 and a null token. onNewIntent never rereads these extras,
        // so later uploads reuse the values from the first launch.
        bookId = getIntent().getIntExtra("book_id", 0);
        token = getIntent().getStringExtra("token");
        // A fresh launch always prompts for consent. The cached consent in ScreenShotManager is
        // checked only when the activity is reopened without a file path.
        requestScreenshotPermission(this, REQUEST_CODE_SCREEN_CAPTURE);
        // Passing zero for both animations removes the transition, so the empty layout opens with
        // no visible animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the relaunch from ScreenShotUtils after a saved frame carries file_path. Any other
        // new intent starts another capture.
        if (intent.hasExtra("file_path")) {
            String path = intent.getStringExtra("file_path");
            try {
                // sendPostRequest posts both callbacks to the main looper, so the listener can
                // touch dialogs and views directly.
                sendPostRequest(path, token, bookId, new OnRequestResultListener() {
                    @Override
                    public void onSuccess(ResponseData body) {
                        // The progress dialog is closed before either result dialog opens, so the
                        // two never show together.
                        if (detectionDialog != null && detectionDialog.isShow()) {
                            detectionDialog.dismiss();
                        }
                        Log.e("请求成功：", body.toString());
                        // code is the server's own status field. onSuccess runs only for a
                        // successful HTTP response, so a 2xx reply whose code is not 200 still
                        // ends in FailDialog.
                        if (body.code == 200) {
                            // The data is turned back into JSON text because SuccessDialog takes a
                            // String and parses datetime, amount, category and icon from it.
                            String json = objectToJson(body.getData());
                            SuccessDialog customPopup = new SuccessDialog(ScreenShotActivity.this, json);
                            // Back press, outside taps and drag are all disabled, so the popup
                            // closes only through its own controls.
                            new XPopup.Builder(ScreenShotActivity.this)
                                    .dismissOnBackPressed(false)
                                    .dismissOnTouchOutside(false)
                                    .enableDrag(false)
                                    .navigationBarColor(Color.TRANSPARENT)
                                    .statusBarBgColor(Color.TRANSPARENT)
                                    .shadowBgColor(Color.TRANSPARENT)
                                    .asCustom(customPopup)
                                    .show();
                        } else {
                            FailDialog failDialog = new FailDialog(ScreenShotActivity.this);
                            new XPopup.Builder(ScreenShotActivity.this)
                                    .dismissOnBackPressed(false)
                                    .dismissOnTouchOutside(false)
                                    .enableDrag(false)
                                    .navigationBarColor(Color.TRANSPARENT)
                                    .statusBarBgColor(Color.TRANSPARENT)
                                    .shadowBgColor(Color.TRANSPARENT)
                                    .asCustom(failDialog)
                                    .show();
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        // Shown as a failed capture: the progress popup closes and the text shows.
                        Log.e("请求失败：", errorMsg);
                        EventBusManager.postEvent(new ScreenShotEvent(2, errorMsg));
                    }
                });
            } catch (Exception e) {

            }
        } else {
            // The manager is a process-wide singleton, so a projection manager or consent stored
            // earlier is still there on this call.
            screenShotManager = ScreenShotManager.getInstance();
            // 全局复用同一个 MediaProjectionManager 实例
            if(screenShotManager.getProjectionManager() == null) {
                // The projection manager is fetched and stored only once, and later calls reuse
                // the stored instance.
                MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                screenShotManager.setProjectionManager(projectionManager);
            }

            // 已有缓存的截图授权则直接截图，否则重新申请授权
            if (screenShotManager.getScreenshotIntent() != null) {
                // Reuses the cached result code and consent Intent, so no consent dialog is shown.
                startScreenShot();
            }else {
                requestScreenshotPermission(this, REQUEST_CODE_SCREEN_CAPTURE);
            }
        }
    }


    /**
     * The system service comes from this activity, but the consent screen is started from the
     * given activity, so the result goes to that activity's onActivityResult. If the manager is
     * null, nothing is started and this activity stays open.
     */
    public void requestScreenshotPermission(Activity activity, int requestCode) {
        // 1. 获取 MediaProjectionManager（用于创建授权 Intent）
        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (mediaProjectionManager == null) return;

        // 2. 创建截图授权 Intent
        Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();

        // 3. 启动 Activity 请求权限，结果在 onActivityResult 中处理
        activity.startActivityForResult(captureIntent, requestCode);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Capture consent and the picture picker both come back here, and requestCode tells them
        // apart.
        if (requestCode == REQUEST_CODE_SCREEN_CAPTURE) {
            if (resultCode == RESULT_OK && data != null) {
                // 用户同意截图权限，获取到 resultCode 和 intent
                // 启动前台 Service 处理截图逻辑
                Intent serviceIntent = new Intent(this, MediaProjectionService.class);
                // These two extras are the pair MediaProjectionManager.getMediaProjection needs,
                // under the key names the service reads.
                serviceIntent.putExtra("resultCode", resultCode);
                serviceIntent.putExtra("data", data);
                MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                try {
                    // 启动服务
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Android 8.0+ 必须用 startForegroundService
                        startForegroundService(serviceIntent);
                    } else {
                        // 低于 Android 8.0 用 startService
                        startService(serviceIntent);
                    }
                } catch (Exception e) {
                }
                // With nonRoot false, the task moves back only when this activity is the root of
                // its task. Otherwise the call returns false and nothing moves.
                moveTaskToBack(false);
            } else {
                // 用户取消授权
                finish();
            }
        } else if (requestCode == DetectionDialog.CHOOSE_HEAD_PICTURE && resultCode == RESULT_OK && data != null
                && detectionDialog != null) {
            // The picked picture is copied into the cache, since addImg takes a file path.
            File picked = new File(getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
            // The content URI is copied byte for byte into the cache. try-with-resources closes
            // both streams even when the copy fails.
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 FileOutputStream out = new FileOutputStream(picked)) {
                // Copies in 8 KB chunks. read returns -1 at the end of the stream, and only the
                // bytes actually read are written each time.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // Runs only after the whole copy succeeds. On an IOException the dialog gets no
                // image, and a partly written file may stay in the cache.
                detectionDialog.addImg(picked.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used to match onRequestPermissionsResult calls to applyPermission's requests.
     */
    private static final int REQUEST_CODE_PERMISSION = 1002;
    /**
     * Static, so only one request can be pending at a time. A later applyPermission call replaces
     * the stored callback before the earlier result arrives.
     */
    private static RequestPermissionCallBack permissionCallBack;

    /**
     * Asks the activity that context is for the permissions not yet granted. The callback hears
     * success when all are granted, else the result of each one asked for.
     */
    public static void applyPermission(Context context, List<String> permissions, RequestPermissionCallBack callBack) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // If nothing is missing, success is reported at once on the caller's thread and no system
        // dialog appears.
        if (missing.isEmpty()) {
            callBack.requestPermissionSuccess();
            return;
        }
        permissionCallBack = callBack;
        // context must be an Activity, or the cast throws ClassCastException. The stored callback
        // fires only when the result reaches this class's onRequestPermissionsResult.
        ActivityCompat.requestPermissions((Activity) context, missing.toArray(new String[0]), REQUEST_CODE_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes, or with no pending callback, are ignored.
        if (requestCode != REQUEST_CODE_PERMISSION || permissionCallBack == null) {
            return;
        }
        Map<String, Boolean> result = new HashMap<>();
        boolean allGranted = true;
        // Only the permissions that were asked for appear in the map. For example, CAMERA granted
        // and RECORD_AUDIO denied gives {CAMERA=true, RECORD_AUDIO=false} and
        // requestPermissionFail. With empty arrays, allGranted stays true and success is reported.
        for (int i = 0; i < permissions.length; i++) {
            boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            result.put(permissions[i], granted);
            allGranted &= granted;
        }
        // The field is cleared before the callback runs, so a callback that starts a new request
        // keeps its new registration.
        RequestPermissionCallBack callBack = permissionCallBack;
        permissionCallBack = null;
        if (allGranted) {
            callBack.requestPermissionSuccess();
        } else {
            callBack.requestPermissionFail(result);
        }
    }

    public interface RequestPermissionCallBack {
        void requestPermissionSuccess();
        void requestPermissionFail(Map<String, Boolean> result);
    }



    /**
     * Always builds a new DetectionDialog with the current bookId and token. That instance is the
     * one onNewIntent later closes and the picked picture is added to.
     */
    private void showDialog() {
        if (detectionDialog != null && detectionDialog.isShow()) {
            detectionDialog.dismiss();
        }
        detectionDialog = new DetectionDialog(this, this, bookId, token);
        new XPopup.Builder(this)
                .dismissOnBackPressed(false)
                .dismissOnTouchOutside(false)
                .enableDrag(false)
                .navigationBarColor(Color.TRANSPARENT)
                .statusBarBgColor(Color.TRANSPARENT)
                .shadowBgColor(Color.TRANSPARENT)
                .asCustom(detectionDialog)
                .show();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(ScreenShotEvent event) {
        // Type 1 is posted when a capture begins, and type 2 is posted with failure text when
        // capture or upload fails; it replaces the progress popup. A close event comes from
        // SuccessDialog, and it is checked only when the type is neither 1 nor 2.
        if (event.getType() == 1) {
            // The progress dialog opens 500 ms after capture begins.
            HandlerTool.instance().postDelayed(this::showDialog, 500);
        } else if (event.getType() == 2) {
            HandlerTool.instance().postDelayed(() -> {
                if (detectionDialog != null && detectionDialog.isShow()) {
                    detectionDialog.dismiss();
                }
                // For type 2 events, getFilePath carries the failure text that TestDialog shows.
                TestDialog failDialog = new TestDialog(this, event.getFilePath());
                new XPopup.Builder(this)
                        .dismissOnBackPressed(false)
                        .dismissOnTouchOutside(false)
                        .enableDrag(false)
                        .navigationBarColor(Color.TRANSPARENT)
                        .statusBarBgColor(Color.TRANSPARENT)
                        .shadowBgColor(Color.TRANSPARENT)
                        .asCustom(failDialog)
                        .show();
            }, 500);
        } else if (event.isClose()) {
            // Only a close event that is neither type 1 nor type 2 finishes the activity.
            finish();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The registration lasts until onDestroy, since onStop does not undo it. Events posted while
     * the task is in the back, during capture, still reach onBusEvent.
     */
    @Subscribe
    @Override
    protected void onStart() {
        super.onStart();
        EventBusManager.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusManager.unregister(this);
    }


    /**
     * Sends the same two extras as onActivityResult, so the service handles cached and fresh
     * consent the same way. Unlike there, an exception from starting the service is not caught.
     */
    private void startScreenShot() {
        // 复用缓存的截图授权启动截图服务
        Intent serviceIntent = new Intent(this, MediaProjectionService.class);
        serviceIntent.putExtra("resultCode", screenShotManager.getScreenshotResultCode());
        serviceIntent.putExtra("data", screenShotManager.getScreenshotIntent());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0+ 必须用 startForegroundService
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }


    private DetectionDialog detectionDialog;

    /**
     * FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity. ScreenShotUtils passes
     * any Context here.
     */
    public static void start(Context context, int bookId, String token) {
        Intent intent = new Intent(context, ScreenShotActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("book_id", bookId);
        intent.putExtra("token", token);
        context.startActivity(intent);
    }

    private ServiceConnection mServiceConnection;
    /**
     * Keeps a reference to the bound service while it is connected and drops it on disconnect.
     */
    ServiceConnection mConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((MediaProjectionService.ScreenShotServiceBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };


    /**
     * Read once in onCreate from the launch intent and sent with every upload and DetectionDialog.
     */
    private String token;
    private int bookId;

    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
        return super.moveTaskToBack(nonRoot);
    }

    /**
     * Returns "" for null input or when Gson throws. Otherwise it returns Gson's default JSON,
     * which leaves out null fields.
     */
    public static String objectToJson(Object obj) {
        // 空对象处理
        if (obj == null) {
            return "";
        }

        try {
            // Gson 是常用的 JSON 工具库，也可使用 Jackson、FastJson 等
            Gson gson = new Gson();
            return gson.toJson(obj);
        } catch (Exception e) {
            e.printStackTrace();
            // 转换失败时返回空字符串
            return "";
        }
    }

    /**
     * Re-encodes as JPEG, starting at quality 100 and stepping down by 5. Each pass overwrites
     * compressed_<name> next to the source. Returns null if decoding fails or any exception
     * occurs.
     */
    private static File compressImageTo100KB(File sourceFile) {
        try {
            // 1. 解码图片为Bitmap
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), options);
            if (bitmap == null) return null;

            // 2. 循环调整质量，直到满足100KB要求
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int quality = 100;
            File compressedFile = new File(sourceFile.getParent(), "compressed_" + sourceFile.getName());

            // Quality drops only after a pass is written, so the passes run at 100, 95, … down to
            // 10. That is at most 19 encodes, and the file always holds the last one.
            do {
                baos.reset(); // 清空流
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos); // 按质量压缩
                byte[] data = baos.toByteArray();

                // 保存到文件
                FileOutputStream fos = new FileOutputStream(compressedFile);
                fos.write(data);
                fos.flush();
                fos.close();

                quality -= 5; // 每次降低5%质量，平衡压缩效率和体积
            } while (baos.size() / 1024 > 100 && quality >= 10); // 直到小于100KB或质量过低

            bitmap.recycle(); // 释放Bitmap内存
            return compressedFile;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uploads the file as multipart form data with the token and book id. Every outcome it handles
     * reaches the listener on the main thread, including the missing-file case, which is posted
     * rather than called directly.
     */
    public static void sendPostRequest(String filePath, String token, int bookId, OnRequestResultListener listener) {
        // 1. 校验文件
        File file = new File(filePath);
        if (!file.exists() || !file.isFile()) {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                if (listener != null) listener.onError("本地图片文件不存在或不是有效文件");
            });
            return;
        }

        // 2. 打印压缩后图片大小
        long fileSize = file.length() / 1024;
        Log.d("ImageCompress", "压缩后图片大小：" + fileSize + "KB");

        // 3. 子线程请求
        new Thread(() -> {
            // Each call builds its own client with 60-second connect, read and write timeouts.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true) // 添加重试
                    .build();

            // 构建请求体
            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("image", file.getName(),
                            RequestBody.create(file, MediaType.parse("image/jpeg")))
                    .addFormDataPart("token", token)
                    .addFormDataPart("book_id", String.valueOf(bookId))
                    .build();

            // 构建请求
            Request request = new Request.Builder()
                    .url(Config.API_URL + "openai/analyzeImage")
                    .post(requestBody)
                    .build();

            try {
                // 同步执行请求（子线程中）
                Response response = client.newCall(request).execute();

                // 处理响应
                if (response.isSuccessful() && response.body() != null) {
                    // string() reads the whole body and closes it.
                    String responseBody = response.body().string();
                    ResponseData responseData = new Gson().fromJson(responseBody, ResponseData.class);
                    // 回调到主线程
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                        if (listener != null) listener.onSuccess(responseData);
                    });
                } else {
                    response.close();
                    // Throws into the catch below, so a non-2xx status reaches onError as the
                    // status-code message.
                    throw new IOException("请求失败，状态码：" + response.code());
                }
            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
                String errorMsg = e.getMessage();
                // Any exception message containing "timeout" is replaced with the fixed timeout
                // text. Other messages pass through as they are, and may be null.
                if (errorMsg != null && errorMsg.contains("timeout")) {
                    errorMsg = "请求超时（图片上传/接口响应过慢），请检查网络或稍后重试";
                }
                final String finalErrorMsg = errorMsg;
                // 回调到主线程
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                    if (listener != null) listener.onError(finalErrorMsg);
                });
            }
        }).start();
    }

    /**
     * sendPostRequest posts every call on this interface to the main looper.
     */
    public interface OnRequestResultListener {
        void onSuccess(ResponseData responseData);
        void onError(String errorMsg);
    }
}
