package com.pelnodor.franchise;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Reports the list's accumulated vertical scroll to onScrollY, and calls onLoadMore when a
 * scroll down shows the last row while no load is running. onLoadMore implementations set
 * loadding while their request is in flight.
 */
public abstract class EndLessOnScrollListener extends RecyclerView.OnScrollListener {
    private final LinearLayoutManager mLayoutManager;
    private final RecyclerView.Adapter mAdapter;
    private boolean mLoadding = false;
    private int mCurrentY = 0;

    public EndLessOnScrollListener(LinearLayoutManager layoutManager, RecyclerView.Adapter adapter) {
        mLayoutManager = layoutManager;
        mAdapter = adapter;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        mCurrentY += dy;
        onScrollY(mCurrentY);
        if (dy <= 0 || mLoadding || mLayoutManager == null) {
            return;
        }
        int itemCount = mAdapter != null ? mAdapter.getItemCount() : mLayoutManager.getItemCount();
        if (itemCount > 0 && mLayoutManager.findLastVisibleItemPosition() >= itemCount - 1) {
            onLoadMore();
        }
    }

    public abstract void onLoadMore();

    public void onScrollY(int currentY) {
    }

    public boolean getLoadding() {
        return mLoadding;
    }

    public void setLoadding(boolean loadding) {
        mLoadding = loadding;
    }

    public void setmCurrentY(int currentY) {
        mCurrentY = currentY;
    }
}
