package io.dcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrolor.xst.Config;
import com.dalrolor.xst.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DetectionDialogTest extends ServerTestBase {
    private ScreenShotActivity activity;
    private DetectionDialog dialog;

    /** ScreenShotActivity shows the popup when a capture begins. */
    @Before
    public void showPopup() throws Exception {
        Intent screen = new Intent(app, ScreenShotActivity.class).putExtra("book_id", 1).putExtra("token", TOKEN);
        activity = Robolectric.buildActivity(ScreenShotActivity.class, screen).setup().get();
        shadowOf(activity).clearNextStartedActivities();
        EventBusManager.postEvent(new ScreenShotEvent(1));
        idle(600);
        dialog = find(DetectionDialog.class);
        assertNotNull(dialog);
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private <T extends View> T find(Class<T> type) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            if (type.isInstance(content.getChildAt(i))) {
                return type.cast(content.getChildAt(i));
            }
        }
        return null;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    /** Picks a category in BookTypeDialog, as the user does: the row, then confirm. */
    private void chooseCategory(int row) throws Exception {
        click(dialog, R.id.lly_type);
        idle(600);
        BookTypeDialog types = find(BookTypeDialog.class);
        RecyclerView list = types.findViewById(R.id.recycler_view);
        await(() -> list.getAdapter().getItemCount() > 0 && list.findViewHolderForAdapterPosition(row) != null);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        click(types, R.id.tv_confirm);
    }

    private void chooseToday() {
        click(dialog, R.id.lly_time);
        Dialog time = ShadowDialog.getLatestDialog();
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), ((NumberPicker) time.findViewById(R.id.wp_year)).getValue());
        time.findViewById(R.id.tv_confirm).performClick();
    }

    private String settleToday() throws Exception {
        Calendar now = Calendar.getInstance();
        return post("bill/getDailyBillSettle", "token", TOKEN, "book_id", "1", "bill_year", "" + now.get(Calendar.YEAR),
                "bill_month", "" + (now.get(Calendar.MONTH) + 1), "bill_day", "" + now.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void addsABillWithCategoryAccountDateAndPicture() throws Exception {
        chooseCategory(0);
        assertEquals("餐饮", text(dialog, R.id.tv_type));
        ((EditText) dialog.findViewById(R.id.et_amount)).setText("23.5");
        chooseToday();
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH), text(dialog, R.id.tv_time));

        click(dialog, R.id.lly_account);
        Dialog accounts = ShadowDialog.getLatestDialog();
        RecyclerView rows = accounts.findViewById(R.id.recycler_view);
        await(() -> rows.getAdapter().getItemCount() == 3 && rows.findViewHolderForAdapterPosition(1) != null);
        assertEquals("不计入账户", text(rows.findViewHolderForAdapterPosition(0).itemView, R.id.tv_name));
        assertTrue(rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lly_bg).isSelected());
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        accounts.findViewById(R.id.tv_add).performClick();
        assertEquals("现金", text(dialog, R.id.tv_account));

        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        click(dialog, R.id.iv_add);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, ScreenShotActivity.RESULT_OK,
                new Intent().setData(Uri.fromFile(billPicture("receipt"))));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.iv_del).getVisibility());

        click(dialog, R.id.tv_complete);
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("loading"));
        await(() -> "记账成功".equals(ShadowToast.getTextOfLatestToast()));
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("loading")); // kept until the bill is in
        assertTrue(settleToday().contains("\"expenditure\":23.5"));
        assertTrue(post("asset/lists", "token", TOKEN).contains("\"balance\":\"476.50\""));
        assertEquals(1, server.uploads.size());
        idle(600);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("loading") == null);
        assertTrue(activity.isFinishing()); // closes as after a recognised bill, no failure popup
    }

    @Test
    public void completeChecksCategoryThenAmountThenDateAndSkipsADeletedPicture() throws Exception {
        dialog.addImg(billPicture("receipt").getAbsolutePath());
        click(dialog, R.id.iv_del);
        assertEquals(View.GONE, dialog.findViewById(R.id.iv_del).getVisibility());
        click(dialog, R.id.tv_complete);
        assertEquals("请选择支出分类", ShadowToast.getTextOfLatestToast());
        click(dialog, R.id.tv_income);
        click(dialog, R.id.tv_complete);
        assertEquals("请选择收入分类", ShadowToast.getTextOfLatestToast());
        chooseCategory(0);
        click(dialog, R.id.tv_complete);
        assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.et_amount)).setText("8");
        click(dialog, R.id.tv_complete);
        assertEquals("请选择时间", ShadowToast.getTextOfLatestToast());
        chooseToday();
        String api = Config.API_URL;
        Config.API_URL = server.apiUrl().replace("/api/v5/", "/gone/");
        click(dialog, R.id.tv_complete);
        await(() -> "请求失败，状态码：404".equals(ShadowToast.getTextOfLatestToast()));
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("loading"));
        Config.API_URL = api;
        click(dialog, R.id.tv_complete);
        await(() -> "记账成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(settleToday().contains("\"income\":8"));
        assertEquals(0, server.uploads.size());
    }

    @Test
    public void switchingTypeKeepsEachTypesChoice() throws Exception {
        chooseCategory(1);
        assertEquals("交通", text(dialog, R.id.tv_type));
        click(dialog, R.id.tv_income);
        assertEquals("请选择", text(dialog, R.id.tv_type));
        click(dialog, R.id.lly_type);
        idle(600);
        BookTypeDialog types = find(BookTypeDialog.class);
        RecyclerView list = types.findViewById(R.id.recycler_view);
        await(() -> list.getAdapter().getItemCount() == 2);
        click(types, R.id.tv_confirm);
        assertEquals("请选择相关类型", ShadowToast.getTextOfLatestToast());
        click(dialog, R.id.tv_pay);
        assertEquals("交通", text(dialog, R.id.tv_type));
    }

    @Test
    public void deletedCategoriesAreLeftOut() throws Exception {
        click(dialog, R.id.lly_type);
        idle(600);
        RecyclerView list = find(BookTypeDialog.class).findViewById(R.id.recycler_view);
        await(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(3, list.getAdapter().getItemCount());

        // a token the server no longer knows: nothing is listed and the answer's msg shows
        server.data.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("token", "expired");
        click(find(BookTypeDialog.class), R.id.iv_close);
        click(dialog, R.id.lly_type);
        idle(600);
        BookTypeDialog refused = find(BookTypeDialog.class);
        await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((RecyclerView) refused.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void deniedGalleryPermissionSaysSo() {
        click(dialog, R.id.iv_add);
        activity.onRequestPermissionsResult(1002, new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("请前往系统设置开启相册权限", ShadowToast.getTextOfLatestToast());
    }
}
