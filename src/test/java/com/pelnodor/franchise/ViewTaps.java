package com.pelnodor.franchise;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** What a user does on a screen in the tests: types into a field, finds and taps views by id or text, reads a view, a list's texts or the last toast. */
public final class ViewTaps {
    private ViewTaps() {
    }

    public static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The content of the popup window shown last (the sort and type dialogs). */
    public static View popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup.getContentView() : null;
    }

    /** The shown view whose text is text, or null. */
    public static TextView byText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = byText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view showing text (or its nearest clickable parent), as a finger would. */
    public static void tap(View root, String text) {
        shadowOf(Looper.getMainLooper()).idle();   // what was just shown is laid out first
        View v = byText(root, text);
        if (v == null) throw new AssertionError("no view shows " + text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    /** Taps the positive button of the alert dialog shown last (its click arrives through the looper). */
    public static void confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown views with the id, in layout order (a list's rows). */
    public static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        collect(root, id, out);
        return out;
    }

    private static void collect(View v, int id, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.getId() == id && v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
        }
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Lays the screen out at a phone's size and scrolls the list to its end, which asks a paged list for more. */
    public static void scrollDown(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();   // what was just loaded is laid out first
        layOut(list.getRootView());
        list.scrollBy(0, 100_000);
    }

    /** The window laid out at a phone's size, as the screen shows it. */
    private static void layOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 360, 640);
    }

    /** A finger's tap on the middle of v: the window takes the touch, so a view lying over v gets it instead. */
    public static void touch(View v) {
        View root = v.getRootView();
        layOut(root);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps row n of a list. */
    public static void tapRow(RecyclerView list, int n) {
        list.scrollToPosition(n);
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 600);
        list.findViewHolderForAdapterPosition(n).itemView.performClick();
    }

    /** The "data" of a server answer. */
    public static JsonElement data(String answer) {
        return new JsonParser().parse(answer).getAsJsonObject().get("data");
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    public static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the shown view with that text under root (a dialog's or a list's), laid out first as on a screen. */
    public static void tapText(View root, String text) {
        root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 360, 640);
        View v = byText(root, text);
        if (v == null) throw new AssertionError("no view shows " + text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    /** A view in a list's rows, header or footer: the list is scrolled to its start (or end) and laid out first. */
    public static View inList(Activity a, int listId, int id, boolean atEnd) {
        RecyclerView list = a.findViewById(listId);
        list.scrollToPosition(atEnd ? list.getAdapter().getItemCount() - 1 : 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(560, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 560);
        return list.findViewById(id);
    }

    /** The view of that id in row n of the list, once the list shows that row with it (else null). */
    public static View inRow(RecyclerView list, int n, int id) {
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(n);
        return row == null ? null : row.itemView.findViewById(id);
    }

    public static String rowText(RecyclerView list, int n, int id) {
        View v = inRow(list, n, id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    /** Takes the screen's window away, so threads the screen left running (a countdown) lay nothing out later. */
    public static void closeWindow(Activity a) {
        if (a != null) a.getWindowManager().removeViewImmediate(a.getWindow().getDecorView());
    }
}
