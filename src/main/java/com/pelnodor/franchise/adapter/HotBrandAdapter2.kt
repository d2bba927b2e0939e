/*
 * Shows brands the same way as HotBrandAdapter but with the item_hot_brand2 layout. A separator
 * line is hidden on the first row, and each row holds a nested three-column grid of that brand's
 * goods, driven by BrandHotGoodAdapter. Taps open CategoryActivity with the same extras as
 * HotBrandAdapter.
 */
package com.pelnodor.franchise.adapter

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.pelnodor.franchise.R
import com.pelnodor.franchise.activity.CategoryActivity
import com.pelnodor.franchise.base.BaseViewHolder
import com.pelnodor.franchise.base.HeadAndFooterAdapter
import com.pelnodor.franchise.bean.BrandItem
import com.pelnodor.franchise.decoration.DividerItemDecoration
import com.pelnodor.franchise.view.MyGridLayoutManager

class HotBrandAdapter2 : HeadAndFooterAdapter<BrandItem> {

    constructor(data: List<BrandItem>, context: Context) : super(data, context, R.layout.item_hot_brand2)

    override fun bindViewHolder(holder: BaseViewHolder?, data: BrandItem?, position: Int) {
        holder?.let {
            val lineView = it.getView<View>(R.id.line_view)
            val imageView = it.getView<ImageView>(R.id.img)
            val name = it.getView<TextView>(R.id.name)
            val desc = it.getView<TextView>(R.id.desc)
            val recyclerView = it.getView<RecyclerView>(R.id.recyclerView)

            // Only position 0 hides the separator, so no line sits above the first brand. Every
            // other position sets it back to visible, since recycled views may carry GONE.
            if (position == 0){
                lineView.visibility = View.GONE
            }else{
                lineView.visibility = View.VISIBLE
            }


            data?.let { item ->
                if (!TextUtils.isEmpty(item.image)){
                    Glide.with(mContext).load(item.image).into(imageView)
                } else {
                    Glide.clear(imageView)
                    imageView.setImageDrawable(null)
                }
                name.text = item.name
                desc.text = item.desc
                // The layout manager and decorations are set up on the first bind only; each
                // bind gives the nested list a new adapter.
                if (recyclerView.layoutManager == null) {
                    recyclerView.layoutManager = MyGridLayoutManager(mContext, 3)
                    // Both decorations sit inside the null check because adding them on every bind
                    // would stack them and grow the spacing with each reuse of the row.
                    recyclerView.addItemDecoration(DividerItemDecoration(mContext, DividerItemDecoration.HORIZONTAL_LIST))
                    recyclerView.addItemDecoration(DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL_LIST))
                }
                // When a row view is recycled for another brand, the new adapter replaces the one
                // holding the earlier brand's goods.
                val adapter = BrandHotGoodAdapter(item.goods, mContext)
                recyclerView.adapter = adapter
            }
        }
    }

    /**
     * The position indexes mDatas directly. The header field travels under "img", the same as in
     * HotBrandAdapter.
     */
    override fun onItemClick(position: Int) {
        super.onItemClick(position)
        val intent = Intent(mContext, CategoryActivity::class.java)
        intent.putExtra("id", mDatas[position].id)
        intent.putExtra("name", mDatas[position].name)
        intent.putExtra("img", mDatas[position].header)
        mContext.startActivity(intent)
    }

}
