/*
 * Binds team member records to list rows, showing the avatar, nickname, registration time and last
 * access time. The base loading-more adapter calls bindViewHolder for each row with its holder,
 * item and position. Each bind with a non-null item rewrites all four views, so a recycled row
 * keeps nothing from its earlier item.
 */
package com.pelnodor.franchise.adapter

import android.content.Context
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.BaseViewHolder
import com.pelnodor.franchise.base.LoadingMoreAdapter
import com.pelnodor.franchise.bean.TeamItem

class TeamAdapter(datas: List<TeamItem>,
                  context: Context) : LoadingMoreAdapter<TeamItem>(datas, context, R.layout.item_team) {

    override fun bindViewHolder(holder: BaseViewHolder?, data: TeamItem?, pos: Int) {

        holder?.apply {
            val avatarIv = getView(R.id.item_fans_avatar) as ImageView
            val nickTv = getView(R.id.item_fans_nickname) as TextView
            val regDateTv = getView(R.id.item_fans_regist_date) as TextView
            val loginDateTv = getView(R.id.item_fans_login_date) as TextView

            data?.apply {
                // An empty or null icon clears the avatar instead of loading it.
                if (!TextUtils.isEmpty(icon)) {
                    Glide.with(mContext).load(icon).into(avatarIv)
                } else {
                    // Loading a null model replaces any request on this recycled view, so an
                    // earlier row's avatar is not kept.
                    Glide.with(mContext).load(null as String?).into(avatarIv)
                }
                nickTv.text = nickname
                regDateTv.text = register_datetime
                loginDateTv.text = access_datetime
            }
        }
    }
}
