/*
 * Shows a list of cities. Tapping a row returns that city's name and id to the calling screen as
 * RESULT_OK and closes the screen. The context must be an Activity, since the click handler casts
 * it in order to set the result and finish.
 */
package com.pelnodor.franchise.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.base.CommonAdapter;
import com.pelnodor.franchise.base.ViewHolder;
import com.pelnodor.franchise.model.MeiTuanBean;

import java.util.List;

public class MeituanAdapter extends CommonAdapter<MeiTuanBean> {

    public MeituanAdapter(Context context, int layoutId, List<MeiTuanBean> datas) {
        super(context, layoutId, datas);
    }

    @Override
    public void convert(ViewHolder holder, final MeiTuanBean cityBean) {


        holder.setText(R.id.tvCity, cityBean.getCity().city);

        holder.getConvertView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extras "city" and "cityId" are what the caller reads from the result;
                // finishing right after setResult delivers them.
                Intent intent=new Intent();
                intent.putExtra("city", cityBean.getCity().city);
                intent.putExtra("cityId", cityBean.getCity().id);
                ((Activity) mContext).setResult(Activity.RESULT_OK, intent);
                ((Activity) mContext).finish();
            }
        });
    }
}
