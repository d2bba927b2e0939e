package com.pelnodor.franchise;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowToast;

/** What a user does on a screen in the tests: types into a field, taps a view, reads a view or the last toast. */
public final class Ui {
    private Ui() {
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
        View v = find(root, text);
        if (v == null) throw new AssertionError("no view shows " + text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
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

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
