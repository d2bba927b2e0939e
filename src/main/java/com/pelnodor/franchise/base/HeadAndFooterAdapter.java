/*
 * Adapter base that places an optional header view at position 0, the data items after it, and an
 * optional footer view at the end. Subclasses inflate one item layout and fill it in
 * bindViewHolder, receiving the data index rather than the adapter position. Item taps go through
 * onItemClick, which forwards to an OnItemClickListener. When attached to a grid or staggered
 * grid, the header and footer rows span the full width.
 */
package com.pelnodor.franchise.base;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class HeadAndFooterAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    public static final int HEADER_TYPE = 0, NORMAL_TYPE = 1, FOOTER_TYPE = 2;

    /**
     * The constructor replaces this default with the caller's list, which must not be null because
     * getItemCount reads its size.
     */
    protected List<T> mDatas = new ArrayList<>();
    protected Context mContext;
    private int mLayoutId;
    private View mHeaderView, mFooterView;
    private OnItemClickListener mOnItemClickListener;

    public HeadAndFooterAdapter(List<T> datas, Context context, @LayoutRes int layoutId) {
        mDatas = datas;
        mContext = context;
        mLayoutId = layoutId;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        // Header and footer holders wrap the single view supplied by the setters. If that view is
        // null, the item layout is inflated instead.
        if (viewType == HEADER_TYPE && mHeaderView != null) {
            holder = new BaseViewHolder(mHeaderView);
            return holder;
        }
        if (viewType == FOOTER_TYPE && mFooterView != null) {
            holder = new BaseViewHolder(mFooterView);
            return holder;
        }

        View view = LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
        holder = new BaseViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, final int position) {
        if (getItemViewType(position) == HEADER_TYPE || getItemViewType(position) == FOOTER_TYPE) {
            return;
        }

        // With a header, adapter positions are one ahead of data indices: position 3 binds
        // mDatas.get(2) and reports 2 on click.
        if (mHeaderView != null) {
            bindViewHolder(holder, mDatas.get(position - 1), position - 1);
            final int pos = position - 1;
            // The index is captured at bind time, so a click reports the index from the last bind
            // of this holder.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(pos);
                }
            });
        } else {
            bindViewHolder(holder, mDatas.get(position), position);
            final int pos = position;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(pos);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Five items with both a header and a footer give seven positions.
        int count = mDatas.size();
        // 返回数据类型总数 将尾部局设为一个条目计入数量
        if (mHeaderView != null) count++;
        if (mFooterView != null) count++;
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Without a header, the footer sits at mDatas.size(); with five items that is position 5.
        if (mHeaderView == null) {
            //没有头部的情况
            return mFooterView != null && position == mDatas.size()
                    ? FOOTER_TYPE
                    : NORMAL_TYPE;
        }
        //有头部的情况
        if (position == 0) {
            return HEADER_TYPE;
        }
        //没有尾部的情况
        if (mFooterView == null) {
            return NORMAL_TYPE;
        }

        //有尾部的情况
        if (position == mDatas.size() + 1) {
            return FOOTER_TYPE;
        }

        return NORMAL_TYPE;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The span lookup is installed only when a GridLayoutManager is already set at attach
        // time, so set the layout manager before the adapter.
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = ((GridLayoutManager) manager);
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int type = getItemViewType(position);
                    if (type == HEADER_TYPE || type == FOOTER_TYPE) {
                        return gridManager.getSpanCount();
                    } else {
                        return 1;
                    }
                }
            });
        }
    }

    @Override
    public void onViewAttachedToWindow(BaseViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        // Staggered grids have no span lookup, so full span is set per item as each one attaches.
        if (params != null && params instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams p = (StaggeredGridLayoutManager.LayoutParams) params;
            int type = getItemViewType(holder.getLayoutPosition());
            if (type == HEADER_TYPE || type == FOOTER_TYPE) {
                p.setFullSpan(true);
            } else {
                p.setFullSpan(false);
            }
        }
    }

    /**
     * Nothing is notified here, so set the header and footer before the adapter is attached, or
     * call notifyDataSetChanged afterwards.
     */
    public void setHeadView(View mHeaderView) {
        this.mHeaderView = mHeaderView;
    }

    public View getmHeaderView() {
        return mHeaderView;
    }

    public void setFooterView(View mFooterView) {
        this.mFooterView = mFooterView;
    }

    public View getmFooterView() {
        return mFooterView;
    }

    class Holder extends RecyclerView.ViewHolder {

        public Holder(View itemView) {
            super(itemView);
        }
    }

    public abstract void bindViewHolder(BaseViewHolder holder, T data, int position);

    /**
     * Subclasses that override this should call super to keep the registered listener firing.
     */
    public void onItemClick(int position) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(position);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int pos);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }
}
