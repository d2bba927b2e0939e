// Stand-in for Android-PickerView (com.bigkoo.pickerview, not served by Maven); a dialog with up to three linked NumberPickers
// (the second and third lists follow the choice in the one before); OK answers the three positions through
// OnOptionsSelectListener.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.configure.PickerOptions;

import java.util.Collections;
import java.util.List;

public class OptionsPickerView<T> {

    private final PickerOptions mOptions;
    private List<? extends T> mOptions1Items;
    private List<? extends List<? extends T>> mOptions2Items;
    private List<? extends List<? extends List<? extends T>>> mOptions3Items;
    private NumberPicker mPicker1, mPicker2, mPicker3;

    public OptionsPickerView(PickerOptions options) {
        mOptions = options;
    }

    // wildcards: the Kotlin callers pass ArrayList<ArrayList<String>> nests, and build<Any>() with String items
    public void setPicker(List<? extends T> options1Items, List<? extends List<? extends T>> options2Items,
                          List<? extends List<? extends List<? extends T>>> options3Items) {
        mOptions1Items = options1Items;
        mOptions2Items = options2Items;
        mOptions3Items = options3Items;
    }

    /**
     * In this stub the positions are only stored and take effect at the next show(); the library
     * also moves the wheels of a picker already on screen.
     */
    public void setSelectOptions(int option1, int option2, int option3) {
        mOptions.option1 = option1;
        mOptions.option2 = option2;
        mOptions.option3 = option3;
    }

    public void show() {
        LinearLayout layout = new LinearLayout(mOptions.context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        mPicker1 = addPicker(layout, mOptions.cyclic1);
        mPicker2 = addPicker(layout, mOptions.cyclic2);
        // All three pickers are always added in this stub, and a level without items stays as one
        // blank, disabled entry; the library hides a wheel whose list is null.
        mPicker3 = addPicker(layout, mOptions.cyclic3);
        fill(mPicker1, mOptions1Items, mOptions.option1);
        fill(mPicker2, items2(), mOptions.option2);
        fill(mPicker3, items3(), mOptions.option3);
        mPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fill(mPicker2, items2(), 0);
                fill(mPicker3, items3(), 0);
            }
        });
        mPicker2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fill(mPicker3, items3(), 0);
            }
        });
        AlertDialog dialog = new AlertDialog.Builder(mOptions.context)
                .setTitle(mOptions.textTitle)
                .setView(layout)
                .setPositiveButton(mOptions.textSubmit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mOptions.optionsSelectListener.onOptionsSelect(mPicker1.getValue(), mPicker2.getValue(),
                                mPicker3.getValue(), mPicker1);
                    }
                })
                .setNegativeButton(mOptions.textCancel, null)
                .create();
        dialog.setCanceledOnTouchOutside(mOptions.cancelable);
        dialog.show();
    }

    private NumberPicker addPicker(LinearLayout layout, boolean cyclic) {
        NumberPicker picker = new NumberPicker(mOptions.context);
        picker.setWrapSelectorWheel(cyclic);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        layout.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    private List<? extends T> items2() {
        return mOptions2Items == null || mOptions2Items.size() <= mPicker1.getValue()
                ? Collections.<T>emptyList() : mOptions2Items.get(mPicker1.getValue());
    }

    private List<? extends T> items3() {
        if (mOptions3Items == null || mOptions3Items.size() <= mPicker1.getValue()) {
            return Collections.emptyList();
        }
        List<? extends List<? extends T>> cities = mOptions3Items.get(mPicker1.getValue());
        return cities.size() <= mPicker2.getValue() ? Collections.<T>emptyList() : cities.get(mPicker2.getValue());
    }

    /** Shows the items' texts (an empty list shows one blank, disabled entry) and selects the given position. */
    private static <E> void fill(NumberPicker picker, List<E> items, int selected) {
        int count = items == null ? 0 : items.size();
        String[] texts = new String[Math.max(count, 1)];
        texts[0] = "";
        for (int i = 0; i < count; i++) {
            texts[i] = String.valueOf(items.get(i));
        }
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(texts.length - 1);
        picker.setDisplayedValues(texts);
        picker.setValue(Math.max(0, Math.min(selected, texts.length - 1)));
        picker.setEnabled(count > 0);
    }
}
