/*
 * Bottom popup that shows the recognized expense after a successful upload. It takes the JSON text
 * ScreenShotActivity builds from the response data, reads datetime, amount, category and icon as
 * strings, and fills the popupview_success layout. The icon is loaded by URL through GlideUtil.
 * Its confirm button dismisses the popup and, 500 ms later, posts the close event that makes
 * ScreenShotActivity finish.
 */
package io.dcloud;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrolor.xst.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lxj.xpopup.core.BottomPopupView;

public class SuccessDialog  extends BottomPopupView {


    public SuccessDialog(Context context, String response) {
        super(context);
        // Kept as raw text until initPopupContent parses it when the popup is built.
        json = response;
    }

    private String json;

    @Override
    protected int getImplLayoutId() {
        return R.layout.popupview_success;
    }

    @Override
    protected void initPopupContent() {
        super.initPopupContent();

        Log.d("SuccessDialog",json);
        // The text must be a JSON object with all four keys present and not null. get returns null
        // for a missing key, and getAsString on that null throws.
        JsonObject data = JsonParser.parseString(json).getAsJsonObject();

        String datetime = data.get("datetime").getAsString();
        String amount = data.get("amount").getAsString();
        String category = data.get("category").getAsString();
        String icon = data.get("icon").getAsString();

        TextView tv_category = findViewById(R.id.category);
        TextView tv_datetime= findViewById(R.id.datetime);
        TextView tv_amount= findViewById(R.id.amount);

        ImageView iv_icon= findViewById(R.id.icon);

        tv_category.setText(category);
        tv_datetime.setText(datetime);
        // The amount shows as a charge, so "12.50" displays as "-￥12.50".
        tv_amount.setText("-￥"+amount);
        GlideUtil.loadUrl(getContext(),icon,iv_icon);

        findViewById(R.id.tv_success).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(); // 隐藏（关闭）弹窗
                // The popup is dismissed first, and the close event follows 500 ms later through
                // the button view's handler.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBusManager.postEvent(new ScreenShotEvent(true)); // 通知关闭截图页
                    }
                },500);
            }
        });
    }
}
