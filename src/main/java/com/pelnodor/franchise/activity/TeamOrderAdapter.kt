/*
 * Binds each TeamOrderItem to one row of the item_team_comission layout, with the list and layout
 * handed to LoadingMoreAdapter. bindViewHolder fills that row's seven TextViews directly from the
 * item's fields.
 */
package com.pelnodor.franchise.activity

import android.content.Context
import android.widget.TextView
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.BaseViewHolder
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.bean.TeamOrderItem

class TeamOrderAdapter(datas: List<TeamOrderItem>, context: Context) : LoadingMoreAdapter<TeamOrderItem>(datas, context, R.layout.item_team_comission) {


    override fun bindViewHolder(holder: BaseViewHolder?, data: TeamOrderItem, pos: Int) {

        // A null holder leaves the row unbound.
        holder?.let {
            val mTvNo = it.getView<TextView>(R.id.tv_no)
            val mTvStatus = it.getView<TextView>(R.id.tv_status)
            val mTvExperanceName = it.getView<TextView>(R.id.tv_experance)
            val mTvTime = it.getView<TextView>(R.id.tv_time)
            val mTvTotalAmount = it.getView<TextView>(R.id.tv_order_amount)
            val mTvSettlementName = it.getView<TextView>(R.id.tv_settle_status)
            val mTvAmount = it.getView<TextView>(R.id.tv_amount)

            // Values are set as given, with no formatting of amounts or times; for example,
            // total_amount and amount land in separate views.
            mTvNo.text = data.order_number
            mTvStatus.text = data.order_status_name
            mTvExperanceName.text = data.experience_name
            mTvTime.text = data.create_time
            mTvTotalAmount.text = data.total_amount
            mTvSettlementName.text = data.settlement_name
            mTvAmount.text = data.amount
        }

    }

}
