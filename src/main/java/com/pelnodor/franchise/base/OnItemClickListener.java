/*
 * Generic callback for item taps and long presses, passing the container, the tapped view, its
 * data item and position.
 */
package com.pelnodor.franchise.base;

import android.view.View;
import android.view.ViewGroup;

/**
 * RecyclerView，ListView，GridView的ItemClickListener的封装
 */
public interface OnItemClickListener<T> {
    void onItemClick(ViewGroup parent, View view, T t, int position);

    boolean onItemLongClick(ViewGroup parent, View view, T t, int position);
}
