/*
 * Shows the balance held in the app-wide financeData with a "¥" prefix, and opens the detail and
 * withdrawal screens. The activity subscribes to EventBus for its whole lifetime. A
 * RefreshFinanceMessage makes it re-read financeData and redraw the balance.
 */
package com.pelnodor.franchise.activity

import android.content.Intent
import android.os.Bundle
import com.pelnodor.franchise.R
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.RefreshFinanceMessage
import com.pelnodor.franchise.view.TitleView2
import kotlinx.android.synthetic.main.activity_balance.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BalanceActivity : SuperBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_balance)
        // Registration is paired with the unregister in onDestroy; without that, the bus would
        // keep calling a destroyed activity's views.
        EventBus.getDefault().register(this)

        initView()
        initEvent()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun initView() {
        // When financeData is null, the label keeps its layout text.
        if (mApplication.financeData != null) {
            mBalanceTv.text = "¥" + mApplication.financeData.money
        }
    }

    private fun initEvent() {
        mTitleView.setOnRightClickListener(object : TitleView2.OnRightClickListener {
            override fun onRightClick() {
                val intent = Intent(this@BalanceActivity, BalanceDetailActivity::class.java!!)//提现明细
                startActivity(intent)
            }

        })

        mGetMoneyTv.setOnClickListener {
            val intent = Intent(this@BalanceActivity, GetMoneyActivity::class.java!!)//提现
            startActivity(intent)
        }
    }

    /**
     * MAIN mode runs the update on the main thread whichever thread posts. The message content is
     * ignored and financeData is read again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshFinanceEventBus(refreshMessage: RefreshFinanceMessage) {
        if (mApplication.financeData != null) {
            mBalanceTv.text = "¥" + mApplication.financeData.money
        }
    }

}
