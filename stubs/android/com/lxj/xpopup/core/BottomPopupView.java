package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the XPopup library's bottom popup, which no registry serves. show() inflates
 * getImplLayoutId() into this view, runs initPopupContent once, and places the view at the bottom
 * of the activity's content; dismiss() takes it away again.
 */
public abstract class BottomPopupView extends FrameLayout {
    private boolean initialized = false;
    private boolean showing = false;

    public BottomPopupView(Context context) {
        super(context);
    }

    protected abstract int getImplLayoutId();

    protected void initPopupContent() {
    }

    public BottomPopupView show() {
        if (!initialized) {
            LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this, true);
            initialized = true;
            initPopupContent();
        }
        if (getParent() == null) {
            ViewGroup content = ((Activity) getContext()).findViewById(android.R.id.content);
            content.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        showing = true;
        return this;
    }

    public boolean isShow() {
        return showing;
    }

    public void dismiss() {
        showing = false;
        // removed on the next loop, as the real popup does after its animation, so that work the
        // caller posts on its views right after dismiss() still runs
        post(() -> {
            if (!showing && getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
        });
    }
}
