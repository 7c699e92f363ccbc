/*
 * Sends form POST requests for a widget list, daily, monthly and yearly bill settlements, invite
 * registration and asset lists, and passes the parsed results back through
 * OnRequestResultListener. widgetList turns a failed status or bad JSON into onError. The other
 * methods instead give onSuccess or onSuccessList with null for a failed status, missing or empty
 * body, or unparsable JSON, and keep onError for exceptions from the call itself. The monthly and
 * yearly bill methods parse into ResponseListData and report through onSuccessList; the rest use
 * ResponseData and onSuccess.
 */
package io.dcloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalrolor.xst.Config;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Static helpers that POST form bodies to Config.API_URL endpoints. Each call uses a new Thread and a new
 * OkHttpClient. Results are posted to the main looper, so listener methods run on the UI thread,
 * and a null listener makes the result be dropped.
 */
public class NetWork {

    /**
     * Shared formatters that turn the current device date into the bill_day, bill_year and
     * bill_month strings: two-digit day, four-digit year, two-digit month.
     */
    private static SimpleDateFormat dateDaily = new SimpleDateFormat("dd", Locale.getDefault());
    private static SimpleDateFormat dateYear = new SimpleDateFormat("yyyy", Locale.getDefault());
    private static SimpleDateFormat dateMonth = new SimpleDateFormat("MM", Locale.getDefault());
    /**
     * A non-2xx status is turned into an IOException, so the listener gets onError with a message
     * that carries the status code; a body that is not JSON also ends in onError. Gson returns null
     * for an empty body, so onSuccess can receive null.
     */
    public static void widgetList(OnRequestResultListener listener) {
        new Thread(() -> {
            // 创建OkHttpClient实例
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)  // 连接超时时间
                    .readTimeout(60, TimeUnit.SECONDS)     // 读取超时时间
                    .writeTimeout(60, TimeUnit.SECONDS)    // 写入超时时间
                    .retryOnConnectionFailure(true)        // 自动重试
                    .build();

            // 表单参数
            FormBody formBody = new FormBody.Builder().build();

            // 创建请求
            Request request = new Request.Builder()
                    .url(Config.API_URL + "widget/list")
                    .post(formBody)
                    .build();

            try {
                // 执行请求
                Response response = client.newCall(request).execute();

                // 检查请求是否成功
                if (response.isSuccessful() && response.body() != null) {
                    // 获取响应数据
                    String responseData = response.body().string();

                    // 使用Gson解析响应数据
                    Gson gson = new Gson();
                    // Malformed JSON throws a JsonParseException subtype, which is caught below;
                    // valid JSON of another shape parses with the missing fields left at their
                    // defaults.
                    ResponseData responseObj = gson.fromJson(responseData, ResponseData.class);

                    // 切换到主线程更新UI
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (listener != null) {
                            listener.onSuccess(responseObj);
                        }
                    });
                } else {
                    // 处理失败状态码
                    response.close();
                    // Thrown inside the try so the catch below reports it; a 404 gives the message
                    // 请求失败，状态码：404.
                    throw new IOException("请求失败，状态码：" + response.code());
                }
            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
                // 切换到主线程返回错误信息
                String message = e.getMessage();
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener != null) {
                        listener.onError(message);
                    }
                });
            }
        }).start();
    }

    /**
     * Sends token, book_id and the current date split into year, month and day. A non-2xx status,
     * missing or empty body, or unparsable JSON all end in onSuccess(null); only exceptions from
     * the call or body read reach onError.
     */
    public static void getDailyBillSettle(Context context, String token,String book_id, OnRequestResultListener listener) {
        new Thread(() -> {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();

            FormBody formBody = new FormBody.Builder()
                    .add("token", token)
                    .add("book_id", book_id)
                    .add("bill_year", dateYear.format(new Date()))
                    .add("bill_month", dateMonth.format(new Date()))
                    .add("bill_day", dateDaily.format(new Date()))
                    .build();

            Request request = new Request.Builder()
                    .url(Config.API_URL+"bill/getDailyBillSettle")
                    .post(formBody)
                    .build();

            try {
                Response response = client.newCall(request).execute();

                // Stays empty unless the status is 2xx with a body, which makes the parse below
                // skip and the listener receive null.
                String responseData = "";

                if (response.isSuccessful() && response.body() != null) {
                    responseData = response.body().string();
                }
                // Closed before parsing on this path, whether or not the body was read.
                response.close();

                ResponseData responseObj = null;

                if (!responseData.isEmpty()) {
                    try {
                        Gson gson = new Gson();
                        responseObj = gson.fromJson(responseData, ResponseData.class);
                    } catch (Exception e) {
                        e.printStackTrace(); // 解析失败时忽略，保持 responseObj 为 null
                    }
                }

                // Copied into a final local because responseObj is assigned twice and so cannot be
                // captured by the lambda.
                final ResponseData finalResponseObj = responseObj;
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener != null) {
                        listener.onSuccess(finalResponseObj); // 即使是 null 也会调用
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener != null) {
                        listener.onError(e.getMessage());
                    }
                });
            }
        }).start();
    }

    /**
     * Follows the same flow as getDailyBillSettle, but sends only the current year with token and
     * book_id, parses into ResponseListData and reports through onSuccessList.
     */
    public static void getMonthBillSettle(Context context, String token,String book_id, OnRequestResultListener listener) {
        new Thread(() -> {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();

            // Only bill_year is sent; no month or day field.
            FormBody formBody = new FormBody.Builder()
                    .add("token", token)
                    .add("book_id", book_id)
                    .add("bill_year", dateYear.format(new Date()))
                    .build();

            Request request = new Request.Builder()
                    .url(Config.API_URL+"bill/getMonthBillSettle")
                    .post(formBody)
                    .build();

            try {
                Response response = client.newCall(request).execute();

                String responseData = "";

                if (response.isSuccessful() && response.body() != null) {
                    responseData = response.body().string();
                }
                // The response is closed before parsing; the parse works on the string already
                // read.
                response.close();

                ResponseListData responseObj = null;

                // An empty string skips Gson and leaves the result null, which onSuccessList then
                // receives.
                if (!responseData.isEmpty()) {
                    try {
                        Gson gson = new Gson();
                        responseObj = gson.fromJson(responseData, ResponseListData.class);
                    } catch (Exception e) {
                        e.printStackTrace(); // 解析失败时忽略，保持 responseObj 为 null
                    }
                }

                // Final copy for the lambda, since responseObj is reassigned inside the parse
                // block.
                final  ResponseListData finalResponseObj = responseObj;
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener != null) {
                        // List results go to onSuccessList, not onSuccess; null arrives for a
                        // failed status, an empty body or a parse failure.
                        listener.onSuccessList(finalResponseObj); // 即使是 null 也会调用
                    }
                });

            } catch (Exception e) {
                // Errors from execute or from reading the body end here and go to onError with the
                // exception message, which may be null.
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener != null) {
                        listener.onError(e.getMessage());
                    }
                });
            }
        }).start();
    }

    /**
     * Sends the same fields as getMonthBillSettle, the current year with token and book_id, and
     * handles the result the same way; only the endpoint path differs.
     */
    public static void getYearBillSettle(Context context, String token,String book_id, OnRequestResultListener listener) {
        new Thread(() -> {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();

            FormBody formBody = new FormBody.Builder()
                    .add("token", token)
                    .add("book_id", book_id)
                    .add("bill_year", dateYear.format(new Date()))
                    .build();

            Request request = new Request.Builder()
                    .url(Config.API_URL+"bill/getYearBillSettle")
                    .post(formBody)
                    .build();

            try {
                Response response = client.newCall(request).execute();

                String responseData = "";

                // The body is read only on a 2xx status with a body present; otherwise
                // responseData stays empty and the listener gets null.
                if (response.isSuccessful() && response.body() != null) {
                    responseData = response.body().string();
                }
                response.close();

                ResponseListData responseObj = null;

                if (!responseData.isEmpty()) {
                    try {
                        Gson gson = new Gson();
                        // A parse failure is printed and ignored, so the listener cannot tell bad
                        // JSON from a failed status.
                        responseObj = gson.fromJson(responseData, ResponseListData.class);
                    } catch (Exception e) {
                        e.printStackTrace(); // 解析失败时忽略，保持 responseObj 为 null
                    }
                }

                final  ResponseListData finalResponseObj = responseObj;
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Runs on the main looper, so onSuccessList may update the UI directly.
                    if (listener != null) {
                        listener.onSuccessList(finalResponseObj); // 即使是 null 也会调用
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener != null) {
                        listener.onError(e.getMessage());
                    }
                });
            }
        }).start();
    }

    /**
     * Sends only the token, to invite/register, and reports ResponseData through onSuccess under
     * the same null rules as getDailyBillSettle.
     */
    public static void getInviteCode(Context context, String token, OnRequestResultListener listener) {
        new Thread(() -> {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();

            FormBody formBody = new FormBody.Builder()
                    .add("token", token)
                    .build();

            Request request = new Request.Builder()
                    .url(Config.API_URL+"invite/register")
                    .post(formBody)
                    .build();

            try {
                Response response = client.newCall(request).execute();

                String responseData = "";

                // A non-2xx status is not reported as an error here; it only leaves responseData
                // empty.
                if (response.isSuccessful() && response.body() != null) {
                    responseData = response.body().string();
                }
                response.close();

                ResponseData responseObj = null;

                if (!responseData.isEmpty()) {
                    try {
                        Gson gson = new Gson();
                        // Parsed into ResponseData, the same type getDailyBillSettle and
                        // getAssetList use.
                        responseObj = gson.fromJson(responseData, ResponseData.class);
                    } catch (Exception e) {
                        e.printStackTrace(); // 解析失败时忽略，保持 responseObj 为 null
                    }
                }

                final ResponseData finalResponseObj = responseObj;
                // Posted to the main looper, so the listener runs on the UI thread after this
                // worker thread has moved on.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener != null) {
                        listener.onSuccess(finalResponseObj); // 即使是 null 也会调用
                    }
                });

            } catch (Exception e) {
                // Only exceptions reach onError, such as a timeout after the 60-second limits or a
                // failed connection after its retry.
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener != null) {
                        listener.onError(e.getMessage());
                    }
                });
            }
        }).start();
    }

    /**
     * Same flow as getInviteCode, with only the token sent, to asset/lists, and ResponseData
     * reported through onSuccess.
     */
    public static void getAssetList(Context context, String token, OnRequestResultListener listener) {
        new Thread(() -> {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();

            FormBody formBody = new FormBody.Builder()
                    .add("token", token)
                    .build();

            Request request = new Request.Builder()
                    .url(Config.API_URL+"asset/lists")
                    .post(formBody)
                    .build();

            try {
                Response response = client.newCall(request).execute();

                String responseData = "";

                if (response.isSuccessful() && response.body() != null) {
                    responseData = response.body().string();
                }
                // Closed on every path that gets past execute without an exception.
                response.close();

                ResponseData responseObj = null;

                // The parse is skipped on an empty body, so the listener gets null.
                if (!responseData.isEmpty()) {
                    try {
                        Gson gson = new Gson();
                        responseObj = gson.fromJson(responseData, ResponseData.class);
                    } catch (Exception e) {
                        e.printStackTrace(); // 解析失败时忽略，保持 responseObj 为 null
                    }
                }

                final ResponseData finalResponseObj = responseObj;
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener != null) {
                        // onSuccess runs on the UI thread and must handle null, which arrives for
                        // a failed status, an empty body or unparsable JSON.
                        listener.onSuccess(finalResponseObj); // 即使是 null 也会调用
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The message is read inside the posted lambda, on the main thread, from the
                    // captured exception.
                    if (listener != null) {
                        listener.onError(e.getMessage());
                    }
                });
            }
        }).start();
    }


}
