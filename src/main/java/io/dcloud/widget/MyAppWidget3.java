/*
 * Keeps a home-screen widget refreshed from a server-supplied list of weighted modules. Each
 * refresh renders at most one chosen entry, as an ad background, a promotion QR code, or today's
 * expense and income. Refreshes start from onUpdate or from a self-renewing half-hour alarm
 * handled in onReceive, and each runs updateAll and then schedules the next alarm. The static
 * token and bookId fields are reloaded from SpUtils in onReceive and read later by the network
 * callbacks, where an empty token selects the logged-out views. Each updateAll builds a single
 * RemoteViews that its callbacks and background threads change and push to every instance of this
 * provider.
 */
package io.dcloud.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.dalrolor.xst.R;
import com.google.gson.Gson;

import io.dcloud.NetWork;
import io.dcloud.OnRequestResultListener;
import io.dcloud.QrUtils;
import io.dcloud.ResponseData;
import io.dcloud.ResponseListData;
import io.dcloud.SpUtils;
import io.dcloud.TimeUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyAppWidget3 extends AppWidgetProvider {

    /**
     * onReceive refreshes only for this action; any other broadcast goes only to the base
     * provider's handling.
     */
    public static final String ACTION_WIDGET_UPDATE = "io.dcloud.ACTION_WIDGET_UPDATE";
    /**
     * Shared by every call and read inside the callbacks; an empty value makes the stats slot show
     * the not-logged-in layout and makes the promotion slot encode the base URL alone.
     */
    private static String token = "";
    private static String bookId = "";
    /**
     * Only configurations whose widget_size equals this value are considered, and nothing here
     * changes it.
     */
    private static String widget_size = "small";
    /**
     * Base of the QR link; a fetched invite code is appended directly after it.
     */
    private static String promotionURL = "https://api.invite.example/?inviteCode=";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
       // 1. 立即触发一次全量刷新
			updateAll(context);
			// 2. 通过 AlarmManager 开启下一次循环
			startAlarm(context);
    }
    @Override
		public void onReceive(Context context, Intent intent) {
			// This runs first, so an APPWIDGET_UPDATE dispatched to onUpdate here refreshes with
			// the token and book id left from the previous broadcast, before they are reloaded
			// below.
			super.onReceive(context, intent);
			SpUtils.init(context);
			token= SpUtils.getToken();
			bookId= SpUtils.getBookId();
			if (ACTION_WIDGET_UPDATE.equals(intent.getAction())) {
				// 在 AlarmManager 触发时持有锁
				    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "widget:wl");
				    // The 10-second timeout drops the lock on its own if the release below is
				    // never reached.
				    wl.acquire(10000); // 持有 10 秒

				// 1. 刷新
				updateAll(context);
				// 2. 续命
				startAlarm(context);
				
							    // Released as soon as updateAll returns and the next alarm is set,
							    // so work handed to callbacks and threads runs outside the lock.
							    wl.release();
			}
		}

		/**
		 * Sets the click target and pushes the views once widgetList returns; rendering of the
		 * chosen entry happens in the callback, whose threads and nested requests push the same
		 * views object again when images or amounts are ready. Any exception during setup is
		 * printed and that refresh is dropped.
		 */
		public static void updateAll(Context context) {
			try {
			AppWidgetManager m = AppWidgetManager.getInstance(context);
			// 1. 绑定对象给 ComponentName，它会自动搜索该组件下所有的 appWidgetId
			int[] appWidgetIds = m.getAppWidgetIds(new ComponentName(context, MyAppWidget3.class));
			// 2. 创建 RemoteViews 对象 (整个更新过程只创建这一个 views)
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout3);

				NetWork.widgetList(new OnRequestResultListener() {
							@Override
							public void onSuccess(ResponseData result) {
								Log.d("日度统计","onSuccess: "+result);
								if (result == null) return;
								// The generic data object is turned back into JSON and parsed as
								// WidgetConfigResponse, so the payload's field names must match
								// that class.
								String json = new Gson().toJson(result.getData());
								WidgetConfigResponse response = new Gson().fromJson(json, WidgetConfigResponse.class);
								// Returning here pushes nothing from the callback, so the widget
								// keeps what the final push in updateAll sent.
								if (response == null || response.getList() == null) return;
								List<WidgetConfigResponse.ModuleBean> modules = response.getList();

								// 权重排序
								if (modules != null && !modules.isEmpty()) {
									// Descending weight: weights 1, 5, 3 become 5, 3, 1, and the
									// stable sort keeps the server's order for equal weights.
									Collections.sort(modules, new Comparator<WidgetConfigResponse.ModuleBean>() {
										@Override
										public int compare(WidgetConfigResponse.ModuleBean o1, WidgetConfigResponse.ModuleBean o2) {
											// 权重高的在前
											return Integer.compare(o2.getWeigh(), o1.getWeigh());
										}
									});
								}
								// Set once an entry is rendered, so the outer loop stops after the
								// first module that produced one.
								boolean back=false;
								for (WidgetConfigResponse.ModuleBean moduleBean : modules) {
									if (back) break;
									List<WidgetConfigResponse.WidgetBean> familiesBeans = moduleBean.getFamilies();
									if (familiesBeans == null || familiesBeans.isEmpty()) continue;
									// Within a module only the first family of matching size is
									// examined; if it is disabled, expired or deleted, the break
									// below still ends this loop and the next module is tried. For
									// example, weight 5 with an expired small entry and weight 3
									// with a valid one shows the weight-3 entry.
									for (WidgetConfigResponse.WidgetBean bean : familiesBeans) {
										// 2. 基础过滤校验
										if (!widget_size.equals(bean.getWidget_size())) continue;
										long end_at = TimeUtils.dateToTimestamp(bean.getEffective_end_at());
										long curr = TimeUtils.getCurrentTimeStamp();
										// The entry must be enabled, carry a deleted flag of 0,
										// and have an end time strictly after now; an end equal to
										// now already excludes it.
										if (bean.isEnabled() && curr < end_at&& bean.getIs_deleted() == 0) {
											final String bgImage = bean.getBackground_image(); // 获取广告url
											Log.d("日度统计","title: "+bean.getTitle()+"    Slot_key "+bean.getSlot_key());
											// 3. 广告类 (custom)
											if ("custom".equals(bean.getSlot_key())) {
												views.setViewVisibility(R.id.widget_data_layout, View.GONE);
												views.setViewVisibility(R.id.widget_not_login_layout, View.GONE);
												views.setViewVisibility(R.id.iv_erweima, View.GONE);
												// Each refresh starts a new thread; the push targets
												// the ComponentName, so it reaches every instance,
												// and it happens even when the download returns
												// null.
												new Thread(new Runnable() {
												    @Override
												    public void run() {
												        // 在后台线程下载 Bitmap 较慢的图片（网络请求放在子线程，避免ANR）
												        Bitmap finalBitmap = getUrlBitmap(bgImage);
												        if (finalBitmap != null) {
												            views.setImageViewBitmap(R.id.widget_bg_ad, finalBitmap);
												        }
												        // 最终统一更新
												        AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, MyAppWidget3.class), views);
												    }
												}).start();
												
												

											} // 4. 推广类 (promotion)
											else if ("promotion".equals(bean.getSlot_key())) {
												views.setViewVisibility(R.id.widget_data_layout, View.GONE);
												views.setViewVisibility(R.id.widget_not_login_layout, View.GONE);
												// The QR view is made visible before any bitmap is
												// set; its image comes from the thread or callback
												// below.
												views.setViewVisibility(R.id.iv_erweima, View.VISIBLE);
												if(TextUtils.isEmpty(token)) {
													new Thread(new Runnable() {
														@Override
														public void run() {
															// 在后台线程下载 Bitmap 较慢的图片（网络请求放在子线程，避免ANR）
															Bitmap finalBitmap = getUrlBitmap(bgImage);
															if (finalBitmap != null) {
																views.setImageViewBitmap(R.id.widget_bg_ad, finalBitmap);
															}
															// Logged out, the QR encodes the base URL with
															// nothing appended, at size 80.
															Bitmap bitmap = QrUtils.createQrBitmap(context, promotionURL, 80); // 将链接转成二维码 Bitmap
															if (bitmap != null) {views.setImageViewBitmap(R.id.iv_erweima, bitmap);}
															AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, MyAppWidget3.class), views);
														}
													}).start();
												}else {
													// The drawing thread starts only when this request
													// reports success; onError does nothing, leaving
													// what the final push in updateAll sent.
													NetWork.getInviteCode(context, token, new OnRequestResultListener() {
														@Override
														public void onSuccess(ResponseData result) {
															try {
																new Thread(new Runnable() {
																	@Override
																	public void run() {
																		// 在后台线程下载 Bitmap 较慢的图片（网络请求放在子线程，避免ANR）
																		Bitmap finalBitmap = getUrlBitmap(bgImage);
																		if (finalBitmap != null) {
																			views.setImageViewBitmap(R.id.widget_bg_ad, finalBitmap);
																		}
																		// If the invite-code request fails or has no data,
																		// this thread pushes nothing, not even the
																		// downloaded background.
																		if (result != null && result.getCode() == 200 && result.getData() != null) {
																			String json = new Gson().toJson(result.getData());
																			InviteCodeBean productNumBean = new Gson().fromJson(json, InviteCodeBean.class);
																			// The QR encodes the base URL followed directly by
																			// the fetched invite code.
																			Bitmap bitmap = QrUtils.createQrBitmap(context, promotionURL + productNumBean.getInvite_code(), 80); // 将链接转成二维码 Bitmap
																			if (bitmap != null) {
																				views.setImageViewBitmap(R.id.iv_erweima, bitmap);
																			}
																			AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, MyAppWidget3.class), views);
																		}
																	}
																}).start();
															} catch (Exception e) {
																e.printStackTrace();
															}
														}
		
														@Override
														public void onError(String msg) {
		
														}
		
														@Override
														public void onSuccessList(ResponseListData result) {
		
														}
													});
												}
											} // 5. 统计类
											else {
												// Logged out, the bill request is skipped; the
												// background thread below runs in both cases.
												if(TextUtils.isEmpty(token)) {
													views.setViewVisibility(R.id.widget_not_login_layout, View.VISIBLE);
													views.setViewVisibility(R.id.widget_data_layout, View.GONE);
													views.setViewVisibility(R.id.iv_erweima, View.GONE);
												}else {
													views.setViewVisibility(R.id.widget_not_login_layout, View.GONE);
													views.setViewVisibility(R.id.iv_erweima, View.GONE);
													views.setViewVisibility(R.id.widget_data_layout, View.VISIBLE);
													// This callback pushes the views once the amounts
													// are set.
													NetWork.getDailyBillSettle(context, token, bookId, new OnRequestResultListener() {
														@Override
														public void onSuccess(ResponseData result) {
															try {
																// A non-200 result, or an exception such as a
																// missing amount, leaves the old text and pushes
																// nothing from this callback.
																if (result != null && result.getCode() == 200) {
																	String json = new Gson().toJson(result.getData());
																	BillSettleBean billSettleBean = new Gson().fromJson(json, BillSettleBean.class);
																	// Each amount is parsed as a double and shown with
																	// two decimals, so 12.5 appears as 12.50.
																	views.setTextViewText(R.id.widget_today_expense, String.format("%.2f", Double.valueOf(billSettleBean.getExpenditure()))); views.setTextViewText(R.id.widget_today_income, String.format("%.2f", Double.valueOf(billSettleBean.getIncome())));
																	AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, MyAppWidget3.class), views);
																}
															} catch (Exception e) {
																e.printStackTrace();
															}
														}
				
														@Override
														public void onError(String msg) {
				
														}
				
														@Override
														public void onSuccessList(ResponseListData result) {
				
														}
													});
												}
												// Runs alongside the bill request; both push the
												// same views object, so each push carries whatever
												// the other has already set on it.
												new Thread(new Runnable() {
													@Override
													public void run() {
														// 在后台线程下载 Bitmap 较慢的图片（网络请求放在子线程，避免ANR）
														Bitmap finalBitmap = getUrlBitmap(bgImage);
														if (finalBitmap != null) {
															views.setImageViewBitmap(R.id.widget_bg_ad, finalBitmap);
														}
														AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, MyAppWidget3.class), views);
													}
												}).start();
											}
											// Reached only after an entry passed the checks above
											// and its rendering was started.
											back=true;

										}
										// 只处理第一个尺寸匹配的配置
										break;
									}
								}
							}

					@Override
					public void onError(String msg) {

					}

					@Override
					public void onSuccessList(ResponseListData result) {

					}
				});
			// The click intent is set before the first push, so every push carries it.
			PendingIntent pendingIntent = PendingIntent.getActivity(
			    context, 0,
			    context.getPackageManager().getLaunchIntentForPackage(
			        context.getPackageName()),
			    PendingIntent.FLAG_IMMUTABLE
			);
			// Tapping the ad background opens the app's launch activity, through request code 0
			// with FLAG_IMMUTABLE.
			views.setOnClickPendingIntent(R.id.widget_bg_ad, pendingIntent);
			// Sends to the ids found at the start, which are every instance present then.
			m.updateAppWidget(appWidgetIds, views);
			} catch (Exception e) {
			e.printStackTrace();
			}
		}

		/**
		 * Each alarm fires once, INTERVAL_HALF_HOUR (1,800,000 ms) from now; the cycle continues
		 * only because onReceive calls this again after each refresh.
		 */
		public static void startAlarm(Context context) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(ACTION_WIDGET_UPDATE); // 指定action
			intent.setComponent(new ComponentName(context, MyAppWidget3.class)); // 确保指定组件
			// Request code 100 plus this action and component must match onDisabled so the alarm
			// can be cancelled there. FLAG_UPDATE_CURRENT keeps a single pending alarm instead of
			// stacking them.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 100, intent,
			    (android.os.Build.VERSION.SDK_INT >= 31) ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
			// 针对 Android 13+ (API 33) 进行权限检查，未授权时不启动精确闹钟
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			  // Without the exact-alarm permission, an inexact alarm keeps the 30-minute cycle.
			  if (!alarmManager.canScheduleExactAlarms()) {
			      // An inexact alarm may arrive late, and the return keeps the exact call below
			      // from being tried.
			      alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
			      return; 
			  }
			}
			long triggerTime = System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR;
			// 使用 setExactAndAllowWhileIdle 解决 Doze 模式下的延迟
			try {
			    // Any exception from the exact call, such as a SecurityException when exact alarms
			    // are not allowed, falls back to a plain set with the same trigger time.
			    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
			} catch (Exception e) {
			    // 兜底：不支持上面的调用时，退回到普通的 set
			    alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
			}
		}
				// Called once the last instance is removed; the instances share this one alarm.
				@Override
				public void onDisabled(Context context) {
					super.onDisabled(context);
					try {
					Intent intent = new Intent(context, MyAppWidget3.class);
					intent.setAction(ACTION_WIDGET_UPDATE);
					// FLAG_NO_CREATE returns the existing pending intent or null, so cancelling
					// never creates one; a failure from cancel is printed and ignored.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(
					        context, 100, intent,
					        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
					);
					AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					alarmManager.cancel(pendingIntent);
					} catch (Exception e) {
					e.printStackTrace();
					}
				}
				// Bitmap 下载接口 (放在子线程调用)
		    public static Bitmap getUrlBitmap(String url) {
		        // Blocking download, so callers run it off the main thread; a null or malformed
		        // URL, an I/O error, or data BitmapFactory cannot decode all give null, and
		        // callers then leave the image unset.
		        try {
		            URL aURL = new URL(url);
		            HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
		            conn.setDoInput(true);
		            conn.connect();
		            Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());
		            conn.disconnect();
		            return bitmap;
		        } catch (Exception e) {
		            e.printStackTrace();
		            return null;
		        }
    }
}
