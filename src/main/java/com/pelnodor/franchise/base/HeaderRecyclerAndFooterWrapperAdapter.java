/*
 * Wraps an inner adapter so that positions below the header count show headers, and later
 * positions shift down by that count before going to the inner adapter. Headers are taken by index
 * in the SparseArray, which keeps keys sorted, so position 0 shows the smallest header position.
 */
package com.pelnodor.franchise.base;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * Puts header rows before the rows of an inner adapter. Each header is a layout and a data
 * object; the layout id is its view type, and subclasses bind it in onBindHeaderHolder.
 */
public abstract class HeaderRecyclerAndFooterWrapperAdapter extends RecyclerView.Adapter<ViewHolder> {
    private final RecyclerView.Adapter mInnerAdapter;
    // header position -> {layout id, data}
    private final SparseArray<Object[]> mHeaders = new SparseArray<>();

    public HeaderRecyclerAndFooterWrapperAdapter(RecyclerView.Adapter innerAdapter) {
        mInnerAdapter = innerAdapter;
    }

    public void setHeaderView(int headerPos, int layoutId, Object data) {
        // Setting a headerPos again replaces that header instead of adding one.
        mHeaders.put(headerPos, new Object[]{layoutId, data});
    }

    public int getHeaderViewCount() {
        return mHeaders.size();
    }

    protected abstract void onBindHeaderHolder(ViewHolder holder, int headerPos, int layoutId, Object o);

    @Override
    public int getItemViewType(int position) {
        if (position < getHeaderViewCount()) {
            // The stored layout id doubles as the view type, so onCreateViewHolder can inflate it
            // directly.
            return (Integer) mHeaders.valueAt(position)[0];
        }
        return mInnerAdapter.getItemViewType(position - getHeaderViewCount());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        for (int i = 0; i < mHeaders.size(); i++) {
            // An inner view type equal to a header layout id is also inflated here as that
            // header's layout.
            if ((Integer) mHeaders.valueAt(i)[0] == viewType) {
                return ViewHolder.get(parent.getContext(), parent, viewType);
            }
        }
        // The cast requires the inner adapter to create ViewHolder instances.
        return (ViewHolder) mInnerAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (position < getHeaderViewCount()) {
            Object[] header = mHeaders.valueAt(position);
            onBindHeaderHolder(holder, mHeaders.keyAt(position), (Integer) header[0], header[1]);
        } else {
            // With two headers, list position 5 binds inner row 3.
            mInnerAdapter.onBindViewHolder(holder, position - getHeaderViewCount());
        }
    }

    @Override
    public int getItemCount() {
        return getHeaderViewCount() + mInnerAdapter.getItemCount();
    }
}
