/*
 * Checks the points screens for user 1, who holds 3200 points at the start. The mall test walks
 * the class tabs and a sub-class, then opens the points log from the mall and filters it by type.
 * The exchange test tries the input rules before a valid exchange and reads points and balance
 * back from the server. The recharge test shows both payment ways failing and the points left
 * unchanged.
 */
package com.pelnodor.franchise.activity;

import static com.pelnodor.franchise.ViewTaps.byText;
import static com.pelnodor.franchise.ViewTaps.data;
import static com.pelnodor.franchise.ViewTaps.popup;
import static com.pelnodor.franchise.ViewTaps.root;
import static com.pelnodor.franchise.ViewTaps.tap;
import static com.pelnodor.franchise.ViewTaps.text;
import static com.pelnodor.franchise.ViewTaps.texts;
import static com.pelnodor.franchise.ViewTaps.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;

import org.junit.Test;


/** The points mall, the points log, points for balance, the recharge. */
public class IntegralActivityTest extends ShopScreenBase {

    /**
     * Reads one field of user 1's level info as a string from the JSON object that data gives for
     * the response; used for the points balance.
     */
    private String finance(String field) throws Exception {
        return data(post("/index.php/Api/franchise_user/get_user_level_info", "uid=1")).getAsJsonObject().get(field).getAsString();
    }

    @Test
    public void pointsMallByClassAndThePointsLogPageByPage() throws Exception {
        logIn();
        IntegralActivity mall = start(IntegralActivity.class);
        RecyclerView goods = mall.findViewById(R.id.mRecyclerView);
        // Twelve rows on the first page, and the class tab must also be drawn before it can be
        // tapped.
        until(() -> goods.getAdapter().getItemCount() == 12 && byText(root(mall), "积分好物") != null);
        assertEquals("3200", texts(root(mall), R.id.integral_tv).get(0));
        // The next page makes thirteen rows; the list then goes back to the top so the class tab
        // is reachable again.
        nextPage(goods, 13);
        goods.scrollToPosition(0);
        until(() -> byText(root(mall), "积分好物") != null);
        tap(root(mall), "积分好物");
        // That class lists eleven rows, with the named pot as the first name shown.
        until(() -> goods.getAdapter().getItemCount() == 11 && texts(root(mall), R.id.name_tv).indexOf("降坡泥井栏壶 标准款") == 0);
        tap(root(mall), "积分好茶");
        until(() -> goods.getAdapter().getItemCount() == 4);
        tap(root(mall), "红茶");
        // The black-tea sub-class gives two rows and no name_tv view at all.
        until(() -> goods.getAdapter().getItemCount() == 2 && texts(root(mall), R.id.name_tv).isEmpty());

        tap(root(mall), "积分明细");
        IntegralDetailActivity log = start(IntegralDetailActivity.class, shadowOf(mall).getNextStartedActivity());
        RecyclerView rows = log.findViewById(R.id.mRecyclerView);
        // Eleven rows on the first page of the log, fifteen after the next.
        until(() -> rows.getAdapter().getItemCount() == 11);
        nextPage(rows, 15);

        tap(root(log), "全部类型");
        // The type filter is a popup; choosing spending leaves five rows, and every amount shown
        // must begin with a minus.
        tap(popup(), "积分支出");
        until(() -> rows.getAdapter().getItemCount() == 5 && rows.getChildCount() > 1);
        for (String amount : texts(root(log), R.id.item_amount_tv)) assertTrue(amount, amount.startsWith("-"));
    }

    @Test
    public void pointsExchangedForBalanceWithinTheRules() throws Exception {
        logIn();
        ExchangeActivity exchange = start(ExchangeActivity.class);
        // The rule text comes from the server, so the screen is ready once it starts with the rate
        // of 100 points for 1 yuan.
        until(() -> text(root(exchange), R.id.mRemarkTv).startsWith("100积分可兑换1元余额"));
        EditText number = exchange.findViewById(R.id.mAmountEtv);
        // An empty field is refused on the screen, so the toast is checked without waiting.
        tap(root(exchange), "兑换");
        assertEquals("请输入兑换积分数", toast());
        number.setText("50");
        tap(root(exchange), "兑换");
        assertEquals("最小兑换积分数为100.0", toast());   // min_number is a float
        number.setText("5000");
        tap(root(exchange), "兑换");
        // 5000 is more than the 3200 held; this refusal needs a wait.
        until(() -> "积分不足".equals(toast()));

        number.setText("1000");
        tap(root(exchange), "兑换");
        until(exchange::isFinishing);
        assertEquals("兑换成功", toast());
        // 1000 points at 100 per yuan adds 10 yuan and leaves 3200 - 1000 = 2200 points.
        assertEquals("2200", finance("points"));
        // The balance reads 1290.00 once the 10 yuan is added.
        assertEquals("1290.00", data(post("/index.php/Api/FranchiseFinance/commission", "uid=1"))
                .getAsJsonObject().get("user_finance").getAsString());
    }

    @Test
    public void rechargeCannotBePaidHereAndSaysSo() throws Exception {
        logIn();
        IntegralRechargeActivity recharge = start(IntegralRechargeActivity.class);
        until(() -> recharge.findViewById(R.id.mViewRemark) != null
                && ((android.view.ViewGroup) recharge.findViewById(R.id.mViewRemark)).getChildCount() == 3);
        tap(root(recharge), "立即充值");
        assertEquals("请输入金额", toast());

        ((EditText) recharge.findViewById(R.id.mEtvAmount)).setText("10");
        // This attempt ends in the failure toast, so no payment is made.
        tap(root(recharge), "立即充值");          // WeChat, the default
        until(() -> "充值失败".equals(toast()));

        recharge.findViewById(R.id.mViewAli).performClick();
        // The toast record is cleared so the wait below can only pass on a new failure toast from
        // the Alipay attempt.
        org.robolectric.shadows.ShadowToast.reset();
        tap(root(recharge), "立即充值");
        until(() -> "充值失败".equals(toast()));
        // Both failed recharges leave the 3200 points untouched.
        assertEquals("3200", finance("points"));
    }
}
