/*
 * Shows a list of image paths as 70dp thumbnails, followed by one extra tile for adding a picture.
 * Tapping that tile calls OnLastClickListener. Long-pressing a thumbnail shows an overlay and a
 * control bar. From there, delete removes the path from the shared list and reports its index to
 * OnDeleteClickListener, while cancel hides the overlay again. Every bind resets the overlay to
 * hidden, so the controls appear only after a fresh long press.
 */
package com.pelnodor.franchise.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.utils.DensityUtil;
import com.pelnodor.franchise.utils.ImageUtils;

import java.util.List;

public class UpLoadPicAdapter extends RecyclerView.Adapter<UpLoadPicAdapter.MyViewHolder> {

    private Context mContext;
    /**
     * Paths to local images, held by reference, so a delete here also shrinks the caller's list.
     */
    private List<String> mDatas;
    private OnLastClickListener mListener;
    private OnDeleteClickListener mDeleteListener;

    public UpLoadPicAdapter(Context context, List<String> datas) {
        mContext = context;
        mDatas = datas;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_upload_pic, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // The last position is always the add tile because getItemCount adds one. With three
        // paths, positions 0 to 2 are thumbnails and position 3 is the add tile.
        if (position == getItemCount() - 1) {
            holder.mController.setVisibility(View.GONE);
            holder.mMaskVIew.setVisibility(View.GONE);
            holder.mPicImg.setImageResource(R.drawable.add_pic);
            // Holders are recycled, so the long-press and delete listeners left by an earlier
            // thumbnail bind are cleared. Otherwise the add tile could open or run the delete
            // controls.
            holder.mPicImg.setOnLongClickListener(null);
            holder.mDelete.setOnClickListener(null);
            holder.mPicImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onLastClick();
                    }
                }
            });
        } else {
            holder.mController.setVisibility(View.GONE);
            holder.mMaskVIew.setVisibility(View.GONE);

            // The thumbnail is decoded on each bind, bounded by 70dp converted to pixels for the
            // current screen density.
            Bitmap bitmap = ImageUtils.getImageThumbnail(mDatas.get(position),
                    DensityUtil.dip2px(mContext, 70.0F), DensityUtil.dip2px(mContext, 70.0F));
            holder.mPicImg.setImageBitmap(bitmap);
            holder.mPicImg.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // 显示删除按钮
                    holder.mMaskVIew.setVisibility(View.VISIBLE);
                    holder.mController.setVisibility(View.VISIBLE);
                    return true;
                }
            });

            holder.mDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position was captured at bind time. notifyDataSetChanged rebinds every cell,
                    // so the captured indices match the shrunken list again. The listener gets the
                    // index after the path is already gone.
                    mDatas.remove(position);
                    notifyDataSetChanged();
                    if (mDeleteListener != null) {
                        mDeleteListener.onDeleteClick(position);
                    }
                }
            });

            holder.mCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.mMaskVIew.setVisibility(View.GONE);
                    holder.mController.setVisibility(View.GONE);
                }
            });

            holder.mPicImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list still yields one cell, the add tile.
        return mDatas != null ? mDatas.size() + 1 : 1;
    }

    public void setOnLastClickListener(OnLastClickListener listener) {
        mListener = listener;
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        mDeleteListener = listener;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView mPicImg;
        private View mMaskVIew;
        private View mController;
        private View mDelete;
        private View mCancel;

        public MyViewHolder(View itemView) {
            super(itemView);
            mPicImg = (ImageView) itemView.findViewById(R.id.item_upload_pic_img);
            mMaskVIew = itemView.findViewById(R.id.item_upload_pic_mask);
            mController = itemView.findViewById(R.id.item_upload_pic_controller);
            mDelete = itemView.findViewById(R.id.item_upload_pic_delete);
            mCancel = itemView.findViewById(R.id.item_upload_pic_cancel);
        }
    }

    /**
     * Fired when the trailing add tile is tapped.
     */
    public interface OnLastClickListener {
        void onLastClick();
    }

    public interface OnDeleteClickListener {
        void onDeleteClick(int pos);
    }
}
