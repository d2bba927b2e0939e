/*
 * Backs a RecyclerView with a list of items plus an optional header row before them and a footer
 * row after them that shows loading progress. getItemCount and getItemViewType agree on one
 * layout: with a header, position 0 is the header, positions 1..size are data and size+1 is the
 * footer; without one, data start at 0 and the footer sits at size. onBindViewHolder removes the
 * header offset before handing each item to the subclass's bindViewHolder, and draws the footer
 * from the state stored by setLoadingState. Grid and staggered layout managers are told to stretch
 * the header and footer across all spans.
 */
package com.pelnodor.franchise.base;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnodor.franchise.R;

import java.util.List;

/**
 * T is the element type of mDatas, and each element is passed to the subclass through
 * bindViewHolder.
 */
public abstract class LoadingMoreAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {
    private static final String TAG = "LoadingMoreAdapter";
    /**
     * Footer states: INIT hides every footer child, MORE shows the animated image with loading
     * text, and NO_MORE and LOAD_ERROR show text between two side lines with the image hidden.
     */
    public static final int LOADING_INIT = 0;
    public static final int LOADING_MORE = 1;
    public static final int LOADING_NO_MORE = 2;
    public static final int LOAD_ERROR = 3;
    /**
     * View types returned by getItemViewType; HEADER_TYPE only occurs while a header view is set.
     */
    public static final int HEADER_TYPE = 0;
    public static final int NORMAL_TYPE = 1;
    public static final int FOOTER_TYPE = 2;
    private int mLoadingState = LOADING_INIT;
    private View mHeaderView;
    protected Context mContext;
    /**
     * Frame animation of the footer image; each new FooterViewHolder overwrites it, so it refers
     * to the drawable of the most recently created footer.
     */
    private AnimationDrawable mAnimationDrawable;
    /**
     * May be null; counting and typing then treat it as empty, leaving only the footer row and the
     * header if one is set.
     */
    protected List<T> mDatas;
    private int mLayoutId;
    /**
     * Custom text for the no-more footer; null or empty falls back to the footer_no_more string
     * resource.
     */
    private String mNoMoreStr;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnLongClickListener;

    /**
     * 错误footer的点击监听器
     */
    private OnErrorFooterClickListener mOnErrorClickListener;


    /**
     * The list is stored by reference, so later changes the caller makes to it show up once the
     * adapter is notified.
     */
    public LoadingMoreAdapter(List<T> datas, Context context, @LayoutRes int layoutId) {
        mDatas = datas;
        mContext = context;
        mLayoutId = layoutId;
    }

    /**
     * Header rows reuse the single mHeaderView instance, data rows inflate the subclass layout,
     * and the footer inflates view_recycler_footer into a FooterViewHolder.
     */
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //对headerView的处理
        if (viewType == HEADER_TYPE) {
            //不为空才返回
            if (mHeaderView != null)
                return new BaseViewHolder(mHeaderView);
        }
        // A header type with no header view set falls through here and, matching no other type,
        // ends in the null return.
        if (viewType == NORMAL_TYPE) {
            View view = LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
            return new BaseViewHolder(view);
        } else if (viewType == FOOTER_TYPE) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.view_recycler_footer, parent, false);
            return new FooterViewHolder(view);
        }
        //没匹配到，返回空
        return null;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        int type = getItemViewType(position);
        // Example with a header and three items: adapter positions 1, 2 and 3 are data rows bound
        // with list indexes 0, 1 and 2.
        if (type == NORMAL_TYPE) {
            //这里要注意，如果有头部会多出一条数据
            int pos = position;
            if (mHeaderView != null)
                //mDatas获取上，要-1
                pos = --position;
            // position was decremented together with pos, so the subclass receives the list index,
            // not the adapter position.
            bindViewHolder(holder, mDatas.get(pos), position);

            // The index is read when the row is clicked.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taken from the holder's current adapter position, so a row that moved since
                    // binding still reports its present list index; -1 means the holder has left
                    // the adapter and the click is dropped.
                    int pos1 = dataIndexOf(holder);
                    if (pos1 >= 0)
                        onItemClick(pos1);
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos1 = dataIndexOf(holder);
                    if (pos1 >= 0)
                        onItemLongClick(pos1);
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });

        } else if (type == FOOTER_TYPE) {
            //对上拉刷新footerview的处理
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;

            // The footer is redrawn from mLoadingState on each bind, and every branch sets the
            // visibility of all four children so nothing is left over from an earlier state.
            if (mLoadingState == LOADING_INIT) {
                footerViewHolder.mTv.setVisibility(View.GONE);
                footerViewHolder.mImg.setVisibility(View.GONE);
                footerViewHolder.mLeftLine.setVisibility(View.GONE);
                footerViewHolder.mRightLine.setVisibility(View.GONE);
            } else if (mLoadingState == LOADING_MORE) {
                footerViewHolder.mTv.setText(mContext.getResources().getString(R.string.footer_load_more));
                footerViewHolder.mTv.setVisibility(View.VISIBLE);
                footerViewHolder.mImg.setVisibility(View.VISIBLE);
                footerViewHolder.mLeftLine.setVisibility(View.GONE);
                footerViewHolder.mRightLine.setVisibility(View.GONE);

                // Started only when idle, so rebinding the loading footer does not call start
                // again on a running animation.
                if (mAnimationDrawable != null && !mAnimationDrawable.isRunning())
                    mAnimationDrawable.start();

            } else if (mLoadingState == LOADING_NO_MORE) {
                if (TextUtils.isEmpty(mNoMoreStr)) {
                    footerViewHolder.mTv.setText(mContext.getResources().getString(R.string.footer_no_more));
                } else {
                    footerViewHolder.mTv.setText(mNoMoreStr);
                }

                footerViewHolder.mTv.setVisibility(View.VISIBLE);

                //将图片隐藏
                footerViewHolder.mImg.setVisibility(View.INVISIBLE);
                // The image is INVISIBLE rather than GONE, so it keeps its space in the layout
                // while the side lines frame the text.
                footerViewHolder.mLeftLine.setVisibility(View.VISIBLE);
                footerViewHolder.mRightLine.setVisibility(View.VISIBLE);

                // Stops the spinner once loading has ended.
                if (mAnimationDrawable != null && mAnimationDrawable.isRunning())
                    mAnimationDrawable.stop();
            } else if (mLoadingState == LOAD_ERROR) {
                footerViewHolder.mTv.setText(mContext.getResources().getString(R.string.footer_error));
                footerViewHolder.mTv.setVisibility(View.VISIBLE);

                //将图片隐藏
                footerViewHolder.mImg.setVisibility(View.INVISIBLE);
                footerViewHolder.mLeftLine.setVisibility(View.VISIBLE);
                footerViewHolder.mRightLine.setVisibility(View.VISIBLE);

                if (mAnimationDrawable != null && mAnimationDrawable.isRunning())
                    mAnimationDrawable.stop();

                // The listener is called on a tap on the footer in the error state, and only if
                // one was set.
                footerViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The state is checked again at tap time because this listener stays on
                        // the footer view after the state later changes.
                        if (mLoadingState == LOAD_ERROR && mOnErrorClickListener != null)
                            mOnErrorClickListener.onErrorFooterClick();
                    }
                });
            }
        }
    }

    /**
     * One extra row for the footer, two with a header; for example five items and a header give 7
     * rows.
     */
    @Override
    public int getItemCount() {
        //头部为空，尾部不为空
        if (mHeaderView == null) {
            if (mDatas != null) return mDatas.size() + 1;
            return 1;
        } else {
            if (mDatas != null)
                return mDatas.size() + 2;
            return 2;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Without a header and with 3 items, positions 0 to 2 are data and 3 is the footer; with a
        // header, 0 is the header, 1 to 3 are data and 4 is the footer.
        int size = mDatas == null ? 0 : mDatas.size();
        //头部为空
        if (mHeaderView == null) {
            if (position == size)
                return FOOTER_TYPE;
            return NORMAL_TYPE;
        } else {
            if (position == 0)
                return HEADER_TYPE;
            else if (position == size + 1)
                return FOOTER_TYPE;
            return NORMAL_TYPE;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // In a grid, header and footer take the whole row while data items take one span each;
        // with 3 spans the footer's span size is 3.
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = ((GridLayoutManager) manager);
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int type = getItemViewType(position);
                    return (type == HEADER_TYPE || type == FOOTER_TYPE) ? gridManager.getSpanCount() : 1;
                }
            });
        }
    }

    /**
     * 为瀑布流定义 FullSpan
     */
    @Override
    public void onViewAttachedToWindow(BaseViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Staggered grids have no span lookup, so each view's layout params are marked full-span
        // on attach: on for header and footer, off for data rows.
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if (lp != null
                && lp instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams p =
                    (StaggeredGridLayoutManager.LayoutParams) lp;
            int type = getItemViewType(holder.getLayoutPosition());
            if (type == HEADER_TYPE || type == FOOTER_TYPE)
                p.setFullSpan(true);
            else
                p.setFullSpan(false);
        }
    }

    // 绑定ViewHolder的接口，由子类实现
    public abstract void bindViewHolder(BaseViewHolder holder, T data, int pos);

    /**
     * Turns an adapter position into a list index by removing the header offset; NO_POSITION
     * yields -1, which the click listeners skip.
     */
    private int dataIndexOf(BaseViewHolder holder) {
        int p = holder.getAdapterPosition();
        if (p == RecyclerView.NO_POSITION)
            return -1;
        return mHeaderView != null ? p - 1 : p;
    }

    /**
     * Only stores the state; the footer shows it when that row is bound again, for example after
     * the caller notifies the adapter.
     */
    public void setLoadingState(int state) {
        this.mLoadingState = state;
    }

    public int getLoadingState() {
        return mLoadingState;
    }

    public void setOnErrorClickListener(OnErrorFooterClickListener listener) {
        this.mOnErrorClickListener = listener;
    }

    /**
     * A header shifts every position by one, so the adapter needs a full refresh if this changes
     * after the list is shown.
     */
    public void setHeadView(View mHeaderView) {
        this.mHeaderView = mHeaderView;
    }

    /**
     * Returns the same field as getHeadView.
     */
    public View getmHeaderView() {
        return mHeaderView;
    }

    public View getHeadView() {
        return mHeaderView;
    }

    /**
     * Receives the list index, not the adapter position; a subclass can override it to react
     * without setting a listener.
     */
    public void onItemClick(int position) {
        if (mOnItemClickListener != null)
            mOnItemClickListener.onItemClick(position);
    }

    public void onItemLongClick(int position) {
        if (mOnLongClickListener != null)
            mOnLongClickListener.onItemLongClick(position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public void setOnLongClickListener(OnItemLongClickListener mOnLongClickListener) {
        this.mOnLongClickListener = mOnLongClickListener;
    }

    public void setNoMoreStr(String noMoreStr) {
        this.mNoMoreStr = noMoreStr;
    }

    // 显示底部布局的ViewHolder
    class FooterViewHolder extends BaseViewHolder {

        private TextView mTv;
        private ImageView mImg;
        private View mLeftLine;
        private View mRightLine;

        /**
         * Looks up the four footer children and loads anim_load_more into the image; the cast
         * requires that drawable to be an AnimationDrawable, and the result goes into the outer
         * adapter's shared mAnimationDrawable field.
         */
        public FooterViewHolder(View itemView) {
            super(itemView);
            mTv = itemView.findViewById(R.id.foot_load_more_tv);
            mImg = itemView.findViewById(R.id.foot_load_more_iv);
            mLeftLine = itemView.findViewById(R.id.foot_left_line);
            mRightLine = itemView.findViewById(R.id.foot_right_line);

            mImg.setImageResource(R.drawable.anim_load_more);
            mAnimationDrawable = ((AnimationDrawable) mImg.getDrawable());
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    /**
     * Fired by a tap on the footer only while the state is LOAD_ERROR.
     */
    public interface OnErrorFooterClickListener {
        void onErrorFooterClick();
    }

}
