package io.dcloud;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dalrolor.xst.R;
import com.lxj.xpopup.core.BottomPopupView;

/**
 * Bottom popup that shows a capture failure's text; its button closes the screenshot screen.
 */
public class TestDialog extends BottomPopupView {
    private String text;

    public TestDialog(Context context, String text) {
        super(context);
        this.text = text;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popupview_test;
    }

    @Override
    protected void initPopupContent() {
        super.initPopupContent();
        ((TextView) findViewById(R.id.tv)).setText(text);
        findViewById(R.id.tv_know).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                EventBusManager.postEvent(new ScreenShotEvent(true));
            }
        });
    }
}
