/*
 * Binds AddressItem rows into the item_address layout and marks one address as selected. The
 * selection mark follows mSelectId when it is non-empty. Otherwise it falls back to any item whose
 * state is "1", the same flag that shows the default_tv tip. setSelectId replaces the id and
 * rebinds every row. Edit taps go out by position to the AddressListener set through
 * setAddressListener.
 */
package com.pelnodor.franchise.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.base.BaseViewHolder;
import com.pelnodor.franchise.base.HeadAndFooterAdapter;
import com.pelnodor.franchise.bean.AddressItem;

import java.util.List;

public class AddressAdapter extends HeadAndFooterAdapter<AddressItem> {

    private AddressListener mListener;

    private String mSelectId;

    public AddressAdapter(List<AddressItem> list, Context context, String selectId) {
        super(list, context, R.layout.item_address);
        mSelectId = selectId;
    }

    public void setSelectId(String id) {
        mSelectId = id;
        notifyDataSetChanged();
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, AddressItem data, final int position) {
        ImageView selectImg = holder.getView(R.id.select_img);
        TextView tipsTv = holder.getView(R.id.default_tv);
        TextView nameTv = holder.getView(R.id.name);
        TextView mobileTv = holder.getView(R.id.mobile);
        TextView addressTv = holder.getView(R.id.address);
        View editView = holder.getView(R.id.edit_view);
        // A null or empty selection id means no explicit choice, so the state "1" flag decides the
        // checkmark instead.
        if (!TextUtils.isEmpty(mSelectId)) {
            if (mSelectId.equals(data.id)) {
                selectImg.setImageResource(R.drawable.address_selected);
            } else {
                selectImg.setImageResource(R.drawable.address_no_select);
            }
        } else {
            if ("1".equals(data.state)) {
                selectImg.setImageResource(R.drawable.address_selected);
            } else {
                selectImg.setImageResource(R.drawable.address_no_select);
            }
        }

        if ("1".equals(data.state)) {
            tipsTv.setVisibility(View.VISIBLE);
        } else {
            tipsTv.setVisibility(View.GONE);
        }
        nameTv.setText(data.consignee);
        String tel = data.tel;
        // Only 11-character numbers are masked, keeping the first three and last four characters:
        // 13812345678 becomes 138****5678. Numbers of any other length are shown unchanged.
        if (tel.length() == 11) {
            tel = tel.substring(0, 3) + "****" + tel.substring(7, 11);
        }
        mobileTv.setText(tel);
        addressTv.setText(data.area + data.address);

        // The listener field is read at click time, so a listener set after binding still receives
        // the tap.
        editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onEditClick(position);
                }
            }
        });
    }

    public void setAddressListener(AddressListener listener) {
        mListener = listener;
    }

    public interface AddressListener {
        void onEditClick(int position);
    }
}
