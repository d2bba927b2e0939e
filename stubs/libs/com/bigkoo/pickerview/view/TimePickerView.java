// Stand-in for Android-PickerView (com.bigkoo.pickerview, not served by Maven); a dialog with a DatePicker, starting on the
// builder's date (else today); OK answers the chosen day through OnTimeSelectListener.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;

import com.bigkoo.pickerview.configure.PickerOptions;

import java.util.Calendar;

public class TimePickerView {

    private final PickerOptions mOptions;

    public TimePickerView(PickerOptions options) {
        mOptions = options;
    }

    /**
     * A platform DatePicker dialog stands in for Android-PickerView's wheel view, so only year,
     * month and day can be chosen.
     */
    public void show() {
        final Calendar calendar = mOptions.date != null ? (Calendar) mOptions.date.clone() : Calendar.getInstance();
        final DatePicker picker = new DatePicker(mOptions.context);
        picker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
        new AlertDialog.Builder(mOptions.context)
                .setView(picker)
                .setPositiveButton(mOptions.textSubmit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                        mOptions.timeSelectListener.onTimeSelect(calendar.getTime(), picker);
                    }
                })
                .setNegativeButton(mOptions.textCancel, null)
                .show();
    }
}
