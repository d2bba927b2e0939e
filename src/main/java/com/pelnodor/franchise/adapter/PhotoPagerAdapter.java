/*
 * Pages through full-screen zoomable photos inside a dialog. Each page is a new PhotoView that
 * loads its URL, and a tap on it dismisses the dialog. Pages are added to the container when
 * created and removed when destroyed, and the view itself is the page key.
 */
package com.pelnodor.franchise.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.List;

public class PhotoPagerAdapter extends PagerAdapter {
    private List<String> mImgDatas;
    private Context mContext;
    private Dialog mDialog;

    public PhotoPagerAdapter(List<String> datas, Context context, Dialog dialog){
        this.mImgDatas = datas;
        this.mContext = context;
        this.mDialog = dialog;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        if (mImgDatas != null){
            return mImgDatas.size();
        }

        return 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PhotoView photoView = new PhotoView(mContext);

        // The Activity cast runs only when the URL is non-empty, because of short-circuit
        // evaluation; an empty URL leaves the page blank.
        if (!TextUtils.isEmpty(mImgDatas.get(position)) && !((Activity)mContext).isDestroyed()){
            Glide.with(mContext)
                    .load(mImgDatas.get(position))
                    .into(photoView);
        }

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDialog != null) mDialog.dismiss();
            }
        });

        container.addView(photoView);

        // The view itself is returned as the page key, which is why isViewFromObject compares by
        // identity and destroyItem can cast the key back to a View.
        return photoView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
