/*
 * Bottom popup with one acknowledge button; tapping it dismisses the popup and, 500 ms later,
 * posts ScreenShotEvent(true), the same event DetectionDialog posts after a bill is saved.
 */
package io.dcloud;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.dalrolor.xst.R;
import com.lxj.xpopup.core.BottomPopupView;

public class FailDialog extends BottomPopupView {
    public FailDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popupview_fail;
    }
    @Override
    protected void initPopupContent() {
        super.initPopupContent();
        findViewById(R.id.tv_know).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // The delayed post goes through the tapped view's message queue after dismiss has
                // started.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBusManager.postEvent(new ScreenShotEvent(true));
                    }
                },500);
            }
        });
    }
}
