// Stand-in for Android-PickerView (com.bigkoo.pickerview, not served by Maven); the settings a builder hands to its picker.
// Text sizes, labels, isDialog and isRestoreItem are accepted by the builders but not used: the pickers are
// plain dialogs.
package com.bigkoo.pickerview.configure;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class PickerOptions {

    public Context context;
    public OnTimeSelectListener timeSelectListener;
    public OnOptionsSelectListener optionsSelectListener;
    public Calendar date;
    public String textSubmit = "确定";
    public String textCancel = "取消";
    public String textTitle;
    public boolean cyclic1, cyclic2, cyclic3;
    public int option1, option2, option3;
    public boolean cancelable = true;
}
