package io.dcloud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;

import com.dalrolor.xst.R;

import java.util.Calendar;

/**
 * Bottom dialog with year, month and day wheels seeded with the given date (month 1-12). Confirm
 * hands the chosen date and its start-of-day time in milliseconds to the listener.
 */
public class TimeDialog extends Dialog {
    private OnEditSelectedListener onEditSelectedListener;
    private final NumberPicker wp_year;
    private final NumberPicker wp_month;
    private final NumberPicker wp_day;

    public TimeDialog(Context context, int year, int month, int day) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_time);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        wp_year = findViewById(R.id.wp_year);
        wp_month = findViewById(R.id.wp_month);
        wp_day = findViewById(R.id.wp_day);
        wp_year.setMinValue(year - 10);
        wp_year.setMaxValue(year + 10);
        wp_year.setValue(year);
        wp_month.setMinValue(1);
        wp_month.setMaxValue(12);
        wp_month.setValue(month);
        wp_day.setMinValue(1);
        updateDays();
        wp_day.setValue(day);
        // the last day follows the chosen year and month
        wp_year.setOnValueChangedListener((picker, oldVal, newVal) -> updateDays());
        wp_month.setOnValueChangedListener((picker, oldVal, newVal) -> updateDays());
        findViewById(R.id.tv_cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.tv_confirm).setOnClickListener(v -> {
            if (onEditSelectedListener != null) {
                Calendar chosen = chosenMonth();
                chosen.set(Calendar.DAY_OF_MONTH, wp_day.getValue());
                onEditSelectedListener.onBirthdaySelected(wp_year.getValue(), wp_month.getValue(), wp_day.getValue(),
                        String.valueOf(chosen.getTimeInMillis()));
            }
            dismiss();
        });
    }

    public void setOnEditSelectedListener(OnEditSelectedListener onEditSelectedListener) {
        this.onEditSelectedListener = onEditSelectedListener;
    }

    private Calendar chosenMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(wp_year.getValue(), wp_month.getValue() - 1, 1);
        return calendar;
    }

    private void updateDays() {
        wp_day.setMaxValue(chosenMonth().getActualMaximum(Calendar.DAY_OF_MONTH));
    }
}
