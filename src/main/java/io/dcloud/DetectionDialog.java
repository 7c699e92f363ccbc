/*
 * Bottom popup for entering one bill: the user picks expense or income, a category from
 * BookTypeDialog, a date from TimeDialog, an account from AccountDialog, an amount, and optionally
 * an image. The fields below hold these choices between taps, and the complete button reads them.
 * When an image is attached, sendPostRequest uploads it first and its returned URL is passed on to
 * addBill. Both requests run on their own worker threads and hand results back through the main
 * looper. Progress is reported to other screens only through ScreenShotEvent posts on
 * EventBusManager.
 */
package io.dcloud;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dalrolor.xst.Config;
import com.dalrolor.xst.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BottomPopupView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class DetectionDialog extends BottomPopupView {
    /**
     * Request code passed to startActivityForResult for the gallery pick; the host activity's
     * result handling has to check for this same value.
     */
    public static final int CHOOSE_HEAD_PICTURE = 10001;
    /**
     * The context this popup was created with.
     */
    private Context context;
    /**
     * Category ids for the two tabs; 0 means none chosen yet, and the complete button refuses to
     * submit while the id for the current tab is still 0.
     */
    private int book_incomeId = 0;
    private int book_payId = 0;
    /**
     * Sent as asset_id in the bill form; it stays 0 when no account was picked in AccountDialog.
     */
    private int asset_id = 0;
    /**
     * Name and icon are kept per tab, so switching tabs shows that tab's last choice again; an
     * empty icon string makes the tab show the placeholder drawable.
     */
    private String payName = "请选择";
    private String incomeName = "请选择";
    private String payIcon = "";
    private String incomeIcon = "";
    /**
     * 1 is the expense tab and 2 the income tab; the value goes to BookTypeDialog and is sent as
     * the bill's "type" field.
     */
    private int type = 1;
    private AppCompatActivity activity;
    private int book_id;
    private String token;
    private ImageView iv_add;
    private ImageView iv_del;
    /**
     * Image to attach to the bill; null means no image, so the complete button skips the upload
     * step.
     */
    private File file = null;
    private BookTypeDialog bookTypeDialog;
    public DetectionDialog(@NonNull Context context, AppCompatActivity activity, int book_id, String token) {
        super(context);
        this.activity = activity;
        this.context = context;
        this.book_id = book_id;
        this.token = token;
    }
    /**
     * Does nothing until initPopupContent has found iv_add. The file field is assigned before the
     * existence check, so a path that does not exist still replaces it while the preview stays
     * unchanged.
     */
    public void addImg(String path){
        if(iv_add != null){
            file = new File(path);
            //解析为Bitmap并显示
            String imagePath = file.getAbsolutePath();
            if (file.exists()) {
                // Decodes the whole file at full size into the preview.
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                iv_add.setImageBitmap(bitmap);
                iv_del.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popupview_detection;
    }
    @Override
    protected void initPopupContent() {
        super.initPopupContent();
        TextView tv_pay = findViewById(R.id.tv_pay);
        TextView tv_income = findViewById(R.id.tv_income);
        ImageView iv_type = findViewById(R.id.iv_type);
        iv_add = findViewById(R.id.iv_add);
        iv_del = findViewById(R.id.iv_del);
        TextView tv_type = findViewById(R.id.tv_type);
        TextView tv_time = findViewById(R.id.tv_time);
        EditText et_amount = findViewById(R.id.et_amount);
        TextView tv_ai = findViewById(R.id.tv_ai);
        TextView tv_account = findViewById(R.id.tv_account);
        View v_line = findViewById(R.id.v_line);
        // This popup always shows the AI entry and its divider line.
        tv_ai.setVisibility(VISIBLE);
        v_line.setVisibility(VISIBLE);
        // Builds the media permission list by SDK level; from 34 on it also asks for the partial
        // "user selected" media access.
        iv_add.setOnClickListener(view -> {
            List<String> list = new ArrayList<>();
            if(Build.VERSION.SDK_INT>=34){
                list.add(Manifest.permission.READ_MEDIA_IMAGES);
                list.add(Manifest.permission.READ_MEDIA_VIDEO);
                list.add(Manifest.permission.READ_MEDIA_AUDIO);
                list.add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
            }else {
                list.add(Manifest.permission.READ_MEDIA_IMAGES);
                list.add(Manifest.permission.READ_MEDIA_VIDEO);
            }
            // On grant it opens the gallery through the activity, so the picked image arrives in
            // the activity's result callback, not in this view.
            ScreenShotActivity.applyPermission(context, list, new ScreenShotActivity.RequestPermissionCallBack() {
                @Override
                public void requestPermissionSuccess() {
                    // 打开相册
                    Intent intentPicture = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intentPicture.setType("image/*");
                    activity.startActivityForResult(intentPicture, DetectionDialog.CHOOSE_HEAD_PICTURE);
                }

                @Override
                public void requestPermissionFail(Map<String, Boolean> result) {
                    Toast.makeText(context,"请前往系统设置开启相册权限",Toast.LENGTH_SHORT).show();
                }
            });
        });
        tv_ai.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBusManager.postEvent(new ScreenShotEvent(3));
            }
        });
        iv_del.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restores the add icon and clears file, so a later submit posts the bill without
                // uploading anything.
                iv_add.setImageResource(R.drawable.ic_addimg);
                iv_del.setVisibility(GONE);
                file = null;
            }
        });
        // Switching tabs only restyles the two labels and shows that tab's stored name and icon;
        // the ids chosen for each tab are kept.
        tv_pay.setOnClickListener(view -> {
            type = 1;
            setType(tv_pay,"#ffffffff",R.drawable.bg_5bd2dd_yq50);
            setType(tv_income,"#999A9E",R.drawable.bg_f7f7f7_yq50);
            tv_type.setText(payName);
            if(payIcon.equals("")){
                iv_type.setImageResource(R.drawable.ic_zhanwei);
            }else {
                GlideUtil.loadUrl(context,payIcon,iv_type);
            }
        });
        tv_income.setOnClickListener(view -> {
            type = 2;
            tv_type.setText(incomeName);
            setType(tv_income,"#ffffffff",R.drawable.bg_5bd2dd_yq50);
            setType(tv_pay,"#999A9E",R.drawable.bg_f7f7f7_yq50);
            if(incomeIcon.equals("")){
                iv_type.setImageResource(R.drawable.ic_zhanwei);
            }else {
                GlideUtil.loadUrl(context,incomeIcon,iv_type);
            }
        });
        findViewById(R.id.lly_type).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The category dialog opens 500 ms after the tap.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bookTypeDialog = new BookTypeDialog(context,type,book_id,token);
                        new XPopup.Builder(context).dismissOnBackPressed(false).dismissOnTouchOutside(false).enableDrag(false)
                                .navigationBarColor(Color.TRANSPARENT).statusBarBgColor(Color.TRANSPARENT).shadowBgColor(Color.TRANSPARENT).asCustom(bookTypeDialog).show();
                        bookTypeDialog.setOnBookTypeSelectedListener(new BookTypeDialog.OnBookTypeSelectedListener() {
                            @Override
                            public void onSelected(int bookTypeId, String icon,String name) {
                                // The field type is read when the selection arrives, so the choice
                                // goes into the expense or income slots for whichever tab is
                                // active at that moment.
                                if(type == 1){
                                    book_payId = bookTypeId;
                                    payName = name;
                                    tv_type.setText(payName);
                                    payIcon = icon;
                                }else {
                                    incomeName = name;
                                    tv_type.setText(incomeName);
                                    book_incomeId = bookTypeId;
                                    incomeIcon = icon;
                                }
                                GlideUtil.loadUrl(context,icon,iv_type);
                            }
                        });
                    }
                },500);
            }
        });
        findViewById(R.id.iv_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is dismissed first, and ScreenShotEvent(1) is posted 500 ms later
                // through the tapped view's message queue.
                dismiss();
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBusManager.postEvent(new ScreenShotEvent(1));
                    }
                },500);
            }
        });
        findViewById(R.id.lly_time).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Today's date is formatted as yyyy-MM-dd and split on "-" to seed the picker;
                // each part goes through parseInt, so a month part "03" becomes 3.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String timeStamp = dateFormat.format(new Date());
                if (!TextUtils.isEmpty(timeStamp)) {
                    String[] split = timeStamp.split("-");
                    int year = Integer.parseInt(split[0]);
                    int month = Integer.parseInt(split[1]);
                    int day = Integer.parseInt(split[2]);
                    TimeDialog dialog = new TimeDialog(context, year, month, day);
                    dialog.setOnEditSelectedListener(new OnEditSelectedListener() {
                        @Override
                        public void onSelAssetid(int id, String name) {

                        }
                        @Override
                        public void onBirthdaySelected(int year, int month, int day, String timeStamp) {
                            // Written without zero padding, e.g. year, 3 and 7 give "year-3-7";
                            // this exact text is later sent as the bill's "time" field.
                            tv_time.setText(year+"-"+month+"-"+day);
                        }
                    });
                    dialog.show();
                }
            }
        });
        findViewById(R.id.lly_account).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AccountDialog accountDialog = new AccountDialog(context,token);
                accountDialog.setOnEditSelectedListener(new OnEditSelectedListener() {
                    @Override
                    public void onSelAssetid(int id, String name) {
                        // Only the account id and its shown name are kept; the date callback of
                        // the shared listener interface is left empty here.
                        asset_id = id;
                        tv_account.setText(name);
                    }

                    @Override
                    public void onBirthdaySelected(int year, int month, int day, String timeStamp) {

                    }
                });
                accountDialog.show();
            }
        });
        findViewById(R.id.tv_complete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order (category for the active tab, then amount, then time) and
                // stop at the first failure with a toast, before any loading dialog is shown.
                int Book_Cid;
                if(type == 1){
                    if(book_payId == 0){
                        Toast.makeText(context,"请选择支出分类",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Book_Cid =book_payId;
                }else {
                    if(book_incomeId ==0){
                        Toast.makeText(context,"请选择收入分类",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Book_Cid =book_incomeId;
                }
                if(TextUtils.isEmpty(et_amount.getText().toString())){
                    Toast.makeText(context,"请输入金额",Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TextUtils.isEmpty(tv_time.getText().toString())){
                    Toast.makeText(context,"请选择时间",Toast.LENGTH_SHORT).show();
                    return;
                }
                // From here on the loading dialog is dismissed on every path: by addBill once the
                // bill request ends, or by the upload callbacks when the upload fails.
                LoadingDialog loadingDialog =  LoadingDialog.newInstance("记账中...");
                loadingDialog.setMessage("记账中...");
                loadingDialog.show(activity.getSupportFragmentManager(), "loading");
                // Without an image the bill is posted right away with an empty images value;
                // otherwise the image is uploaded first.
                if(file == null){
                    addBill(v,"",Book_Cid,asset_id,loadingDialog,et_amount,tv_time);
                }else {
                    DetectionDialog.sendPostRequest(file, token, new ScreenShotActivity.OnRequestResultListener() {
                        @Override
                        public void onSuccess(ResponseData response) {
                            if (response.getCode() == 200) {
                                Object dataObj = response.getData();
                                // The generic data object is turned back into a JSON tree so the
                                // uploaded image's "fullurl" string can be read from it.
                                JsonObject dataJson = new Gson().toJsonTree(dataObj).getAsJsonObject();
                                String fullurl = dataJson.get("fullurl").getAsString();
                                Log.d("ImageCompress", "图片上传成功，图片地址：" + fullurl);
                                addBill(v,fullurl,Book_Cid,asset_id,loadingDialog,et_amount,tv_time);
                            } else {
                                Toast.makeText(context,response.msg,Toast.LENGTH_SHORT).show();
                                // On success addBill dismisses it once the bill request ends.
                                loadingDialog.dismiss();
                            }
                        }
                        @Override
                        public void onError(String errorMsg) {
                            Toast.makeText(context,errorMsg,Toast.LENGTH_SHORT).show();
                            loadingDialog.dismiss();
                        }
                    });
                }
            }
        });
    }
    /**
     * Runs the upload on a new thread with its own client, using 60 s connect, read and write
     * timeouts. It posts the file as multipart part "file", together with the token, to
     * user/uploadAvatar. The JSON reply is parsed into ResponseData on the worker thread, and only
     * the listener call runs on the main thread. A null listener is allowed; it is checked before
     * each call.
     */
    public static void sendPostRequest(File file, String token, final ScreenShotActivity.OnRequestResultListener listener) {
        // Integer division rounds down, so a 1500-byte file logs as 1 KB.
        long fileSizeKB = file.length() / 1024;
        Log.d("ImageCompress", "压缩后图片大小：" + fileSizeKB + "KB");
        new Thread(() -> {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();
            // The part is always labelled image/jpeg, whatever the file's real format is.
            RequestBody fileBody = RequestBody.create(file, MediaType.parse("image/jpeg"));
            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(), fileBody)
                    .addFormDataPart("token", token)
                    .build();
            Request request = new Request.Builder()
                    .url(Config.API_URL + "user/uploadAvatar")
                    .post(requestBody)
                    .build();
            try {
                Response response = client.newCall(request).execute();
                if (response.isSuccessful() && response.body() != null) {
                    String jsonStr = response.body().string();
                    ResponseData responseData = new Gson().fromJson(jsonStr, ResponseData.class);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (listener != null) {
                            listener.onSuccess(responseData);
                        }
                    });
                } else {
                    // A non-2xx status or missing body closes the response and is rethrown, so it
                    // reaches the listener through onError like a network failure.
                    response.close();
                    throw new IOException("请求失败，状态码：" + response.code());
                }
            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
                String errorMsg = e.getMessage();
                // Any message containing "timeout" is replaced by a fixed message that tells the
                // user to check the network.
                if (errorMsg.contains("timeout")) {
                    errorMsg = "请求超时（图片上传/接口响应过慢），请检查网络或稍后重试";
                }
                String finalErrorMsg = errorMsg;
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener != null) {
                        listener.onError(finalErrorMsg);
                    }
                });
            }
        }).start();
    }
    /**
     * Posts the bill form to bill/add on a new thread. The amount and time are read from the
     * passed views when the form is built, and the type comes from the field at that moment. The
     * images value is the uploaded URL or an empty string.
     */
    private void addBill(final View v, String images, int Book_Cid, int asset_id, LoadingDialog loadingDialog, EditText et_amount, TextView tv_time){
        new Thread(() -> {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();
            FormBody requestBody = new FormBody.Builder()
                    .add("type",String.valueOf(type))
                    .add("book_id",String.valueOf(book_id))
                    .add("amount", et_amount.getText().toString().trim())
                    .add("category_id",String.valueOf(Book_Cid))
                    .add("remark", "")
                    .add("images", images)
                    .add("time", tv_time.getText().toString())
                    .add("token", token)
                    .add("asset_id", String.valueOf(asset_id))
                    .build();
            Request request = new Request.Builder()
                    .url(Config.API_URL + "bill/add")
                    .post(requestBody)
                    .build();
            try {
                Response response = client.newCall(request).execute();
                if (response.isSuccessful()&&response.body() != null) {
                    String jsonStr = response.body().string();
                    ResponseData responseData = new Gson().fromJson(jsonStr, ResponseData.class);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // On a 200 code the popup closes and a toast is shown. The loading dialog
                        // stays up another 500 ms, and then ScreenShotEvent(true) is posted.
                        if (responseData.getCode() == 200) {
                            dismiss();
                            Toast.makeText(context,"记账成功",Toast.LENGTH_SHORT).show();
                            v.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadingDialog.dismiss();
                                    EventBusManager.postEvent(new ScreenShotEvent(true));
                                }
                            },500);
                        }else {
                            // Any other code still closes this popup and shows the server message.
                            dismiss();
                            Toast.makeText(context,responseData.getMsg(),Toast.LENGTH_SHORT).show();
                            loadingDialog.dismiss();
                        }
                    });
                } else {
                    // A non-2xx status or missing body ends like a network error below.
                    response.close();
                    throw new IOException("请求失败，状态码：" + response.code());
                }
            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
                String errorMsg = e.getMessage();
                // On an exception the popup stays open for another try; only the loading dialog is
                // removed and the exception message is shown.
                new Handler(Looper.getMainLooper()).post(() -> {
                    Toast.makeText(context,errorMsg,Toast.LENGTH_SHORT).show();
                    loadingDialog.dismiss();
                });
            }
        }).start();
    }
    /**
     * Sets a tab label's colour from a hex string (Color.parseColor format) and swaps its
     * background drawable.
     */
    public void setType(TextView textView,String color,int bg){
        textView.setTextColor(Color.parseColor(color));
        textView.setBackground(getResources().getDrawable(bg));
    }
}
