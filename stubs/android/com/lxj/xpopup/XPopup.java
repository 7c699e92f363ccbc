package com.lxj.xpopup;

import android.content.Context;

import com.lxj.xpopup.core.BottomPopupView;

/**
 * Stand-in for the XPopup library's builder, which no registry serves. The look options are taken
 * and ignored; asCustom hands back the popup, whose show() does the work.
 */
public class XPopup {

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder dismissOnBackPressed(boolean dismiss) {
            return this;
        }

        public Builder dismissOnTouchOutside(boolean dismiss) {
            return this;
        }

        public Builder enableDrag(boolean enable) {
            return this;
        }

        public Builder navigationBarColor(int color) {
            return this;
        }

        public Builder statusBarBgColor(int color) {
            return this;
        }

        public Builder shadowBgColor(int color) {
            return this;
        }

        public BottomPopupView asCustom(BottomPopupView popupView) {
            return popupView;
        }
    }
}
